/*
 * Builds the miscellaneous settings screen from an XML resource and wires two entries. Suggestions
 * opens SuggestionsSettingsFragment in this fragment's container and pushes it on the back stack.
 * RemovePersonalData asks for confirmation, deletes the dynamic databases and sets the WelnolioPDR
 * flag. onCreateView records the container id that the Suggestions click replaces later. onResume
 * sets the action bar title on single-pane layouts, and the up button returns to the settings main
 * activity.
 */
package com.welnolio.im.android.touch;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.preference.Preference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class MiscellaneousPreferenceFragment extends BasePreferenceFragment {

    private HashMap<String, ArrayList<String>> itemsByCategory;
    private HashSet<String> selectedKeys;
    /**
     * Stays 0 until onCreateView runs; the Suggestions click reads it at click time to pick the
     * container to replace.
     */
    protected int containerId = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container, for example when the view is created outside a layout, the id falls
        // back to R.id.preferences.
        containerId = container != null ? container.getId() : R.id.preferences;

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate, so the preferences are inflated into the manager that
        // PreferenceFragmentBase swaps in there.
        addPreferencesFromResource(R.xml.miscellaneous_preferences);
        setHasOptionsMenu(true);

        // SuggestionsSettings
        Preference suggestionsPref = findPreference("Suggestions");
        // Either key may be absent, so each listener is attached only when findPreference returns a preference.
        if (suggestionsPref != null)
            suggestionsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The transaction goes through the parent fragment manager, so the suggestions
                    // fragment takes this fragment's place inside containerId.
                    androidx.fragment.app.FragmentManager fragmentManager = getHostFragmentManager();

                    if (fragmentManager != null) {
                        androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                        fragmentTransaction.replace(containerId, new SuggestionsSettingsFragment());
                        fragmentTransaction.setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        // Putting the replace on the back stack lets Back return to this screen.
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    }

                    // Returning false leaves the click unconsumed, so the preference's default
                    // click handling still runs after the listener.
                    return false;
                }
            });

        // RemovePersonalData
        final Preference removePersonalDataPref = findPreference("RemovePersonalData");
        // The context is captured now for the later click, while the dialog callback reads getContext()
        // again at click time.
        final Context context = getContext();

        if (removePersonalDataPref != null) {

            removePersonalDataPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference _preference) {
                    // The dialog is built from string resources only and shown through the parent
                    // fragment manager with no tag.
                    new AlertDialogFragment().setTitleResId(R.string.SET_MISC_ITM_RemovePersonalData)
                            .setMessageResId(R.string.SET_RPD_TXT_Info)
                            .setPositiveButton(R.string.SET_RPD_BTN_Remove, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // WelnolioPDR is set and the toast is shown only when removal succeeds;
                            // on failure nothing is recorded or shown.
                            if (zjgPersistentStorage.RemoveAllDynamicDatabases(getContext())) {
                                SharedPreferences.Editor edit = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
                                edit.putBoolean("WelnolioPDR", true);
                                PreferenceEditors.apply(edit);
                                Toast.makeText(getContext(), R.string.SET_RPD_TXT_Removed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).setNegativeButton(R.string.SET_RPD_BTN_Cancel, new DialogInterface.OnClickListener() {
                        // Cancel adds nothing beyond the dialog closing, so no data is removed.
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }).show(getParentFragmentManager(), null);

                    return false;
                }
            });

        }
    }

    @Override
    public void onResume() {
        // Only single-pane layouts touch the action bar here, and getActivity() must then be an
        // AppCompatActivity because it is cast.
        if (!getResources().getBoolean(R.bool.has_two_panes)) {
            androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.SET_ITM_Miscellaneous);
                // Clearing the subtitle removes one set by another settings screen.
                actionBar.setSubtitle(null);
            }
        }

        super.onResume();
    }

    private void initSummaries() {
    }

    /**
     * Handles a click on the menu/up button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home/up item is handled here. Every item, home included, also reaches
        // super.onOptionsItemSelected, and that result is what gets returned.
        switch (item.getItemId()) {
            case android.R.id.home: {
                final Intent mainIntent = new Intent(Intent.ACTION_MAIN);
                mainIntent.setClass(getActivity(), zSettingsMainActivity.class);
                // navigateUpTo returns to zSettingsMainActivity through the ACTION_MAIN intent and
                // finishes the current activity.
                androidx.core.app.NavUtils.navigateUpTo(getActivity(), mainIntent);
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
