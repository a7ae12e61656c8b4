/*
 * A dialog preference that stores nothing itself; it only carries the SuggestionList entry it
 * edits. getTextConfig returns null until setTextConfig has been called, so the entry must be set
 * before the dialog reads it.
 */
package com.welnolio.im.android.touch;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * One configurable text: the text shown in the smiley list and the text written. ConfigurableTextsFragment
 * opens its dialog (TextPreferenceFragment) with the entry set here.
 */
public class zConfigurableTextDialogPreference extends DialogPreference
{
	private SuggestionList.SuggestionEntry textConfig;

	public zConfigurableTextDialogPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setDialogLayoutResource(R.layout.configurable_text_dialog_layout);
		setPersistent(false);
	}

	public SuggestionList.SuggestionEntry getTextConfig()
	{
		return textConfig;
	}

	public void setTextConfig(SuggestionList.SuggestionEntry textConfig)
	{
		this.textConfig = textConfig;
	}
}
