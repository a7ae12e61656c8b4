/*
 * Builds an activity holding an EditText, installs the stub English database, starts zInputMethod
 * as a service, binds and starts input on the editor's connection, and shows the keyboard window.
 * Every touch and hide then idles the main looper, so work posted by the view or service has
 * finished before the next step. Typing maps characters to keys of the keyboard model and taps
 * their centres in view coordinates.
 */
package com.welnolio.im.android.touch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * An editor in an activity and the keyboard bound to it the way the system binds an input method:
 * through the InputMethod interface that the service hands out.
 */
final class KeyboardHarness
{
	final EditText edit;
	final zInputMethod ime;

	KeyboardHarness(int inputType)
	{
		// The app being typed in has the window focus, without which its editor drops key events
		Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
		edit = new EditText(activity);
		edit.setInputType(inputType);
		activity.setContentView(edit);
		edit.requestFocus();
		EditorInfo info = new EditorInfo();
		InputConnection connection = edit.onCreateInputConnection(info);
		info.packageName = activity.getPackageName();
		// Installed before the service is set up, so the database is already in place when the
		// keyboard starts.
		installLanguage(activity);

		ime = Robolectric.setupService(zInputMethod.class);
		InputMethod method = ime.onCreateInputMethodInterface();
		method.bindInput(new InputBinding(connection, null, Process.myUid(), Process.myPid()));
		method.startInput(connection, info);
		// InputMethod.attachToken needs a display area that Robolectric lacks: give the window
		// its token as attachToken would.
		ReflectionHelpers.callInstanceMethod(ime.getWindow(), "setToken", ClassParameter.from(IBinder.class, new Binder()));
		// Shows the input view only after input is bound and started; idle then runs what the
		// service posted.
		method.showSoftInput(0, null);
		ime.showWindow(true);
		idle();
	}

	/** Puts the small English database of stubs/ where an installed language lies. */
	static void installLanguage(Activity activity)
	{
		try
		{
			zjgPersistentStorage.copyFileRecursive(new File("stubs/languages/en_US"), new File(activity.getFilesDir(), "StaticDatabases/en_US"));
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	static void idle()
	{
		// Runs every task due on the main looper, so the effects of a touch or hide are visible
		// when the call returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The keyboard goes away: its input view finishes. */
	void hide()
	{
		ime.hideWindow();
		idle();
	}

	/** Waits up to 10 s for work on other threads (an upload) and what it posts back. */
	static void await(java.util.function.BooleanSupplier done) throws InterruptedException
	{
		// 500 tries with 20 ms sleeps bound the wait at about 10 s. On timeout it returns without
		// signalling, so callers must check the condition themselves.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(20);
			idle();
		}
	}

	zKeyboardView view()
	{
		return ime.keyboardView;
	}

	/** Where a key is drawn in the view: the keys lie below the strip of size handles. */
	Rect keyRect(zKeyboard.zKey key)
	{
		Rect rect = new Rect(key.m_rcFrameGraphics);
		// m_rcFrameGraphics is in key coordinates; adding the strip height gives view coordinates,
		// because the view draws the keys below the strip.
		rect.offset(0, ime.stripHeight());
		return rect;
	}

	void touch(int action, float x, float y)
	{
		touch(view(), action, x, y);
	}

	static void touch(android.view.View view, int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now; the event is dispatched through the view's normal
		// touch path and then recycled.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
		idle();
	}

	void tap(float x, float y)
	{
		tap(view(), x, y);
	}

	static void tap(android.view.View view, float x, float y)
	{
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	/** Taps a window of the suggestions bar. */
	void tapSuggestion(zjgSuggestionWindow window)
	{
		// windowRect is already in the bar's own coordinates, so the tap lands on the bar at the
		// window's centre.
		Rect rect = ime.suggestionsBarView.windowRect(window);
		tap(ime.suggestionsBarView, rect.exactCenterX(), rect.exactCenterY());
	}

	void tapKey(zKeyboard.zKey key)
	{
		Rect rect = keyRect(key);
		tap(rect.exactCenterX(), rect.exactCenterY());
	}

	/**
	 * Types text by tapping its keys: shift before a capital unless shift is on, backspace for
	 * '\b', enter for '\n'; a digit's key shows after the middle button shows the top row.
	 */
	void type(String text)
	{
		zKeyboard model = ime.keyboard;
		for (char c : text.toCharArray())
		{
			zKeyboard.zKey key = c == '\b' ? model.KeyFromCode(zKeyboard.CODE_BACKSPACE)
					: c == '\n' ? model.KeyFromCode(zKeyboard.CODE_ENTER) : model.KeyFromCharacter(String.valueOf(c));
			// Shift is tapped only when it is not already down, so a capital typed while shift is
			// on does not toggle shift off with a second tap.
			if (Character.isUpperCase(c) && !model.IsShiftKeyDown())
				tapKey(model.KeyFromCode(zKeyboard.CODE_SHIFT));
			// An empty frame means the key is not on the shown layout. Tapping the middle of the
			// top-row handle brings up the top row, so the key has a frame by the time it is
			// tapped.
			if (key.m_rcFrameGraphics.isEmpty())
				tap(view().getWidth() / 2f, model.scaledToggleTopRowHandle.getBounds().height() / 2f);
			tapKey(key);
		}
	}

	/** Saves a picture of the input view: the suggestions bar and the keyboard. */
	void savePicture(File file) throws IOException
	{
		// The bar's parent is the input view holding both the bar and the keyboard, so drawing it
		// captures both at their laid-out size.
		android.view.View view = (android.view.View) ime.suggestionsBarView.getParent();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// PNG is lossless, so the quality value has no effect on the file.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
