/*
 * Accumulates typing and usage statistics per usage context and keeps them in the default shared
 * preferences under three families of names. Native code supplies some counters and Java fields
 * hold others, and CurrentValues merges them with a context object describing the database, screen
 * size and display options. ValueContextChanged folds the current values into a delta entry for
 * the present context and resets the counters, so each context setter calls it before changing its
 * field. UpdateDisplaySnapshot and CollectSummaryDelta later fold those pending deltas into
 * per-context value and collected totals, and CollectSummaryDelta returns the nonzero totals.
 * Initialize must run before the methods that touch preferences, the native handle or the pending
 * set.
 */
package com.welnolio.im.android.touch;

import android.content.SharedPreferences;
import android.graphics.Rect;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JNI wrapper class for the native statistics object.
 */
public class zjgStatistics
{
	/**
	 * Gives the preferences context and the native handle; set by Initialize and cleared by
	 * Terminate.
	 */
	protected zInputMethod inputMethod = null;
	
	/**
	 * Keys a1 through a7 are written inside the context object stored under CONTEXT_KEY, not at
	 * the top level of a statistics object.
	 */
	public static final String DATABASE_KEY = "a1";
	public static final String SCREEN_SIZE_KEY = "a2";
	public static final String SUGGESTIONS_BAR_ROWS_KEY = "a3";
	public static final String SUGGESTION_HINTS_KEY = "a4";
	public static final String VISIBLE_SUGGESTIONS_MATRIX_KEY = "a5";
	public static final String VISIBLE_KEYBOARD_TOP_ROW_KEY = "a6";
	public static final String FIRST_CHARACTER_WORDS_KEY = "a7";
	public static final String CHARACTERS_WRITTEN_KEY = "b";
	public static final String SUGGESTION_REMOVED_COUNT_KEY = "c";
	public static final String KEYS_TAPPED_KEY = "d";
	public static final String TYPED_WORDS_KEY = "e";
	public static final String SPARE_KEY_F = "f";
	public static final String SPARE_KEY_G = "g";
	public static final String SPARE_KEY_H = "h";
	public static final String SPARE_KEY_I = "i";
	public static final String SPARE_KEY_J = "j";
	public static final String SPARE_KEY_K = "k";
	public static final String TRIAL_EXPIRED_KEY = "s";
	public static final String TRIAL_PERIOD_EXPIRATIONS_KEY = "A";
	public static final String PURCHASE_KEY = "B";
	public static final String REFUND_KEY = "C";
	public static final String KEYBOARD_SIZE_KEY = "D";
	public static final String SEND_FAILURE_KEY = "E";
	public static final String FEATURE_UNLOCK_KEY = "F";
	public static final String EMOTICON_USED_KEY = "G";
	public static final String EMOTICON_CHOSEN_KEY = "G1";
	public static final String USER_TEXT_KEY = "H";
	public static final String SUGGESTION_REMOVED_KEY = "I";
	public static final String PERSONAL_DATA_REMOVED_KEY = "J";
	public static final String THEME_CHANGE_KEY = "K";
	public static final String THEME_NAME_KEY = "K0";
	/**
	 * Preference names rather than JSON keys: the last theme seen, and the prefixes of the
	 * per-context value, delta and collected entries built by the NamePreferenceFor* methods.
	 */
	public static final String THEME_PREFERENCE_KEY = "WelnolioLKT";
	public static final String VALUE_CONTEXT_PREFIX = "WelnolioSVC:";
	public static final String DELTA_CONTEXT_PREFIX = "WelnolioSVCD:";
	public static final String COLLECTED_CONTEXT_PREFIX = "WelnolioSVCC:";
	public static final String CONTEXT_KEY = "a";
	
	/**
	 * Current context; CurrentValues turns these into the context object, and each distinct
	 * combination names its own set of preference entries.
	 */
	private String databaseName;
	private String screenSize;
	private int suggestionsBarRows;
	private int suggestionHints;
	private boolean firstCharacterWords;
	private boolean visibleSuggestionsMatrix;
	private boolean visibleKeyboardTopRow;
	/**
	 * Java-side counters written next to the native values by CurrentValues; ValueContextChanged
	 * zeroes them after flushing.
	 */
	private long trialPeriodExpirations;
	private long purchases;
	private long refunds;
	private long keyboardSizeChanges;
	private long themeChanges;
	private String themeName;
	private long sendStatisticsFailures;
	private long featureUnlocks;
	private long emoticonsUsed;
	private long emoticonsChosen;
	private long userTextUsed;
	private long suggestionsRemoved;
	private long personalDataRemovals;
	/**
	 * Delta preference names written since the last CollectSummaryDelta; UpdateDisplaySnapshot
	 * drops entries whose statistics are all zero.
	 */
	private HashSet<String> pendingContexts;
	
	/**
	 * Returns a copy of a with b added: histograms (arrays) are summed bucket by bucket, scalars
	 * are summed, and the context and theme name are taken from b. Keys only in a stay as they
	 * are. When a's histogram is longer, its extra buckets are folded into the last bucket, so b's
	 * length wins: a [1,2,3] plus b [4,5] gives [5,7], then 7+3, so [5,10]. When b's is longer,
	 * its extra buckets are kept unchanged. Returns null if any value fails to parse.
	 */
	private JSONObject AddValues
	(JSONObject a, JSONObject b)
	{
		try {
			JSONObject result = new JSONObject(a.toString());
			Iterator<String> keys = b.keys();
			while (null != keys && keys.hasNext()) {
				String key = keys.next();
				JSONArray b_histogram = b.optJSONArray(key);
				if (null != b_histogram) {
					/* Sum histogram counts. */
					JSONArray sum = new JSONArray(b_histogram.toString());
					JSONArray a_histogram = result.optJSONArray(key);
					if (null != a_histogram) {
						for (int i = 0;
							 i < sum.length() && i < a_histogram.length();
							 ++i) {
							long sum_i = sum.getLong(i);
							sum_i += a_histogram.getLong(i);
							sum.put(i, sum_i);
						} /* for */
						if (a_histogram.length() > sum.length()) {
							int i = sum.length() - 1;
							long sum_i = sum.getLong(i);
							for (int j = sum.length(); j < a_histogram.length(); ++j) {
								sum_i += a_histogram.getLong(j);
							}
							sum.put(sum.length() - 1, sum_i);
						}
					} /* if */
					result.put(key, sum);
				} else {
					if (key.equals(CONTEXT_KEY)) {
						result.put(key, b.getJSONObject(key));
					} else if (key.equals(THEME_NAME_KEY)) {
						result.put(key, b.getString(key));
					} else {
						long sum_i = b.getLong(key);
						// optLong yields 0 for a key missing from a, so a key new in a simply
						// takes b's value.
						long a_i = result.optLong(key);
						if (a_i != 0) {
							sum_i += a_i;
						}
						result.put(key, sum_i);
					}
				}
			} /* while */
			return result;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Flushes current values, folds every pending delta into its context's value and collected
	 * totals, resets each delta to just its context, and returns the nonzero part of each value
	 * total. With force set and nothing nonzero, it returns one context-only object instead,
	 * preferring a context with a nonempty database name and screen size and otherwise the last
	 * one processed.
	 */
	public ArrayList<JSONObject> CollectSummaryDelta
	(boolean force)
	{
		ArrayList<JSONObject> deltas = new ArrayList<JSONObject>();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(inputMethod);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		/* Push the latest statistics values into the preferences. */
		ValueContextChanged();

		/* Add the pending delta statistics from preferences. */
		JSONObject fallback = null;
		JSONObject lastDelta = null;
		Map<String, ?> preferences = sharedPreferences.getAll();
		// Delta entries already in preferences are added too, not only those recorded in
		// pendingContexts since Initialize.
		for (String key : preferences.keySet()) {
			if (null == key) {
				continue;
			}
			if (!key.startsWith(DELTA_CONTEXT_PREFIX)) {
				continue;
			}
			pendingContexts.add(key);
		}

		// A parse failure stops the loop, but edits already queued are still applied below.
		try {
			Iterator<String> iterator = pendingContexts.iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				String statistics = sharedPreferences.getString(key, "{}");
				JSONObject json = new JSONObject(statistics);
				JSONObject context = json.optJSONObject(CONTEXT_KEY);
				// A delta without a context cannot be named, so it is skipped and left unchanged.
				if (null == context) {
					continue;
				}
				String preferenceName = NamePreferenceForValueContext(context);
				statistics = sharedPreferences.getString(preferenceName, "{}");
				JSONObject stored = new JSONObject(statistics);
				// totals is the delta plus the stored value total and is what gets filtered for
				// the result; the collected total gets the same delta added separately.
				JSONObject totals = AddValues(json, stored);
				editor.putString(preferenceName, totals.toString());
				String aggregatePreferenceName = NamePreferenceForCollectedValueContext(context);
				statistics = sharedPreferences.getString(aggregatePreferenceName, "{}");
				stored = new JSONObject(statistics);
				editor.putString(aggregatePreferenceName, AddValues(json, stored).toString());
				JSONObject deltaJSON = new JSONObject();
				lastDelta = deltaJSON;
				deltaJSON.put(CONTEXT_KEY, context);
				// Overwriting the delta with only its context zeroes it while keeping the entry
				// for later passes.
				editor.putString(key, deltaJSON.toString());
				JSONObject valueJSON = FilterOutNonZeroValues(totals);
				if (valueJSON.length() > 0) {
					deltas.add(valueJSON);
				} else if (force) {
					String database_name = context.getString(DATABASE_KEY);
					String screen_size = context.getString(SCREEN_SIZE_KEY);
					String suggestions_bar = context.getString(SUGGESTIONS_BAR_ROWS_KEY);
					if (database_name != null &&
						database_name.length() > 0 &&
						screen_size != null &&
						screen_size.length() > 0 &&
						suggestions_bar != null) {
						fallback = deltaJSON;
					}
				}
				// The value entry is queued for removal once its total has been read into this
				// pass.
				editor.remove(preferenceName);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PreferenceEditors.apply(editor);
		
		/* If there are no deltas to return, then we can return one of
		 * the events we found in the delta statistics table.
		 */
		if (force && deltas.isEmpty()) {
			// fallback is set only for contexts with a nonempty database name and screen size;
			// otherwise the last context processed is used.
			if (fallback == null) {
				fallback = lastDelta;
			}
			if (null != fallback) {
				deltas.add(fallback);
			}
		}
		
		/* Start a new collection of delta statistics. */
		pendingContexts.clear();
		
		/* Return the latest statistics. */
		return deltas;
	}
	
	private native boolean GetCurrentLowLevelValues(long handle, JSONObject json);
	
	/**
	 * The native side fills json first, then the context fields and Java counters are written over
	 * it, so for these keys the Java values win. Booleans become 1 or 0 because the preference
	 * name builders read them with getInt. The theme name is added only when one is known.
	 */
	public JSONObject CurrentValues() {
		JSONObject json = new JSONObject();
		GetCurrentLowLevelValues(inputMethod.glue.handle(), json);
		try {
			JSONObject context = json.optJSONObject(CONTEXT_KEY);
			if (null == context) {
				context = new JSONObject();
			}
			if (null != context) {
				context.put(DATABASE_KEY, databaseName);
				context.put(SCREEN_SIZE_KEY, screenSize);
				context.put(SUGGESTIONS_BAR_ROWS_KEY, suggestionsBarRows);
				context.put(SUGGESTION_HINTS_KEY, suggestionHints);
				context.put(VISIBLE_SUGGESTIONS_MATRIX_KEY, visibleSuggestionsMatrix ? 1 : 0);
				context.put(VISIBLE_KEYBOARD_TOP_ROW_KEY, visibleKeyboardTopRow ? 1 : 0);
				context.put(FIRST_CHARACTER_WORDS_KEY, firstCharacterWords ? 1 : 0);
				json.put(CONTEXT_KEY, context);
			}
			json.put(TRIAL_PERIOD_EXPIRATIONS_KEY, trialPeriodExpirations);
			json.put(PURCHASE_KEY, purchases);
			json.put(REFUND_KEY, refunds);
			json.put(KEYBOARD_SIZE_KEY, keyboardSizeChanges);
			json.put(SEND_FAILURE_KEY, sendStatisticsFailures);
			json.put(FEATURE_UNLOCK_KEY, featureUnlocks);
			json.put(EMOTICON_USED_KEY, emoticonsUsed);
			json.put(EMOTICON_CHOSEN_KEY, emoticonsChosen);
			json.put(USER_TEXT_KEY, userTextUsed);
			json.put(SUGGESTION_REMOVED_KEY, suggestionsRemoved);
			json.put(PERSONAL_DATA_REMOVED_KEY, personalDataRemovals);
			json.put(THEME_CHANGE_KEY, themeChanges);
			if (themeName != null) {
				json.put(THEME_NAME_KEY, themeName);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Every call counts toward G; only calls with isEmoticon set also count toward G1.
	 */
	public void EmoticonUsed
	(boolean isEmoticon)
	{
		++emoticonsUsed;
		if (isEmoticon) {
			++emoticonsChosen;
		}
	}
	
	/**
	 * The name is prefix, a1, a3, a4, a5, a7, a6, a2 joined by ':'. For example:
	 * "WelnolioSVCC:en:2:3:1:0:1:720x1280". It returns null if any field is missing.
	 */
	private String NamePreferenceForCollectedValueContext
	(JSONObject context) {
		String name = null;
		try {
			name = COLLECTED_CONTEXT_PREFIX +
			context.getString(DATABASE_KEY) +
			":" + context.getInt(SUGGESTIONS_BAR_ROWS_KEY) +
			":" + context.getInt(SUGGESTION_HINTS_KEY) +
			":" + context.getInt(VISIBLE_SUGGESTIONS_MATRIX_KEY) +
			":" + context.getInt(FIRST_CHARACTER_WORDS_KEY) +
			":" + context.getInt(VISIBLE_KEYBOARD_TOP_ROW_KEY) +
			":" + context.getString(SCREEN_SIZE_KEY);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return name;
	}
	
	/**
	 * Same layout as the collected name but with the delta prefix, e.g.
	 * "WelnolioSVCD:en:2:3:1:0:1:720x1280"; null when a field is missing. ValueContextChanged
	 * writes under this name.
	 */
	private String NamePreferenceForDeltaValueContext
	(JSONObject context) {
		String name = null;
		try {
			name = DELTA_CONTEXT_PREFIX +
				context.getString(DATABASE_KEY) +
				":" + context.getInt(SUGGESTIONS_BAR_ROWS_KEY) +
				":" + context.getInt(SUGGESTION_HINTS_KEY) +
				":" + context.getInt(VISIBLE_SUGGESTIONS_MATRIX_KEY) +
				":" + context.getInt(FIRST_CHARACTER_WORDS_KEY) +
				":" + context.getInt(VISIBLE_KEYBOARD_TOP_ROW_KEY) +
				":" + context.getString(SCREEN_SIZE_KEY);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return name;
	}
	
	/**
	 * Same layout with the value prefix; these entries hold the per-context totals merged in by
	 * UpdateDisplaySnapshot and CollectSummaryDelta.
	 */
	private String NamePreferenceForValueContext
	(JSONObject context) {
		String name = null;
		try {
			name = VALUE_CONTEXT_PREFIX +
			context.getString(DATABASE_KEY) +
			":" + context.getInt(SUGGESTIONS_BAR_ROWS_KEY) +
			":" + context.getInt(SUGGESTION_HINTS_KEY) +
			":" + context.getInt(VISIBLE_SUGGESTIONS_MATRIX_KEY) +
			":" + context.getInt(FIRST_CHARACTER_WORDS_KEY) +
			":" + context.getInt(VISIBLE_KEYBOARD_TOP_ROW_KEY) +
			":" + context.getString(SCREEN_SIZE_KEY);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return name;
	}
	
	private native void ResetCurrentLowLevelValues(long handle);
	
	private native boolean InitializeNative(long handle);
	
	/**
	 * Resets the context fields and most Java counters, creates the pending set and returns
	 * whether the native side initialized. The emoticon, user text, suggestion removal and
	 * personal data counters are not reset here; on a fresh object they start at zero.
	 */
	public boolean Initialize(zInputMethod inputMethod) {
		this.inputMethod = inputMethod;
		databaseName = "";
		// An empty screen size marks that no size has been seen, which UsingScreenSize checks to
		// skip its first flush.
		screenSize = "";
		suggestionsBarRows = 0;
		suggestionHints = 0;
		firstCharacterWords = false;
		visibleSuggestionsMatrix = false;
		visibleKeyboardTopRow = false;
		trialPeriodExpirations = 0;
		purchases = 0;
		refunds = 0;
		keyboardSizeChanges = 0;
		themeChanges = 0;
		sendStatisticsFailures = 0;
		featureUnlocks = 0;

		pendingContexts = new HashSet<String>();

		return InitializeNative(this.inputMethod.glue.handle());
	}
	
	public void KeyboardSizeChanged() {
		++keyboardSizeChanges;
	}
	
	public void PersonalDataRemoved() {
		++personalDataRemovals;
	}
	
	public void PurchasePerformed() {
		++purchases;
	}
	
	public void RefundPerformed() {
		++refunds;
	}
	
	public void SendStatisticsFailed() {
		++sendStatisticsFailures;
	}
	
	public void SuggestionRemoved() {
		++suggestionsRemoved;
	}
	
	private native void TerminateNative(long handle);
	
	/**
	 * Clears inputMethod, so methods that reach preferences or the native handle need Initialize
	 * again after this.
	 */
	public void Terminate() {
		TerminateNative(inputMethod.glue.handle());
		inputMethod = null;
	}
	
	/**
	 * Counts the change, keeps the name for the next snapshot and stores it under
	 * THEME_PREFERENCE_KEY so Using can tell later whether the theme differs.
	 */
	public void ThemeChanged
	(String theme)
	{
		++themeChanges;
		themeName = theme;
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(inputMethod);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(THEME_PREFERENCE_KEY, theme);
		PreferenceEditors.apply(editor);
	}
	
	public void TrialPeriodExpired() {
		++trialPeriodExpirations;
	}
	
	/* Update the display summary values. */
	void UpdateDisplaySnapshot()
	{
		// Only values already flushed by ValueContextChanged are merged; counters still held in
		// memory are not read here.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(inputMethod);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		// Removals are gathered here and applied after the loop, because removing from
		// pendingContexts while iterating it would throw ConcurrentModificationException.
		HashSet<String> purgedContexts = new HashSet<String>();
		for (String key : pendingContexts) {
			try {
				String statistics = sharedPreferences.getString(key, "{}");
				JSONObject json = new JSONObject(statistics);
				JSONObject context = json.optJSONObject(CONTEXT_KEY);
				if (null != context) {
					JSONObject valueJSON = FilterOutNonZeroValues(json);
					// A delta with nonzero values is added to both the value and the collected
					// totals, then reset to just its context.
					if (valueJSON.length() > 0) {
						String preferenceName = NamePreferenceForValueContext(context);
						statistics = sharedPreferences.getString(preferenceName, "{}");
						JSONObject stored = new JSONObject(statistics);
						editor.putString(preferenceName, AddValues(json, stored).toString());
						String aggregatePreferenceName = NamePreferenceForCollectedValueContext(context);
						statistics = sharedPreferences.getString(aggregatePreferenceName, "{}");
						stored = new JSONObject(statistics);
						editor.putString(aggregatePreferenceName, AddValues(json, stored).toString());
						JSONObject deltaJSON = new JSONObject();
						deltaJSON.put(CONTEXT_KEY, context);
						editor.putString(key, deltaJSON.toString());
					} else {
						// A zero delta is kept while its collected total still holds nonzero
						// values; otherwise both entries are removed and the key leaves the
						// pending set.
						boolean keep = false;
						String aggregatePreferenceName = NamePreferenceForCollectedValueContext(context);
						String statistics2 = sharedPreferences.getString(aggregatePreferenceName, "{}");
						JSONObject json2 = new JSONObject(statistics2);
						json2 = FilterOutNonZeroValues(json2);
						if (json2.length() > 0) {
							keep = true;
						} else {
							editor.remove(aggregatePreferenceName);
						}
						if (!keep) {
							editor.remove(key);
							purgedContexts.add(key);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (purgedContexts.size() > 0) {
			pendingContexts.removeAll(purgedContexts);
		}
		PreferenceEditors.apply(editor);
	}
	
	public void UserTextUsed() {
		++userTextUsed;
	}
	
	/**
	 * Sets every context field at once without flushing, so counts gathered before this call are
	 * filed under the new context. A theme differing from the stored one, or no stored theme yet,
	 * counts as a theme change.
	 */
	public void Using
	(String database_name,
	 Rect screen_size,
	 int suggestions_bar,
	 int suggestion_hints,
	 boolean first_character_words,
	 boolean visible_suggestions_matrix,
	 boolean visible_keyboard_top_row,
	 String theme)
	{
		/* Collect the basic statistics values. */
		databaseName = database_name;
		// Screen size is kept as width x height, e.g. a 720 by 1280 rectangle gives "720x1280".
		screenSize = screen_size.width() + "x" + screen_size.height();
		suggestionsBarRows = suggestions_bar;
		suggestionHints = suggestion_hints;
		firstCharacterWords = first_character_words;
		visibleSuggestionsMatrix = visible_suggestions_matrix;
		visibleKeyboardTopRow = visible_keyboard_top_row;
		themeName = theme;
		
		/* Record a theme change if the stored theme differs. */
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(inputMethod);
		String stored_theme = sharedPreferences.getString(THEME_PREFERENCE_KEY, null);
		if (stored_theme == null || !stored_theme.equals(theme)) {
			ThemeChanged(theme);
		}
	}
	
	public void UsingDatabase
	(String database_name)
	{
		// Flushing before the switch keeps the counts gathered so far with the database they were
		// gathered under; the other context setters follow the same order.
		ValueContextChanged();
		databaseName = database_name;
	}
	
	public void UsingFirstCharacterWords
	(boolean first_character_words)
	{
		ValueContextChanged();
		firstCharacterWords = first_character_words;
	}
	
	public void UsingScreenSize
	(Rect screen_size)
	{
		// The first size after Initialize does not flush, since screenSize is still empty then.
		if (screenSize.length() > 0) {
			ValueContextChanged();
		}
		screenSize = screen_size.width() + "x" + screen_size.height();
	}
	
	public void UsingSuggestionHints
	(int suggestion_hints)
	{
		ValueContextChanged();
		suggestionHints = suggestion_hints;
	}
	
	public void UsingSuggestionsBarRows
	(int suggestions_bar)
	{
		ValueContextChanged();
		suggestionsBarRows = suggestions_bar;
	}
	
	/**
	 * Merges the current snapshot into the delta entry for the current context, records that entry
	 * as pending, then zeroes the native and Java counters so the next snapshot holds only new
	 * activity. The stored delta is a and the snapshot is b in AddValues, so the snapshot's
	 * context and theme name replace the stored ones. The counters are reset even when the merge
	 * throws.
	 */
	public void ValueContextChanged() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(inputMethod);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		JSONObject json = CurrentValues();
		try {
			JSONObject context = json.getJSONObject(CONTEXT_KEY);
			String preferenceName = NamePreferenceForDeltaValueContext(context);
			String statistics = sharedPreferences.getString(preferenceName, "{}");
			JSONObject stored = new JSONObject(statistics);
			json = AddValues(stored, json);
			editor.putString(preferenceName, json.toString());
			PreferenceEditors.apply(editor);
			pendingContexts.add(preferenceName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ResetCurrentLowLevelValues(inputMethod.glue.handle());
		keyboardSizeChanges = 0;
		themeChanges = 0;
		sendStatisticsFailures = 0;
		featureUnlocks = 0;
		purchases = 0;
		refunds = 0;
		trialPeriodExpirations = 0;
		emoticonsUsed = 0;
		emoticonsChosen = 0;
		userTextUsed = 0;
		suggestionsRemoved = 0;
		personalDataRemovals = 0;
	}
	
	public void VisibleKeyboardTopRow
	(boolean visible_keyboard_top_row)
	{
		ValueContextChanged();
		visibleKeyboardTopRow = visible_keyboard_top_row;
	}
	
	public void VisibleSuggestionsMatrix
	(boolean visible_suggestions_matrix)
	{
		ValueContextChanged();
		visibleSuggestionsMatrix = visible_suggestions_matrix;
	}

	/**
	 * Returns only the entries of json that carry data: histograms with a nonzero bucket and
	 * nonzero scalars. The theme name is copied only alongside a nonzero theme change count, and
	 * the context is added back only when something was kept, so an empty result means nothing to
	 * report. For example {a: ctx, K: 0, D: 2} gives {D: 2, a: ctx}.
	 */
	private JSONObject FilterOutNonZeroValues
	(JSONObject json)
	{
		JSONObject result = new JSONObject();
		try {
			boolean haveValues = false;
			Iterator<String> iterator = json.keys();
			while (null != iterator && iterator.hasNext()) {
				String key = iterator.next();
				JSONArray array = json.optJSONArray(key);
				if (null != array) {
					boolean allZeros = true;
					for (int i = 0; i < array.length(); ++i) {
						if (array.getLong(i) != 0) {
							allZeros = false;
							break;
						}
					}
					if (allZeros) {
						continue;
					}
					result.put(key, array);
				} else {
					if (key.equals(CONTEXT_KEY) ||
						key.equals(THEME_NAME_KEY)) {
						continue;
					}
					// optLong gives 0 for a non-numeric value, so such a value is dropped like a
					// zero.
					long value = json.optLong(key);
					if (value == 0) {
						continue;
					}
					result.put(key, value);
					if (key.equals(THEME_CHANGE_KEY)) {
						String theme_name = json.optString(THEME_NAME_KEY, null);
						if (theme_name != null) {
							result.put(THEME_NAME_KEY, theme_name);
						}
					}
				}
				haveValues = true;
			} /* while */
			if (haveValues) {
				result.put(CONTEXT_KEY, json.get(CONTEXT_KEY));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
