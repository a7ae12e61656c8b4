/*
 * A dialog preference that saves no value of its own, so confirming its dialog writes nothing to
 * the shared preferences. Its title, message and buttons come from the XML attributes.
 */
package com.welnolio.im.android.touch;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * A row that asks before it acts: the screen shows its dialog (title, message, buttons from the XML)
 * through ActionPreferenceFragment and acts in onSettingsChanged when it is confirmed.
 */
public class zConfirmDialogPreference extends DialogPreference
{
	public zConfirmDialogPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setPersistent(false);
	}
}
