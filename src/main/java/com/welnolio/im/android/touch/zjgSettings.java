/*
 * Reads input preferences straight from the default shared preferences on each call, so changes
 * take effect without restarting. The four display switches default to true, and the hint limit
 * defaults to 10 under key "WelnolioSMNOSH".
 */
package com.welnolio.im.android.touch;

import androidx.preference.PreferenceManager;

public class zjgSettings
{
	protected zInputMethod inputMethod = null;

	public zjgSettings(zInputMethod theInputMethod)
	{
		this.inputMethod = theInputMethod;
	}

	public native boolean Initialize(long nativeHandle);

	public int MaximumNumberOfSuggestionHints()
	{
		return PreferenceManager.getDefaultSharedPreferences(inputMethod).getInt("WelnolioSMNOSH", 10);
	}

	public boolean ShowFirstCharacterWords()
	{
		return PreferenceManager.getDefaultSharedPreferences(inputMethod).getBoolean(inputMethod.getString(R.string.PREF_SHOW_FCWS), true);
	}

	public boolean ShowSuggestionHints()
	{
		return PreferenceManager.getDefaultSharedPreferences(inputMethod).getBoolean(inputMethod.getString(R.string.PREF_SHOW_SUGGESTION_HINTS), true);
	}

	public boolean ShowSuggestionsBar()
	{
		return PreferenceManager.getDefaultSharedPreferences(inputMethod).getBoolean(inputMethod.getString(R.string.PREF_SHOW_SUGGESTIONS_BAR), true);
	}
	
	public boolean ShowSuggestionsMatrix()
	{
		return PreferenceManager.getDefaultSharedPreferences(inputMethod).getBoolean(inputMethod.getString(R.string.PREF_SHOW_SUGGESTIONS_MATRIX), true);
	}
	
	public native void Terminate(long nativeHandle);
}
