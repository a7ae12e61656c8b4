/*
 * Polls every 500 ms, on the activation dialog's root view, for whether this keyboard has become
 * the default input method, and keeps the set-default preference in step with each check. When it
 * has, or once more than 30 seconds have passed since the dialog was built, the poll shows the
 * hidden dialog again with a finished or failed message. It then hides the progress views and
 * clears the fragment's picker flag.
 */
package com.welnolio.im.android.touch;

import android.app.Dialog;
import android.os.Build;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.SwitchPreference;

class DialogPollRunnable implements Runnable {
	final ActivateDialogCallback callback;
	final Dialog dialog;
	final TextView messageView;
	final ProgressBar progressBar;
	
	DialogPollRunnable(ActivateDialogCallback callback,
			Dialog dialog, TextView messageView,
			ProgressBar progressBar) {
		this.callback = callback;
		this.dialog = dialog;
		this.messageView = messageView;
		this.progressBar = progressBar;
	}
	
	@Override
	public void run() {
		try {
			// check if we are active yet
			boolean enabled = zSettingsMainActivity.isDefaultInputMethod(callback.fragment.getActivity());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				SwitchPreference pref = (SwitchPreference) callback.defaultPreference;
				if (pref != null)
					pref.setChecked(enabled);
			} else {
				CheckBoxPreference pref = (CheckBoxPreference) callback.defaultPreference;
				if (pref != null)
					pref.setChecked(enabled);
			}
			
			if (enabled) {
				dialog.show();
				messageView.setText(R.string.SET_AD_TXT_Finished);

				if (progressBar != null)
					progressBar.setVisibility(View.GONE);
				if (callback.inProgressPreference != null)
					callback.inProgressPreference.setVisible(false);

				callback.fragment.inputPickerPending = false;
			} else {
				// The timeout is counted from the callback's startTime, not from the first poll,
				// so the initial 500 ms delay is included.
				if ((System.currentTimeMillis() - callback.startTime) > 30000) {
					dialog.show();
					messageView.setText(R.string.SET_AD_TXT_Failed);

					if (progressBar != null)
						progressBar.setVisibility(View.GONE);
					if (callback.inProgressPreference != null)
						callback.inProgressPreference.setVisible(false);
					
					callback.fragment.inputPickerPending = false;
				} else {
					// Reposting continues the chain; an exception inside the try ends it, since no
					// repost follows.
					callback.rootView.postDelayed(this, 500);
				}
			}
		} catch (Exception ex) {
		}
	}
}
