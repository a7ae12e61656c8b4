/*
 * Shows the license text inside the settings screens. It inflates its own layout with the button
 * row hidden, sets the action bar title in single-pane layouts, and answers Home by popping the
 * fragment back stack.
 */
package com.welnolio.im.android.touch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class EulaFragment extends BasePreferenceFragment {
	// empty constructor
	public EulaFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With saved state the superclass builds the view instead of the license layout.
		if (savedInstanceState != null) {
	        return super.onCreateView(inflater, container, savedInstanceState);
		} else {
			View rootView = inflater.inflate(R.layout.eula_layout, container, false); 
			if (rootView != null) {
				View buttonsView = rootView.findViewById(R.id.buttons);
				if (buttonsView != null) {
					buttonsView.setVisibility(View.GONE);
				}
			}

			return rootView;
		}    
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home is handled here but still passed on to super.onOptionsItemSelected, whose result is returned.
		if (item.getItemId() == android.R.id.home) {
			androidx.fragment.app.FragmentManager manager = getActivity().getSupportFragmentManager();
			if (manager != null)
				manager.popBackStack();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		// Title and subtitle are changed only when the has_two_panes resource is false.
		if (!getResources().getBoolean(R.bool.has_two_panes)) {
	        androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();

			if (actionBar != null) {
				actionBar.setTitle(R.string.SET_ABT_ITM_EULA);
				actionBar.setSubtitle(null);
			}
		}
		
		super.onResume();
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Needed for the Home item to reach onOptionsItemSelected.
		setHasOptionsMenu(true);
	}
}
