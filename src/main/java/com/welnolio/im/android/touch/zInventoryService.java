/*
 * Downloads the store and draft language inventories, keeps each as a text file under the app's
 * files directory, and serves their parsed contents. requestRefresh starts one worker thread per
 * inventory type and counts them in outstanding. Each worker's result arrives in
 * onInventoryDownloaded, which writes the file, drops the cached parse and, on the last arrival,
 * posts the combined result to the callback on the main thread. Reads go through inventory(),
 * which parses a file once and keeps the map in a static cache shared by all instances until that
 * file is written again.
 */
package com.welnolio.im.android.touch;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.Semaphore;

/**
 * The language inventories, bound by the language screens. A refresh runs a DownloadTask for each
 * inventory: GET <server>/store/Inventory.zip and <server>/draft/Inventory.zip, where <server> is the
 * setting "language_server" (default R.string.language_server); each zip holds Inventory.txt, which
 * is kept in files/Inventory/<store|draft>.txt. A language's package is <server>/<store|draft>/<name>.zip,
 * a zip holding its static database 1.zdb. Draft languages are named draft_<locale>.
 * <p>
 * Inventory.txt: UTF-8, one language a line, fields separated by white space; empty lines and lines
 * starting with '#' are skipped:
 * <pre>
 *   name  version  size  required-app-version  [previous-name]
 *   en_US 2        5230  1
 *   es_ES 1        3010  1                      draft_es_ES
 * </pre>
 * version is the package's (an installed language with a lower one can be updated), size the
 * package's bytes, required-app-version the least versionCode of the app that can use it, and
 * previous-name the name the language was installed under before (its draft).
 */
public class zInventoryService extends Service
{
	public enum InventoryType
	{
		inventoryStoreLanguages, inventoryDraftLanguages
	}

	/** One language of an inventory. */
	public static class Language
	{
		/**
		 * url is built at parse time from the server setting as it was then, so a later change of
		 * server leaves it unchanged until the inventory is fetched and parsed again.
		 */
		String name, url, previousName;
		int version, requiredVersion;
		long size;
	}

	/**
	 * One day: 24 * 60 * 60 * 1000 = 86,400,000 milliseconds.
	 */
	private static final long CURRENT_FOR_MS = 24L * 60 * 60 * 1000;
	/** The inventories parsed, by file. */
	private static final HashMap<File, LinkedHashMap<String, Language>> inventories = new HashMap<File, LinkedHashMap<String, Language>>();

	private final InventoryBinder binder = new InventoryBinder(this);
	/**
	 * Bound to the main looper, so the refresh callback always runs on the main thread, whatever
	 * thread reports the last download.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * callback, outstanding and succeeded are read and written under this object's monitor;
	 * outstanding above zero means a refresh is running.
	 */
	private BooleanCallback callback;
	private int outstanding;
	private boolean succeeded;

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	public static String serverAddress(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString("language_server", context.getString(R.string.language_server));
	}

	private static String folder(InventoryType type)
	{
		return type == InventoryType.inventoryStoreLanguages ? "store" : "draft";
	}

	private static File file(Context context, InventoryType type)
	{
		return new File(new File(context.getFilesDir(), "Inventory"), folder(type) + ".txt");
	}

	/** Fetches both inventories; false when a refresh is already running. The callback follows later. */
	public synchronized boolean requestRefresh(BooleanCallback callback)
	{
		if (outstanding > 0)
			return false;
		this.callback = callback;
		outstanding = InventoryType.values().length;
		// Starts true and is ANDed with each result, so a single failed inventory makes the whole
		// refresh report false.
		succeeded = true;
		Semaphore semaphore = new Semaphore(outstanding);
		for (InventoryType type : InventoryType.values())
			new Thread(new DownloadTask(serverAddress(this) + "/" + folder(type) + "/Inventory.zip", type, null, semaphore, this)).start();
		return true;
	}

	/** The screen goes: a running refresh reports to nobody. */
	public synchronized void stopUpdates()
	{
		callback = null;
	}

	void onInventoryDownloaded(boolean result, InventoryType type, zSettingsMainActivity.SettingsCallback settingsCallback, byte[] data)
	{
		if (result)
		{
			try
			{
				File file = file(this, type);
				// Creates the Inventory folder on the first refresh; if that fails, opening the
				// stream throws IOException and the result becomes false.
				file.getParentFile().mkdirs();
				try (FileOutputStream out = new FileOutputStream(file))
				{
					out.write(data);
				}
				synchronized (inventories)
				{
					// Dropping the cached map after the write forces the next inventory() call to
					// parse the new file instead of returning the old languages.
					inventories.remove(file);
				}
			}
			catch (IOException e)
			{
				result = false;
			}
		}
		synchronized (this)
		{
			succeeded &= result;
			// The count drops even when stopUpdates cleared the callback, so the refresh still
			// ends and a later requestRefresh is accepted. Example: store succeeds, draft fails;
			// the second arrival takes outstanding from 1 to 0 and posts false.
			if (--outstanding > 0 || callback == null)
				return;
			// Values are copied and callback cleared under the lock, so the posted Runnable cannot
			// see a callback or result set by a following refresh.
			final BooleanCallback done = callback;
			final boolean success = succeeded;
			callback = null;
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					done.onResult(success);
				}
			});
		}
	}

	/** Both inventories were fetched within a day. */
	public static boolean isCurrent(Context context)
	{
		for (InventoryType type : InventoryType.values())
			if (System.currentTimeMillis() - file(context, type).lastModified() > CURRENT_FOR_MS)
				return false;
		return true;
	}

	/** The languages of an inventory as last fetched (empty before the first refresh). */
	public static ArrayList<String> names(Context context, InventoryType type)
	{
		// A copy of the keys in file order, since the cached map is a LinkedHashMap shared by all
		// callers.
		return new ArrayList<String>(inventory(context, type).keySet());
	}

	/** A language of either inventory, or null. */
	public static Language find(Context context, String name)
	{
		// The store inventory is searched first, so a name listed in both resolves to its store
		// entry.
		for (InventoryType type : InventoryType.values())
		{
			Language language = inventory(context, type).get(name);
			if (language != null)
				return language;
		}
		return null;
	}

	private static LinkedHashMap<String, Language> inventory(Context context, InventoryType type)
	{
		synchronized (inventories)
		{
			File file = file(context, type);
			LinkedHashMap<String, Language> languages = inventories.get(file);
			if (languages == null)
				inventories.put(file, languages = parse(context, type));
			return languages;
		}
	}

	private static LinkedHashMap<String, Language> parse(Context context, InventoryType type)
	{
		LinkedHashMap<String, Language> languages = new LinkedHashMap<String, Language>();
		String base = serverAddress(context) + "/" + folder(type) + "/";
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file(context, type)), "UTF-8")))
		{
			for (String line = reader.readLine(); line != null; line = reader.readLine())
			{
				String[] fields = line.trim().split("\\s+");
				// A blank line trims to "" and splits into one field, so it fails the length test;
				// comment lines can have four or more fields, hence the separate '#' test.
				if (fields.length < 4 || fields[0].startsWith("#"))
					continue;
				Language language = new Language();
				language.name = fields[0];
				language.version = Integer.parseInt(fields[1]);
				language.size = Long.parseLong(fields[2]);
				language.requiredVersion = Integer.parseInt(fields[3]);
				language.previousName = fields.length > 4 ? fields[4] : null;
				language.url = base + language.name + ".zip";
				// A repeated name replaces the earlier entry's values but keeps its first position
				// in the map.
				languages.put(language.name, language);
			}
		}
		catch (IOException | NumberFormatException e)
		{
			// no inventory yet, or a broken one: no languages
		}
		// A missing file gives an empty map; on a malformed number, the lines read before it stay
		// in the map. Either result is cached until the next download rewrites the file.
		return languages;
	}
}
