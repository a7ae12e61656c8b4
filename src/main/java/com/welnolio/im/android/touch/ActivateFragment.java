/*
 * Shows a layout whose resource ID comes from saved state or the arguments under "ResourceID". It
 * offers an activate button only when the input method is not both enabled and the default. A
 * click starts zSettingsMainActivity with an action built from the package name, then finishes the
 * hosting activity. The ID is written back in onSaveInstanceState, so a recreated fragment
 * inflates the same layout.
 */
package com.welnolio.im.android.touch;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

public class ActivateFragment extends Fragment
{
   private int resourceId = 0;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      // Saved state is preferred over arguments so the same ID survives recreation. At least one
      // of the two must be non-null.
      Bundle settings = savedInstanceState;
      if (settings == null)
         settings = getArguments();

      resourceId = settings.getInt("ResourceID");

      // Create the base view
      ViewGroup view = (ViewGroup)inflater.inflate(resourceId, container, false);

      // Set up the activate button
      Button displayButton = view.findViewById(R.id.activate_button);
      // A layout without an activate_button skips all button handling and is shown as inflated.
      if (displayButton != null)
      {
         // If the input method is already enabled and the default, hide the activate button.
         if (zSettingsMainActivity.isInputMethodEnabled(getActivity()) &&
               zSettingsMainActivity.isDefaultInputMethod(getActivity()))
         {
            View buttonText = view.findViewById(R.id.text_activate);
            if (buttonText != null)
               buttonText.setVisibility(View.GONE);

            displayButton.setVisibility(View.GONE);
         }
         else
         {
            // Not active, show the button
            displayButton.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View view)
               {
                  // Retrieve the package name for this Android package so that we can
                  // construct the proper action and start the settings activity.
                  String packageName = "";
                  try
                  {
                     // If the lookup fails, packageName stays "", so the action is only
                     // ".ACTIVATE".
                     PackageManager pm = getActivity().getPackageManager();
                     PackageInfo info = pm.getPackageInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
                     packageName = info.packageName;
                  }
                  catch (PackageManager.NameNotFoundException e)
                  {
                  }

                  String action = packageName + ".ACTIVATE";

                  Intent settingsIntent = new Intent(action);
                  // setClass names the target component directly, and the action travels with the
                  // intent for that activity to read.
                  settingsIntent.setClass(getActivity(), zSettingsMainActivity.class);
                  // FLAG_ACTIVITY_NEW_TASK starts the activity in a new task rather than in the
                  // host's.
                  settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  startActivity(settingsIntent);

                  // Finish the hosting activity
                  getActivity().finish();
               }
            });
         }
      }

      return view;
   }

   ////////////////////////////////////////////////////////////////////////////////////////
   // Methods
   ////////////////////////////////////////////////////////////////////////////////////////
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      // Pairs with the savedInstanceState read in onCreateView.
      outState.putInt("ResourceID", resourceId);
      super.onSaveInstanceState(outState);
   }
}
