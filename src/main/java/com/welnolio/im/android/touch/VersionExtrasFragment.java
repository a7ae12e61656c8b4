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
        // Other menu items fall through to the superclass unchanged.
        if (item.getItemId() == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            FragmentManager fragmentManager = n().t();
            if (fragmentManager != null) {
                fragmentManager.q();
            }
        }
        return super.onOptionsItemSelected(item);
    }
	
    @Override
    public void onResume() {
        // The title is only set for the single-pane layout. In the two-pane layout the action bar
        // is left alone.
        if (!K().getBoolean(R.bool.has_two_panes)) {
            // single-pane layout: show the page title in the action bar
            AppCompatActivity activity = (AppCompatActivity)n();
            ActionBar actionBar = activity.L();

            if (actionBar != null) {
        		actionBar.z0(R.string.SET_VERSION_EXTRAS_ITM_Extras);
        		actionBar.y0(null);
            }
        }

    	super.onResume();
    }

    @TargetApi(14)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        PreferenceManager preferenceManager = t2();
        p2(R.xml.version_extras_preferences);
        // Runs only on first creation, not when the fragment is restored from saved state.
        if (savedInstanceState == null) {
            S1(true);
        }

		Preference preference;
		Preference.OnPreferenceClickListener onClickListener;
		// On API 14 and above the preference is expected to be a SwitchPreference, otherwise a
		// CheckBoxPreference. If the XML declares another type, the cast throws
		// ClassCastException.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			preference = (SwitchPreference)preferenceManager.b(Q(R.string.PREF_ENABLE_VERSION_EXTRAS));
			// If the key is missing from the XML, the method returns without attaching a listener.
			if (preference == null) return;
			onClickListener = new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference p) {
					((SwitchPreference)p).d();
					// Returning false leaves the click unhandled, so the preference's default
					// handling still runs.
					return false;
				}
			};
		}
		else {
			preference = (CheckBoxPreference)preferenceManager.b(Q(R.string.PREF_ENABLE_VERSION_EXTRAS));
			if (preference == null) return;
			onClickListener = new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference p) {
					((CheckBoxPreference)p).d();
					return false;
				}
			};
		}
		preference.setOnPreferenceClickListener(onClickListener);
    }
}
