/*
 * Builds an AlertDialog from values gathered through chained setters, each of which returns the
 * fragment. The setters only store values. onCreateDialog reads them when the dialog is made, so
 * they must be set before the fragment is shown. A resource ID of zero means "not set". A custom
 * view takes precedence over a string message, and a string message takes precedence over a
 * message resource. An optional show listener receives the built dialog once it is displayed.
 */
package com.welnolio.im.android.touch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

public class AlertDialogFragment extends androidx.fragment.app.DialogFragment
{
   // Display parameters
   private int titleResId;
   /**
    * The message setters keep messageResId and message exclusive: setting one clears the other.
    */
   private int messageResId;
   private String message;
   private View customView;

   // Callbacks
   private DialogShowListener showListener;

   // Positive button
   private int positiveButtonResId;
   private DialogInterface.OnClickListener positiveListener;

   // Negative button
   private int negativeButtonResId;
   private DialogInterface.OnClickListener negativeListener;

   ////////////////////////////////////////////////////////////////////////////////////////
   // Public Methods
   ////////////////////////////////////////////////////////////////////////////////////////
   public AlertDialogFragment setMessageResId(int messageResId)
   {
      // The string is cleared because a non-null string would win over the resource in
      // onCreateDialog.
      this.messageResId = messageResId;
      this.message = null;
      return this;
   }

   public AlertDialogFragment setMessage(String message)
   {
      // Zero is the "no resource" value that onCreateDialog checks for.
      this.messageResId = 0;
      this.message = message;
      return this;
   }

   public AlertDialogFragment setNegativeButton(int negativeButtonResId, DialogInterface.OnClickListener negativeListener)
   {
      this.negativeButtonResId = negativeButtonResId;
      this.negativeListener = negativeListener;
      return this;
   }

   public AlertDialogFragment setOnShowListener(DialogShowListener showListener)
   {
      this.showListener = showListener;
      return this;
   }

   public AlertDialogFragment setPositiveButton(int positiveButtonResId, DialogInterface.OnClickListener positiveListener)
   {
      this.positiveButtonResId = positiveButtonResId;
      this.positiveListener = positiveListener;
      return this;
   }

   public AlertDialogFragment setTitleResId(int titleResId)
   {
      this.titleResId = titleResId;
      return this;
   }

   public AlertDialogFragment setView(View view)
   {
      this.customView = view;
      return this;
   }

   ////////////////////////////////////////////////////////////////////////////////////////
   // Fragment Overrides
   ////////////////////////////////////////////////////////////////////////////////////////
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState)
   {
      // Start with default class variables as the initial values
      int localTitleResId = titleResId;
      int localMessageResId = messageResId;
      String localMessage = message;

      // Create the Dialog with the supported attributes only
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

      // Add the Title
      if (localTitleResId != 0)
         builder.setTitle(localTitleResId);

      // Add the Message
      if (customView != null)
         builder.setView(customView);
      else if (localMessage != null)
         builder.setMessage(localMessage);
      else if (localMessageResId != 0)
         builder.setMessage(localMessageResId);

      // A button appears only when its label resource is non-zero. Its listener may be null, and
      // the button still dismisses the dialog when clicked.
      if (positiveButtonResId != 0)
         builder.setPositiveButton(positiveButtonResId, positiveListener);

      if (negativeButtonResId != 0)
         builder.setNegativeButton(negativeButtonResId, negativeListener);

      // If there is a show listener, then we need to actually access the embedded dialog
      final Dialog dialog = builder.create();
      // The wrapper passes the built Dialog rather than the DialogInterface argument, so listeners
      // can call Dialog methods on it.
      if ((showListener != null) && (dialog != null))
      {
         dialog.setOnShowListener(new DialogInterface.OnShowListener()
         {
            @Override
            public void onShow(DialogInterface d)
            {
               showListener.onShow(dialog);
            }
         });
      }

      return dialog;
   }

   ////////////////////////////////////////////////////////////////////////////////////////
   // Interfaces
   ////////////////////////////////////////////////////////////////////////////////////////
   public interface DialogShowListener
   {
      /**
       * Receives the dialog that onCreateDialog built, once it is shown.
       */
      public void onShow(Dialog d);
   }
}
