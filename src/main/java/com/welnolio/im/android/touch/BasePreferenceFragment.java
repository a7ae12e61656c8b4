package com.welnolio.im.android.touch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Both y2 and L2 overrides do nothing here.
 */
public class BasePreferenceFragment extends PreferenceFragmentBase
{
	public void onSettingsChanged()
	{
	}

	@Override
	public void y2(Bundle savedInstanceState, String rootKey)
	{
	}
	
	@Override
	public void L2(Bundle savedInstanceState, String rootKey)
	{
	}
	
	/**
	 * Public wrapper that returns z() unchanged.
	 */
	public androidx.fragment.app.FragmentManager getHostFragmentManager()
	{
		return z();
	}

	@Override
	public View C0(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState)
	{
		return super.C0(inflator, container, savedInstanceState);
	}
}
