/*
 * A preference dialog that, on a positive close, tells an attached BasePreferenceFragment that
 * settings changed. newInstance puts the preference key in the arguments. setListener must be
 * called before the dialog closes, or the close has no effect here.
 */
package com.welnolio.im.android.touch;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.Preference;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ActionPreferenceFragment extends androidx.preference.PreferenceDialogFragmentCompat
{
   private BasePreferenceFragment listener;

   /////////////////////////////////////////////////////////////////////////////////////////////////
   // Public Methods
   /////////////////////////////////////////////////////////////////////////////////////////////////
   public static ActionPreferenceFragment newInstance(Preference preference)
   {
      ActionPreferenceFragment fragment = new ActionPreferenceFragment();
      Bundle settings = new Bundle(1);
      // The "key" argument names the preference that this dialog edits.
      settings.putString("key", preference.getKey());
      fragment.setArguments(settings);
      return fragment;
   }

   /////////////////////////////////////////////////////////////////////////////////////////////////
   // Overridden Dialog Methods
   /////////////////////////////////////////////////////////////////////////////////////////////////
   @Override
   public void onDialogClosed(boolean positiveResult)
   {
      // With no listener, even a positive close is ignored. A negative close never notifies.
      if (listener != null)
      {
         if (positiveResult)
            listener.onSettingsChanged();
      }
   }

   public void setListener(BasePreferenceFragment listener)
   {
      this.listener = listener;
   }
}
