/*
 * Robolectric tests of per-language typing statistics. KeyboardHarness types, the settings screens
 * show the counts, and a local StatisticsServer records the JSON posted when the keyboard is put
 * away. useServer stores the server address before typing, and results are awaited because uploads
 * do not finish within the typing call.
 */
package com.welnolio.im.android.touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputType;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest
{
	/**
	 * JUnit makes a new instance per test, so each test types into a new keyboard.
	 */
	private final KeyboardHarness keyboard = new KeyboardHarness(InputType.TYPE_CLASS_TEXT);

	/** Types "hello world" (11 keys, 11 characters) and puts the keyboard away. */
	private void typeHelloWorld()
	{
		keyboard.type("hello world");
		keyboard.hide();
	}

	private String summary(zSettingsMainActivity activity, String key)
	{
		return SettingsHarness.preference(activity, key).getSummary().toString();
	}

	@Test
	public void theStatisticsScreenListsTheLanguageTypedIn()
	{
		typeHelloWorld();
		String shown = SettingsHarness.describe(SettingsHarness.open("Statistics"));
		// Eleven characters from eleven taps gives 11/11, shown as 100%.
		assertTrue(shown, shown.contains("English (United States)\nCharacters per key tapped: 100%"));
	}

	@Test
	public void theLanguagesSummaryShowsTheCharactersWrittenAndKeysTapped()
	{
		typeHelloWorld();
		zSettingsMainActivity activity = SettingsHarness.open("Statistics/en_US");
		assertEquals("English (United States)", activity.getSupportActionBar().getTitle());
		// Each letter and the space count once as a character and once as a tap, so both read 11.
		assertEquals("11", summary(activity, "characters_written"));
		assertEquals("11", summary(activity, "keys_tapped"));
	}

	@Test
	public void resetSetsTheLanguagesStatisticsToZero()
	{
		typeHelloWorld();
		zSettingsMainActivity activity = SettingsHarness.open("Statistics/en_US");
		SettingsHarness.click(activity, "reset");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SettingsHarness.idle();
		// After the confirmation, both counters read 0.
		assertEquals("0", summary(activity, "characters_written"));
		assertEquals("0", summary(activity, "keys_tapped"));
	}

	@Test
	public void clearingThePreferencesWithTheScreenOpenKeepsItShowing()
	{
		zSettingsMainActivity activity = SettingsHarness.open("Statistics");
		// Removing every preference while the screen is open must not empty it.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().clear().commit();
		SettingsHarness.idle();
		assertTrue(SettingsHarness.describe(activity).contains("English (United States)"));
	}

	private void useServer(StatisticsServer server)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(keyboard.ime).edit();
		PreferenceEditors.apply(editor.putString("statistics_server", server.url()));
	}

	@Test
	public void theStatisticsServerReceivesTheSummary() throws Exception
	{
		try (StatisticsServer server = new StatisticsServer())
		{
			useServer(server);
			typeHelloWorld();
			KeyboardHarness.await(() -> !server.received.isEmpty());
			// A post body is a JSON array of summaries, and the first summary of the first post is
			// checked.
			JSONObject summary = new JSONArray(server.received.get(0)).getJSONObject(0);
			assertEquals("en_US", summary.getJSONObject("a").getString("a1"));
			assertEquals(11, summary.getLong("b"));
			assertEquals(11, summary.getLong("d"));
		}
	}

	@Test
	public void eachServerIsPostedTheSameSummary() throws Exception
	{
		try (StatisticsServer server = new StatisticsServer())
		{
			// Both URL arguments name the same server, so a single execute must make two requests
			// with identical bodies.
			new HttpPostTask("[{\"b\":1}]", null).execute(server.url(), server.url());
			KeyboardHarness.await(() -> server.received.size() == 2);
			assertEquals(List.of("[{\"b\":1}]", "[{\"b\":1}]"), server.received);
		}
	}

	@Test
	public void anExpiredTrialIsSentAtEachStartAndARemovalOfPersonalDataOnce() throws Exception
	{
		try (StatisticsServer server = new StatisticsServer())
		{
			useServer(server);
			typeHelloWorld();
			KeyboardHarness.await(() -> !server.received.isEmpty());
			// the settings' "Remove personal data" leaves its mark for the next start
			PreferenceEditors.apply(PreferenceManager.getDefaultSharedPreferences(keyboard.ime).edit().putBoolean("WelnolioPDR", true));
			// Showing and hiding the keyboard again produces the second upload.
			keyboard.ime.showWindow(true);
			KeyboardHarness.idle();
			keyboard.hide();
			KeyboardHarness.await(() -> server.received.size() == 2);
			// zjgStatistics sends the expired trials under "A", the removals under "J" (see CurrentValues)
			assertEquals(1, new JSONArray(server.received.get(0)).getJSONObject(0).getLong("A"));
			JSONObject second = new JSONArray(server.received.get(1)).getJSONObject(0);
			// The expired trial is sent again, and the removal mark is counted once.
			assertEquals(1, second.getLong("A"));
			assertEquals(1, second.getLong("J"));
		}
	}

	@Test
	public void aFailedUploadIsCountedAndSentNextTime() throws Exception
	{
		// Closing the server before use leaves its URL unreachable, so the first upload cannot
		// succeed.
		StatisticsServer stopped = new StatisticsServer();
		stopped.close();
		useServer(stopped);
		typeHelloWorld();
		// Nothing can arrive at any server, so the test waits on the failure counter instead.
		KeyboardHarness.await(() -> keyboard.ime.statistics.CurrentValues().optLong("E") == 1);
		try (StatisticsServer server = new StatisticsServer())
		{
			useServer(server);
			// The next show-and-hide uploads to a live server and carries the failure counted
			// earlier.
			keyboard.ime.showWindow(true);
			keyboard.hide();
			KeyboardHarness.await(() -> !server.received.isEmpty());
			// zjgStatistics stores the failures under "E" (see CurrentValues)
			assertEquals(1, new JSONArray(server.received.get(0)).getJSONObject(0).getLong("E"));
		}
	}
}
