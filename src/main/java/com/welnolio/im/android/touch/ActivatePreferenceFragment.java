/*
 * Settings screen that walks the user through enabling this keyboard in the system and making it
 * the default input method. onCreate inflates two toggles and wires their listeners. Enabling
 * opens the system input-method settings and starts a repeating hint toast. Choosing the default
 * opens the system picker and an activation dialog, whose polling in ActivateDialogCallback and
 * DialogPollRunnable updates the toggle. Two flags shared with those classes carry state across
 * the flow, and onResume resyncs both toggles with the system each time the screen returns.
 */
package com.welnolio.im.android.touch;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

public class ActivatePreferenceFragment extends BasePreferenceFragment {
	/**
	 * Set only through the one-argument constructor; the no-argument one leaves it false.
	 */
	private boolean finishOnHomeUp = false;
	/**
	 * Set while the system input-method settings screen is open. It keeps the repeating hint toast
	 * alive, and onResume and onDestroy clear it to stop that chain.
	 */
	protected boolean awaitingInputSettingsReturn = false;
	/**
	 * Set once the system picker is opened from the set-default toggle. While it is set, a second
	 * tap cannot open another picker, and ActivateDialogCallback checks the result. A finished or
	 * timed-out poll, the dialog's OK button or onDestroy clears it.
	 */
	protected boolean inputPickerPending = false;

	// empty constructor
	public ActivatePreferenceFragment() {

	}

	public ActivatePreferenceFragment(boolean finishOnHomeUp) {
		this.finishOnHomeUp = finishOnHomeUp;
	}

	/**
	 * Builds the activation dialog whose show listener starts polling for the picker result, then
	 * shows it through the parent fragment manager with no tag.
	 */
	@SuppressLint("InflateParams")
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void showActivationDialog(final Preference setDefaultPreference, final Preference setDefaultInProgressPref) {
		// Read by DialogPollRunnable to stop polling 30 seconds after the dialog was built.
		final long startTime = System.currentTimeMillis();
		final AlertDialogFragment dlgFrag = new AlertDialogFragment();
		// The same view is what the poll runnables are posted to.
		final View rootView = getLayoutInflater().inflate(R.layout.activating_dialog_layout, null);

		dlgFrag.setTitleResId(R.string.SET_AD_TXT_Heading).setView(rootView)
				.setOnShowListener(new ActivateDialogCallback(this, setDefaultPreference, setDefaultInProgressPref, startTime, rootView))
				.setPositiveButton(R.string.SET_AD_BTN_Ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK ends the wait whatever the poll has found, then reads the system
						// state once more so the toggle matches it.
						inputPickerPending = false;

						boolean enabled = zSettingsMainActivity.isDefaultInputMethod(getActivity());
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							SwitchPreference pref = (SwitchPreference) setDefaultPreference;

							// A null preference only skips the sync; the flag is already cleared.
							if (pref == null)
								return;

							pref.setChecked(enabled);
						} else {
							CheckBoxPreference pref = (CheckBoxPreference) setDefaultPreference;

							if (pref == null)
								return;

							pref.setChecked(enabled);
						}
					}
				}).show(getParentFragmentManager(), null);
	}

	@Override
	public void onDestroy() {
		// Clearing both flags stops the hint toast chain at its next run, since each run checks
		// awaitingInputSettingsReturn before reposting.
		awaitingInputSettingsReturn = false;
        inputPickerPending = false;

        super.onDestroy();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent homeIntent = new Intent(Intent.ACTION_MAIN);

			homeIntent.setClass(getActivity(), zSettingsMainActivity.class);

			// With finishOnHomeUp, the main settings activity is started in a new task and this
			// activity is finished. Otherwise the intent goes to NavUtils.navigateUpTo.
			if (finishOnHomeUp) {
				homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				startActivity(homeIntent);
				getActivity().finish();
			} else {
				androidx.core.app.NavUtils.navigateUpTo(getActivity(), homeIntent);
			}
		}

		// Home is handled above but still passed on to super.onOptionsItemSelected, whose result is returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		// Returning from the system settings lands here, so this ends the hint toast chain: its
		// next scheduled run sees false and does not repost. If the user returns 20 s after
		// pressing Continue, one toast has shown at 15 s and the run at 25 s stops.
		awaitingInputSettingsReturn = false;

		androidx.preference.PreferenceManager pm = this.getPreferenceManager();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Toggles are refreshed from the system on every resume, since the input method can be
			// changed outside this screen.
			SwitchPreference setDefault = pm.findPreference(this.getString(R.string.PREF_SET_DEFAULT));
			if (setDefault != null) {
				setDefault.setChecked(zSettingsMainActivity.isDefaultInputMethod(getActivity()));
			}

			SwitchPreference activate = pm.findPreference(this.getString(R.string.PREF_ACTIVATE));
			if (activate != null) {
				activate.setChecked(zSettingsMainActivity.isInputMethodEnabled(getActivity()));
				// The set-default toggle is usable only while the keyboard is enabled.
				setDefault.setEnabled(activate.isChecked());
			}
		} else {
			// Same sync for the CheckBoxPreference layout used before Ice Cream Sandwich.
			CheckBoxPreference setDefault = pm.findPreference(this.getString(R.string.PREF_SET_DEFAULT));
			if (setDefault != null) {
				setDefault.setChecked(zSettingsMainActivity.isDefaultInputMethod(getActivity()));
			}

			CheckBoxPreference activate = pm.findPreference(this.getString(R.string.PREF_ACTIVATE));
			if (activate != null) {
				activate.setChecked(zSettingsMainActivity.isInputMethodEnabled(getActivity()));
				setDefault.setEnabled(activate.isChecked());
			}
		}

		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		androidx.preference.PreferenceManager pm = this.getPreferenceManager();

		// Preferences must be inflated before the pm.findPreference lookups below, which find nothing
		// otherwise.
		addPreferencesFromResource(R.xml.activate_preferences);
		setHasOptionsMenu(true);

        // Hidden at start; it becomes visible only while the picker result is awaited, and the
        // finished or failed poll hides it again.
        final Preference setDefaultInProgressPref = findPreference(getString(R.string.PREF_SET_DEFAULT_IN_PROGRESS));
        if (setDefaultInProgressPref != null)
        	setDefaultInProgressPref.setVisible(false);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			final SwitchPreference setDefault = pm.findPreference(this.getString(R.string.PREF_SET_DEFAULT));
			if (setDefault != null) {
				// Once the keyboard is already the default, returning false vetoes the change and
				// an info dialog is shown instead, so the toggle cannot be turned off from here;
				// otherwise the change is accepted.
				setDefault.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						if (zSettingsMainActivity.isDefaultInputMethod(getActivity())) {
							new AlertDialogFragment().setTitleResId(R.string.SET_ITM_Activate)
									.setMessageResId(R.string.SET_AA_TXT_Info)
									.setPositiveButton(R.string.SET_AA_BTN_Ok, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									}).show(getParentFragmentManager(), null);

							return false;
						}

						return true;
					}
				});

				setDefault.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// The flag check keeps a second tap from opening another picker and dialog
						// while one is awaited; nothing happens when this keyboard is already the
						// default.
						if (!inputPickerPending && !zSettingsMainActivity.isDefaultInputMethod(getActivity())) {
							InputMethodManager imeMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							// With no InputMethodManager nothing is opened and the flag stays
							// clear.
							if (imeMgr != null) {
							    imeMgr.showInputMethodPicker();

								if (setDefaultInProgressPref != null)
									setDefaultInProgressPref.setVisible(true);
							    
							    // Must be set by the time the dialog's show listener runs, because
							    // that listener checks the system only while this flag is true.
							    inputPickerPending = true;
								showActivationDialog(setDefault, setDefaultInProgressPref);
							}
						}
						return true;
					}
				});
			}

			final SwitchPreference activate = pm.findPreference(this.getString(R.string.PREF_ACTIVATE));
			if (activate != null) {
				activate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// As with the default toggle, an enabled keyboard cannot be switched off
						// here: the change is rejected and the info dialog is shown.
						if (zSettingsMainActivity.isInputMethodEnabled(getActivity())) {
							new AlertDialogFragment().setTitleResId(R.string.SET_ITM_Activate)
									.setMessageResId(R.string.SET_AA_TXT_Info)
									.setPositiveButton(R.string.SET_AA_BTN_Ok, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									}).show(getParentFragmentManager(), null);

							return false;
						}

						return true;
					}
				});

				activate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						AlertDialogFragment dlgFrag = new AlertDialogFragment();

						// The if covers the whole chain up to show, so when the keyboard is
						// already enabled no dialog appears and the click does nothing.
						if (!zSettingsMainActivity.isInputMethodEnabled(getActivity()))
							dlgFrag.setTitleResId(R.string.SET_ITM_Activate)
									.setMessageResId(R.string.SET_ACTD_TXT_Info)
									.setPositiveButton(R.string.SET_ACTD_BTN_Continue, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent enable = new Intent(
													android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS);

											// The return from the settings screen is picked up by
											// onResume, which resyncs the toggles and clears the
											// flag set just below.
											getActivity().startActivityForResult(enable, 0);
											final View rootView = getView();

											awaitingInputSettingsReturn = true;

											// Without a root view no toast chain is started,
											// though the flag is still set.
											if (rootView != null) {
												Runnable reshow = new Runnable() {
													@Override
													public void run() {
														// Each run reposts itself only while the flag is
														// set, so clearing it in onResume or onDestroy ends
														// the chain at the next wakeup.
														if (awaitingInputSettingsReturn) {
															Toast activationHint = Toast.makeText(getActivity(),
																	R.string.SET_ACTT_TXT_Info, Toast.LENGTH_SHORT);

															if (activationHint != null) {
																activationHint.show();
															}

															rootView.postDelayed(this, 10000);
														}
													}
												};

												// first hint after 15 seconds, then repeated every 10 seconds
												rootView.postDelayed(reshow, 15000);
											}
										}
									}).show(getParentFragmentManager(), null);

						return true;
					}
				});
			}
		} else {
			// From here the pre-Ice Cream Sandwich branch repeats the listeners above with
			// CheckBoxPreference in place of SwitchPreference.
			final CheckBoxPreference setDefault = pm.findPreference(this.getString(R.string.PREF_SET_DEFAULT));
			if (setDefault != null) {
				setDefault.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						if (zSettingsMainActivity.isDefaultInputMethod(getActivity())) {
							new AlertDialogFragment().setTitleResId(R.string.SET_ITM_Activate)
									.setMessageResId(R.string.SET_AA_TXT_Info)
									.setPositiveButton(R.string.SET_AA_BTN_Ok, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									}).show(getParentFragmentManager(), null);

							return false;
						}

						return true;
					}
				});

				setDefault.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						if (!inputPickerPending && !zSettingsMainActivity.isDefaultInputMethod(getActivity())) {
							InputMethodManager imeMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							if (imeMgr != null) {
							    imeMgr.showInputMethodPicker();

								if (setDefaultInProgressPref != null)
									setDefaultInProgressPref.setVisible(true);
							    
							    inputPickerPending = true;
								showActivationDialog(setDefault, setDefaultInProgressPref);
							}
						}
						return true;
					}
				});
			}

			final CheckBoxPreference activate = pm.findPreference(this.getString(R.string.PREF_ACTIVATE));
			if (activate != null) {
				activate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						if (zSettingsMainActivity.isInputMethodEnabled(getActivity())) {
							new AlertDialogFragment().setTitleResId(R.string.SET_ITM_Activate)
									.setMessageResId(R.string.SET_AA_TXT_Info)
									.setPositiveButton(R.string.SET_AA_BTN_Ok, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									}).show(getParentFragmentManager(), null);

							return false;
						}

						return true;
					}
				});

				activate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						AlertDialogFragment dlgFrag = new AlertDialogFragment();

						// As in the switch branch, no dialog is shown when the keyboard is already
						// enabled.
						if (!zSettingsMainActivity.isInputMethodEnabled(getActivity()))
							dlgFrag.setTitleResId(R.string.SET_ITM_Activate)
									.setMessageResId(R.string.SET_ACTD_TXT_Info)
									.setPositiveButton(R.string.SET_ACTD_BTN_Continue, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent enable = new Intent(
													android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS);

											getActivity().startActivityForResult(enable, 0);
											final View rootView = getView();

											// Set after the settings activity is started and
											// before the first toast is posted 15 s later.
											awaitingInputSettingsReturn = true;

											if (rootView != null) {
												Runnable reshow = new Runnable() {
													@Override
													public void run() {
														if (awaitingInputSettingsReturn) {
															Toast activationHint = Toast.makeText(getActivity(),
																	R.string.SET_ACTT_TXT_Info, Toast.LENGTH_SHORT);

															if (activationHint != null) {
																activationHint.show();
															}

															rootView.postDelayed(this, 10000);
														}
													}
												};

												// first hint after 15 seconds, then repeated every 10 seconds
												rootView.postDelayed(reshow, 15000);
											}
										}
									}).show(getParentFragmentManager(), null);

						return true;
					}
				});
			}
		}
	}
}
