/*
 * Builds a settings screen with one statistics preference per language database, sorted by display
 * name. onCreate groups the categories by their static language and passes each preference the
 * shared set of statistics keys, so it can tell whether it is the only category of its language.
 * The static sum helpers parse every statistics entry, keep those whose "a1" equals the requested
 * language, and add up one or more numeric fields or arrays. clearStatistics rewrites matching
 * entries down to their "a" object. The shared-preference listener, registered at the end of
 * onCreate and removed in onDestroy, adds new statistics keys to the shared set and refreshes
 * every statistics preference.
 */
package com.welnolio.im.android.touch;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen with one zStatisticsPreference per language category. Statistics live in shared
 * preferences as JSON strings under keys starting "WelnolioSVCC:". Each holds an "a" object whose
 * "a1" names the language.
 */
public class LanguageStatsProvider extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener
{
  /**
   * Maps a static language to the categories that use it, in display-name order. It only serves to
   * count how many categories share a language.
   */
  private HashMap<String, ArrayList<String>> languageGroups;
  /**
   * Keys of all statistics entries. Seeded in onCreate, grown by onSharedPreferenceChanged and handed to
   * every zStatisticsPreference.
   */
  private HashSet<String> statisticsKeys;

  /**
   * Selects keys by prefix alone; their values are not checked here, so the sum helpers must cope
   * with any content.
   */
  public static HashSet<String> collectStatisticsKeys(final SharedPreferences prefs)
  {
    final HashSet<String> result = new HashSet<String>();
    final Map<String, ?>map = prefs.getAll();
    for(final String s : map.keySet())
      if(s != null && s.startsWith("WelnolioSVCC:"))
        result.add(s);
    return result;
  }
  
  /**
   * Adds "d", "f", "g" and every element of the "h" and "i" arrays; "b", "c", "e", "j" and "k" are
   * not included. Example: d=5, f=2, g=3, h=[1,1], i=[4] gives 16.
   */
  public static long sumAllStatistics(final String lang, final HashSet<String> stats, final SharedPreferences prefs)
  {
    return sumStatD(lang, stats, prefs)+sumStatFG(lang, stats, prefs)+sumStatHIArrays(lang, stats, prefs);
  }  
  
  public static long sumStatD(final String lang, final HashSet<String> stats, final SharedPreferences prefs)
  {
    // All sum helpers share this shape. A null prefs gives 0, and a field that is missing or not
    // numeric adds 0 through optLong.
    long result = 0;
    if(prefs != null)
      try
      {
        // The try surrounds the whole loop, so one unparsable entry ends the sum and returns what
        // had been added so far. Because HashSet order is not fixed, which entries were counted
        // before that point can vary.
        for(final String s : stats)
        {
          final String overallLongStr = prefs.getString(s, "");
          final JSONObject overallJSO = new JSONObject(overallLongStr);
        
          final JSONObject aJSO = overallJSO.getJSONObject("a");
          final String lang1 = aJSO.getString("a1");
          // The language must match exactly, including case.
          if(lang1.equals(lang))
            result += overallJSO.optLong("d");
        }
      }
      catch(JSONException jse)
      {
        jse.printStackTrace();
        // ignore JSON data in case of
        // any problems
      }
    return result;
  }

  /**
   * Same scan as sumStatD, summing field "b".
   */
  public static long sumStatB(final String lang, final HashSet<String> stats, final SharedPreferences prefs)
  {
    long result = 0;
    if(prefs != null)
      try
      {
        for(final String s : stats)
        {
          final String overallLongStr = prefs.getString(s, "");
          final JSONObject overallJSO = new JSONObject(overallLongStr);
        
          final JSONObject aJSO = overallJSO.getJSONObject("a");
          final String lang1 = aJSO.getString("a1");
          if(lang1.equals(lang))
            result += overallJSO.optLong("b");
        }
      }
      catch(JSONException jse)
      {
        jse.printStackTrace();
        // ignore JSON data in case of
        // any problems
      }
    return result;
  }


  /**
   * Same scan as sumStatD, summing field "e".
   */
  public static long sumStatE(final String lang, final HashSet<String> stats, final SharedPreferences prefs)
  {
    long result = 0;
    if(prefs != null)
      try
      {
        for(final String s : stats)
        {
          final String overallLongStr = prefs.getString(s, "");
          final JSONObject overallJSO = new JSONObject(overallLongStr);
        
          final JSONObject aJSO = overallJSO.getJSONObject("a");
          final String lang1 = aJSO.getString("a1");
          if(lang1.equals(lang))
            result += overallJSO.optLong("e");
        }
      }
      catch(JSONException jse)
      {
        jse.printStackTrace();
        // ignore JSON data in case of
        // any problems
      }
    return result;
  }

  /**
   * Same scan as sumStatD, summing field "c".
   */
  public static long sumStatC(final String lang, final HashSet<String> stats, final SharedPreferences prefs)
  {
    long result = 0;
    if(prefs != null)
      try
      {
        for(final String s : stats)
        {
          final String overallLongStr = prefs.getString(s, "");
          final JSONObject overallJSO = new JSONObject(overallLongStr);
        
          final JSONObject aJSO = overallJSO.getJSONObject("a");
          final String lang1 = aJSO.getString("a1");
          if(lang1.equals(lang))
            result += overallJSO.optLong("c");
        }
      }
      catch(JSONException jse)
      {
        jse.printStackTrace();
        // ignore JSON data in case of
        // any problems
      }
    return result;
  }

  /**
   * Each matching entry contributes both "f" and "g".
   */
  public static long sumStatFG(final String lang, final HashSet<String> stats, final SharedPreferences prefs)
  {
    long result = 0;
    if(prefs != null)
      try
      {
        for(final String s : stats)
        {
          final String overallLongStr = prefs.getString(s, "");
          final JSONObject overallJSO = new JSONObject(overallLongStr);
        
          final JSONObject aJSO = overallJSO.getJSONObject("a");
          final String lang1 = aJSO.getString("a1");
          if(lang1.equals(lang))
          {
            result += overallJSO.optLong("f");
            result += overallJSO.optLong("g");
          }
        }
      }
      catch(JSONException jse)
      {
        jse.printStackTrace();
        // ignore JSON data in case of
        // any problems
      }
    return result;
  }

  /**
   * Sums every element of the "j" array. A missing array adds nothing, and non-numeric elements
   * count as 0.
   */
  public static long sumStatJArray(final String lang, final HashSet<String> stats, final SharedPreferences prefs)
  {
    long result = 0;
    if(prefs != null)
      try
      {
        for(final String s : stats)
        {
          final String longStr = prefs.getString(s, "");
          final JSONObject JSO = new JSONObject(longStr);
        
          final JSONObject aJSO = JSO.getJSONObject("a");
          final String lang1 = aJSO.getString("a1");
          if(lang1.equals(lang))
          {
            final JSONArray hArr = JSO.optJSONArray("j");
            if(hArr != null)
              for(int i = 0; i < hArr.length(); i++)
              {
                result += hArr.optLong(i);
              }
          }
        }
      }
      catch(JSONException jse)
      {
        jse.printStackTrace();
        // ignore JSON data in case of
        // any problems
      }
    return result;
  }

  /**
   * Sums both the "h" and "i" arrays of each matching entry. Either array may be absent.
   */
  public static long sumStatHIArrays(final String lang, final HashSet<String> stats, final SharedPreferences prefs)
  {
    long result = 0;
    if(prefs != null)
      try
      {
        for(final String s : stats)
        {
          final String longStr = prefs.getString(s, "");
          final JSONObject JSO = new JSONObject(longStr);
        
          final JSONObject aJSO = JSO.getJSONObject("a");
          final String lang1 = aJSO.getString("a1");
          if(lang1.equals(lang))
          {
            final JSONArray hArr = JSO.optJSONArray("h");
            if(hArr != null)
              for(int i = 0; i < hArr.length(); i++)
              {
                result += hArr.optLong(i);
              }
          
            final JSONArray iArr = JSO.optJSONArray("i");
            if(iArr != null)
              for(int i = 0; i < iArr.length(); i++)
              {
                result += iArr.optLong(i);
              }
          }
        }
      }
      catch(JSONException jse)
      {
        jse.printStackTrace();
        // ignore JSON data in case of
        // any problems
      }
    return result;
  }

  /**
   * Same scan as sumStatD, summing field "k".
   */
  public static long sumStatK(final String lang, final HashSet<String> stats, final SharedPreferences prefs)
  {
    long result = 0;
    if(prefs != null)
      try
      {
        for(final String s : stats)
        {
          final String overallLongStr = prefs.getString(s, "");
          final JSONObject overallJSO = new JSONObject(overallLongStr);
        
          final JSONObject aJSO = overallJSO.getJSONObject("a");
          final String lang1 = aJSO.getString("a1");
          if(lang1.equals(lang))
            result += overallJSO.optLong("k");
        }
      }
      catch(JSONException jse)
      {
        jse.printStackTrace();
        // ignore JSON data in case of
        // any problems
      }
    return result;
  }
  
  /**
   * A null lang clears every entry; otherwise only entries whose "a1" equals lang are cleared.
   * Unlike the sums, errors are caught per entry, so one bad entry does not stop the others. All
   * writes go out in a single apply after the loop. Entries whose value changes are reported to
   * registered listeners, including this fragment.
   */
  public static void clearStatistics(final String lang, final HashSet<String> stats, final SharedPreferences prefs)
  {
    final SharedPreferences.Editor editor = prefs.edit();

    if(stats != null)
    {
      for(final String s : stats)
        try
        {
          // always preserve "a"
          final String longStr = prefs.getString(s, "{}");
          // The "{}" default parses to an empty object, so an entry with no value or no "a" object
          // is left untouched.
          final JSONObject JSO = (new JSONObject(longStr)).optJSONObject("a");
        
          if(JSO != null)
          {
            boolean clearIt = true;
            if(lang != null)
            {
              final String lang1 = JSO.optString("a1");
              clearIt = lang1 != null && lang1.equals(lang);              
            }
            
            if(clearIt)
            {
              // prepare statistics from scratch
              final JSONObject origJSON = new JSONObject();
              // The rewritten entry keeps only the original "a" object, which drops every counter.
              origJSON.put("a", JSO);
              editor.putString(s, origJSON.toString()); 
            }
          }
        }
        catch(JSONException jse)
        {
          jse.printStackTrace();
          // ignore JSON data in case of
          // any problems
        }
      PreferenceEditors.apply(editor);
    }
  }
  
  /**
   * Holds the id of the container view the fragment was created in, or R.id.preferences when there
   * is none.
   */
  protected int containerId = 0;
  
  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
  {
    containerId = container != null ? container.getId() : R.id.preferences;
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onDestroy()
  {
    // Pairs with the registration at the end of onCreate.
    getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    super.onDestroy();
  }
  
  @Override
  public boolean onOptionsItemSelected(final MenuItem item)
  {
    switch(item.getItemId())
    {
    // Home opens zSettingsMainActivity explicitly, and the item still goes on to super.onOptionsItemSelected.
    case android.R.id.home:
      final Intent intent = new Intent(Intent.ACTION_MAIN);
      intent.setClass(getActivity(), zSettingsMainActivity.class);
      androidx.core.app.NavUtils.navigateUpTo(getActivity(), intent);
      break;
    }
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  public void onSettingsChanged()
  {
    // Passing null as the language clears the entries of every language known to statisticsKeys.
    super.onSettingsChanged();
    // clear statistics of all languages
    clearStatistics(null, statisticsKeys, getPreferenceManager().getSharedPreferences());
  }
  
  @Override
  public void onResume()
  {
    // Only single-pane layouts set the action bar title here.
    if(!getResources().getBoolean(R.bool.has_two_panes))
    {
      final AppCompatActivity s = (AppCompatActivity)getActivity();
      final ActionBar bar = s.getSupportActionBar();
      if(bar != null)
      {
        bar.setTitle(R.string.SET_ITM_Statistics);
        bar.setSubtitle(null);
      }      
    }
    super.onResume();
  }
  
  @Override
  public void onDisplayPreferenceDialog(final Preference preference)
  {
    // Confirmation preferences open an ActionPreferenceFragment that reports back to this fragment
    // as its listener.
    if(preference instanceof zConfirmDialogPreference)
    {
      final ActionPreferenceFragment dialogFragment = ActionPreferenceFragment.newInstance(preference);
      dialogFragment.setTargetFragment(this, 0);
      dialogFragment.setListener(this);
      dialogFragment.show(getParentFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
    }
    else
      // Otherwise just default behaviour
      super.onDisplayPreferenceDialog(preference);
  }
  
  /**
   * The cast holds because onCreate sets this click listener only on zStatisticsPreference instances.
   */
  @Override
  public boolean onPreferenceClick(final Preference preference)
  {
    ((zStatisticsPreference)preference).openSummaryFragment();
    return true;
  }

  /**
   * Refreshes the statistics preferences when a statistics entry changes.
   */
  @Override
  public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key)
  {
    // Null keys and keys without the statistics prefix are ignored.
    if(key != null && key.startsWith("WelnolioSVCC:"))
    {
      // statisticsKeys is the same set object that onCreate passed to every zStatisticsPreference.
      statisticsKeys.add(key);
      
      final PreferenceScreen prefScreen = getPreferenceManager().findPreference("root_preference_screen");
      final PreferenceCategory languages_category = prefScreen.findPreference("languages_category");
      
      for(int p = 0; p < languages_category.getPreferenceCount(); p++)
      {
        final Preference pref = languages_category.getPreference(p);
        // An exact class match, so subclasses of zStatisticsPreference are not refreshed.
        if(pref.getClass().equals(zStatisticsPreference.class))
        {
          ((zStatisticsPreference)pref).refreshRate();
        }
      }      
    }
  }
  
  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.statistics_preferences);
    
    setHasOptionsMenu(true);

    final androidx.preference.PreferenceManager prefMgr = getPreferenceManager();
    final PreferenceScreen prefScreen = prefMgr.findPreference("root_preference_screen");
    
    final Context ctx = prefScreen.getContext();
    final SharedPreferences sharedPreferences = prefMgr.getSharedPreferences();
    
    // categories
    final ArrayList<String> allLang = zSettingsMainActivity.getAllDatabases(ctx);
    
    languageGroups = new HashMap<String, ArrayList<String>>();
    
    // With no databases, no statistics preferences are added, but the listener is still registered
    // below.
    if(allLang != null && allLang.size() > 0)
    {
      // TERTIARY strength makes case and accent differences count in the locale-sensitive
      // ordering.
      final Collator collator = Collator.getInstance();
      collator.setStrength(Collator.TERTIARY);
        
      Collections.sort(allLang, new Comparator<String>()
                         {
                          public int compare(final String o1, final String o2)
                          {
                            // The display names are looked up again on every comparison.
                            final String l1 = zSettingsMainActivity.getLanguageDisplayName(ctx, o1);
                            final String l2 = zSettingsMainActivity.getLanguageDisplayName(ctx, o2);
                            return collator.compare(l1, l2);
                          }
                         });
      // group category names per static language
      for(final String cat : allLang)
      {
        // Example: if categories X and Y share a static language and Z has its own, X and Y share
        // one list of size 2 and Z gets a list of size 1. Because allLang is already sorted, each
        // list is in display order.
        final String statLang = zSettingsMainActivity.getStaticLanguage(ctx, cat);
        ArrayList<String> catGroup = languageGroups.get(statLang);
        if(catGroup == null)
          catGroup = new ArrayList<String>();
        if(catGroup != null)
          catGroup.add(cat);
        languageGroups.put(statLang, catGroup);
      }
    }
    
    // collect all statistics keys
    statisticsKeys = collectStatisticsKeys(sharedPreferences);
    
    if(allLang != null && allLang.size() > 0)
    {
      final PreferenceGroup languages_category = prefScreen.findPreference("languages_category");
      
      for(final String cat : allLang)
      {
        final String statLang = zSettingsMainActivity.getStaticLanguage(ctx, cat);
        final ArrayList<String> catGroup = languageGroups.get(statLang);
        
        // simple is true only when this category is the sole category of its static language.
        final boolean simple = !(catGroup != null && catGroup.size() > 1);
        
        final zStatisticsPreference acls = new zStatisticsPreference(ctx, cat, simple, statisticsKeys, this);
        acls.setOnPreferenceClickListener(this);
        // Preferences are added in the sorted order of allLang.
        languages_category.addPreference(acls);       
      }
    }
      
    // Registered last, after statisticsKeys exists, because the callback adds to that set.
    sharedPreferences.registerOnSharedPreferenceChangeListener(this);
  }
}
