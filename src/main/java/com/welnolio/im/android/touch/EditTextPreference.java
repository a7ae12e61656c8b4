/*
 * Extends the androidx text preference with an EditText that is built on the first getEditText
 * call and then returned again on every later call.
 */
package com.welnolio.im.android.touch;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A text preference whose dialog (EditTextPreferenceDialog) shows the same EditText each time it
 * opens.
 */
public class EditTextPreference extends androidx.preference.EditTextPreference
{
	private EditText editText;

	public EditTextPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public EditText getEditText()
	{
		// The field is filled only once per preference, so every caller gets the same single-line
		// EditText with the id android.R.id.edit.
		if (editText == null)
		{
			editText = new EditText(getContext());
			editText.setId(android.R.id.edit);
			editText.setSingleLine(true);
		}
		return editText;
	}
}
