/*
 * Robolectric tests that drive the input method through KeyboardHarness by typing strings, tapping
 * keys or points and sending raw touch events, then check the editor text, view sizes, shared
 * preferences and private view fields read by reflection. JUnit builds a new instance for each
 * test, so the field harness starts each test with a fresh keyboard, and its shift lock and top
 * row are not carried over. Tests that need sentence capitals build their own harness with that
 * flag. Work that waits on time, such as a long press, is reached by advancing the main looper's
 * clock instead of sleeping.
 */
package com.welnolio.im.android.touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.os.Looper;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class zInputMethodTest
{
	/**
	 * Plain text with no capitalization flags; the sentence tests below add
	 * TYPE_TEXT_FLAG_CAP_SENTENCES on their own harness.
	 */
	private final KeyboardHarness keyboard = new KeyboardHarness(InputType.TYPE_CLASS_TEXT);

	@Test
	public void tappedKeysTypeIntoTheEditor()
	{
		// The "\b" acts as a backspace, as the assertion shows: "Hi thera" loses its "a" and then
		// gets "E", giving "Hi therE".
		keyboard.type("Hi thera\bE");
		assertEquals("Hi therE", keyboard.edit.getText().toString());
	}

	@Test
	public void shiftTappedTwiceLocksCapitalsUntilTappedAgain()
	{
		zKeyboard.zKey shift = keyboard.ime.keyboard.KeyFromCode(zKeyboard.CODE_SHIFT);
		// Two taps lock capitals, so "ab" comes out as "AB"; the third tap releases the lock, so
		// "c" stays lower case, giving "ABc".
		keyboard.tapKey(shift);
		keyboard.tapKey(shift);
		keyboard.type("ab");
		keyboard.tapKey(shift);
		keyboard.type("c");
		assertEquals("ABc", keyboard.edit.getText().toString());
	}

	@Test
	public void draggingASizeHandleChangesTheHeightRememberedForTheApp()
	{
		zKeyboardView view = keyboard.view();
		int before = view.getHeight();
		Rect handle = keyboard.ime.keyboard.scaledLeftSizerHandle.getBounds();
		float x = handle.width() * 1.5f, y = handle.height() / 2f;
		keyboard.touch(MotionEvent.ACTION_DOWN, x, y);
		// The finger moves 60 px up the screen; the view grows upwards under it.
		for (int i = 0; i < 12; i++)
			keyboard.touch(MotionEvent.ACTION_MOVE, x, y + view.getHeight() - before - 60);
		// Each sample is recomputed from the current height. Once the view has grown by d, its top
		// is d higher, so the view-relative y - 60 + d is still the same screen point; after 20 px
		// of growth the move is sent at y - 40. The up event repeats that point, so the last
		// sample does not pull the average away.
		keyboard.touch(MotionEvent.ACTION_UP, x, y + view.getHeight() - before - 60);
		// The height follows the finger through a rolling average of the samples.
		assertEquals(before + 60, view.getHeight(), 1);
		// The key joins the last input package and the display height, so a height is remembered
		// per app and per screen height; a missing key reads as 0 and fails.
		String key = "keyboard_height:" + keyboard.ime.lastInputPackage() + ":" + keyboard.ime.screenMeasures.DisplayHeight();
		assertEquals(view.getHeight(), PreferenceManager.getDefaultSharedPreferences(keyboard.ime).getInt(key, 0));
		// A keyboard made anew has that height.
		keyboard.ime.setInputView(keyboard.ime.onCreateInputView());
		KeyboardHarness.idle();
		// view() is read again because setInputView replaced the view; the old reference still
		// holds the dragged height to compare against.
		assertEquals(view.getHeight(), keyboard.view().getHeight());
	}

	@Test
	public void aResizeCancelledBySystemLeavesLaterSwipesAlone()
	{
		zKeyboardView view = keyboard.view();
		int before = view.getHeight();
		Rect handle = keyboard.ime.keyboard.scaledLeftSizerHandle.getBounds();
		float x = handle.width() * 1.5f, y = handle.height() / 2f;
		keyboard.touch(MotionEvent.ACTION_DOWN, x, y);
		// CANCEL ends the gesture that began on the handle, and the steps below show that no
		// resize state outlives it.
		keyboard.touch(MotionEvent.ACTION_CANCEL, x, y);
		// a swipe from a key up to where the handle was resizes nothing
		Rect key = keyboard.keyRect(keyboard.ime.keyboard.KeyFromCharacter("g"));
		keyboard.touch(MotionEvent.ACTION_DOWN, key.exactCenterX(), key.exactCenterY());
		// This is the same 60 px upward drag that resized in the test above, but it starts on a
		// key, so the height must stay at before.
		keyboard.touch(MotionEvent.ACTION_MOVE, x, y - 60);
		keyboard.touch(MotionEvent.ACTION_UP, x, y - 60);
		assertEquals(before, view.getHeight());
	}

	@Test
	public void collapseButtonShowsAndHidesTheTopRow()
	{
		zKeyboard model = keyboard.ime.keyboard;
		// A fresh harness starts with the top row collapsed.
		assertTrue(model.CollapseTopKeyRow());
		keyboard.type("th");
		// The tap lands in the view's horizontal middle, at half the height of the toggle handle.
		float x = keyboard.view().getWidth() / 2f, y = model.scaledToggleTopRowHandle.getBounds().height() / 2f;
		keyboard.tap(x, y);
		assertFalse(model.CollapseTopKeyRow());
		// The first key of row 0 gets a non-empty frame once the row is shown.
		assertFalse(model.RowAtIndex(0).get(0).m_rcFrameGraphics.isEmpty());
		// The default is false, so a missing entry fails rather than passing.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(keyboard.ime).getBoolean("keyboard_top_row", false));
		// the hints show on the moved keys, and the statistics count the top row as shown
		long handle = keyboard.ime.glue.handle();
		// activeHints is private and is read by reflection; it must not be empty, so that the loop
		// below checks at least one hint.
		HashSet<zjgHintWindow> hints = ReflectionHelpers.getField(keyboard.view(), "activeHints");
		assertFalse(hints.isEmpty());
		// The character at index 2 of each hint's text selects the key, and the hint's screen
		// rectangle must lie inside that key's frame after the rows moved.
		for (zjgHintWindow hint : hints)
			assertTrue(model.KeyFromCharacter(hint.Text(handle).substring(2, 3)).m_rcFrameGraphics.contains(hint.RectangleScreenCoordinates(handle)));
		// optInt gives 0 when the entry is missing, so exactly one showing must have been counted
		// under "a" and "a6".
		assertEquals(1, keyboard.ime.statistics.CurrentValues().optJSONObject("a").optInt("a6"));
		// A second tap on the same point collapses the row again.
		keyboard.tap(x, y);
		assertTrue(model.CollapseTopKeyRow());
	}

	@Test
	public void aThemeChosenInTheSettingsIsDrawnWhenTheKeyboardShowsAgain() throws Exception
	{
		// The folder name matches the "theme" value set below, and thm.xml sets only the hint
		// label colour.
		File dark = new File(keyboard.ime.getFilesDir(), "Themes/1-Dark");
		dark.mkdirs();
		Files.write(new File(dark, "thm.xml").toPath(), "<Theme><Hints textLabelColor=\"#FF00FF00\"/></Theme>".getBytes());
		PreferenceEditors.apply(PreferenceManager.getDefaultSharedPreferences(keyboard.ime).edit().putString("theme", "1-Dark"));
		// The setting changes while the keyboard is hidden and must take effect on the next show.
		keyboard.hide();
		keyboard.ime.showWindow(true);
		assertEquals(0xFF00FF00, (int) ReflectionHelpers.getField(keyboard.view(), "hintTextColor"));
	}

	@Test
	public void sentencesStartWithACapital()
	{
		KeyboardHarness sentences = new KeyboardHarness(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		// Both the first word and the word after ". " get a capital: "go. then" becomes "Go.
		// Then".
		sentences.type("go. then");
		assertEquals("Go. Then", sentences.edit.getText().toString());
	}

	@Test
	public void aFullStopInsideAWordStartsNoSentence()
	{
		KeyboardHarness sentences = new KeyboardHarness(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		// The full stop in "notes.txt" is followed by a letter, not a space, so only "Open" is
		// capitalized.
		sentences.type("open notes.txt now");
		assertEquals("Open notes.txt now", sentences.edit.getText().toString());
	}

	@Test
	public void holdingAKeyShowsTheMatrixBesideItAndLiftingThereTypesTheKey()
	{
		// The trailing space makes the held key start a new word, giving "Go n".
		keyboard.type("Go ");
		Rect key = keyboard.keyRect(keyboard.ime.keyboard.KeyFromCharacter("n"));
		keyboard.touch(MotionEvent.ACTION_DOWN, key.exactCenterX(), key.exactCenterY());
		// One second of looper time lets the long-press delay pass without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		zSuggestionsMatrixView matrix = keyboard.ime.suggestionsMatrixView;
		assertEquals(View.VISIBLE, matrix.getVisibility());
		Rect shown = new Rect(matrix.getLeft(), matrix.getTop(), matrix.getRight(), matrix.getBottom());
		assertFalse(shown + " over " + key, Rect.intersects(shown, key));
		assertTrue(shown.toString(), new Rect(0, 0, keyboard.view().getWidth(), keyboard.view().getHeight()).contains(shown));
		// Lifting on the held key itself, not inside the matrix, types that key.
		keyboard.touch(MotionEvent.ACTION_UP, key.exactCenterX(), key.exactCenterY());
		assertEquals("Go n", keyboard.edit.getText().toString());
	}

	@Test
	public void deleteWithoutUndoKeepsTheTextAndUndoAfterASpaceBringsTheWordBackWhole()
	{
		keyboard.type("hi you");
		zjgVirtualKeyboard.Key delete = new zjgVirtualKeyboard.Key();
		delete.m_nVirtualKeyCode = zjgVirtualKeyboard.KEY_DELETE;
		// A KEY_DELETE event sent with true must leave "hi you" unchanged.
		keyboard.ime.virtualKeyboard.SendKeyEvent(delete, true);
		assertEquals("hi you", keyboard.edit.getText().toString());
		// the space before the word is left out of what undo writes back
		keyboard.ime.virtualKeyboard.BeginSavingUndoData(zjgVirtualKeyboard.KEY_18);
		// Four characters before the cursor, " you", are removed, leaving "hi".
		keyboard.ime.virtualKeyboard.DeleteCharactersAt(-4, 4);
		keyboard.ime.virtualKeyboard.EndSavingUndoData();
		assertEquals("hi", keyboard.edit.getText().toString());
		// Undoing with the same KEY_18 code restores only "you", so the text becomes "hiyou".
		keyboard.ime.virtualKeyboard.UndoLast(zjgVirtualKeyboard.KEY_18);
		assertEquals("hiyou", keyboard.edit.getText().toString());
	}

	@Test
	public void engineStringChecksTakeEqualTextsAndLineBreaks()
	{
		// Equal texts count as less-or-equal.
		assertTrue(zjgNativeString.IsLessOrEqual("word", "word", Locale.US));
		// A text holding a line break and an escaped character must report aggregated characters.
		assertTrue(zjgNativeString.HasAggregatedCharacters("hi\n\ud55c"));
	}

	@Test
	public void aPlainImportMovesTheImportedLearnedDatabaseIn() throws Exception
	{
		File learned = new File(keyboard.ime.getFilesDir(), "DynamicDatabases/en_US");
		new File(learned, "Unpacked").mkdirs();
		// The source file starts with a "Locale: en_US" header, then a blank line, then one word.
		Files.write(new File(learned, "Unpacked/mine.txt").toPath(), "Locale: en_US\n\nzorblax\n".getBytes());
		AtomicBoolean finished = new AtomicBoolean();
		// The result comes back through the callback, possibly on another thread, so completion is
		// carried in an AtomicBoolean and awaited.
		keyboard.ime.resilientDatabase.StartImportDatabase("en_US", new zjgResilientDatabase.ResultCallback()
		{
			@Override
			void onFinished(boolean success)
			{
				// Success is not checked here; the file check below shows the outcome.
				finished.set(true);
			}
		}, new zjgResilientDatabase.ProgressCallback()
		{
			@Override
			void onProgress(int progress)
			{
			}
		});
		KeyboardHarness.await(finished::get);
		// Importing Unpacked/mine.txt must leave mine.zdb in the locale folder, beside Unpacked.
		assertTrue(new File(learned, "mine.zdb").exists());
	}

	@Test
	public void evaluationNoticeIsShownWithoutARegistration()
	{
		// The notice exists before the test does anything, so it comes from starting the keyboard.
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(notice);
		assertTrue(notice.isShowing());
		assertEquals("Thank you for using Keyvale!", shadowOf(notice).getTitle().toString());
	}
}
