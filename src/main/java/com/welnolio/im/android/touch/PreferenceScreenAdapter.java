package com.welnolio.im.android.touch;

import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceScreen;

/**
 * The list adapter of the settings screens: the library's adapter for a preference group.
 */
public class PreferenceScreenAdapter extends PreferenceGroupAdapter
{
	public PreferenceScreenAdapter(PreferenceScreen preferenceScreen)
	{
		super(preferenceScreen);
	}
}
