/*
 * Robolectric tests that drive each settings screen through SettingsHarness. Each test checks what
 * the screen shows and what ends up in the default preferences, files, toasts and dialogs. System
 * state, such as enabled input methods or Settings.Secure values, is set through shadows and then
 * picked up with resume or by letting the looper run.
 */
package com.welnolio.im.android.touch;

import static com.welnolio.im.android.touch.SettingsHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void eachSectionOpensFromTheMainScreenWithItsTitleAndContent()
	{
		// Each row holds the name passed to open, the expected action bar title, and a text that
		// must appear in describe's output. For example, Tutorial must show "1/11" on its first
		// page.
		String[][] screens = { { "Activate", "Activate", "Use as default keyboard" }, { "Themes", "Themes", "Default" },
			{ "Miscellaneous", "Miscellaneous", "Remove personal data" }, { "Suggestions", "Suggestions", "Rows in the suggestion bar" },
			{ "ConfigurableTexts", "Configurable texts", "Text 1: :-)" }, { "Tutorial", "Tutorial", "1/11" },
			{ "ShortTutorial", "Quick tutorial", "1/5" }, { "Eula", "Licence agreement", "End-user licence agreement" },
			{ "VersionExtras", "Version extras", "Enable version extras" } };
		for (String[] screen : screens)
		{
			zSettingsMainActivity activity = open(screen[0]);
			String shown = describe(activity);
			assertEquals(screen[1], activity.getSupportActionBar().getTitle());
			assertTrue(screen[0] + ":\n" + shown, shown.contains(screen[2]));
		}
	}

	@Test
	public void activateSwitchesFollowTheInputMethodManager()
	{
		zSettingsMainActivity activity = open("Activate");
		SwitchPreference activate = preference(activity, context.getString(R.string.PREF_ACTIVATE));
		SwitchPreference setDefault = preference(activity, context.getString(R.string.PREF_SET_DEFAULT));
		// Before any input method is enabled, both switches are off and set-default cannot be
		// used.
		assertFalse(activate.isChecked() || setDefault.isChecked() || setDefault.isEnabled());
		enableKeyboard(activity, true);
		// The shadow's list and the secure default change without notice, so only resume makes the
		// screen read them again.
		resume(activity);
		assertTrue(activate.isChecked() && setDefault.isChecked());
	}

	@Test
	public void activateOpensSystemSettingsAndSetDefaultEndsFinished()
	{
		zSettingsMainActivity activity = open("Activate");
		click(activity, context.getString(R.string.PREF_ACTIVATE));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The positive answer sends the user to the system input method settings.
		assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		// Fifteen seconds of looper time let the delayed info toast appear.
		ShadowLooper.idleMainLooper(15, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(context.getString(R.string.SET_ACTT_TXT_Info), ShadowToast.getTextOfLatestToast());

		enableKeyboard(activity, false);
		resume(activity);
		click(activity, context.getString(R.string.PREF_SET_DEFAULT));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// With the keyboard enabled but not yet default, the set-default dialog is not showing.
		assertFalse(dialog.isShowing());
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
			context.getPackageName() + "/.zInputMethod");
		// Once the secure default names this app's zInputMethod, one second of looper time is
		// enough for the screen to notice and show its dialog with the finished text.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(dialog.isShowing());
		assertEquals(context.getString(R.string.SET_AD_TXT_Finished), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
	}

	@Test
	public void tutorialActivateButtonOpensActivate()
	{
		zSettingsMainActivity tutorial = open("ShortTutorial");
		((ViewPager) tutorial.findViewById(R.id.pager)).setCurrentItem(4);
		idle();
		tutorial.findViewById(R.id.activate_button).performClick();
		Intent intent = shadowOf(tutorial).getNextStartedActivity();
		// The button sends an action named after the package, and starting that intent must land
		// directly on ActivatePreferenceFragment.
		assertEquals(context.getPackageName() + ".ACTIVATE", intent.getAction());
		assertTrue(fragment(start(intent)) instanceof ActivatePreferenceFragment);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void chosenThemeIsStoredForTheKeyboard() throws Exception
	{
		main(); // copies the shipped theme
		File dark = new File(context.getFilesDir(), "Themes/1-Dark");
		dark.mkdirs();
		// A minimal theme whose keyboard background is an image file in the theme folder.
		Files.write(new File(dark, "thm.xml").toPath(), "<Theme description=\"Dark\"><Keyboard imageBackground=\"keyboard_background.png\"/></Theme>".getBytes());
		// an image of its own on disk, read with BitmapFactory.decodeFile
		new File(dark, "mdpi").mkdirs();
		// The source path is relative to the working directory, so the test must run from the
		// module folder.
		Files.copy(new File("src/main/assets/Themes/0-Default/mdpi/keyboard_background.png").toPath(), new File(dark, "mdpi/keyboard_background.png").toPath());
		zSettingsMainActivity activity = open("Themes");
		assertTrue(describe(activity).contains("Dark"));
		androidx.preference.PreferenceScreen root = preference(activity, "root_preference_screen");
		// Row 1 is expected to be Dark. The stored value is its folder name, not its description.
		root.getPreference(1).performClick();
		assertEquals("1-Dark", PreferenceManager.getDefaultSharedPreferences(context).getString("theme", null));
	}

	@Test
	public void themesOpenWhenTheShippedThemesCouldNotBeCopied() throws Exception
	{
		new File(context.getFilesDir(), "Themes").createNewFile(); // no folder can be made there
		zSettingsMainActivity activity = open("Themes");
		assertEquals("Themes", activity.getSupportActionBar().getTitle());
		// The screen still opens with its title, but without the shipped Default theme.
		assertFalse(describe(activity).contains("Default"));
	}

	@Test
	public void suggestionSettingsAreStoredForTheKeyboard()
	{
		zSettingsMainActivity activity = open("Suggestions");
		click(activity, "bar_number_of_rows");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Choosing the second list item must store 2. The fallback of 1 makes a missing key fail
		// the check.
		shadowOf(dialog.getListView()).performItemClick(1);
		idle();
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(context).getInt("selected_bar_height", 1));
		// Each switch starts on, so one click must store false. The fallback of true makes a
		// missing key fail the check.
		for (int key : new int[] { R.string.PREF_SHOW_SUGGESTION_HINTS, R.string.PREF_SHOW_FCWS, R.string.PREF_SHOW_SUGGESTIONS_MATRIX })
		{
			click(activity, context.getString(key));
			assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(key), true));
		}
		// Turning hints off disables the row for their maximum count.
		assertFalse(preference(activity, "max_number_of_hints").isEnabled());
	}

	@Test
	public void removePersonalDataEmptiesDynamicDatabases() throws Exception
	{
		File db = new File(context.getFilesDir(), "DynamicDatabases/en");
		db.mkdirs();
		// A single byte is enough, because only the file's removal is checked.
		Files.write(new File(db, "1.zdb").toPath(), new byte[] { 1 });
		zSettingsMainActivity activity = open("Miscellaneous");
		click(activity, "RemovePersonalData");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(new File(db, "1.zdb").exists());
		assertEquals(context.getString(R.string.SET_RPD_TXT_Removed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void editedConfigurableTextIsSaved()
	{
		zSettingsMainActivity activity = open("ConfigurableTexts");
		click(activity, "configurable_text_3");
		// This dialog is AppCompat's, unlike the framework AlertDialog used elsewhere in these
		// tests.
		androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.text_displayed)).setText("<3");
		((EditText) dialog.findViewById(R.id.text_written)).setText("Love you");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// A new SuggestionList reads back what was stored, so this checks that the texts persist,
		// not just what the dialog holds.
		SuggestionList texts = new SuggestionList(context);
		assertEquals("<3", texts.getText(3));
		assertEquals("Love you", texts.getEmoticon(3));
		assertEquals("Text 3: <3", preference(activity, "configurable_text_3").getTitle().toString());
	}

	@Test
	public void upGoesBackThroughTheScreensAndTitlesFollow()
	{
		zSettingsMainActivity activity = open("Suggestions");
		assertEquals("Suggestions", activity.getSupportActionBar().getTitle());
		// Up from Suggestions returns to Miscellaneous in the same activity. A second Up finishes
		// the activity.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		idle();
		assertEquals("Miscellaneous", activity.getSupportActionBar().getTitle());
		assertFalse(activity.isFinishing());
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void upLeavesEachScreenAfterARotation()
	{
		// Installing a language gives Statistics an en_US row to open.
		KeyboardHarness.installLanguage(open(null));
		for (String screen : new String[] { "Themes", "Statistics", "Statistics/en_US", "Activate", "Miscellaneous", "Suggestions",
				"ConfigurableTexts", "Tutorial", "Eula", "VersionExtras" })
		{
			// Recreating first tests Up on restored state. The test passes if the activity
			// finishes or a different fragment replaces the one shown.
			zSettingsMainActivity activity = recreate(open(screen));
			Object shown = fragment(activity);
			shadowOf(activity).clickMenuItem(android.R.id.home);
			idle();
			assertTrue(screen, activity.isFinishing() || fragment(activity) != shown);
		}
	}

	private void enableKeyboard(Context activity, boolean asDefault)
	{
		// getId gives package/class, the form that is stored as the secure default input method.
		InputMethodInfo info = new InputMethodInfo(context.getPackageName(), zInputMethod.class.getName(), "Keyboard", zSettingsMainActivity.class.getName());
		shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).setEnabledInputMethodInfoList(Collections.singletonList(info));
		if (asDefault)
			Settings.Secure.putString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, info.getId());
	}
}
