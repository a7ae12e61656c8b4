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

/**
 * Suggestions settings, where the bar-rows and hints-count options are enabled to follow their
 * on/off preferences.
 */
public class SuggestionsSettingsFragment extends HostFragment
{
  @Override
  public boolean M0(final MenuItem item)
  {
    switch(item.getItemId())
    {
    // Home goes through the fragment manager of n() rather than opening zSettingsMainActivity as
    // the other settings fragments do. super.M0 still runs.
    case android.R.id.home:
      final FragmentManager fm = n().t();
      if(fm != null)
        fm.q();
      break;
    }
    return super.M0(item);
  }

  @Override
  public void T0()
  {
    if(!getResources().getBoolean(R.bool.has_two_panes))
    {
      final AppCompatActivity s = (AppCompatActivity)n();
      final ActionBar bar = s.getSupportActionBar();
      if(bar != null)
      {
        bar.z0(R.string.SET_MISC_ITM_Suggestions);
        bar.y0(null);
      }      
    }
    super.T0();
  }
  
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  @Override
  public void y0(final Bundle savedInstanceState)
  {
    super.y0(savedInstanceState);

    final androidx.preference.PreferenceManager prefMgr = getPreferenceManager();
    // p2 must inflate the preferences before findPreference can return them.
    p2(R.xml.suggestions_preferences);
    
    if(savedInstanceState == null)
      S1(true);

    final zSuggestionsNumberPreference barRows = (zSuggestionsNumberPreference)prefMgr.findPreference("bar_number_of_rows");
    if(barRows != null)
      barRows.setOptions("selected_bar_height", 1, R.array.SET_SUG_ITM_BarNumberOfRowsEntries);
    
    final zSuggestionsNumberPreference hintsNumber = (zSuggestionsNumberPreference)prefMgr.findPreference("max_number_of_hints");
    if(hintsNumber != null)
      hintsNumber.setOptions("WelnolioSMNOSH", 10, R.array.SET_SUG_ITM_HintsMaximumEntries);
    
    // From ICE_CREAM_SANDWICH on, both toggles are cast to SwitchPreference, and below it to
    // CheckBoxPreference. The cast must match the preference type stored under each key or it
    // throws ClassCastException.
    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    {
      final SwitchPreference showSuggestionsBar = (SwitchPreference)prefMgr.findPreference(getString(R.string.PREF_SHOW_SUGGESTIONS_BAR));
      if(showSuggestionsBar != null)
        showSuggestionsBar.setOnPreferenceClickListener(new Preference.e()
        {
          @Override
          public boolean g(final Preference preference)
          {
            // barRows is enabled exactly when the value read into checked is true. The listeners
            // capture barRows and hintsNumber from above and always return false.
            final boolean checked = ((SwitchPreference)preference).d();
            barRows.setEnabled(checked);
            return false;
          }
        });
      
      final SwitchPreference hintsEnabled = (SwitchPreference)prefMgr.findPreference(getString(R.string.PREF_SHOW_SUGGESTION_HINTS));
      if(hintsEnabled != null)
        hintsEnabled.setOnPreferenceClickListener(new Preference.e()
        {
          @Override
          public boolean g(final Preference preference)
          {
            final boolean checked = ((SwitchPreference)preference).d();
            hintsNumber.setEnabled(checked);
            return false;
          }
        });      
    }
    else
    {
      final CheckBoxPreference showSuggestionsBar = (CheckBoxPreference)prefMgr.findPreference(getString(R.string.PREF_SHOW_SUGGESTIONS_BAR));
      if(showSuggestionsBar != null)
        showSuggestionsBar.setOnPreferenceClickListener(new Preference.e()
        {
          @Override
          public boolean g(final Preference preference)
          {
            final boolean checked = ((CheckBoxPreference)preference).d();
            barRows.setEnabled(checked);
            return false;
          }
        });
      
      final CheckBoxPreference hintsEnabled = (CheckBoxPreference)prefMgr.findPreference(getString(R.string.PREF_SHOW_SUGGESTION_HINTS));
      if(hintsEnabled != null)
        hintsEnabled.setOnPreferenceClickListener(new Preference.e()
        {
          @Override
          public boolean g(final Preference preference)
          {
            final boolean checked = ((CheckBoxPreference)preference).d();
            hintsNumber.setEnabled(checked);
            return false;
          }
        });      
    }
  }
}
