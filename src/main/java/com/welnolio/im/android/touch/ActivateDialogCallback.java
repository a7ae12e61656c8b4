/*
 * Decides, when the activation dialog appears, whether it must wait for the system picker. While
 * the fragment's picker flag is set, it syncs the set-default preference with the system. If this
 * keyboard is already the default, it shows the finished message, hides the progress views and
 * clears the flag. Otherwise it hides the dialog and hands the wait to DialogPollRunnable, which
 * reads this object's fields and shows the dialog again.
 */
package com.welnolio.im.android.touch;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.os.Build;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

class ActivateDialogCallback implements AlertDialogFragment.DialogShowListener {
	final ActivatePreferenceFragment fragment;
	final Preference defaultPreference;
	final Preference inProgressPreference;
	/**
	 * Epoch milliseconds when the dialog was built; DialogPollRunnable gives up 30000 ms after
	 * this.
	 */
	final long startTime;
	final View rootView;

	ActivateDialogCallback(ActivatePreferenceFragment fragment, Preference defaultPreference, Preference inProgressPreference,
			long startTime, View rootView) {
		this.fragment = fragment;
		this.defaultPreference = defaultPreference;
		this.inProgressPreference = inProgressPreference;
		this.startTime = startTime;
		this.rootView = rootView;
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void onShow(Dialog dialog) {
		TextView messageView = dialog.findViewById(R.id.message);
		ProgressBar progressBar = dialog.findViewById(R.id.progress);
		if (messageView != null) {
			if (fragment.inputPickerPending) {
				// check if we are active yet
				boolean enabled = zSettingsMainActivity.isDefaultInputMethod(fragment.getActivity());
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					SwitchPreference pref = (SwitchPreference) defaultPreference;
					if (pref != null)
						pref.setChecked(enabled);
				} else {
					CheckBoxPreference pref = (CheckBoxPreference) defaultPreference;
					if (pref != null)
						pref.setChecked(enabled);
				}
				
				if (enabled) {	
					messageView.setText(R.string.SET_AD_TXT_Finished);

					if (progressBar != null)
						progressBar.setVisibility(View.GONE);
					if (inProgressPreference != null)
						inProgressPreference.setVisible(false);

					fragment.inputPickerPending = false;
				} else {					
					// Hidden, not dismissed, so the poll can show this same dialog again; the
					// first check runs 500 ms later.
					dialog.hide();
					messageView.setText(R.string.SET_AD_TXT_InProgress);
					DialogPollRunnable poll = new DialogPollRunnable(this, dialog, messageView, progressBar);
					rootView.postDelayed(poll, 500);
				}
			}
		}
	}
}
