/*
 * Shows one read-only figure of the statistics screen: it saves nothing, cannot be clicked, and
 * gets its text from callers through setSummaryText.
 */
package com.welnolio.im.android.touch;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

/**
 * A row of StatisticsFragment: a total, or a share, as its summary.
 */
public class zStatisticsSummaryPreference extends Preference
{
	public zStatisticsSummaryPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setPersistent(false);
		setSelectable(false);
	}

	public void setSummaryText(String text)
	{
		setSummary(text);
	}
}
