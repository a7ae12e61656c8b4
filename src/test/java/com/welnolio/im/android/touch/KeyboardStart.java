/*
 * Runs as a JUnit test under Robolectric with native graphics, so the saved picture is real
 * rendering. The text to type and the picture path come from system properties with defaults. The
 * statistics server address is stored in preferences before typing, so the hide at the end sends
 * to that server.
 */
package com.welnolio.im.android.touch;

import android.text.InputType;

import androidx.preference.PreferenceManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The keyboard's start command (see README): starts zInputMethod on an editor, with the English
 * database of stubs/ installed, taps the keys of the text given in -Dtext ('\b' is a backspace),
 * prints the editor's text and saves a picture of the suggestions bar and the keyboard to -Dpicture;
 * then puts the keyboard away, which sends the statistics to the stand-in statistics server started
 * here, and prints what the server received.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyboardStart
{
	@Test
	public void start() throws Exception
	{
		// Defaults to "Hello wo". A literal backslash-b or backslash-n in the property becomes a
		// backspace or newline character, which type maps to the backspace or enter key.
		String text = System.getProperty("text", "Hello wo").replace("\\b", "\b").replace("\\n", "\n");
		File picture = new File(System.getProperty("picture", "target/keyboard.png"));
		KeyboardHarness keyboard = new KeyboardHarness(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		try (StatisticsServer server = new StatisticsServer())
		{
			PreferenceEditors.apply(PreferenceManager.getDefaultSharedPreferences(keyboard.ime).edit().putString("statistics_server", server.url()));
			keyboard.type(text);
			keyboard.savePicture(picture);
			System.out.println("Editor text: " + keyboard.edit.getText());
			System.out.println("Keyboard picture: " + picture.getAbsolutePath());
			keyboard.hide();
			// If nothing arrives within await's bound, the empty list is printed.
			KeyboardHarness.await(() -> !server.received.isEmpty());
			System.out.println("Statistics server received: " + server.received);
		}
	}
}
