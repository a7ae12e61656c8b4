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
	public View C0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With saved state, the superclass view is used. Only a fresh creation inflates
		// eula_layout with its buttons hidden.
		if (savedInstanceState != null) {
	        return super.C0(inflater, container, savedInstanceState);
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
	public boolean M0(MenuItem item) {
		// Home is handled here but still passed on to super.M0, whose result is returned.
		if (item.getItemId() == android.R.id.home) {
			androidx.fragment.app.i manager = n().t();
			if (manager != null)
				manager.q();
		}

		return super.M0(item);
	}

	@Override
	public void T0() {
		// On a two-pane layout the action bar title is left unchanged.
		if (!K().getBoolean(R.bool.has_two_panes)) {
	        androidx.appcompat.app.a_2 actionBar = ((androidx.appcompat.app.e) n()).L();

			if (actionBar != null) {
				actionBar.z0(R.string.SET_ABT_ITM_EULA);
				actionBar.y0((CharSequence) null);
			}
		}
		
		super.T0();
	}
	
	@Override
	public void y0(Bundle bundle) {
		super.y0(bundle);
		if (bundle == null)
			S1(true);
	}
}
