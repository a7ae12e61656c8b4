/*
 * Builds a settings row for one language that saves no value of its own. The row's key is the
 * language category and its title is the language's display name. Its summary is recomputed from
 * shared-preference counters through LanguageStatsProvider. Call refreshRate again whenever the
 * counters change. openSummaryFragment passes the language and the simple flag to
 * StatisticsFragment through two default-preference entries, and it writes them before the
 * fragment transaction so the fragment can read them when it starts.
 */
package com.welnolio.im.android.touch;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import java.text.NumberFormat;
import java.util.HashSet;

/**
 * One language on the statistics screen (LanguageStatsProvider): its name, and as summary the
 * characters written per key tapped; a click shows its totals (StatisticsFragment).
 */
public class zStatisticsPreference extends Preference
{
	private final String category;
	private final boolean simple;
	private final HashSet<String> keys;
	private final LanguageStatsProvider owner;

	/** simple: no other installed database serves the same language. */
	public zStatisticsPreference(Context context, String category, boolean simple, HashSet<String> keys, LanguageStatsProvider owner)
	{
		super(context);
		this.category = category;
		this.simple = simple;
		this.keys = keys;
		this.owner = owner;
		// Non-persistent, so the key set on the next line only identifies the row and nothing is
		// saved under the language's name.
		setPersistent(false);
		setKey(category);
		setTitle(zSettingsMainActivity.getLanguageDisplayName(context, category));
		refreshRate();
	}

	/** Recomputes the summary from the stored statistics. */
	public void refreshRate()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		long tapped = LanguageStatsProvider.sumAllStatistics(category, keys, preferences);
		// The rate is the sumStatB total divided by all taps, formatted as a percentage. For
		// example, 150 over 1000 taps gives 0.15, which shows as "15%". With zero taps the summary
		// shows "-", which also avoids dividing by zero.
		String rate = tapped == 0 ? "-" : NumberFormat.getPercentInstance().format(LanguageStatsProvider.sumStatB(category, keys, preferences) / (float) tapped);
		setSummary(getContext().getString(R.string.SET_STAT_TXT_Gain, rate));
	}

	/** Shows StatisticsFragment for this language (it reads WelnolioCSSD, WelnolioCSSDU) in place of the list. */
	public void openSummaryFragment()
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		editor.putString("WelnolioCSSD", category);
		editor.putBoolean("WelnolioCSSDU", simple);
		// Applied before the transaction so StatisticsFragment reads this language and flag. The
		// fragment replaces owner's container, and the back-stack entry named after the category
		// lets Back return to the list.
		PreferenceEditors.apply(editor);
		owner.getHostFragmentManager().beginTransaction().replace(owner.containerId, new StatisticsFragment())
			.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(category).commit();
	}
}
