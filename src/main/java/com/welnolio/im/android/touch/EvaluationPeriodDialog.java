/*
 * Enforces an evaluation deadline that is read from the input method's custodian as epoch
 * milliseconds. isReady is true only while the current time is before that deadline. onUpdate
 * records the expiry in statistics and then shows a non-cancelable alert attached to the keyboard
 * window. The alert's button moves the user to another input method.
 */
package com.welnolio.im.android.touch;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.IBinder;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.util.Date;

public class EvaluationPeriodDialog extends StoreHelper {
  
  @Override
  public boolean isReady() {
    // context comes from StoreHelper and must be a zInputMethod. The cast throws for any other
    // type, and a null context makes the result false.
    zInputMethod inputMethod = (zInputMethod) context;
    // The deadline value is passed to Date as milliseconds since the epoch, so the result turns
    // false once that instant has passed.
    return (inputMethod != null && new Date().before(new Date(inputMethod.custodian.getEvaluationPeriod())));
  }
  
  @Override
  @SuppressLint("NewApi")
  protected void onUpdate() {
    final zInputMethod inputMethod = (zInputMethod) context;
    
    if (inputMethod != null) {
      // The expiry is recorded before the dialog is built, so it is counted even if building or
      // showing the dialog fails below.
      inputMethod.statistics.TrialPeriodExpired();
      try {
        Date evalEnd = new Date(inputMethod.custodian.getEvaluationPeriod());
        // In the message, %tF, %tR and %tZ print the deadline as date, 24-hour time and time zone;
        // each one consumes evalEnd as its own argument.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(inputMethod);
        
        // set dialog message
        alertDialogBuilder
          .setTitle("Thank you for using Keyvale!")
          .setMessage(
                  "You need to register this device for evaluation.\n"+
                  "Please contact:\n" +
                  "evaluation@keyvale.example\n" +
                  "(Unknown ID)" +
                  String.format("\n\nEvaluation period ends: %tF %tR %tZ\n",
                                  evalEnd, evalEnd, evalEnd ) +
                  "\n(Error code: "+inputMethod.custodian.getReasonInvalidDevice()+")\n"
                  )
          .setCancelable(false)
          .setNeutralButton("Ok",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
              dialog.cancel();
              InputMethodManager imm = 
            		  (InputMethodManager)inputMethod.getSystemService(Context.INPUT_METHOD_SERVICE);
              // The call that switches by window token needs API 16. The system picker is shown
              // instead on older releases, or when no next input method is found.
              if (Build.VERSION.SDK_INT >= 16) {
            	  IBinder token = inputMethod.getWindow().getWindow().getAttributes().token;
            	  
            	  if (!imm.switchToNextInputMethod(token, false))
            		  imm.showInputMethodPicker();
              } else imm.showInputMethodPicker();
            }
          });
        
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        Window window = alertDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        
        // An input method service has no activity window, so the dialog borrows the keyboard
        // view's window token with the attached-dialog type. If the keyboard view is not attached,
        // the token is null and the dialog is not shown.
        IBinder token = inputMethod.keyboardView.getWindowToken();
        lp.token = token;
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        window.setAttributes(lp);
        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        //show it!
        if (lp.token != null)
        	alertDialog.show();
      } catch (Exception e) {
        // Any exception from building or showing the dialog is printed and swallowed, so onUpdate
        // does not throw out of this block.
        e.printStackTrace();
      }
    }
  }
  
}
