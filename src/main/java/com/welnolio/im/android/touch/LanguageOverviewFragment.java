/*
 * Builds the languages screen. onResume rebuilds one unsaved checkbox row for each installed
 * database and ticks the current one. Tapping such a row stores its name under "WelnolioCSD" and
 * rebuilds the rows, so only that row stays ticked. Tapping any other row swaps in a list fragment
 * chosen by the row's key and remembers that key under "language_pane". In two panes, onCreate
 * reopens the remembered list, and clearPaneFlags forgets it.
 */
package com.welnolio.im.android.touch;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;

/**
 * The Languages section: the installed languages, of which the one checked is the keyboard's
 * (WelnolioCSD, which zInputMethod gives the engine), and the ways to the store and draft lists.
 * In two panes the list opened last is remembered ("language_pane") and opens again beside the
 * sections until Up leaves it (clearPaneFlags).
 */
public class LanguageOverviewFragment extends BasePreferenceFragment
{
	private static final String PANE = "language_pane";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.language_overview_preferences);
		// The remembered list is reopened only on a fresh creation. After a recreation the
		// fragment manager restores its own back stack, and opening the list again would stack a
		// second copy.
		String pane = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(PANE, null);
		if (savedInstanceState == null && pane != null && getResources().getBoolean(R.bool.has_two_panes))
			openList(pane);
	}

	/** The list of the store or the draft languages leaves (Up): it does not open again. */
	public static void clearPaneFlags(Context context)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove(PANE).apply();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		showInstalled();
	}

	/** The installed languages, the keyboard's one checked. */
	private void showInstalled()
	{
		PreferenceCategory installed = findPreference("installed");
		// The rows are rebuilt from scratch on each call, so a database installed or removed while
		// another screen was shown appears correctly on return.
		installed.removeAll();
		for (String name : zSettingsMainActivity.getAllDatabases(getContext()))
		{
			CheckBoxPreference language = new CheckBoxPreference(getContext());
			language.setKey(name);
			// The row is not persistent: its tick comes from isLanguageCurrent each time and is
			// never stored under the row's own key.
			language.setPersistent(false);
			language.setTitle(zSettingsMainActivity.getLanguageDisplayName(getContext(), name));
			language.setChecked(zSettingsMainActivity.isLanguageCurrent(getContext(), name));
			installed.addPreference(language);
		}
		installed.setSummary(installed.getPreferenceCount() == 0 ? getString(R.string.SET_LANG_TXT_NoneInstalled) : null);
	}

	@Override
	public boolean onPreferenceTreeClick(Preference preference)
	{
		// Every row that is not a language checkbox goes to openList, so its key must name a list.
		if (preference instanceof CheckBoxPreference)
		{
			// The checkbox has already toggled itself. Rebuilding makes the ticks follow the
			// stored choice, so tapping the ticked row leaves it ticked.
			PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("WelnolioCSD", preference.getKey()).apply();
			showInstalled();
		}
		else
			openList(preference.getKey());
		return true;
	}

	private void openList(String pane)
	{
		PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString(PANE, pane).apply();
		// Only the key "Draft" opens the draft list; any other key, including an unknown one,
		// opens the store list.
		Fragment list = pane.equals("Draft") ? new LanguageDraftFragment() : new LanguageStoreFragment();
		// Replaces this fragment in its own container and names the back stack entry after the
		// key, so Back returns to the overview.
		getParentFragmentManager().beginTransaction().replace(getId(), list).addToBackStack(pane).commit();
	}
}
