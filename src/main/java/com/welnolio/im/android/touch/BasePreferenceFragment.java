/*
 * Gives the settings fragments a shared base with empty preference-creation hooks, an empty
 * settings-change hook, and typed access to the host fragment manager and the settings activity.
 */
package com.welnolio.im.android.touch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Both onCreatePreferences and onCreatePreferencesFix overrides do nothing here.
 */
public class BasePreferenceFragment extends PreferenceFragmentBase
{
	/**
	 * Empty here; a subclass that needs to react to settings changes overrides it.
	 */
	public void onSettingsChanged()
	{
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
	}
	
	@Override
	public void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey)
	{
	}
	
	/**
	 * Public wrapper that returns getParentFragmentManager() unchanged.
	 */
	public androidx.fragment.app.FragmentManager getHostFragmentManager()
	{
		return getParentFragmentManager();
	}

	/**
	 * Returns null while the fragment is detached, because getActivity() is then null, and throws
	 * ClassCastException if the host is any other activity.
	 */
	public zSettingsMainActivity getSettingsActivity()
	{
		return (zSettingsMainActivity) getActivity();
	}

	/**
	 * Delegates unchanged, so the view comes from the superclass chain.
	 */
	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState)
	{
		return super.onCreateView(inflator, container, savedInstanceState);
	}
}
