/*
 * Shows a number setting as a single-choice dialog built from a string-array resource. setOptions
 * supplies the key, default value and choices, and also sets the summary, so it must run before
 * the row is used. The value is stored as an int in the default shared preferences, not through
 * the Preference's own persistence.
 */
package com.welnolio.im.android.touch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import java.util.Arrays;

/**
 * A number chosen from a list of numbers (an array resource), stored as an int under its own key.
 */
public class zSuggestionsNumberPreference extends Preference
{
	private String storedKey;
	private int defaultValue;
	/**
	 * Empty until setOptions runs, so a click before then opens a dialog with no items.
	 */
	private String[] entries = new String[0];

	public zSuggestionsNumberPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setPersistent(false);
	}

	public void setOptions(String key, int defaultValue, int arrayRes)
	{
		this.storedKey = key;
		this.defaultValue = defaultValue;
		this.entries = getContext().getResources().getStringArray(arrayRes);
		setSummary(String.valueOf(getValue()));
	}

	public int getValue()
	{
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getInt(storedKey, defaultValue);
	}

	@Override
	protected void onClick()
	{
		new AlertDialog.Builder(getContext()).setTitle(getTitle())
			.setSingleChoiceItems(entries, Arrays.asList(entries).indexOf(String.valueOf(getValue())), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
					// Each entry must be a decimal integer; a non-numeric entry throws
					// NumberFormatException here.
					editor.putInt(storedKey, Integer.parseInt(entries[which]));
					PreferenceEditors.apply(editor);
					setSummary(entries[which]);
					dialog.dismiss();
				}
			}).setNegativeButton(android.R.string.cancel, null).show();
	}
}
