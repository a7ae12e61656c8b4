/*
 * Shows one theme in ThemeSettingsFragment using a custom layout: a radio button, a preview group
 * of TextViews, and the title set by init. init must run before the row is bound, because binding
 * reads the theme and the fragment. A click only reports the index to the fragment. setSelected
 * rebinds the row only when the state actually changes.
 */
package com.welnolio.im.android.touch;

import android.content.Context;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import java.util.ArrayList;

/**
 * One theme of the Themes screen: its description, a preview (the keyboard background with a few
 * keys drawn with the theme's key background and label colour) and a mark when it is the chosen one.
 */
public class zThemePreference extends Preference
{
	private ThemeSettingsFragment fragment;
	private int index;
	private KeyboardTheme theme;
	private boolean selected;

	public zThemePreference(Context context)
	{
		super(context);
		setLayoutResource(R.layout.theme_preference_layout);
		setPersistent(false);
	}

	public void init(ThemeSettingsFragment fragment, int index, KeyboardTheme theme, boolean isCurrent)
	{
		this.fragment = fragment;
		this.index = index;
		this.theme = theme;
		this.selected = isCurrent;
		setTitle(theme.description);
	}

	public void setSelected(boolean selected)
	{
		if (this.selected != selected)
		{
			this.selected = selected;
			// notifyChanged makes the list bind this row again, so the radio button follows the
			// new state.
			notifyChanged();
		}
	}

	@Override
	protected void onClick()
	{
		fragment.selectTheme(index);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder)
	{
		super.onBindViewHolder(holder);
		((RadioButton) holder.findViewById(R.id.theme_selected)).setChecked(selected);
		ViewGroup preview = (ViewGroup) holder.findViewById(R.id.theme_preview);
		// Copied so that setting tiling and bounds for the preview does not change the drawable
		// the keyboard itself uses; drawables made from one constant state share it until mutated.
		Drawable background = copy(theme.keyboardBackground);
		if (background instanceof BitmapDrawable && theme.keyboardTiled)
			((BitmapDrawable) background).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		preview.setBackground(background);
		// Only the "character" entries are used, and only the first element of each. A missing map
		// or empty list leaves the preview keys with no background, and with their layout's text
		// colour.
		ArrayList<Drawable> keys = theme.keyBackgrounds != null ? theme.keyBackgrounds.get("character") : null;
		ArrayList<Integer> colors = theme.keyLabelColors != null ? theme.keyLabelColors.get("character") : null;
		for (int i = 0; i < preview.getChildCount(); i++)
		{
			// Every child of the preview must be a TextView, or this cast fails.
			TextView key = (TextView) preview.getChildAt(i);
			key.setBackground(keys != null && !keys.isEmpty() ? copy(keys.get(0)) : null);
			if (colors != null && !colors.isEmpty())
				key.setTextColor(colors.get(0));
		}
		fragment.onPreviewDrawn(holder);
	}

	private static Drawable copy(Drawable drawable)
	{
		// A drawable without a constant state cannot be copied, so it is returned and shared as it
		// is.
		if (drawable == null || drawable.getConstantState() == null)
			return drawable;
		return drawable.getConstantState().newDrawable().mutate();
	}
}
