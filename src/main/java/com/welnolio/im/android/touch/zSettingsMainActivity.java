package com.welnolio.im.android.touch;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The settings app. The main screen lists the sections; in one pane a section opens in a new
 * instance of this activity (extra EXTRA_SCREEN), whose Up returns to the main screen, and the
 * instance ends when its fragment back stack empties; in two panes (R.bool.has_two_panes) the list
 * stays on the left and the section opens on the right. The action <package>.ACTIVATE opens the
 * Activate screen.
 */
public class zSettingsMainActivity extends AppCompatActivity
{
	public static final String EXTRA_SCREEN = "screen";
	/** Section names (keys of xml/settings_main_preferences) and their titles. */
	private static final String[] SCREENS = { "Activate", "Themes", "Miscellaneous", "Suggestions", "ConfigurableTexts",
		"Tutorial", "ShortTutorial", "Eula", "VersionExtras", "Statistics" };
	private static final int[] TITLES = { R.string.SET_ITM_Activate, R.string.SET_ITM_Themes, R.string.SET_ITM_Miscellaneous,
		R.string.SET_MISC_ITM_Suggestions, R.string.SET_ITM_ConfigurableTexts, R.string.SET_ITM_Tutorial,
		R.string.SET_ITM_ShortTutorial, R.string.SET_ABT_ITM_EULA, R.string.SET_VERSION_EXTRAS_ITM_Extras, R.string.SET_ITM_Statistics };

	private boolean twoPanes;
	private String screen;
	private int selectedTheme = -1;

	/** The main screen: the list of sections. */
	public static class SectionsFragment extends BasePreferenceFragment
	{
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.settings_main_preferences);
		}

		@Override
		public boolean onPreferenceTreeClick(Preference preference)
		{
			getSettingsActivity().openScreen(preference.getKey());
			return true;
		}
	}

	public static boolean isInputMethodEnabled(Context context)
	{
		InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (manager != null)
			for (InputMethodInfo info : manager.getEnabledInputMethodList())
				if (info.getPackageName().equals(context.getPackageName()))
					return true;
		return false;
	}

	public static boolean isDefaultInputMethod(Context context)
	{
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
		ComponentName name = id != null ? ComponentName.unflattenFromString(id) : null;
		return name != null && name.getPackageName().equals(context.getPackageName());
	}

	/**
	 * The installed languages: the static databases in files/StaticDatabases, by folder name (a
	 * locale name such as en_US).
	 */
	public static ArrayList<String> getAllDatabases(Context context)
	{
		ArrayList<String> names = new ArrayList<String>();
		String[] folders = new File(context.getFilesDir(), "StaticDatabases").list();
		if (folders != null)
			for (String folder : folders)
				if (new File(new File(new File(context.getFilesDir(), "StaticDatabases"), folder), "1.zdb").isFile())
					names.add(folder);
		return names;
	}

	private static Locale localeOf(String name)
	{
		String[] parts = name.split("[_-]");
		return new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
	}

	/** The name shown for a language, from its locale name. */
	public static String getLanguageDisplayName(Context context, String name)
	{
		return name == null || name.isEmpty() ? "" : localeOf(name).getDisplayName();
	}

	/** The language a database serves (databases of one language are grouped), or null. */
	public static String getStaticLanguage(Context context, String name)
	{
		return name == null || name.isEmpty() ? null : localeOf(name).getLanguage();
	}

	/** A database's own description: the DisplayString line of its 1.zdb header (stubs/engine/engine.c), or null. */
	public static String getStaticDescription(Context context, String name)
	{
		File file = new File(new File(new File(context.getFilesDir(), "StaticDatabases"), name), "1.zdb");
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8")))
		{
			for (String line = reader.readLine(); line != null && !line.trim().isEmpty(); line = reader.readLine())
				if (line.startsWith("DisplayString:"))
					return line.substring("DisplayString:".length()).trim();
		}
		catch (IOException e)
		{
		}
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_main_layout);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		copyThemes();
		twoPanes = getResources().getBoolean(R.bool.has_two_panes);
		boolean activate = (getPackageName() + ".ACTIVATE").equals(getIntent().getAction());
		screen = activate ? "Activate" : getIntent().getStringExtra(EXTRA_SCREEN);
		findViewById(R.id.sections).setVisibility(twoPanes ? View.VISIBLE : View.GONE);
		final FragmentManager manager = getSupportFragmentManager();
		if (savedInstanceState == null)
		{
			if (twoPanes)
				manager.beginTransaction().replace(R.id.sections, new SectionsFragment()).commit();
			if (screen != null)
				manager.beginTransaction().replace(R.id.preferences, createScreen(screen, activate)).addToBackStack(screen).commit();
			else if (!twoPanes)
				manager.beginTransaction().replace(R.id.preferences, new SectionsFragment()).commit();
		}
		if (screen != null && !twoPanes)
		{
			setTitle(titleOf(screen));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			// Up or Back from the section's first fragment ends this instance
			manager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
			{
				@Override
				public void onBackStackChanged()
				{
					if (manager.getBackStackEntryCount() == 0)
						finish();
				}
			});
		}
	}

	/** Up from a section (NavUtils.navigateUpTo): back to the main screen below, or start it. */
	@Override
	public boolean navigateUpTo(Intent upIntent)
	{
		if (isTaskRoot())
			startActivity(upIntent);
		finish();
		return true;
	}

	/** Opens a section of the main screen: beside the list in two panes, else in a new instance. */
	public void openScreen(String name)
	{
		if (twoPanes)
		{
			getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			getSupportFragmentManager().beginTransaction().replace(R.id.preferences, createScreen(name, false)).commit();
			setTitle(titleOf(name));
		}
		else
			startActivity(new Intent(this, zSettingsMainActivity.class).putExtra(EXTRA_SCREEN, name));
	}

	private Fragment createScreen(String name, boolean activate)
	{
		switch (name)
		{
		case "Activate":
			return new ActivatePreferenceFragment(activate);
		case "Themes":
			return new ThemeSettingsFragment();
		case "Miscellaneous":
			return new MiscellaneousPreferenceFragment();
		case "Suggestions":
			return new SuggestionsSettingsFragment();
		case "ConfigurableTexts":
			return new ConfigurableTextsFragment();
		case "Tutorial":
		case "ShortTutorial":
			TutorialPreferenceFragment.resetTutorial(this, name.equals("ShortTutorial"));
			return new TutorialPreferenceFragment();
		case "Eula":
			return new EulaFragment();
		case "VersionExtras":
			return new VersionExtrasFragment();
		case "Statistics":
			return new LanguageStatsProvider();
		default:
			return new SectionsFragment();
		}
	}

	private static int titleOf(String name)
	{
		for (int i = 0; i < SCREENS.length; i++)
			if (SCREENS[i].equals(name))
				return TITLES[i];
		return R.string.app_name;
	}

	/** The Themes screen lists files/Themes: copy the shipped theme files there as the keyboard does. */
	private void copyThemes()
	{
		File themes = new File(getFilesDir(), "Themes");
		if (!themes.isDirectory())
		{
			try
			{
				zjgPersistentStorage.copyFileRecursive(getAssets(), "Themes", themes, "thm.xml");
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/** A theme row was chosen (ThemeSettingsFragment has stored it for the keyboard). */
	public void onThemeSelected(int index)
	{
		selectedTheme = index;
	}

	/** The first theme preview is drawn: bring the chosen theme into view. */
	public void onThemePreviewDrawn(int index)
	{
		if (selectedTheme == index)
			return;
		selectedTheme = index;
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.preferences);
		if (fragment instanceof PreferenceFragmentCompat && ((PreferenceFragmentCompat) fragment).getListView() != null)
		{
			final androidx.recyclerview.widget.RecyclerView list = ((PreferenceFragmentCompat) fragment).getListView();
			list.post(new Runnable()
			{
				@Override
				public void run()
				{
					list.scrollToPosition(selectedTheme);
				}
			});
		}
	}
}
