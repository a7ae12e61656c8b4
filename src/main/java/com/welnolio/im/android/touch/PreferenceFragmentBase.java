package com.welnolio.im.android.touch;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;

public abstract class PreferenceFragmentBase extends androidx.preference.PreferenceFragmentCompat {
	
	@Override
	public void onDisplayPreferenceDialog(Preference preference) {
		// Only one preference dialog is open at a time; a click while one exists under this tag is
		// ignored.
		if (getParentFragmentManager().findFragmentByTag(DIALOG_TAG) != null) {
            return;
        }
		
        EditTextPreferenceDialog fragment = null;
        // Only EditTextPreference gets the custom dialog; every other type goes to the superclass.
        if (preference instanceof EditTextPreference) {
          fragment = EditTextPreferenceDialog.newInstance(preference.getKey());
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
        if (fragment != null) {
            fragment.setTargetFragment(this, 0);
            fragment.show(getParentFragmentManager(), DIALOG_TAG);
        }
	}
	
	public abstract void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey);
	
	@Override
	@Deprecated
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}
	
	@Override
	protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        return new PreferenceGroupAdapter(preferenceScreen);
    }
	
	private static final String DIALOG_TAG = "androidx.preference.PreferenceFragment.DIALOG";
	private static Field preferenceManagerField;
	
	// Locates the superclass's preference manager field so it can be replaced.
	static {
		Class<?> preferenceFragmentCompatClass = androidx.preference.PreferenceFragmentCompat.class;
		// Takes the first declared field of type PreferenceManager; if none matches, the field
		// stays null and the set call in onCreate throws into its catch.
		for (Field f: preferenceFragmentCompatClass.getDeclaredFields()) {
			if (f.getType() == androidx.preference.PreferenceManager.class) {
				preferenceManagerField = f;
				preferenceManagerField.setAccessible(true);
				break;
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Context context = getPreferenceManager().getContext();
			
			// The manager built here replaces the superclass's one through reflection, and onCreatePreferencesFix runs
			// only after the swap, so preferences are added to the replacement.
			androidx.preference.PreferenceManager preferenceManager = new androidx.preference.PreferenceManager(context);
			preferenceManager.setOnNavigateToScreenListener(this);
			preferenceManagerField.set(this, preferenceManager);
			// The root key comes from the arguments; without arguments onCreatePreferencesFix receives null.
			String rootKey = null;
			if (getArguments() != null)
				rootKey = getArguments().getString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT");
			onCreatePreferencesFix(savedInstanceState, rootKey);
		} catch(Exception e) {
			// Any failure is only logged, and the fragment keeps whatever the superclass set up.
			e.printStackTrace();
		}
	}
}
