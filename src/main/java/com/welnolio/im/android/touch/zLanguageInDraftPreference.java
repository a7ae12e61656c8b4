/*
 * Keeps a language row's selection and download state in fields and applies them to the row's
 * views whenever the list binds it. Each setter stores a value and calls notifyChanged, so the
 * list rebinds the row and onBindViewHolder redraws the check box, progress bar and Cancel button
 * from the fields. setCancelListener switches the row from its action button to progress.
 */
package com.welnolio.im.android.touch;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.preference.PreferenceViewHolder;

/**
 * A language row of the store and draft lists: its name and description, and either its action
 * button (Download, Install, Update, Installed, Buy, or a failure) or the progress of its download
 * with a Cancel button; in selection mode a check box shows whether it is selected.
 */
public class zLanguageInDraftPreference extends zCommandWithButtonAndProgressPreference
{
	public final String languageCode;
	private View.OnClickListener cancelListener;
	private long progressMax;
	private long progress;
	private boolean selectionMode;
	private boolean selected;
	/**
	 * Kept from the latest bind and read only by getListView.
	 */
	private View view;

	public zLanguageInDraftPreference(Context context, String languageCode, int order, String description)
	{
		super(context);
		this.languageCode = languageCode;
		setLayoutResource(R.layout.language_preference_layout);
		// A new row shows its action button until setCancelListener switches it to progress.
		setShowProgress(false);
		setOrder(order);
		setTitle(zSettingsMainActivity.getLanguageDisplayName(context, languageCode));
		setSummary(description);
	}

	/** Shows the progress (a queued download: with no maximum) and a Cancel button. */
	public void setCancelListener(View.OnClickListener listener)
	{
		cancelListener = listener;
		setShowProgress(true);
	}

	public void setProgressMax(long max)
	{
		progressMax = max;
		notifyChanged();
	}

	public void setProgress(long progress)
	{
		this.progress = progress;
		notifyChanged();
	}

	public void setSelectionMode(boolean selectionMode)
	{
		this.selectionMode = selectionMode;
		// Leaving selection mode also clears the selection, so a row never stays selected with its
		// check box hidden.
		selected &= selectionMode;
		notifyChanged();
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
		notifyChanged();
	}

	public boolean isSelected()
	{
		return selected;
	}

	/** The ListView showing this row, or null (the preference screens show their rows in a RecyclerView). */
	public ListView getListView()
	{
		return view != null && view.getParent() instanceof ListView ? (ListView) view.getParent() : null;
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder)
	{
		super.onBindViewHolder(holder);
		view = holder.itemView;
		CheckBox check = (CheckBox) holder.findViewById(R.id.language_selected);
		check.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
		check.setChecked(selected);
		ProgressBar bar = (ProgressBar) holder.findViewById(R.id.command_progress);
		// With no maximum the bar animates without a fill; otherwise progress is scaled to per
		// mille and clamped at the maximum: 300 of 1200 gives 250 of 1000, and 1500 of 1200 gives
		// 1000.
		bar.setIndeterminate(progressMax <= 0);
		bar.setMax(1000);
		bar.setProgress(progressMax > 0 ? (int) (Math.min(progress, progressMax) * 1000 / progressMax) : 0);
		Button cancel = (Button) holder.findViewById(R.id.language_cancel);
		// The Cancel button follows the progress mode, which only setCancelListener turns on.
		cancel.setVisibility(isShowingProgress() ? View.VISIBLE : View.GONE);
		cancel.setOnClickListener(cancelListener);
		// In selection mode the action button is hidden, so the row offers only its check box.
		if (selectionMode)
			holder.findViewById(R.id.command_button).setVisibility(View.GONE);
	}
}
