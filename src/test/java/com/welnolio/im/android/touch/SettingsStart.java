package com.welnolio.im.android.touch;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The settings app's start command (see README): starts zSettingsMainActivity from the launcher,
 * opens the section named in -Dscreen (Activate, Themes, Miscellaneous, Suggestions,
 * ConfigurableTexts, Tutorial, ShortTutorial, Eula, VersionExtras, Languages, or Store and Draft:
 * Languages and then its list; the main screen by default), prints what it shows and saves a
 * picture of it to -Dpicture. The language server stand-in runs meanwhile, and the app's setting
 * points at it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsStart
{
	@Test
	public void start() throws Exception
	{
		String screen = System.getProperty("screen", "");
		File picture = new File(System.getProperty("picture", "target/settings.png"));
		LanguageServer server = SettingsHarness.startLanguageServer();
		zSettingsMainActivity activity = screen.equals("Store") || screen.equals("Draft") ? SettingsHarness.openLanguageList(screen)
			: SettingsHarness.open(screen.isEmpty() ? null : screen);
		SettingsHarness.savePicture(activity, picture);
		System.out.println(SettingsHarness.describe(activity));
		System.out.println("Settings picture: " + picture.getAbsolutePath());
		server.stop();
	}
}
