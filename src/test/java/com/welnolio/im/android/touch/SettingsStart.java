/*
 * A command-line entry point run as a single Robolectric test. System properties pick what it
 * shows, and it works in a fixed order: optional typing, server setup, opening the screen, then
 * the picture and the printed text.
 */
package com.welnolio.im.android.touch;

import android.text.InputType;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The settings app's start command (see README): starts zSettingsMainActivity from the launcher,
 * opens the section named in -Dscreen (Activate, Themes, Miscellaneous, Suggestions,
 * ConfigurableTexts, Tutorial, ShortTutorial, Eula, VersionExtras, Statistics, Languages, or Store
 * and Draft: Languages and then its list; "Statistics/en_US" opens a language's statistics; the main
 * screen by default), prints what it shows and saves a picture of it to -Dpicture. With -Dtext, the
 * keyboard types that text first (as KeyboardStart). The language server stand-in runs meanwhile,
 * and the app's setting points at it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsStart
{
	@Test
	public void start() throws Exception
	{
		// An empty value means the main screen. It becomes null below because open takes null, not
		// "", for the main screen.
		String screen = System.getProperty("screen", "");
		File picture = new File(System.getProperty("picture", "target/settings.png"));
		String text = System.getProperty("text");
		if (text != null)
		{
			KeyboardHarness keyboard = new KeyboardHarness(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			// Command lines cannot easily carry control characters, so the two-character sequences
			// \b and \n become a backspace and a newline. For example, "ab\bc" types a, b,
			// backspace, c.
			keyboard.type(text.replace("\\b", "\b").replace("\\n", "\n"));
			keyboard.hide();
		}
		LanguageServer server = SettingsHarness.startLanguageServer();
		// Store and Draft are rows inside Languages, not main-screen sections. openLanguageList
		// reaches them and also waits for their refresh.
		zSettingsMainActivity activity = screen.equals("Store") || screen.equals("Draft") ? SettingsHarness.openLanguageList(screen)
			: SettingsHarness.open(screen.isEmpty() ? null : screen);
		SettingsHarness.savePicture(activity, picture);
		System.out.println(SettingsHarness.describe(activity));
		System.out.println("Settings picture: " + picture.getAbsolutePath());
		server.stop();
	}
}
