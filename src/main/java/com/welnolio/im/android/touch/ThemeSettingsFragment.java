/*
 * Lists the themes stored as folders under the app's files/Themes directory, sorted by name, and
 * shows one zThemePreference for each folder whose thm.xml parses. themeNames holds the folder
 * names in the same order as the preferences, so selectTheme can map a preference index to the
 * folder name it saves under "theme". selectTheme marks exactly one preference as selected, tells
 * the settings activity and stores the choice. onPreviewDrawn reports the selected index to the
 * activity once per onCreate.
 */
package com.welnolio.im.android.touch;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.preference.PreferenceScreen;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class ThemeSettingsFragment extends BasePreferenceFragment
{
  /**
   * Index i here matches preference i on the screen, because names are added only for themes that
   * got a preference.
   */
  private ArrayList<String> themeNames;
  /**
   * Stays 0 when no folder matches the saved theme name.
   */
  private int selectedThemeIndex;
  private boolean previewDrawn;
  
  @Override
  public boolean onOptionsItemSelected(final MenuItem item)
  {
    switch(item.getItemId())
    {
    case android.R.id.home:
      final Intent intent = new Intent(Intent.ACTION_MAIN);
      intent.setClass(getActivity(), zSettingsMainActivity.class);
      androidx.core.app.NavUtils.navigateUpTo(getActivity(), intent);
      break;
    }
    return super.onOptionsItemSelected(item);
  }
  
  public void onPreviewDrawn(final androidx.preference.PreferenceViewHolder holder)
  {
    // Notifies the activity only once per onCreate, which resets the flag.
    if(!previewDrawn)
    {
      Log.d("Quillsoft", "Theme preview drawn.");
      getSettingsActivity().onThemePreviewDrawn(selectedThemeIndex);
   
      previewDrawn = true;
    }
  }
  
  public void selectTheme(final int index)
  {
    Log.d("Quillsoft", "Selected theme "+index);
    final androidx.preference.PreferenceManager prefMgr = getPreferenceManager();
    final PreferenceScreen prefScreen = prefMgr.findPreference("root_preference_screen");
    final SharedPreferences sharedPreferences = prefMgr.getSharedPreferences();
    
    // Indexes at or beyond the preference count are ignored. The cast below requires the screen to
    // hold nothing but theme preferences.
    if(index < prefScreen.getPreferenceCount())
    {
      // first pass deselects the other themes, second pass selects the chosen one
      for(int pass = 0; pass < 2; pass++)
        for(int i = 0; i < prefScreen.getPreferenceCount(); i++)
        {
          final zThemePreference themePreference = (zThemePreference)prefScreen.getPreference(i);    
          
          if(pass != 0)
          {
            if(i == index)  // pass 2: select
            {
              themePreference.setSelected(true);
            }
          }
          else
          {
            if(i != index)  // pass 1: deselect
              themePreference.setSelected(false);
          }
        }
    
      // The activity is notified before the new choice is written.
      getSettingsActivity().onThemeSelected(index);
      
      final SharedPreferences.Editor editor = sharedPreferences.edit();
      // Saves the directory name, the same form onCreate compares with currentTheme.
      editor.putString("theme", themeNames.get(index));
      PreferenceEditors.apply(editor);
    }
  }
  
  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.theme_preferences);
    
    setHasOptionsMenu(true);
    
    final androidx.preference.PreferenceManager prefMgr = getPreferenceManager();
    final PreferenceScreen prefScreen = prefMgr.findPreference("root_preference_screen");
    final SharedPreferences sharedPreferences = prefMgr.getSharedPreferences();
    final Context ctx = prefScreen.getContext();
    // "0-Default" is used when no theme has been saved yet.
    final String currentTheme = sharedPreferences.getString("theme", "0-Default");
    
    final String filesDirPath = ctx.getFilesDir().getAbsolutePath();
    // list() gives null if the Themes folder does not exist, and in that case no preferences are
    // added.
    final String[] themes = new File(ctx.getFilesDir(), "Themes").list();
    
    if(prefScreen != null && themes != null && themes.length > 0)
    {
      final Collator collator = Collator.getInstance();
      collator.setStrength(Collator.TERTIARY);
      
      // Sorting before numbering makes the preference indexes follow the collator order of the
      // folder names.
      Arrays.sort(themes, new Comparator<String>()
                  {
                   public int compare(final String o1, final String o2)
                   {
                     return collator.compare(o1, o2);
                   }
                  });
      // Reset so that the next drawn preview notifies the activity again.
      previewDrawn = false;
      int themeCount = 0;
      for(final String theme : themes)
      {
        final String path = filesDirPath+"/Themes/"+theme+"/thm.xml";
        final KeyboardTheme keyboardTheme = new KeyboardTheme();
        
        // Only themes that parse are added and counted. Example: folders A, B and C, where B
        // fails, give A index 0 and C index 1.
        if(keyboardTheme.parseThemeFile(path, null, ctx))
        {
          final zThemePreference themePreference = new zThemePreference(ctx);
          final boolean isCurrentTheme = theme.equals(currentTheme);
          if(isCurrentTheme)
            selectedThemeIndex = themeCount;
          themePreference.init(this, themeCount, keyboardTheme, isCurrentTheme);
          prefScreen.addPreference(themePreference);
          
          // Created lazily, so it stays null if no theme parses.
          if(themeNames == null)
            themeNames = new ArrayList<String>();
          if(themeNames != null)
            themeNames.add(theme);
          themeCount++;
        }
      }
    }
  }
}
