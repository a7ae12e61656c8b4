/*
 * Builds a statistics preference screen whose summaries come from LanguageStatsProvider sums over
 * one source and a set of statistic keys. onCreate loads the XML, collects the keys and the
 * source, sets the heading or action bar title, draws the summaries, and only then registers as a
 * preference listener; onDestroy unregisters it. A changed matching key is added to the set before
 * the redraw, so the sums include it. onSettingsChanged clears the stored statistics for the same
 * source and keys and redraws.
 */
package com.welnolio.im.android.touch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.HashSet;

/**
 * Shows totals for the statistics source stored under "WelnolioCSSD". It refreshes whenever a
 * preference key starting with "WelnolioSVCC:" changes.
 */
public class StatisticsFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Keys passed to every LanguageStatsProvider call. The set starts from collectStatisticsKeys
     * in onCreate, grows as matching keys change, and stays null until onCreate runs.
     */
    private HashSet<String> statisticKeys;
    /**
     * Read from the "WelnolioCSSD" preference in onCreate (empty string by default); it goes with
     * statisticKeys to every sum and to the display-name lookups.
     */
    private String source = null;
    
    @Override
	public void onDestroy() {
    	// Undoes the registration made at the end of onCreate, so later preference changes no
    	// longer call updateSummaries on this fragment.
    	getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            if (fragmentManager != null) {
                fragmentManager.popBackStack();
            }
        }
        return super.onOptionsItemSelected(item);
    }
	
    @Override
	public void onSettingsChanged() {
		super.onSettingsChanged();
	    // Clears before redrawing, so the summaries show the emptied counts rather than the old
	    // ones.
	    LanguageStatsProvider.clearStatistics(source, statisticKeys, getPreferenceManager().getSharedPreferences());
	    updateSummaries();
	}
	
	public void updateSummaries() {
		PreferenceManager preferenceManager = getPreferenceManager();
		SharedPreferences preferences = preferenceManager.getSharedPreferences();

        NumberFormat numberFormat = NumberFormat.getIntegerInstance();
        // The percent format multiplies a fraction by 100, so the ratios below are passed as 0..1
        // values.
        NumberFormat percentFormat = NumberFormat.getPercentInstance();
        percentFormat.setRoundingMode(RoundingMode.HALF_EVEN);

        zStatisticsSummaryPreference pref;
            
        // Stays 0 when there is no "characters_written" preference, which then makes the gain
        // numerator 0.
        long charactersWritten = 0;
        
    	pref = preferenceManager.findPreference("characters_written");
    	if (pref != null) {
    		charactersWritten = LanguageStatsProvider.sumStatB(source, statisticKeys, preferences);
    		pref.setSummaryText(numberFormat.format(charactersWritten));
    	}
        

        // Stays 0 when there is no "keys_tapped" preference, so "gain" then shows "-" instead of
        // dividing by zero.
        long keysTyped = 0;
    	pref = preferenceManager.findPreference("keys_tapped");
    	if (pref != null) {
    		keysTyped = LanguageStatsProvider.sumAllStatistics(source, statisticKeys, preferences);
    		pref.setSummaryText(numberFormat.format(keysTyped));
    	}
        

    	pref = preferenceManager.findPreference("gain");
    	if (pref != null) {
    		if (keysTyped != 0) {
    			// Example: 150 written of 600 typed gives 0.25, shown as "25%". HALF_EVEN rounds
    			// 12.5% to "12%".
    			pref.setSummaryText(percentFormat.format(((float)charactersWritten)/((float)keysTyped)));
    		}
    		else {
    			pref.setSummaryText("-");
    		}
    	}
        
        long statF = LanguageStatsProvider.sumStatFG(source, statisticKeys, preferences); 
        long statHI = LanguageStatsProvider.sumStatHIArrays(source, statisticKeys, preferences);
        long statJ = LanguageStatsProvider.sumStatJArray(source, statisticKeys, preferences);

        // The H/I arrays and the J array are added together and reported as one share under "wcs".
        long statHIJ = statHI + statJ;
        long statK = LanguageStatsProvider.sumStatK(source, statisticKeys, preferences);
        long statE = LanguageStatsProvider.sumStatE(source, statisticKeys, preferences);
        // Computed even when there is no "total_words" preference, because the percentages below
        // need it.
        long total = statF + statHIJ + statK + statE;

    	pref = preferenceManager.findPreference("total_words");
        if (pref != null) {
        	pref.setSummaryText(numberFormat.format(total));
        }
    	
            // With a zero total, all four share summaries show "-" instead of a division by zero.
            if (total != 0) {
            float relF = ((float)statF)/((float)total);
            float relJ = ((float)statHIJ)/((float)total);
            float relK = ((float)statK)/((float)total);
            float relE = 0;
            if (statE > 0) {
                // The remainder keeps the four shares summing to 100% before rounding, and it is
                // taken only when statE is positive. Example: F=50, HIJ=30, K=10, E=10, total 100
                // gives 0.5, 0.3 and 0.1, so relE = 1 - 0.9 = 0.1, shown as "10%".
                relE = 1 - relF - relJ - relK;
            }
            pref = preferenceManager.findPreference("fcws");
            if (pref != null) {
                pref.setSummaryText(percentFormat.format(relF));
            }
            pref = preferenceManager.findPreference("wcs");
            if (pref != null) {
                pref.setSummaryText(percentFormat.format(relJ));
            }
            pref = preferenceManager.findPreference("wps");
            if (pref != null) {
                pref.setSummaryText(percentFormat.format(relK));
            }
            pref = preferenceManager.findPreference("typed_words");
            if (pref != null) {
                pref.setSummaryText(percentFormat.format(relE));
            }
    	}
    	else {
            pref = preferenceManager.findPreference("fcws");
            if (pref != null) {
                pref.setSummaryText("-");
            }
            pref = preferenceManager.findPreference("wcs");
            if (pref != null) {
                pref.setSummaryText("-");
            }
            pref = preferenceManager.findPreference("wps");
            if (pref != null) {
                pref.setSummaryText("-");
            }
            pref = preferenceManager.findPreference("typed_words");
            if (pref != null) {
                pref.setSummaryText("-");
            }
    	}
	}
	

	/** {@inheritDoc}
	 * 
	 * Shows confirm dialog preferences in an ActionPreferenceFragment that reports back to this fragment.
	 */
	@Override
	public void onDisplayPreferenceDialog(Preference preference) {
		// Only confirm-dialog preferences get an ActionPreferenceFragment targeted at this
		// fragment; every other preference gets the base class dialog.
		if(preference instanceof zConfirmDialogPreference) {
			final ActionPreferenceFragment f = ActionPreferenceFragment.newInstance(preference);
	        f.setTargetFragment(this, 0);
	        f.setListener(this);
			f.show(getParentFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
		} else {
			super.onDisplayPreferenceDialog(preference);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.startsWith("WelnolioSVCC:"))
		{
			// Adding a key that is already in the HashSet changes nothing, but updateSummaries
			// still runs on every matching change.
			statisticKeys.add(key);
			updateSummaries();
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The XML has to be loaded before any findPreference call, including the ones in
        // updateSummaries.
        addPreferencesFromResource(R.xml.statistics_summary_preferences);
        setHasOptionsMenu(true);
        
        PreferenceManager preferenceManager = getPreferenceManager();

        PreferenceScreen root = preferenceManager.findPreference("root_preference_screen");

		SharedPreferences preferences = preferenceManager.getSharedPreferences();
		Context context = root.getContext();
		statisticKeys = LanguageStatsProvider.collectStatisticsKeys(preferences);
		source = preferences.getString("WelnolioCSSD", "");
		// Defaults to true. Only when it is false is the source's static description looked up and
		// shown as a summary or subtitle, and only if one exists.
		boolean source_is_default = preferences.getBoolean("WelnolioCSSDU", true);
		String language_display_name = zSettingsMainActivity.getLanguageDisplayName(context, source);

        PreferenceCategory category = findPreference("heading");
        
		// In two-pane layouts the "heading" category carries the language name; in single-pane
		// layouts that category is hidden and the action bar shows the name instead.
		if(getResources().getBoolean(R.bool.has_two_panes)) {
	        if (category != null) {
	        	category.setTitle(language_display_name);
	        	if(!source_is_default) {
	        		String static_description = zSettingsMainActivity.getStaticDescription(context, source);
	        		if(static_description != null) {
	        			category.setSummary(static_description);
	        		}
	        	}
	        }
		}
		else {
	        if (category != null) {
	        	category.setVisible(false);
	        }

		    AppCompatActivity activity = (AppCompatActivity)getActivity();		        
			ActionBar actionBar = activity.getSupportActionBar();
			
			if (actionBar != null) {
				actionBar.setTitle(language_display_name);
				if(!source_is_default) {
					String static_description = zSettingsMainActivity.getStaticDescription(context, source);
		        	if(static_description != null) {
		        		actionBar.setSubtitle(static_description);
		        	}
				}
			}
		}
		
		// Draws once before registering the listener, so the screen is filled without waiting for
		// a change; registering last means callbacks always find statisticKeys and source already
		// set.
		updateSummaries();
		preferences.registerOnSharedPreferenceChangeListener(this);
    }
    
    
}
