/*
 * Settings screen for the suggestions bar and suggestion hints. onCreate inflates the preferences,
 * gives the two number preferences their options, and links each show switch to enabling its
 * number preference when the switch is clicked. On ICE_CREAM_SANDWICH and later, the two toggles
 * are looked up as SwitchPreference; on older versions they are looked up as CheckBoxPreference.
 */
package com.welnolio.im.android.touch;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

public class SuggestionsSettingsFragment extends BasePreferenceFragment
{
  @Override
  public boolean onOptionsItemSelected(final MenuItem item)
  {
    switch(item.getItemId())
    {
    // Home goes through the fragment manager of getActivity() rather than opening zSettingsMainActivity as
    // the other settings fragments do. super.onOptionsItemSelected still runs.
    case android.R.id.home:
      final FragmentManager fm = getActivity().getSupportFragmentManager();
      // Pops back only when the activity returns a fragment manager.
      if(fm != null)
        fm.popBackStack();
      break;
    }
    return super.onOptionsItemSelected(item);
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
        bar.setTitle(R.string.SET_MISC_ITM_Suggestions);
        bar.setSubtitle(null);
      }      
    }
    super.onResume();
  }
  
  /**
   * The annotation silences lint warnings about API level; the SDK_INT check below is the actual
   * guard at run time.
   */
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    final androidx.preference.PreferenceManager prefMgr = getPreferenceManager();
    // addPreferencesFromResource must inflate the preferences before findPreference can return them.
    addPreferencesFromResource(R.xml.suggestions_preferences);
    
    setHasOptionsMenu(true);

    // The bar rows preference receives the key "selected_bar_height", the number 1 and its entries
    // array.
    final zSuggestionsNumberPreference barRows = prefMgr.findPreference("bar_number_of_rows");
    if(barRows != null)
      barRows.setOptions("selected_bar_height", 1, R.array.SET_SUG_ITM_BarNumberOfRowsEntries);
    
    final zSuggestionsNumberPreference hintsNumber = prefMgr.findPreference("max_number_of_hints");
    // The hints preference receives the key "WelnolioSMNOSH", the number 10 and its own entries
    // array.
    if(hintsNumber != null)
      hintsNumber.setOptions("WelnolioSMNOSH", 10, R.array.SET_SUG_ITM_HintsMaximumEntries);
    
    // The typed findPreference calls cast the result, so the XML must declare these two keys as
    // SwitchPreference on this branch and as CheckBoxPreference on the other.
    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    {
      final SwitchPreference showSuggestionsBar = prefMgr.findPreference(getString(R.string.PREF_SHOW_SUGGESTIONS_BAR));
      if(showSuggestionsBar != null)
        showSuggestionsBar.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
          @Override
          public boolean onPreferenceClick(final Preference preference)
          {
            // In androidx the preference toggles its state before calling this listener, so
            // isChecked returns the new state.
            final boolean checked = ((SwitchPreference)preference).isChecked();
            barRows.setEnabled(checked);
            // Returning false lets the preference's default click handling continue.
            return false;
          }
        });
      
      final SwitchPreference hintsEnabled = prefMgr.findPreference(getString(R.string.PREF_SHOW_SUGGESTION_HINTS));
      if(hintsEnabled != null)
        hintsEnabled.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
          @Override
          public boolean onPreferenceClick(final Preference preference)
          {
            final boolean checked = ((SwitchPreference)preference).isChecked();
            // Enabled state is updated only when the switch is clicked; onCreate sets no initial
            // value.
            hintsNumber.setEnabled(checked);
            return false;
          }
        });      
    }
    else
    {
      final CheckBoxPreference showSuggestionsBar = prefMgr.findPreference(getString(R.string.PREF_SHOW_SUGGESTIONS_BAR));
      if(showSuggestionsBar != null)
        showSuggestionsBar.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
          @Override
          public boolean onPreferenceClick(final Preference preference)
          {
            // Same linkage as the switch branch, for CheckBoxPreference.
            final boolean checked = ((CheckBoxPreference)preference).isChecked();
            barRows.setEnabled(checked);
            return false;
          }
        });
      
      final CheckBoxPreference hintsEnabled = prefMgr.findPreference(getString(R.string.PREF_SHOW_SUGGESTION_HINTS));
      if(hintsEnabled != null)
        hintsEnabled.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
          @Override
          public boolean onPreferenceClick(final Preference preference)
          {
            final boolean checked = ((CheckBoxPreference)preference).isChecked();
            // Enables the hints count only while hints are checked.
            hintsNumber.setEnabled(checked);
            return false;
          }
        });      
    }
  }
}
