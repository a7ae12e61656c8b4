/*
 * Drives a ViewPager of tutorial pages and remembers the reader's place. The constructor reads the
 * saved type and step; setupPager attaches an adapter whose page list depends on the type; each
 * page change writes the step and type back to default preferences. When
 * swipe_left_to_right_for_next is false the pages are shown in reverse, so positions are mirrored
 * both when restoring and when saving, and the stored step stays in reading order.
 */
package com.welnolio.im.android.touch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class TutorialController {

	/**
	 * TYPE_FULL and TYPE_SHORT choose between the two page lists, and the chosen value is saved as
	 * "tutorial_type".
	 */
	public static int TYPE_FULL  = 0;
	public static int TYPE_SHORT = 1;

	private class TutorialPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

		 /**
		  * Eleven pages in the full tutorial; SHORT_LAYOUTS has five.
		  */
		 private final int[] FULL_LAYOUTS = new int[] {
			 	R.layout.tutorial_long_press_layout,
	            R.layout.tutorial_common_words_layout,
	            R.layout.tutorial_other_words_layout,
                R.layout.tutorial_hints_for_suggestions_layout,
	            R.layout.tutorial_suggestions_row_layout,
	            R.layout.tutorial_function_keys_1_layout,
	            R.layout.tutorial_function_keys_2_layout,
	            R.layout.tutorial_emoji_zoom_layout,
	            R.layout.tutorial_settings_layout,
	            R.layout.tutorial_change_size_layout,
	            R.layout.tutorial_toggle_top_row_layout
		    };

		 private final int[] SHORT_LAYOUTS = new int[] {
			 	R.layout.tutorial_long_press_layout,
                R.layout.tutorial_hints_for_suggestions_layout,
	            R.layout.tutorial_function_keys_1_layout,
	            R.layout.tutorial_emoji_zoom_layout,
                R.layout.tutorial_short_done_layout
		    };

	        private Context context;

	        public TutorialPagerAdapter(FragmentManager fm, Context context) {
				super(fm);
				this.context = context;
			}

			@Override
			public Fragment getItem(int position) {
				// A position past the end of the list leaves 0, which is passed on to the fragment
				// as the layout.
				int layoutId = 0;
				if (TutorialController.this.tutorialType == TYPE_FULL) {
					if (position < FULL_LAYOUTS.length) {
						if(context.getResources().getBoolean(R.bool.swipe_left_to_right_for_next)) {
							layoutId = FULL_LAYOUTS[position];
						} else {
							// Example: with 11 full pages in reverse order, position 0 shows
							// FULL_LAYOUTS[10].
							layoutId = FULL_LAYOUTS[FULL_LAYOUTS.length - 1 - position];
						}
					}
				}
				else  {
					if (position < SHORT_LAYOUTS.length) {
						if(context.getResources().getBoolean(R.bool.swipe_left_to_right_for_next)) {
							layoutId = SHORT_LAYOUTS[position];
						} else {
							layoutId = SHORT_LAYOUTS[SHORT_LAYOUTS.length - 1 - position];
						}
 					}
				}
				// The chosen layout reaches ActivateFragment through the "ResourceID" argument.
				Bundle args = new Bundle(1);
				args.putInt("ResourceID", layoutId);
				Fragment rv = new ActivateFragment();
				rv.setArguments(args);
				return rv;
			}

	        @Override
	        public CharSequence getPageTitle(int position) {
	        	// Example: in reverse order with 5 pages, position 4 is titled "1/5".
	        	return (context.getResources().getBoolean(R.bool.swipe_left_to_right_for_next) ? String.valueOf(position + 1): String.valueOf(getCount() - position)) + "/" + getCount();
	        }

			@Override
			public int getCount() {
				if (TutorialController.this.tutorialType == TYPE_FULL) {
					return FULL_LAYOUTS.length;
				}
				else  {
					return SHORT_LAYOUTS.length;
				}
			}

	    }

	private Context context;
	private int tutorialType;
	private int tutorialStep;
	private ViewPager pager;
	private PagerAdapter adapter;

	public TutorialController(Context ctx) {
		this.context = ctx;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		tutorialType = preferences.getInt("tutorial_type", TYPE_FULL);
		tutorialStep = preferences.getInt("tutorial_step", 0);
	}

	/**
	 * Takes effect only if set before setupPager, which reads it for the first page.
	 */
	public void setTutorialStep(int tutorialStep) {
		this.tutorialStep = tutorialStep;
	}

	/**
	 * The adapter reads tutorialType on each getItem and getCount call, so this changes both the
	 * page list and the count.
	 */
	public void setTutorialType(int tutorialType) {
		this.tutorialType = tutorialType;
	}

	public void setupPager (View rootView, final FragmentManager fragmentManager) {
        pager = rootView.findViewById(R.id.pager);
        adapter = new TutorialPagerAdapter(fragmentManager, context);
        // With no pager view found, the adapter is created but never attached and no listener is
        // added.
        if(pager != null)
        {
            pager.setAdapter(adapter);
            if(!context.getResources().getBoolean(R.bool.swipe_left_to_right_for_next)) {
            	// Example: saved step 0 with 5 pages in reverse becomes item 4; after this,
            	// tutorialStep holds the mirrored position.
            	tutorialStep = adapter.getCount() - 1 - tutorialStep;
            }
            pager.setCurrentItem(tutorialStep);
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            	@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
	        	}
				@Override
				public void onPageScrollStateChanged(int state) {
				}

				@Override
				public void onPageSelected(int position) {
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = preferences.edit();
					// Mirrors back to reading order, so with 5 pages in reverse, position 4 is
					// saved as step 0.
					editor.putInt("tutorial_step", context.getResources().getBoolean(R.bool.swipe_left_to_right_for_next) ? position:  adapter.getCount() - 1 - position);
					// The type is saved with the step so the constructor later restores the same
					// page list the step refers to.
					editor.putInt("tutorial_type", tutorialType);
					PreferenceEditors.apply(editor);
				}
            	});
        }
	}

}
