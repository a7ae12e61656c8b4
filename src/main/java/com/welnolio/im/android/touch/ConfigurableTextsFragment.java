/*
 * Shows eight user-configurable texts as preference items and lets each be edited in a dialog.
 * onCreate loads a SuggestionList, binds entry i to the preference "configurable_text_i" and sets
 * its title and summary from that entry. Choosing one of these preferences opens a
 * TextPreferenceFragment bound to this fragment and to the entry. refreshTexts then saves the list
 * and redraws all eight titles through updateTitles.
 */
package com.welnolio.im.android.touch;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.preference.Preference;

public class ConfigurableTextsFragment extends BasePreferenceFragment
{
  /**
   * Null until onCreate runs, which is why refreshTexts checks it before saving.
   */
  private SuggestionList configurableTexts = null;
  /**
   * Labels for texts 1 to 8 at indices 0 to 7, filled in onCreate.
   */
  private String [] textLabels = new String[8];
  
  /**
   * Needs configurableTexts and textLabels as set by onCreate; only refreshTexts calls it.
   */
  private void updateTitles()
  {
    final androidx.preference.PreferenceManager prefMgr = getPreferenceManager();
    // Keys are 1-based ("configurable_text_1" to "configurable_text_8"), so label i sits at
    // textLabels[i-1].
    for(int i = 1; i <= 8; i++)
    {
      final zConfigurableTextDialogPreference cTextPref = prefMgr.findPreference("configurable_text_"+i);

      if(cTextPref != null)
      {
        final SuggestionList.SuggestionEntry entry = configurableTexts.getOrCreate(i);
        // The title is the label with the entry's smiley appended directly, with no separator; the
        // summary is the replacement text.
        cTextPref.setTitle(textLabels[i-1]+entry.smiley);
        cTextPref.setSummary(entry.replacement);
      }
    }
  }
  
  @Override
  public boolean onOptionsItemSelected(final MenuItem item)
  {
    switch(item.getItemId())
    {
    case android.R.id.home:
      // Builds an explicit intent to zSettingsMainActivity so that NavUtils.navigateUpTo has a
      // target; the item is still passed to super afterwards.
      final Intent intent = new Intent(Intent.ACTION_MAIN);
      intent.setClass(getActivity(), zSettingsMainActivity.class);
      androidx.core.app.NavUtils.navigateUpTo(getActivity(), intent);
      break;
    }
    return super.onOptionsItemSelected(item);
  }
  
  /**
   * Saves the texts the dialog edited in place and shows them; does nothing before onCreate has created the helper.
   */
  public void refreshTexts()
  {
    if(configurableTexts != null)
    {
      configurableTexts.save();
      updateTitles();
    }
  }
  
  @Override
  public void onDisplayPreferenceDialog(final Preference preference)
  {
    if(preference instanceof zConfigurableTextDialogPreference)
    {
      // Only zConfigurableTextDialogPreference gets the custom dialog; bind hands it this fragment
      // and the text config that onCreate set on the preference.
      final TextPreferenceFragment dialogFragment = TextPreferenceFragment.newInstance(preference);
      dialogFragment.setTargetFragment(this, 0);
      dialogFragment.bind(this, ((zConfigurableTextDialogPreference)preference).getTextConfig());
      // Uses the same fragment tag that the androidx preference library uses for its own
      // preference dialogs.
      dialogFragment.show(getParentFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
    }
    else
      // Otherwise just default behaviour
      super.onDisplayPreferenceDialog(preference);
  }
  
  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The XML must be inflated first, because the loop below finds the eight preferences by key.
    addPreferencesFromResource(R.xml.configurable_texts);

    setHasOptionsMenu(true);
    
    // One SuggestionList serves both this method and updateTitles, and refreshTexts saves it.
    configurableTexts = new SuggestionList(getActivity());

    final androidx.preference.PreferenceManager prefMgr = getPreferenceManager();
    if(textLabels != null)
    {
      textLabels[0] = getString(R.string.SET_UCT_LBL_1);
      textLabels[1] = getString(R.string.SET_UCT_LBL_2);
      textLabels[2] = getString(R.string.SET_UCT_LBL_3);
      textLabels[3] = getString(R.string.SET_UCT_LBL_4);
      textLabels[4] = getString(R.string.SET_UCT_LBL_5);
      textLabels[5] = getString(R.string.SET_UCT_LBL_6);
      textLabels[6] = getString(R.string.SET_UCT_LBL_7);
      textLabels[7] = getString(R.string.SET_UCT_LBL_8);
    }
    for(int i = 1; i <= 8; i++)
    {
      final zConfigurableTextDialogPreference cTextPref = prefMgr.findPreference("configurable_text_"+i);
      if(cTextPref != null)
      {
        final SuggestionList.SuggestionEntry entry = configurableTexts.getOrCreate(i);
        // Stores the entry on the preference so that onDisplayPreferenceDialog can hand it to the
        // dialog later.
        cTextPref.setTextConfig(entry);
        cTextPref.setTitle(textLabels[i-1]+entry.smiley);
        cTextPref.setSummary(entry.replacement);
      }
    }
  }
}
