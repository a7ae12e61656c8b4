/*
 * Robolectric tests of the suggestion bar, hint windows, symbols list and smiley key.
 * KeyboardHarness types and touches, and shown texts are read back through each window's Text with
 * the ime's glue handle. Preferences that shape the keyboard are committed before the
 * KeyboardHarness is built so that it starts with them. Hint sets are read from the view's private
 * fields by reflection.
 */
package com.welnolio.im.android.touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Completions from the English database of stubs/, and the symbols and smiley keys. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionsTest
{
	private static final int TEXT = InputType.TYPE_CLASS_TEXT;

	/**
	 * Callers chain their puts and must commit them.
	 */
	private static SharedPreferences.Editor preferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	private static List<String> barTexts(KeyboardHarness keyboard)
	{
		List<String> texts = new ArrayList<String>();
		for (zjgSuggestionWindow window : keyboard.ime.suggestionsBarView.shownWindows())
			texts.add(window.Text(keyboard.ime.glue.handle()));
		return texts;
	}

	private static List<String> hintTexts(KeyboardHarness keyboard)
	{
		List<String> texts = new ArrayList<String>();
		// A HashSet has no order, so tests check only membership and size.
		HashSet<zjgHintWindow> shown = ReflectionHelpers.getField(keyboard.view(), "activeHints");
		for (zjgHintWindow hint : shown)
			texts.add(hint.Text(keyboard.ime.glue.handle()));
		return texts;
	}

	private static zjgSuggestionWindow barWindow(KeyboardHarness keyboard, String text)
	{
		for (zjgSuggestionWindow window : keyboard.ime.suggestionsBarView.shownWindows())
			if (window.Text(keyboard.ime.glue.handle()).equals(text))
				return window;
		// Fails with the missing text rather than returning null.
		throw new AssertionError(text + " not in the bar");
	}

	@Test
	public void typingHeShowsCompletionsInTheBarAndAsHints()
	{
		KeyboardHarness keyboard = new KeyboardHarness(TEXT);
		keyboard.type("he");
		List<String> bar = barTexts(keyboard);
		// The typed prefix is the first entry, followed by completions.
		assertEquals("he", bar.get(0));
		assertTrue(bar.toString(), bar.containsAll(List.of("her", "help", "here", "head")));
		assertTrue(hintTexts(keyboard).toString(), hintTexts(keyboard).containsAll(List.of("her", "help", "here")));
		// No more than ten hints may show at once.
		assertTrue(hintTexts(keyboard).size() <= 10);
	}

	@Test
	public void aShownHintThatIsDestroyedLeavesTheKeyboard()
	{
		KeyboardHarness keyboard = new KeyboardHarness(TEXT);
		keyboard.type("he");
		HashSet<zjgHintWindow> shown = ReflectionHelpers.getField(keyboard.view(), "activeHints");
		zjgHintWindow hint = shown.iterator().next();
		// Destroy must drop the hint from both the active and the inactive sets.
		hint.Destroy();
		HashSet<zjgHintWindow> hidden = ReflectionHelpers.getField(keyboard.view(), "inactiveHints");
		assertTrue(!shown.contains(hint) && !hidden.contains(hint));
	}

	@Test
	public void tappingACompletionWritesTheWholeWord()
	{
		KeyboardHarness keyboard = new KeyboardHarness(TEXT);
		keyboard.type("I he");
		keyboard.tapSuggestion(barWindow(keyboard, "help"));
		// The completion replaces the typed "he" and is followed by a space, and it leaves the
		// bar.
		assertEquals("I help ", keyboard.edit.getText().toString());
		assertTrue(barTexts(keyboard).toString(), !barTexts(keyboard).contains("help"));
	}

	@Test
	public void aWordChosenWhereASentenceStartsGetsItsCapitalAndShiftEnds()
	{
		KeyboardHarness keyboard = new KeyboardHarness(TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		// Nothing has been typed yet under CAP_SENTENCES, so "the" is written as "The" and shift
		// then turns off, leaving "cat" lower case.
		keyboard.tapSuggestion(barWindow(keyboard, "the"));
		keyboard.type("cat");
		assertEquals("The cat", keyboard.edit.getText().toString());
	}

	/** What the statistics server receives when the keyboard is put away. */
	private static JSONObject sent(KeyboardHarness keyboard, StatisticsServer server) throws Exception
	{
		// Hiding triggers the upload, and the wait ends at the first post.
		keyboard.hide();
		KeyboardHarness.await(() -> !server.received.isEmpty());
		return new JSONArray(server.received.get(0)).getJSONObject(0);
	}

	@Test
	public void holdingAWordInTheBarRemovesIt() throws Exception
	{
		KeyboardHarness keyboard = new KeyboardHarness(TEXT);
		try (StatisticsServer server = new StatisticsServer())
		{
			preferences().putString("statistics_server", server.url()).commit();
			// Typing with a capital makes the bar offer "Help".
			keyboard.type("He");
			Rect rect = keyboard.ime.suggestionsBarView.windowRect(barWindow(keyboard, "Help"));
			KeyboardHarness.touch(keyboard.ime.suggestionsBarView, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY());
			// Holding the touch for the long-press timeout of looper time turns it into a removal.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
			KeyboardHarness.touch(keyboard.ime.suggestionsBarView, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY());
			// Two backspaces clear "He". Typing "he" then shows the bar without the removed word.
			keyboard.type("\b\bhe");
			assertEquals("he", keyboard.edit.getText().toString());
			assertTrue(barTexts(keyboard).toString(), barTexts(keyboard).contains("here") && !barTexts(keyboard).contains("help"));
			// zjgStatistics sends the removed suggestions under "I" (see CurrentValues)
			assertEquals(1, sent(keyboard, server).getLong("I"));
		}
	}

	@Test
	public void barAndHintsTurnedOffAreGone()
	{
		// Both are off before the keyboard is built, so the bar is GONE and neither list gets
		// entries.
		preferences().putBoolean("show_suggestions_bar", false).putBoolean("show_suggestion_hints", false).commit();
		KeyboardHarness keyboard = new KeyboardHarness(TEXT);
		keyboard.type("he");
		assertEquals(View.GONE, keyboard.ime.suggestionsBarView.getVisibility());
		assertEquals(List.of(), barTexts(keyboard));
		assertEquals(List.of(), hintTexts(keyboard));
	}

	@Test
	public void firstCharacterWordsAndTheMatrixTurnedOffAreNotShown()
	{
		preferences().putBoolean("show_first_character_words", false).putBoolean("show_suggestions_matrix", false).commit();
		KeyboardHarness keyboard = new KeyboardHarness(TEXT);
		// After "I " the bar stays empty because first-character words are off.
		keyboard.type("I ");
		assertEquals(List.of(), barTexts(keyboard));
		android.graphics.Rect key = keyboard.keyRect(keyboard.ime.keyboard.KeyFromCharacter("h"));
		// Holding h for two seconds of looper time must open no matrix windows.
		keyboard.touch(android.view.MotionEvent.ACTION_DOWN, key.exactCenterX(), key.exactCenterY());
		org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(List.of(), ReflectionHelpers.getField(keyboard.ime.suggestionsMatrixView, "windows"));
	}

	@Test
	public void twoBarRowsMakeTheKeyboardMakeRoom()
	{
		KeyboardHarness one = new KeyboardHarness(TEXT);
		// Baseline heights from a keyboard with the default bar setting.
		int keys = one.view().getHeight(), bar = one.ime.suggestionsBarView.getHeight();
		preferences().putInt("selected_bar_height", 2).commit();
		KeyboardHarness two = new KeyboardHarness(TEXT);
		assertTrue(two.view().getHeight() + " < " + keys, two.view().getHeight() < keys);
		// Each bar row is one seventh of the keyboard view's height, rounded down. For example, a
		// 700-pixel view gives 2 * 100 = 200.
		assertEquals(2 * (two.view().getHeight() / 7), two.ime.suggestionsBarView.getHeight());
		assertTrue(two.ime.suggestionsBarView.getHeight() > bar);
	}

	private static void choose(KeyboardHarness keyboard, String shown)
	{
		GridView list = keyboard.ime.symbolsList;
		assertEquals(View.VISIBLE, list.getVisibility());
		// Clicks every item equal to shown, not only the first, and the list must close
		// afterwards.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i).equals(shown))
				list.performItemClick(null, i, i);
		KeyboardHarness.idle();
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void symbolsKeyShowsTheSymbolsAndAChoiceIsWritten()
	{
		KeyboardHarness keyboard = new KeyboardHarness(TEXT);
		keyboard.tapKey(keyboard.ime.keyboard.KeyFromCode(zKeyboard.CODE_SYMBOLS));
		choose(keyboard, "?");
		assertEquals("?", keyboard.edit.getText().toString());
	}

	@Test
	public void symbolsAreReadableAndTheirKeyOrBackClosesThem()
	{
		KeyboardHarness keyboard = new KeyboardHarness(TEXT);
		zKeyboard.zKey symbols = keyboard.ime.keyboard.KeyFromCode(zKeyboard.CODE_SYMBOLS);
		GridView list = keyboard.ime.symbolsList;
		keyboard.tapKey(symbols);
		assertEquals(keyboard.ime.theme.normalTextColor, ((TextView) list.getAdapter().getView(0, null, list)).getCurrentTextColor());
		// The symbols key toggles the list: the second tap closes it and the third opens it again
		// for the back key.
		keyboard.tapKey(symbols);
		assertEquals(View.GONE, list.getVisibility());
		keyboard.tapKey(symbols);
		// Back is consumed and closes the list without writing anything.
		assertTrue(keyboard.ime.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.GONE, list.getVisibility());
		assertEquals("", keyboard.edit.getText().toString());
	}

	@Test
	public void smileyKeyWritesAConfigurableTextAndEachChoiceIsCounted() throws Exception
	{
		// Two configurable texts are stored, and choosing "<3" must write "Love you!".
		preferences().putString("user_configurable_suggestions", "{\"a\":[[\"1\",\"<3\",\"Love you!\"],[\"2\",\"\",\":-)\"]]}").commit();
		KeyboardHarness keyboard = new KeyboardHarness(TEXT);
		try (StatisticsServer server = new StatisticsServer())
		{
			preferences().putString("statistics_server", server.url()).commit();
			keyboard.tapKey(keyboard.ime.keyboard.KeyFromCode(zKeyboard.CODE_SMILEY));
			choose(keyboard, "<3");
			assertEquals("Love you!", keyboard.edit.getText().toString());
			keyboard.tapKey(keyboard.ime.keyboard.KeyFromCode(zKeyboard.CODE_SMILEY));
			choose(keyboard, ":-)");
			keyboard.tapKey(keyboard.ime.keyboard.KeyFromCode(zKeyboard.CODE_SYMBOLS));
			choose(keyboard, "?");
			// zjgStatistics (CurrentValues): "G" emoticons and symbols chosen, "G1" the emoticons, "H" configurable texts
			JSONObject summary = sent(keyboard, server);
			// Of the three picks, "<3" is a configurable text (H is 1), ":-)" is an emoticon (G1
			// is 1), and together with "?" it makes G 2.
			assertEquals(2, summary.getLong("G"));
			assertEquals(1, summary.getLong("G1"));
			assertEquals(1, summary.getLong("H"));
		}
	}

	@Test
	public void smileyKeyTypesAnAtSignInAnEmailField()
	{
		KeyboardHarness keyboard = new KeyboardHarness(TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		keyboard.type("me");
		keyboard.tapKey(keyboard.ime.keyboard.KeyFromCode(zKeyboard.CODE_SMILEY));
		// In an email field the smiley key writes "@" instead of opening its list.
		assertEquals("me@", keyboard.edit.getText().toString());
	}
}
