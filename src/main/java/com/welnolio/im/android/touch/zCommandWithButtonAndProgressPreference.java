/*
 * A non-persistent preference row whose layout holds a spinner and a button. Each setter stores
 * its value and calls notifyChanged, and onBindViewHolder applies the values when the row is bound
 * again. The spinner shows while showProgress is true, which it is from construction. The button
 * shows only when progress is off and a text resource is set.
 */
package com.welnolio.im.android.touch;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.Button;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

/**
 * A command row with a button on its right (the store lists' Refresh row with its Shop button);
 * while its command runs it shows a spinner instead (the default). The language rows
 * (zLanguageInDraftPreference) are made the same way, with a progress bar of their own.
 */
public class zCommandWithButtonAndProgressPreference extends Preference
{
	private boolean showProgress = true;
	private int buttonText;
	private int buttonColor;
	private View.OnClickListener buttonListener;

	public zCommandWithButtonAndProgressPreference(Context context)
	{
		super(context);
		setLayoutResource(R.layout.command_button_progress_preference_layout);
		setPersistent(false);
		// Starts with the refreshing title, to match the spinner that is shown by default.
		setTitle(R.string.SET_SLS_TXT_Refreshing);
	}

	public void setShowProgress(boolean showProgress)
	{
		this.showProgress = showProgress;
		notifyChanged();
	}

	public boolean isShowingProgress()
	{
		return showProgress;
	}

	public void setButtonText(int resId)
	{
		buttonText = resId;
		notifyChanged();
	}

	public void setButtonColor(int color)
	{
		buttonColor = color;
		notifyChanged();
	}

	public void setButtonListener(View.OnClickListener listener)
	{
		buttonListener = listener;
		notifyChanged();
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder)
	{
		super.onBindViewHolder(holder);
		holder.findViewById(R.id.command_progress).setVisibility(showProgress ? View.VISIBLE : View.GONE);
		Button button = (Button) holder.findViewById(R.id.command_button);
		// A button text of 0 means there is no button.
		button.setVisibility(!showProgress && buttonText != 0 ? View.VISIBLE : View.GONE);
		if (buttonText != 0)
			button.setText(buttonText);
		// the button's own colour, else the default (a reused view keeps its previous row's)
		if (button.getTag() == null)
			button.setTag(button.getTextColors());
		// Only a view's first bind stores its colours in the tag, so the tag always holds the
		// layout's colours and never a colour set by a later row.
		button.setTextColor(buttonColor != 0 ? ColorStateList.valueOf(buttonColor) : (ColorStateList) button.getTag());
		// A null listener also clears a listener left on a reused view.
		button.setOnClickListener(buttonListener);
	}
}
