/*
 * Holds numbered emoticon entries, each with a key, smiley text and replacement, as a list that is
 * loaded from and saved to the default preferences under "user_configurable_suggestions". The JSON
 * form is an object whose "a" array holds three-string arrays; toString writes it and loadDefaults
 * parses it. Lookups turn an int index into its decimal string and search by key: getText returns
 * the smiley, getEmoticon the replacement, and both return "" when no entry matches.
 */
package com.welnolio.im.android.touch;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionList extends ArrayList<SuggestionList.SuggestionEntry> {

	private static final long serialVersionUID = 7622072112504726978L;

	private static final String DEFAULT_SUGGESTIONS = "{\"a\":[[\"1\",\":-)\",\":-)\"],[\"2\",\";-)\",\";-)\"],[\"3\",\":-(\",\":-(\"],[\"4\",\":-D\",\":-D\"],[\"5\",\":-*\",\":-*\"],[\"6\",\":-P\",\":-P\"],[\"7\",\":-S\",\":-S\"],[\"8\",\":-/\",\":-/\"]]}";
	/**
	 * A stored value equal to this exact string is swapped for DEFAULT_SUGGESTIONS on load.
	 */
	private static final String LEGACY_SUGGESTIONS = "{\"a\":[[\"0\",\":-)\",\":-)\"],[\"1\",\";-)\",\";-)\"],[\"2\",\":-(\",\":-(\"],[\"3\",\":-D\",\":-D\"],[\"4\",\":-*\",\":-*\"],[\"5\",\":-P\",\":-P\"],[\"6\",\":-S\",\":-S\"],[\"7\",\":-/\",\":-/\"],[\"8\",\":'-(\",\":'-(\"]]}";

	public class SuggestionEntry
	{
		public String key;
		public String smiley;
		public String replacement;
		
		public SuggestionEntry(String k, String s, String r)
		{
			key = k;
			smiley = s;
			replacement = r;
		}
	}

	private Context context = null;
	
	public SuggestionList(Context ctx)
	{
		context = ctx;
		// A newly constructed list is always empty here, so construction always loads from
		// preferences.
		if (this.isEmpty()) {
			loadDefaults();
		}
	}
	
	private String toKey(int index) {
		return String.valueOf(index);
	}
	
	private void loadDefaults() {	
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		String suggestions_json = preferences.getString("user_configurable_suggestions", DEFAULT_SUGGESTIONS);
		// Only an exact string match counts as legacy; any other stored value is parsed as it is.
		boolean loadDefaults = suggestions_json.equals(LEGACY_SUGGESTIONS);
		if(loadDefaults)
			suggestions_json = DEFAULT_SUGGESTIONS;
		
		try
		{
            JSONObject jObject = new JSONObject(suggestions_json);

			JSONArray jArray = jObject.getJSONArray("a");
	        for(int n = 0; n < jArray.length(); n++)
	        {
	        	Object entry = jArray.get(n);
	        	if(entry instanceof JSONArray){
	        		
	        		JSONArray jsonArray = (JSONArray)entry;
	        		// Entries that are not three-element arrays are skipped silently, and so is
	        		// any entry keyed "0".
	        		if(jsonArray.length() == 3){
	        			String key = jsonArray.getString(0);
	        			if (!key.equals("0"))
	        			{
    	        			String smiley = jsonArray.getString(1);
    	        			String replacement = jsonArray.getString(2);
    	        			add(new SuggestionEntry(key, smiley, replacement));
	        			}
	        		}
	        	}
	        }
		}
		catch (JSONException e) {
		}
	}
	
	/**
	 * Reloads from what preferences store, so unsaved edits are dropped; the built-in defaults
	 * return only when nothing is stored.
	 */
	public void reset () {
		clear();
		loadDefaults();
	}
	
	public void save () {
		if (context != null) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();
			// toString yields "" if building the JSON fails; that value later fails to parse, and
			// the list loads empty.
			editor.putString("user_configurable_suggestions", toString());
			PreferenceEditors.apply(editor);
		}
	}
	
	public SuggestionEntry findByKey (String key) {
		Iterator<SuggestionEntry> i = this.iterator();
		while (i.hasNext()) {
			SuggestionEntry e = i.next();
			// compareTo returning 0 is exact string equality; with duplicate keys the first entry
			// in list order wins.
			if (e.key.compareTo(key) == 0) {
				return e;
			}
		}
		return null;
	}
	
	public String getEmoticon (int index) {
		SuggestionEntry entry = findByKey(toKey(index));
		if (entry != null) {
			return entry.replacement;
		}
		return "";			
	}
	
	/**
	 * Appends a blank entry for callers to fill in; it is kept in preferences only after save().
	 */
	public SuggestionEntry getOrCreate (int index) {
		String key = toKey(index);
		SuggestionEntry entry = findByKey(key);
		if (entry == null) {
			entry = new SuggestionEntry(key, "", "");
			add(entry);
		}
		return entry;
	}
	
	public String getText (int index) {
		SuggestionEntry entry = findByKey(toKey(index));
		if (entry != null) {
			return entry.smiley;
		}
		return "";			
	}
	
	@Override
	public String toString() {
		String result = "";
		try {
			JSONObject json = new JSONObject();
			JSONArray array = new JSONArray();
			for (SuggestionEntry e: this) {
				JSONArray entry = new JSONArray();
				entry.put(e.key);
				entry.put(e.smiley);
				entry.put(e.replacement);
				array.put(entry);
			}
			json.accumulate("a", array);
			result = json.toString();
		}
		catch (JSONException e) {
			result = "";
		}
		return result;
	}

}
