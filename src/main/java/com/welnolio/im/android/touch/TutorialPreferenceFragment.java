/*
 * Shows the tutorial as a pager instead of a preference list. Progress is kept in default shared
 * preferences: resetTutorial restarts at step 0 with the short or full type. The up button reads
 * that type to decide how to return to the settings main activity.
 */
package com.welnolio.im.android.touch;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class TutorialPreferenceFragment extends BasePreferenceFragment {

	TutorialController tutorialController;

	public static void resetTutorial(Context context, boolean isShort) {
		SharedPreferences.Editor edit = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
		// Step 0 restarts from the first page. The type records TYPE_SHORT or TYPE_FULL, and the
		// up button reads it later.
		edit.putInt("tutorial_step", 0);
		edit.putInt("tutorial_type", isShort ? TutorialController.TYPE_SHORT : TutorialController.TYPE_FULL);
		PreferenceEditors.apply(edit);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating its own layout with a null parent skips the superclass's list view entirely;
		// the pager controller is built only when inflation returns a view.
		View view = inflater.inflate(R.layout.tutorial_pager_layout, null);
		if (view != null) {
			tutorialController = new TutorialController(getContext());
			tutorialController.setupPager(view, getParentFragmentManager());
		}
		return view;
	}

	/**
	 * Handles a click on the menu/up button.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent mainIntent = new Intent(Intent.ACTION_MAIN);
			mainIntent.setClass(getActivity(), zSettingsMainActivity.class);
			
			// A missing tutorial_type counts as short. The short path starts the main activity in
			// a new task and finishes this one; the full path navigates up the existing stack.
			if(androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("tutorial_type", TutorialController.TYPE_SHORT) == TutorialController.TYPE_SHORT) {
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(mainIntent);
				getActivity().finish();
			} else {
				androidx.core.app.NavUtils.navigateUpTo(getActivity(), mainIntent);
			}
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this the fragment receives no options-item callbacks, so the home item would
		// never reach onOptionsItemSelected.
		setHasOptionsMenu(true);
	}
}
