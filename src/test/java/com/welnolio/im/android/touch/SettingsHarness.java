/*
 * Drives zSettingsMainActivity under Robolectric the way a user would. start sets up an activity,
 * keeps its controller in a weak map keyed by the activity, and drains the main looper. open
 * chains a fresh main screen, preference clicks and the recorded started intent to reach a
 * section. resume and recreate look the controller up again, so they only accept activities that
 * start or recreate returned. describe and find walk the visible view tree to read or locate text,
 * and the language-list helpers use them to wait for, find and press rows.
 */
package com.welnolio.im.android.touch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import static org.junit.Assert.*;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The settings app as Android starts it: the launcher intent, then a section opened by tapping its
 * row on the main screen (which starts a new instance of the activity).
 */
final class SettingsHarness
{
	/**
	 * Weak keys let finished activities be collected across a long run. An activity that start or
	 * recreate never returned has no entry here.
	 */
	private static final Map<Activity, ActivityController<zSettingsMainActivity>> controllers = new WeakHashMap<>();

	static zSettingsMainActivity start(Intent intent)
	{
		// setup takes the activity through create, start, resume and visible. The idle below then
		// lets posted work, such as fragment transactions, finish before the caller looks at the
		// screen.
		ActivityController<zSettingsMainActivity> controller = Robolectric.buildActivity(zSettingsMainActivity.class, intent).setup();
		controllers.put(controller.get(), controller);
		idle();
		return controller.get();
	}

	static zSettingsMainActivity main()
	{
		// MAIN plus LAUNCHER with the explicit class matches what the home screen sends, so the
		// activity takes its normal launch path.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setClassName(RuntimeEnvironment.getApplication(), zSettingsMainActivity.class.getName());
		return start(launcher);
	}

	/**
	 * Opens a section of the main screen ("Activate", "Themes", ...); null: the main screen.
	 * "Section/key" then clicks the row key of the section (e.g. "Statistics/en_US").
	 */
	static zSettingsMainActivity open(String screen)
	{
		// Every call starts from a fresh main screen, so a nested path builds a new chain of
		// activities instead of reusing one.
		zSettingsMainActivity main = main();
		if (screen == null)
			return main;
		// The path splits at the first slash. For "Statistics/en_US", "Statistics" is opened
		// recursively and the row "en_US" is clicked in it. That same section activity is
		// returned, so whatever the click shows must appear in it.
		if (screen.contains("/"))
		{
			zSettingsMainActivity section = open(screen.substring(0, screen.indexOf('/')));
			click(section, screen.substring(screen.indexOf('/') + 1));
			return section;
		}
		// Suggestions is a row of Miscellaneous, not of the main screen, so it opens inside the
		// Miscellaneous activity.
		if (screen.equals("Suggestions"))
		{
			zSettingsMainActivity misc = open("Miscellaneous");
			click(misc, "Suggestions");
			return misc;
		}
		click(main, screen);
		// A main-screen row starts a new activity instead of swapping the fragment. The intent
		// that Robolectric recorded is therefore started through start, which also registers its
		// controller.
		return start(shadowOf(main).getNextStartedActivity());
	}

	static Fragment fragment(zSettingsMainActivity activity)
	{
		// After navigating inside one activity, this returns whichever fragment currently fills
		// R.id.preferences.
		return activity.getSupportFragmentManager().findFragmentById(R.id.preferences);
	}

	static <T extends Preference> T preference(zSettingsMainActivity activity, String key)
	{
		return ((PreferenceFragmentCompat) fragment(activity)).findPreference(key);
	}

	static void click(zSettingsMainActivity activity, String key)
	{
		preference(activity, key).performClick();
		idle();
	}

	/** The screen goes to the background and comes back (e.g. from the system settings). */
	static void resume(zSettingsMainActivity activity)
	{
		// Pausing and resuming makes the screen re-read system state in its resume step, as it
		// would after a return from the system settings.
		controllers.get(activity).pause().resume();
		idle();
	}

	/** The activity is made again from its saved state, as after a rotation. */
	static zSettingsMainActivity recreate(zSettingsMainActivity activity)
	{
		// recreate yields a new activity object. Its controller is stored under that new key, and
		// callers must use the returned activity from then on.
		ActivityController<zSettingsMainActivity> controller = controllers.get(activity).recreate();
		controllers.put(controller.get(), controller);
		idle();
		return controller.get();
	}

	static void idle()
	{
		// Runs only the messages already due on the paused main looper, without moving its clock.
		// Delayed messages stay pending.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts the screen shows (action bar, rows, switches), one a line. */
	static String describe(zSettingsMainActivity activity)
	{
		StringBuilder text = new StringBuilder();
		describe(activity.getWindow().getDecorView(), text);
		return text.toString();
	}

	/**
	 * Depth-first in child order, and a hidden view hides its whole subtree. Empty texts add no
	 * line. A CompoundButton's [on] or [off] mark has no line break, so it joins the next
	 * non-empty text in the walk.
	 */
	private static void describe(View view, StringBuilder text)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof CompoundButton)
			text.append(((CompoundButton) view).isChecked() ? "[on] " : "[off] ");
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			text.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				describe(((ViewGroup) view).getChildAt(i), text);
	}

	static void savePicture(zSettingsMainActivity activity, File file) throws IOException
	{
		View view = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so the view must already have a
		// non-zero width and height for createBitmap.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// Creates the parent folders so that a default path like target/settings.png can be
		// written on a clean tree.
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
	/** The inventory service that binding reaches. */
	static zInventoryService inventory;

	/** Starts the language server stand-in and points the app's setting at it; binding reaches zInventoryService. */
	static LanguageServer startLanguageServer() throws IOException
	{
		LanguageServer server = new LanguageServer();
		// commit writes synchronously, so activities started afterwards read the new address.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("language_server", server.address()).commit();
		zInventoryService service = inventory = Robolectric.setupService(zInventoryService.class);
		// Every bindService to this component now receives this service's binder directly, so the
		// app reaches the same instance that inventory holds.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
			new ComponentName(RuntimeEnvironment.getApplication(), zInventoryService.class), service.onBind(null));
		return server;
	}

	/** Languages → Store or Draft, once its refresh is over. */
	static zSettingsMainActivity openLanguageList(String list)
	{
		zSettingsMainActivity activity = open("Languages");
		click(activity, list);
		// Returns only once a line reading exactly "Refresh" is shown.
		waitFor(activity, "Refresh");
		return activity;
	}

	/** Lets the main thread run (the lists poll downloads three times a second) until a line shows text. */
	static void waitFor(zSettingsMainActivity activity, String text)
	{
		// Each round advances the looper clock by 100 ms and sleeps 50 ms of real time, so other
		// threads can post their results. The 200 rounds cap the wait at about 20 s of looper
		// time. Padding with newlines matches whole lines only, so "Refresh" never matches inside
		// a longer line.
		for (int i = 0; i < 200 && !("\n" + describe(activity)).contains("\n" + text + "\n"); i++)
		{
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			java.util.concurrent.locks.LockSupport.parkNanos(50_000_000L);
		}
		// The failure message is the current screen text, which shows what was there instead.
		assertTrue(describe(activity), ("\n" + describe(activity)).contains("\n" + text + "\n"));
	}

	/** The first visible view showing text, below the view given (the window when null). */
	static View find(zSettingsMainActivity activity, String text)
	{
		View view = find(activity.getWindow().getDecorView(), text);
		assertNotNull(text + " not in\n" + describe(activity), view);
		return view;
	}

	/**
	 * Uses an exact, case-sensitive match in the same order as describe, and returns the first
	 * hit. Hidden subtrees are skipped.
	 */
	private static View find(View view, String text)
	{
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The row of a language list that shows a language's name. */
	static ViewGroup row(zSettingsMainActivity activity, String language)
	{
		View view = find(activity, language);
		// Climbs from the text to the view whose parent is the RecyclerView, which is the list
		// item's root. The text must therefore lie inside a RecyclerView item.
		while (!(view.getParent() instanceof RecyclerView))
			view = (View) view.getParent();
		return (ViewGroup) view;
	}

	/** The text of a language row's button. */
	static String buttonOf(zSettingsMainActivity activity, String language)
	{
		// Searching inside the row finds that row's own R.id.command_button, not the first one on
		// screen.
		return ((TextView) row(activity, language).findViewById(R.id.command_button)).getText().toString();
	}

	/** Taps a language row's button, checking its text. */
	static void press(zSettingsMainActivity activity, String language, String button)
	{
		// Checking the label first means a row in an unexpected state gives a readable mismatch
		// instead of clicking another action.
		assertEquals(button, buttonOf(activity, language));
		row(activity, language).findViewById(R.id.command_button).performClick();
		idle();
	}

	/** Remove languages (options menu) → tap the language → Remove (action mode). */
	static void removeSelected(zSettingsMainActivity activity, String language)
	{
		// Each idle lets one step settle before the next begins: the menu switches to selection,
		// the row tap registers, and Remove runs.
		shadowOf(activity).clickMenuItem(R.id.remove_languages);
		idle();
		row(activity, language).performClick();
		idle();
		find(activity, "Remove").performClick();
		idle();
	}
}
