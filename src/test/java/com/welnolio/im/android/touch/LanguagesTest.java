/*
 * Tests the language lists of the settings screens with SettingsHarness helpers, against a
 * language server started before each test and stopped after it. Tests hold downloads of chosen
 * languages to freeze a row in one state, release them to let it move on, publish new versions, or
 * stop the server. After each test the download and update failure marks of the three languages
 * used are cleared, so no row starts the next test in a failed state.
 */
package com.welnolio.im.android.touch;

import static com.welnolio.im.android.touch.SettingsHarness.*;
import static org.junit.Assert.*;

import android.graphics.Color;
import android.text.InputType;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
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
		// Releases any held downloads before stopping, so no download waits on a held response
		// when the server goes away.
		server.hold();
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

	private static int colour(zSettingsMainActivity activity, String language)
	{
		return ((TextView) row(activity, language).findViewById(R.id.command_button)).getCurrentTextColor();
	}

	/**
	 * Opens a list, presses Download on the language, and returns once its button reads Install.
	 */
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
		// The Refresh row must come before the first language in the described list.
		assertTrue(shown, shown.indexOf("\nRefresh\n") < shown.indexOf("English (United States)"));
	}

	@Test
	public void downloadShowsProgressAndEndsInInstall()
	{
		zSettingsMainActivity activity = openLanguageList("Store");
		// Holding en_US keeps its download running long enough for the Cancel button to show;
		// hold() with no languages releases it.
		server.hold("en_US");
		press(activity, "English (United States)", "Download");
		waitFor(activity, "Cancel");
		server.hold();
		waitFor(activity, "Install");
	}

	@Test
	public void cancelStopsADownloadThatLeftTheQueueAfterItsRowWasDrawn() throws Exception
	{
		zSettingsMainActivity activity = openLanguageList("Store");
		server.hold("en_US", "es_ES");
		press(activity, "English (United States)", "Download");
		press(activity, "Spanish (Spain)", "Download");
		// Holding only es_ES releases en_US, so the queue moves on and Spanish's download starts
		// while its row still shows what was drawn earlier.
		server.hold("es_ES");
		// Polls for up to 2 s until es_ES is an active download, so the cancel acts on a running
		// download rather than a queued one.
		for (int i = 0; i < 100 && !zSettingsMainActivity.getActiveDownloads(activity).contains("es_ES"); i++)
			Thread.sleep(20);
		row(activity, "Spanish (Spain)").findViewById(R.id.language_cancel).performClick();
		server.hold();
		waitFor(activity, "Install");
		assertEquals("Download", buttonOf(activity, "Spanish (Spain)"));
	}

	@Test
	public void installShowsInstalledOrBuyAsTheLicenceAnswers()
	{
		// Marks en_US as bought, so its licence answers Installed while the unbought Spanish
		// answers Buy.
		LanguageBilling.recordPurchaseForTest("en_US");
		zSettingsMainActivity activity = installed("Store", "English (United States)");
		press(activity, "Spanish (Spain)", "Download");
		waitFor(activity, "Install");
		press(activity, "Spanish (Spain)", "Install");
		assertEquals("Installed", buttonOf(activity, "English (United States)"));
		assertEquals("Buy", buttonOf(activity, "Spanish (Spain)"));
		// The installed file shows the install happened even though the licence answer is Buy.
		assertTrue(new File(activity.getFilesDir(), "StaticDatabases/es_ES/1.zdb").isFile());
	}

	@Test
	public void installTappedAgainBeforeTheListRedrawsKeepsTheLanguage()
	{
		zSettingsMainActivity activity = downloaded("Store", "Spanish (Spain)");
		android.view.View install = row(activity, "Spanish (Spain)").findViewById(R.id.command_button);
		// Two clicks before idle runs: the second arrives while the first install is still
		// pending, and the language must still end up installed.
		install.performClick();
		install.performClick();
		idle();
		assertTrue(new File(activity.getFilesDir(), "StaticDatabases/es_ES/1.zdb").isFile());
	}

	@Test
	public void buyOpensTheShopWhichReportsNotPurchased()
	{
		zSettingsMainActivity activity = installed("Store", "Spanish (Spain)");
		press(activity, "Spanish (Spain)", "Buy");
		// This Buy is the shop screen's own button, reached after the row's Buy opened the shop.
		find(activity, "Buy").performClick();
		String shown = describe(activity);
		assertTrue(shown, shown.contains("Language shop") && shown.contains("Not purchased"));
	}

	@Test
	public void updateInstallsTheNewVersionAndRemoveDropsADownload()
	{
		LanguageBilling.recordPurchaseForTest("en_US");
		zSettingsMainActivity activity = installed("Store", "English (United States)");
		server.publish("en_US", 2);
		// Clicking "dsil" and waiting for Refresh runs a refresh that sees the published version
		// 2.
		click(activity, "dsil");
		waitFor(activity, "Refresh");
		// An available update must not grey the command button; it must keep the same colour as
		// the other row's button.
		assertNotEquals(Color.GRAY, colour(activity, "English (United States)"));
		assertEquals(colour(activity, "Spanish (Spain)"), colour(activity, "English (United States)"));
		press(activity, "English (United States)", "Update");
		waitFor(activity, "Installed");

		press(activity, "Spanish (Spain)", "Download");
		waitFor(activity, "Install");
		// Removing a language that is downloaded but not installed deletes its download folder and
		// returns the row to Download.
		removeSelected(activity, "Spanish (Spain)");
		assertEquals("Download", buttonOf(activity, "Spanish (Spain)"));
		assertFalse(new File(activity.getFilesDir(), "Downloads/es_ES").exists());
	}

	@Test
	public void updatingALanguageUpgradesTheKeyboardsLearnedDatabases() throws Exception
	{
		zSettingsMainActivity activity = installed("Store", "Spanish (Spain)");
		// Makes es_ES the current language, so the keyboard started next creates its learned
		// database; onDestroy ends that keyboard before the file is edited.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("WelnolioCSD", "es_ES").commit();
		new KeyboardHarness(InputType.TYPE_CLASS_TEXT).ime.onDestroy();
		Path learned = new File(activity.getFilesDir(), "DynamicDatabases/es_ES/learned.zdb").toPath();
		String made = new String(Files.readAllBytes(learned), StandardCharsets.UTF_8);
		// Appends a word so the upgrade can later be checked to keep learned entries after the new
		// version's content.
		Files.write(learned, (made + "zorblax\n").getBytes(StandardCharsets.UTF_8));
		server.publish("es_ES", 2);
		click(activity, "dsil");
		waitFor(activity, "Refresh");
		press(activity, "Spanish (Spain)", "Update");
		waitFor(activity, "Buy");
		zInputMethod keyboard = new KeyboardHarness(InputType.TYPE_CLASS_TEXT).ime;
		// Polls for up to 5 s until the file no longer starts with the old content, which shows
		// the new keyboard has upgraded it.
		for (int i = 0; i < 100 && new String(Files.readAllBytes(learned), StandardCharsets.UTF_8).startsWith(made.trim()); i++)
			Thread.sleep(50);
		String upgraded = new String(Files.readAllBytes(learned), StandardCharsets.UTF_8);
		// The new version's content replaces the start of the file, and the appended word survives
		// after a blank line.
		assertTrue(upgraded, !upgraded.startsWith(made.trim()) && upgraded.endsWith("\n\nzorblax\n"));
		keyboard.onDestroy();
	}

	@Test
	public void selectAllInTheRemoveModeSelectsTheDownloadedLanguages()
	{
		zSettingsMainActivity activity = downloaded("Store", "Spanish (Spain)");
		// Chooses the menu item through the activity's shadow to enter the remove mode.
		org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.remove_languages);
		idle();
		activity.findViewById(R.id.select_all).performClick();
		find(activity, "Remove").performClick();
		idle();
		assertEquals("Download", buttonOf(activity, "Spanish (Spain)"));
	}

	@Test
	public void withTheServerStoppedRefreshAndDownloadFailAndARetryEndsInInstall() throws Exception
	{
		zSettingsMainActivity activity = openLanguageList("Store");
		// With the server stopped, both the download and the refresh fail; a new server then lets
		// the Download failed button retry and reach Install.
		server.stop();
		press(activity, "Spanish (Spain)", "Download");
		waitFor(activity, "Download failed");
		click(activity, "dsil");
		waitFor(activity, "Refresh");
		// The refresh failure is reported in an alert dialog whose message is the RefreshFailed
		// string.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.SET_SLS_TXT_RefreshFailed), dialogMessage());
		server = startLanguageServer();
		click(activity, "dsil");
		waitFor(activity, "Refresh");
		press(activity, "Spanish (Spain)", "Download failed");
		waitFor(activity, "Install");
	}

	@Test
	public void aRefreshRefusedWhileAnotherRunsLeavesRefreshUsable() throws Exception
	{
		// A socket that is never accepted from, so a connection to it sits in the backlog and a
		// refresh sent there gets no answer and keeps running.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("language_server", "http://127.0.0.1:" + silent.getLocalPort()).commit();
			// Starts a refresh that never finishes; lists opened afterwards must still offer
			// Refresh rather than show a refresh in progress.
			inventory.requestRefresh(success -> { });
			for (String list : new String[] { "Store", "Draft" })
			{
				zSettingsMainActivity activity = open("Languages");
				click(activity, list);
				assertTrue(list + ":\n" + describe(activity), describe(activity).contains("\nRefresh\n"));
			}
		}
	}

	@Test
	public void removeLanguagesStaysInTheMenuWhenTheScreenIsRecreated()
	{
		for (String list : new String[] { "Store", "Draft" })
		{
			// After the screen is recreated, the Remove languages item must still be visible while
			// a downloaded language exists.
			zSettingsMainActivity activity = recreate(downloaded(list, "Spanish (Spain)"));
			MenuItem remove = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.remove_languages);
			assertTrue(list, remove != null && remove.isVisible());
		}
	}

	@Test
	public void copiesThatCannotWriteAFileFail() throws Exception
	{
		File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "copies");
		new File(folder, "Themes/0-Default/thm.xml").mkdirs();
		// Makes folders where the copies would write thm.xml and 1.zdb, so opening those paths as
		// files fails and both copy methods must throw IOException.
		new File(folder, "1.zdb").mkdirs();
		File zip = new File(folder, "en_US.zip");
		zjgPersistentStorage.createZipWithFile(zip, new File("stubs/languages/en_US/1.zdb"));
		assertThrows(IOException.class, () -> zjgPersistentStorage.copyFileRecursive(RuntimeEnvironment.getApplication().getAssets(), "Themes", new File(folder, "Themes")));
		assertThrows(IOException.class, () -> zjgPersistentStorage.copyZipFileRecursive(zip, File.separator, folder));
	}

	@Test
	public void anInstalledDraftChosenAsCurrentIsRenamedToItsStoreNameAndStaysTheKeyboardsLanguage()
	{
		zSettingsMainActivity draft = installed("Draft", "Spanish (Spain)");
		assertEquals("Buy", buttonOf(draft, "Spanish (Spain)"));
		assertTrue(describe(draft).indexOf("\nRefresh\n") < describe(draft).indexOf("Spanish (Spain)"));
		// Clicking the row on the Languages screen makes the installed draft the current language.
		row(open("Languages"), "Spanish (Spain)").performClick();
		idle();
		zSettingsMainActivity store = openLanguageList("Store");
		click(store, "dsil");
		waitFor(store, "Refresh");
		// The store refresh finds the draft's language published in the store and reports the
		// rename in a dialog.
		assertEquals("The draft of Spanish (Spain) now comes from the store as Spanish (Spain).", dialogMessage());
		assertEquals("Buy", buttonOf(store, "Spanish (Spain)"));
		assertTrue(describe(open("Languages")).contains("Spanish (Spain)\n[on]"));
		KeyboardHarness keyboard = new KeyboardHarness(InputType.TYPE_CLASS_TEXT);
		keyboard.type("homb");
		// The keyboard still uses the renamed language: typing "homb" gives "hombre" as the first
		// shown suggestion.
		assertEquals("hombre", keyboard.ime.suggestionsBarView.shownWindows().get(0).Text(keyboard.ime.glue.handle()));
	}
}
