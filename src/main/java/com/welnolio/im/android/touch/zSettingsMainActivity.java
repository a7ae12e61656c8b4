/*
 * Hosts the settings screens and also holds, in static state, the language download and install
 * logic that the language screens call. The activity chooses a one- or two-pane layout from a
 * resource flag, builds each section's fragment by name in createScreen, and titles it from the
 * parallel SCREENS and TITLES arrays. Language requests go through queue onto a single worker
 * thread, which moves a name from pendingDownloads to activeDownloads, fetches and unpacks it
 * under files/Downloads, and records failures. Every static collection is guarded by the class
 * lock, which the static synchronized methods and the worker's synchronized blocks share.
 * Installed versions and notices are kept in the default shared preferences.
 */
package com.welnolio.im.android.touch;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The settings app. The main screen lists the sections; in one pane a section opens in a new
 * instance of this activity (extra EXTRA_SCREEN), whose Up returns to the main screen, and the
 * instance ends when its fragment back stack empties; in two panes (R.bool.has_two_panes) the list
 * stays on the left and the section opens on the right. The action <package>.ACTIVATE opens the
 * Activate screen.
 */
public class zSettingsMainActivity extends AppCompatActivity
{
	/**
	 * Names the section a new instance opens with; its values are the SCREENS names.
	 */
	public static final String EXTRA_SCREEN = "screen";
	/** Section names (keys of xml/settings_main_preferences) and their titles. */
	private static final String[] SCREENS = { "Activate", "Languages", "Themes", "Miscellaneous", "Suggestions", "ConfigurableTexts",
		"Tutorial", "ShortTutorial", "Eula", "VersionExtras", "Statistics" };
	/**
	 * Parallel to SCREENS: TITLES[i] is the title of SCREENS[i], so both arrays must keep the same
	 * order and length.
	 */
	private static final int[] TITLES = { R.string.SET_ITM_Activate, R.string.SET_ITM_Languages, R.string.SET_ITM_Themes, R.string.SET_ITM_Miscellaneous,
		R.string.SET_MISC_ITM_Suggestions, R.string.SET_ITM_ConfigurableTexts, R.string.SET_ITM_Tutorial,
		R.string.SET_ITM_ShortTutorial, R.string.SET_ABT_ITM_EULA, R.string.SET_VERSION_EXTRAS_ITM_Extras, R.string.SET_ITM_Statistics };

	private boolean twoPanes;
	private String screen;
	/**
	 * Index of the theme last selected or scrolled to; it is -1 until then, so the first preview
	 * drawn with any index from 0 up scrolls.
	 */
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
			// Every row of the main list is a section whose key createScreen knows; returning true
			// marks the click as handled.
			getSettingsActivity().openScreen(preference.getKey());
			return true;
		}
	}

	public static boolean isInputMethodEnabled(Context context)
	{
		InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Without the service the app counts as not enabled; otherwise any enabled input method
		// from this package counts.
		if (manager != null)
			for (InputMethodInfo info : manager.getEnabledInputMethodList())
				if (info.getPackageName().equals(context.getPackageName()))
					return true;
		return false;
	}

	public static boolean isDefaultInputMethod(Context context)
	{
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
		// The setting holds a flattened component name of the form package/class;
		// unflattenFromString gives null when there is no slash, which counts as not default.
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
		// list gives null when the folder is missing, which yields an empty list; only folders
		// that hold the database file count, so a partial folder is skipped.
		String[] folders = new File(context.getFilesDir(), "StaticDatabases").list();
		if (folders != null)
			for (String folder : folders)
				if (isInstalled(context, folder))
					names.add(folder);
		return names;
	}

	/** An installed language's folder, files/StaticDatabases/<name>, which holds its zjgPersistentStorage.DatabaseFileName. */
	static File installedDatabase(Context context, String name)
	{
		return new File(new File(context.getFilesDir(), "StaticDatabases"), name);
	}

	private static boolean isInstalled(Context context, String name)
	{
		return new File(installedDatabase(context, name), zjgPersistentStorage.DatabaseFileName).isFile();
	}

	/** A language's locale from its name; a draft language's name is draft_<locale>. */
	private static Locale localeOf(String name)
	{
		// The draft_ prefix is dropped and the rest is split on _ or -, so draft_en_US and en-US
		// both give language en and country US; a single part gives only a language.
		String[] parts = name.replaceFirst("^draft_", "").split("[_-]");
		return new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
	}

	/** The name shown for a language, from its locale name. */
	public static String getLanguageDisplayName(Context context, String name)
	{
		// A null or empty name gives an empty string and never reaches localeOf.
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
		File file = new File(installedDatabase(context, name), zjgPersistentStorage.DatabaseFileName);
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8")))
		{
			// Only the header is read: reading stops at the first blank line or at end of file,
			// and a missing file or a read error gives null, just like a header with no
			// DisplayString line.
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
		setSupportActionBar(findViewById(R.id.toolbar));
		// Themes are copied before any screen is built, so the Themes screen finds files/Themes
		// filled.
		copyShippedThemes(this);
		twoPanes = getResources().getBoolean(R.bool.has_two_panes);
		// The ACTIVATE action overrides any screen extra and also tells the Activate fragment that
		// it was opened that way.
		boolean activate = (getPackageName() + ".ACTIVATE").equals(getIntent().getAction());
		screen = activate ? "Activate" : getIntent().getStringExtra(EXTRA_SCREEN);
		findViewById(R.id.sections).setVisibility(twoPanes ? View.VISIBLE : View.GONE);
		final FragmentManager manager = getSupportFragmentManager();
		// After a recreation the fragment manager restores the fragments and the back stack
		// itself; adding them again would stack duplicates.
		if (savedInstanceState == null)
		{
			if (twoPanes)
				manager.beginTransaction().replace(R.id.sections, new SectionsFragment()).commit();
			// The section goes on the back stack under its name, so Back removes it and the
			// listener below can end a one-pane instance; with no section in one pane, the list
			// fills the single pane.
			if (screen != null)
				manager.beginTransaction().replace(R.id.preferences, createScreen(screen, activate)).addToBackStack(screen).commit();
			else if (!twoPanes)
				manager.beginTransaction().replace(R.id.preferences, new SectionsFragment()).commit();
		}
		// Only a one-pane section instance gets a title, an Up arrow and the finishing listener.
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
		// When this instance began its task there is no main screen below it, so one is started
		// before this instance finishes.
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
			// Clears the whole back stack, including a section added at start-up, so Back does not
			// step through earlier sections; the new section replaces the pane without being
			// stacked.
			getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			getSupportFragmentManager().beginTransaction().replace(R.id.preferences, createScreen(name, false)).commit();
			setTitle(titleOf(name));
		}
		else
			startActivity(new Intent(this, zSettingsMainActivity.class).putExtra(EXTRA_SCREEN, name));
	}

	private Fragment createScreen(String name, boolean activate)
	{
		// Unknown names fall back to the section list, so an unexpected extra still shows a
		// screen.
		switch (name)
		{
		case "Activate":
			return new ActivatePreferenceFragment(activate);
		case "Languages":
			return new LanguageOverviewFragment();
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
			// The tutorial's state is reset before its fragment is made; ShortTutorial differs
			// only in the flag passed.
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
		// A name not listed, including null, gets the app name as its title.
		for (int i = 0; i < SCREENS.length; i++)
			if (SCREENS[i].equals(name))
				return TITLES[i];
		return R.string.app_name;
	}

	/**
	 * Copies the shipped theme files (thm.xml of each theme in assets Themes/) to files/Themes, which
	 * the Themes screen and the keyboard read; copied each time, so an app update brings its themes.
	 * Returns files/Themes.
	 */
	static File copyShippedThemes(Context context)
	{
		File themes = new File(context.getFilesDir(), "Themes");
		try
		{
			zjgPersistentStorage.copyFileRecursive(context.getAssets(), "Themes", themes, "thm.xml");
		}
		catch (IOException e)
		{
			// A failure is only logged and the folder is still returned, so callers may find it
			// empty or partly filled.
			e.printStackTrace();
		}
		return themes;
	}

	/** A theme row was chosen (ThemeSettingsFragment has stored it for the keyboard). */
	public void onThemeSelected(int index)
	{
		// Recorded so that onThemePreviewDrawn does not scroll away from a row that was just
		// chosen.
		selectedTheme = index;
	}

	/** The first theme preview is drawn: bring the chosen theme into view. */
	public void onThemePreviewDrawn(int index)
	{
		if (selectedTheme == index)
			return;
		// Set before posting, so later previews with the same index queue no further scrolls.
		selectedTheme = index;
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.preferences);
		if (fragment instanceof PreferenceFragmentCompat && ((PreferenceFragmentCompat) fragment).getListView() != null)
		{
			final androidx.recyclerview.widget.RecyclerView list = ((PreferenceFragmentCompat) fragment).getListView();
			// Posted so the scroll runs after the current layout pass; the field is read when the
			// runnable runs, so a later selection wins.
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
	/* ---------------------------------------------------------------------------------------------
	 * Languages: the inventories (kept by zInventoryService), downloads, installs,
	 * updates, removal and licences, as the language store screens read them. Downloads run one at
	 * a time on a worker thread: a language goes from the queue (pending) to active, its package is
	 * fetched into files/Downloads/<name>.zip and unpacked into files/Downloads/<name>/ (progress:
	 * bytes fetched, then 2 x size when fetched, 3 x size when unpacked); installing moves that
	 * folder to files/StaticDatabases/<name>/. An update installs as soon as it is unpacked.
	 * ------------------------------------------------------------------------------------------- */

	/** The zInventoryService's refresh passes one to the DownloadTask (no member is used). */
	public interface SettingsCallback
	{
	}

	/**
	 * A single worker thread, so downloads run strictly one after another in queue order.
	 */
	private static final ExecutorService downloader = Executors.newSingleThreadExecutor();
	/**
	 * Names queued but not yet taken by the worker, kept in queue order.
	 */
	private static final ArrayList<String> pendingDownloads = new ArrayList<String>();
	/** Active downloads: bytes done, size. */
	private static final HashMap<String, long[]> activeDownloads = new HashMap<String, long[]>();
	/**
	 * The failure sets keep a name until a clear method removes it; the getters return copies, so
	 * callers never iterate them outside the lock.
	 */
	private static final HashSet<String> downloadFailures = new HashSet<String>();
	private static final HashSet<String> installFailures = new HashSet<String>();
	private static final HashSet<String> updateFailures = new HashSet<String>();
	/**
	 * Static, so the choice outlives the activity instance that made it.
	 */
	private static String languageForPurchase;

	private static File downloads(Context context, String name)
	{
		return new File(new File(context.getFilesDir(), "Downloads"), name);
	}

	private static SharedPreferences preferences(Context context)
	{
		return androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean isInventoryCurrent(Context context)
	{
		return zInventoryService.isCurrent(context);
	}

	/** The draft inventory's languages (the draft list). */
	public static ArrayList<String> getAllLanguages(Context context)
	{
		return zInventoryService.names(context, zInventoryService.InventoryType.inventoryDraftLanguages);
	}

	/** The store inventory's languages (the store list). */
	public static ArrayList<String> listStoreDatabases(Context context)
	{
		return zInventoryService.names(context, zInventoryService.InventoryType.inventoryStoreLanguages);
	}

	/** The row's summary: the version offered and the package size. */
	public static String getLanguageDescription(Context context, String name, boolean withSize)
	{
		zInventoryService.Language language = zInventoryService.find(context, name);
		if (language == null)
			return null;
		// Joins the version text and the short file size with a comma and a space; without
		// withSize the summary is the version text alone.
		String version = context.getString(R.string.SET_LANG_TXT_Version, language.version);
		return withSize ? version + ", " + android.text.format.Formatter.formatShortFileSize(context, language.size) : version;
	}

	/** Downloaded and unpacked, not installed. */
	public static synchronized ArrayList<String> getInstallableLanguages(Context context)
	{
		ArrayList<String> names = new ArrayList<String>();
		// An active download is left out even when its database file exists, because the worker
		// may still be unpacking or installing it.
		String[] folders = new File(context.getFilesDir(), "Downloads").list();
		if (folders != null)
			for (String folder : folders)
				if (isLanguageUnpacked(context, folder) && !activeDownloads.containsKey(folder))
					names.add(folder);
		return names;
	}

	public static synchronized ArrayList<String> getPendingDownloads(Context context)
	{
		// Copies are made under the lock, so the UI can iterate them while the worker changes the
		// originals.
		return new ArrayList<String>(pendingDownloads);
	}

	public static synchronized ArrayList<String> getActiveDownloads(Context context)
	{
		return new ArrayList<String>(activeDownloads.keySet());
	}

	public static synchronized HashSet<String> getDownloadFailures(Context context)
	{
		return new HashSet<String>(downloadFailures);
	}

	public static synchronized HashSet<String> getInstallFailures(Context context)
	{
		return new HashSet<String>(installFailures);
	}

	public static synchronized Set<String> getUpdateFailures(Context context)
	{
		return new HashSet<String>(updateFailures);
	}

	/** Installed languages whose inventory version is newer than the one installed. */
	public static ArrayList<String> getUpdatableLanguages(Context context)
	{
		ArrayList<String> names = new ArrayList<String>();
		for (String name : getAllDatabases(context))
			if (isUpdatable(context, name))
				names.add(name);
		return names;
	}

	/** Installed, and the inventory offers a newer version than the one installed. */
	private static boolean isUpdatable(Context context, String name)
	{
		zInventoryService.Language language = zInventoryService.find(context, name);
		// The installed version is the value installDatabase stored; a language with no stored
		// value counts as version 0, so any inventory version above 0 is newer.
		return language != null && isInstalled(context, name) && language.version > preferences(context).getInt("language_version:" + name, 0);
	}

	public static synchronized long getDownloadProgress(Context context, String name)
	{
		long[] download = activeDownloads.get(name);
		// Bytes fetched while fetching, then twice the size once fetched and three times the size
		// once unpacked; 0 when the language is not active.
		return download != null ? download[0] : 0;
	}

	/** The package size; -1 when the inventory no longer lists the language. */
	public static synchronized long getDownloadSize(Context context, String name)
	{
		long[] download = activeDownloads.get(name);
		zInventoryService.Language language = zInventoryService.find(context, name);
		// An active download reports the size recorded when the worker took it, even if the
		// inventory changes in the meantime.
		return download != null ? download[1] : language != null ? language.size : -1;
	}

	public static synchronized boolean isDownloadComplete(Context context, String name)
	{
		// Also true for a name that was never queued or whose download failed.
		return !activeDownloads.containsKey(name) && !pendingDownloads.contains(name);
	}

	public static boolean isLanguageUnpacked(Context context, String name)
	{
		return new File(downloads(context, name), zjgPersistentStorage.DatabaseFileName).isFile();
	}

	public static boolean startDownload(Context context, String name)
	{
		return queue(context, name, false);
	}

	/** Downloads the inventory's version of an installed language and installs it. */
	public static boolean startUpdate(Context context, String name)
	{
		return queue(context, name, true);
	}

	public static boolean restartDownload(Context context, String name)
	{
		// The failure is cleared first so that the row stops showing it; startDownload still
		// refuses a name that is already queued or active.
		clearDownloadFailure(context, name);
		return startDownload(context, name);
	}

	private static synchronized boolean queue(Context context, final String name, final boolean update)
	{
		final zInventoryService.Language language = zInventoryService.find(context, name);
		// Rejects names the inventory does not list and names already queued or running, so a
		// language has at most one job.
		if (language == null || pendingDownloads.contains(name) || activeDownloads.containsKey(name))
			return false;
		pendingDownloads.add(name);
		// The job keeps the application context rather than the activity, because it can outlive
		// the screen.
		final Context application = context.getApplicationContext();
		downloader.execute(new Runnable()
		{
			@Override
			public void run()
			{
				download(application, language, update);
			}
		});
		return true;
	}

	/** The download job: fetch, unpack, and for an update install. */
	private static void download(Context context, zInventoryService.Language language, boolean update)
	{
		String name = language.name;
		// This array is the job's identity: isActive compares by reference, so a cancel that
		// removes it, or a restart that puts in a new one, stops this job.
		long[] progress = { 0, language.size };
		synchronized (zSettingsMainActivity.class)
		{
			// A cancel while the job was still queued has already removed the name, so the job
			// ends without touching any files.
			if (!pendingDownloads.remove(name))
				return;
			activeDownloads.put(name, progress);
		}
		File zip = downloads(context, name + ".zip");
		File folder = downloads(context, name);
		boolean done = false;
		try
		{
			zip.getParentFile().mkdirs();
			HttpURLConnection connection = (HttpURLConnection) new URL(language.url).openConnection();
			// Connecting may take 15 seconds and each read 10; a timeout throws an IOException,
			// which the catch below turns into a failure.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(10000);
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(zip))
			{
				byte[] buffer = new byte[4096];
				// The cancel check follows each read, so a cancel stops the fetch within one
				// buffer.
				for (int n; (n = in.read(buffer)) != -1 && isActive(name, progress); )
				{
					out.write(buffer, 0, n);
					synchronized (zSettingsMainActivity.class)
					{
						// Updated under the lock so that getDownloadProgress reads a consistent
						// value.
						progress[0] += n;
					}
				}
			}
			if (isActive(name, progress))
			{
				// For a 4,000,000-byte package, progress ran from 0 to 4,000,000 while fetching,
				// becomes 8,000,000 here and 12,000,000 once unpacked.
				progress[0] = 2 * progress[1];
				// A leftover folder from an earlier attempt is emptied, so the unpacked files come
				// only from this package.
				zjgPersistentStorage.RemoveAllFilesInDirectory(folder);
				folder.mkdirs();
				zjgPersistentStorage.copyZipFileRecursive(zip, File.separator, folder);
				progress[0] = 3 * progress[1];
				// Success needs the database file in the unpacked folder and, for an update, also
				// a completed install.
				done = isLanguageUnpacked(context, name) && (!update || installLanguage(context, name));
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// The zip is deleted on every path; only the unpacked folder is kept.
		zip.delete();
		synchronized (zSettingsMainActivity.class)
		{
			// remove gives null when a cancel has already taken the entry; then no failure is
			// recorded and the cancel has removed the files. Otherwise a failure is filed as an
			// update or a download failure and its partial folder is deleted.
			if (activeDownloads.remove(name) != null && !done)
			{
				(update ? updateFailures : downloadFailures).add(name);
				zjgPersistentStorage.RemoveAllFilesInDirectory(folder);
			}
		}
	}

	private static synchronized boolean isActive(String name, long[] progress)
	{
		// Reference equality, so a later job's entry for the same name does not count.
		return activeDownloads.get(name) == progress;
	}

	/** Stops an active download and drops what it fetched. */
	public static synchronized void cancelActiveDownload(Context context, String name)
	{
		activeDownloads.remove(name);
		// Removing the entry makes the worker stop at its next check and skip recording a failure;
		// the downloaded folder is deleted here.
		removeLanguage(context, name);
	}

	/** Stops a download whether it is still queued or the worker has started it meanwhile. */
	public static synchronized void cancelPendingDownload(Context context, String name)
	{
		// If the worker took the name after the caller last looked, it is no longer pending, so
		// the active download is cancelled instead.
		if (!pendingDownloads.remove(name) && activeDownloads.containsKey(name))
			cancelActiveDownload(context, name);
	}

	public static synchronized void clearDownloadFailure(Context context, String name)
	{
		downloadFailures.remove(name);
	}

	public static synchronized void clearUpdateFailure(Context context, String name)
	{
		updateFailures.remove(name);
	}

	public static synchronized void clearInstallFailure(Context context, String name)
	{
		installFailures.remove(name);
	}

	/** Removes a downloaded language that is not installed. */
	public static void removeLanguage(Context context, String name)
	{
		zjgPersistentStorage.RemoveAllFilesInDirectory(downloads(context, name));
	}

	/** The inventory lists the language and its download is unpacked. */
	public static boolean isReadyToInstall(Context context, String name)
	{
		return zInventoryService.find(context, name) != null && isLanguageUnpacked(context, name);
	}

	/** Installs a language once it is ready to install; otherwise nothing is removed. */
	public static synchronized boolean installLanguage(Context context, String name)
	{
		// Nothing is removed when the language is unlisted or not unpacked; the class lock is
		// reentrant, so calling the synchronized installDatabase while holding it is allowed.
		return isReadyToInstall(context, name) && installDatabase(context, name);
	}

	/**
	 * Installs a downloaded language that is ready to install: its folder becomes
	 * StaticDatabases/<name>/ (replacing an installed version, whose learned data the keyboard then
	 * upgrades) and its version is kept.
	 */
	public static synchronized boolean installDatabase(Context context, String name)
	{
		File installed = installedDatabase(context, name);
		zInventoryService.Language language = zInventoryService.find(context, name);
		installed.getParentFile().mkdirs();
		// The old installed folder is emptied first, and exists() confirms it is gone before the
		// download folder is renamed into its place.
		zjgPersistentStorage.RemoveAllFilesInDirectory(installed);
		boolean done = language != null && !installed.exists() && downloads(context, name).renameTo(installed);
		if (done)
		{
			installFailures.remove(name);
			// This stored version is what isUpdatable compares against and what renameDatabases
			// carries over to a new name.
			preferences(context).edit().putInt("language_version:" + name, language.version).apply();
		}
		else
			installFailures.add(name);
		return done;
	}

	/** The keyboard's language, as the engine uses it (zInputMethod reads WelnolioCSD). */
	public static boolean isLanguageCurrent(Context context, String name)
	{
		// Compared with equals on the given name, so a null stored value means that no language is
		// current.
		return name.equals(preferences(context).getString("WelnolioCSD", null));
	}

	/**
	 * A language is licensed when the store (the billing stand-in) reports it purchased. Otherwise
	 * bit 0 (not usable: Buy) and bit 1 (the trial is over: there is no registration) are set.
	 */
	public static boolean checkLanguageLicense(Context context, String name, BitSet state)
	{
		// When the language is purchased, the bits are left as the caller passed them.
		if (LanguageBilling.isPurchased(name))
			return true;
		state.set(0);
		state.set(1);
		return false;
	}

	public static void selectLanguageForPurchase(Context context, String name)
	{
		languageForPurchase = name;
	}

	public static String getLanguageForPurchase(Context context)
	{
		return languageForPurchase;
	}

	/** True when the language needs a newer app than this one; the version needed is appended. */
	public static boolean requiresUpgrade(Context context, String name, StringBuilder version)
	{
		zInventoryService.Language language = zInventoryService.find(context, name);
		int app = 0;
		try
		{
			// If the package lookup fails, the app version stays 0, so any language that requires
			// a positive version asks for an upgrade; with 120 required and an app at 118, the
			// method returns true and appends 120.
			app = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (android.content.pm.PackageManager.NameNotFoundException e)
		{
		}
		if (language == null || language.requiredVersion <= app)
			return false;
		if (version != null)
			version.append(language.requiredVersion);
		return true;
	}

	/**
	 * True once for each inventory version (unless peek) of a language that is news for an
	 * installed one: a newer version of it, or its store name for a draft installed under its
	 * previous name.
	 */
	public static boolean updateNoticeTimestamps(Context context, String name, boolean peek)
	{
		zInventoryService.Language language = zInventoryService.find(context, name);
		String key = "language_notice:" + name;
		// The notice key stores the last inventory version noticed: with version 7 offered and 5
		// stored, the call returns true and stores 7, so the next call returns false; peek answers
		// without storing. When the first test passes, the language is listed, so language is not
		// null.
		if (!(isUpdatable(context, name) || hasPreviousName(context, name)) || preferences(context).getInt(key, 0) == language.version)
			return false;
		if (!peek)
			preferences(context).edit().putInt(key, language.version).apply();
		return true;
	}

	/** The store lists the language under a new name and its previous (draft) name is installed. */
	public static boolean hasPreviousName(Context context, String name)
	{
		zInventoryService.Language language = zInventoryService.find(context, name);
		return language != null && language.previousName != null && isInstalled(context, language.previousName);
	}

	/** Renames the installed databases (static and learned) to their new names; the first new name goes to renamed. */
	public static boolean renameDatabases(Context context, Set<String> names, StringBuilder renamed)
	{
		boolean done = false;
		for (String name : names)
		{
			// Both the static and the learned database folders move from the previous name to the
			// new one, and the installed version then moves with them so that update checks keep
			// working.
			String previous = zInventoryService.find(context, name).previousName;
			for (String folder : new String[] { "StaticDatabases", "DynamicDatabases" })
				new File(new File(context.getFilesDir(), folder), previous).renameTo(new File(new File(context.getFilesDir(), folder), name));
			preferences(context).edit().putInt("language_version:" + name, preferences(context).getInt("language_version:" + previous, 0)).apply();
			// renamed only takes a name while it is empty, so it ends up holding the first new
			// name in the set's iteration order.
			if (renamed.length() == 0)
				renamed.append(name);
			// True once any name has been processed, whether or not the folder renames succeeded.
			done = true;
		}
		return done;
	}
}
