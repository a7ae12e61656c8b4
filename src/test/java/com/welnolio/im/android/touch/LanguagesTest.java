package com.welnolio.im.android.touch;

import static com.welnolio.im.android.touch.SettingsHarness.*;
import static org.junit.Assert.*;

import android.text.InputType;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Languages → Store / Draft languages against the language server stand-in (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class LanguagesTest
{
	private LanguageServer server;

	@Before
	public void startServer() throws Exception
	{
		server = startLanguageServer();
	}

	@After
	public void stopServer()
	{
		server.hold(false);
		server.stop();
		for (String name : new String[] { "en_US", "es_ES", "draft_es_ES" })
		{
			zSettingsMainActivity.clearDownloadFailure(null, name);
			zSettingsMainActivity.clearUpdateFailure(null, name);
		}
	}

	private static String dialogMessage()
	{
		return org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static zSettingsMainActivity downloaded(String list, String language)
	{
		zSettingsMainActivity activity = openLanguageList(list);
		press(activity, language, "Download");
		waitFor(activity, "Install");
		return activity;
	}

	private static zSettingsMainActivity installed(String list, String language)
	{
		zSettingsMainActivity activity = downloaded(list, language);
		press(activity, language, "Install");
		return activity;
	}

	@Test
	public void storeRefreshListsTheServersLanguages()
	{
		String shown = describe(openLanguageList("Store"));
		assertTrue(shown, shown.contains("English (United States)") && shown.contains("Spanish (Spain)") && shown.contains("Refresh"));
		assertFalse(shown, shown.contains("Refreshing"));
	}

	@Test
	public void downloadShowsProgressAndEndsInInstall()
	{
		zSettingsMainActivity activity = openLanguageList("Store");
		server.hold(true);
		press(activity, "English (United States)", "Download");
		waitFor(activity, "Cancel");
		assertTrue(zSettingsMainActivity.getDownloadProgress(activity, "en_US") > 0);
		server.hold(false);
		waitFor(activity, "Install");
	}

	@Test
	public void installShowsInstalledOrBuyAsTheLicenceAnswers()
	{
		zSettingsMainActivity activity = installed("Store", "English (United States)");
		press(activity, "Spanish (Spain)", "Download");
		waitFor(activity, "Install");
		press(activity, "Spanish (Spain)", "Install");
		assertEquals("Installed", buttonOf(activity, "English (United States)"));
		assertEquals("Buy", buttonOf(activity, "Spanish (Spain)"));
		assertTrue(new File(activity.getFilesDir(), "StaticDatabases/es_ES/1.zdb").isFile());
	}

	@Test
	public void buyOpensTheShopWhichReportsNotPurchased()
	{
		zSettingsMainActivity activity = installed("Store", "Spanish (Spain)");
		press(activity, "Spanish (Spain)", "Buy");
		find(activity, "Buy").performClick();
		String shown = describe(activity);
		assertTrue(shown, shown.contains("Language shop") && shown.contains("Not purchased"));
	}

	@Test
	public void updateInstallsTheNewVersionAndRemoveDropsADownload()
	{
		zSettingsMainActivity activity = installed("Store", "English (United States)");
		server.publish("en_US", 2);
		click(activity, "dsil");
		waitFor(activity, "Refresh");
		press(activity, "English (United States)", "Update");
		waitFor(activity, "Installed");
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt("language_version:en_US", 0));

		press(activity, "Spanish (Spain)", "Download");
		waitFor(activity, "Install");
		removeSelected(activity, "Spanish (Spain)");
		assertEquals("Download", buttonOf(activity, "Spanish (Spain)"));
		assertFalse(new File(activity.getFilesDir(), "Downloads/es_ES").exists());
	}

	@Test
	public void updatingALanguageUpgradesTheKeyboardsLearnedDatabases() throws Exception
	{
		zSettingsMainActivity activity = installed("Store", "Spanish (Spain)");
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("WelnolioCSD", "es_ES").commit();
		new KeyboardHarness(InputType.TYPE_CLASS_TEXT);
		Path learned = new File(activity.getFilesDir(), "DynamicDatabases/es_ES/learned.zdb").toPath();
		String made = new String(Files.readAllBytes(learned), StandardCharsets.UTF_8);
		Files.write(learned, (made + "zorblax\n").getBytes(StandardCharsets.UTF_8));
		server.publish("es_ES", 2);
		click(activity, "dsil");
		waitFor(activity, "Refresh");
		press(activity, "Spanish (Spain)", "Update");
		waitFor(activity, "Buy");
		new KeyboardHarness(InputType.TYPE_CLASS_TEXT);
		for (int i = 0; i < 100 && new String(Files.readAllBytes(learned), StandardCharsets.UTF_8).startsWith(made.trim()); i++)
			Thread.sleep(50);
		String upgraded = new String(Files.readAllBytes(learned), StandardCharsets.UTF_8);
		assertTrue(upgraded, !upgraded.startsWith(made.trim()) && upgraded.endsWith("\n\nzorblax\n"));
	}

	@Test
	public void selectAllInTheRemoveModeSelectsTheDownloadedLanguages()
	{
		zSettingsMainActivity activity = downloaded("Store", "Spanish (Spain)");
		org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.remove_languages);
		idle();
		activity.findViewById(R.id.select_all).performClick();
		find(activity, "Remove").performClick();
		idle();
		assertEquals("Download", buttonOf(activity, "Spanish (Spain)"));
	}

	@Test
	public void withTheServerStoppedRefreshAndDownloadFail()
	{
		zSettingsMainActivity activity = openLanguageList("Store");
		server.stop();
		press(activity, "Spanish (Spain)", "Download");
		waitFor(activity, "Download failed");
		click(activity, "dsil");
		waitFor(activity, "Refresh");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.SET_SLS_TXT_RefreshFailed), dialogMessage());
	}

	@Test
	public void draftListDownloadsAndInstallsADraftLanguage()
	{
		zSettingsMainActivity activity = installed("Draft", "Spanish (Spain)");
		assertEquals("Draft languages", activity.getSupportActionBar().getTitle());
		assertEquals("Installed", buttonOf(activity, "Spanish (Spain)"));
		assertTrue(new File(activity.getFilesDir(), "StaticDatabases/draft_es_ES/1.zdb").isFile());
	}

	@Test
	public void theLanguageChosenAsCurrentCompletesWordsInTheKeyboard()
	{
		zSettingsMainActivity activity = installed("Draft", "Spanish (Spain)");
		zSettingsMainActivity languages = open("Languages");
		row(languages, "Spanish (Spain)").performClick();
		idle();
		assertEquals("draft_es_ES", PreferenceManager.getDefaultSharedPreferences(languages).getString("WelnolioCSD", null));
		KeyboardHarness keyboard = new KeyboardHarness(InputType.TYPE_CLASS_TEXT);
		keyboard.type("homb");
		assertEquals("hombre", keyboard.ime.suggestionsBarView.shownWindows().get(0).Text(keyboard.ime.glue.handle()));
	}
}
