/*
 * Shows the version extras preference page from XML, pops the back stack on Up, and in single-pane
 * layouts puts the page title in the action bar. onCreate finds the enable preference, cast as
 * SwitchPreference from API 14 on and as CheckBoxPreference before that, and attaches a click
 * listener that returns false, so the click is not reported as consumed.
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
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

public class VersionExtrasFragment extends BasePreferenceFragment {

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
    public void onResume() {
        if (!getResources().getBoolean(R.bool.has_two_panes)) {
            // single-pane layout: show the page title in the action bar
            AppCompatActivity activity = (AppCompatActivity)getActivity();
            ActionBar actionBar = activity.getSupportActionBar();

            if (actionBar != null) {
        		actionBar.setTitle(R.string.SET_VERSION_EXTRAS_ITM_Extras);
        		// Clears any subtitle left in the shared action bar by another page.
        		actionBar.setSubtitle(null);
            }
        }

    	super.onResume();
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        PreferenceManager preferenceManager = getPreferenceManager();
        addPreferencesFromResource(R.xml.version_extras_preferences);
        setHasOptionsMenu(true);

		Preference preference;
		Preference.OnPreferenceClickListener onClickListener;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			preference = (SwitchPreference)preferenceManager.findPreference(getString(R.string.PREF_ENABLE_VERSION_EXTRAS));
			// If the XML has no such preference, onCreate ends without attaching a listener.
			if (preference == null) return;
			onClickListener = new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference p) {
					((SwitchPreference)p).isChecked();
					return false;
				}
			};
		}
		else {
			preference = (CheckBoxPreference)preferenceManager.findPreference(getString(R.string.PREF_ENABLE_VERSION_EXTRAS));
			if (preference == null) return;
			onClickListener = new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference p) {
					((CheckBoxPreference)p).isChecked();
					return false;
				}
			};
		}
		// Both branches assign preference and onClickListener, so this line runs the same way on
		// every API level.
		preference.setOnPreferenceClickListener(onClickListener);
    }
}
