/*
 * Shows the language from getLanguageForPurchase, or a prompt to choose one when that is null, and
 * shows the Buy button only when there is a language. Clicking Buy calls LanguageBilling.purchase
 * and writes the purchased or not-purchased text into the status line. The action bar title is set
 * each time the view is created.
 */
package com.welnolio.im.android.touch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * The language shop: the language selected for purchase and its Buy button, which asks the app
 * store (LanguageBilling) and shows the answer.
 */
public class LanguageShopFragment extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.language_shop_layout, container, false);
		// Declared final so the click listener can read it. When it is null the button is GONE, so
		// the listener is never reached with null.
		final String language = zSettingsMainActivity.getLanguageForPurchase(getContext());
		final TextView status = view.findViewById(R.id.shop_status);
		((TextView) view.findViewById(R.id.shop_language)).setText(language != null
			? zSettingsMainActivity.getLanguageDisplayName(getContext(), language) : getString(R.string.SET_SHOP_TXT_Choose));
		view.findViewById(R.id.shop_buy).setVisibility(language != null ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.shop_buy).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View button)
			{
				status.setText(LanguageBilling.purchase(language) ? R.string.SET_SHOP_TXT_Purchased : R.string.SET_SHOP_TXT_NotPurchased);
			}
		});
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.SET_LANG_LBL_Shop);
		return view;
	}
}
