/*
 * Edits an EditTextPreference in a dialog. newInstance stores the preference key in the arguments.
 * onBindDialogView moves the preference's own EditText into the dialog in place of the
 * android.R.id.edit placeholder. onDialogClosed writes the typed text back through the
 * preference's change listener.
 */
package com.welnolio.im.android.touch;

import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;

public class EditTextPreferenceDialog extends androidx.preference.PreferenceDialogFragmentCompat {
	private EditText editText;
	private EditTextPreference getEditTextPreference() {
		return (EditTextPreference)getPreference();
	}
	/**
	 * PreferenceDialogFragmentCompat reads the preference key from the "key" argument, so
	 * getPreference finds the preference only when this key is on the target fragment's screen.
	 */
	public static EditTextPreferenceDialog newInstance(String key)
	{
		EditTextPreferenceDialog fragment = new EditTextPreferenceDialog();
		Bundle b = new Bundle(1);
		b.putString("key", key);
		fragment.setArguments(b);
		return fragment;
	}
	@Override
	protected boolean needInputMethod() {
		return true;
	}
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		editText = getEditTextPreference().getEditText();
		editText.setText(getEditTextPreference().getText());
		// The cursor is placed after the last character of the loaded text; the null check skips
		// this when getText returns null.
		Editable txt = editText.getText();
		if (txt != null)
			editText.setSelection(txt.length(), txt.length());
      //noinspection ConstantConditions
      ViewParent oldParent = editText.getParent();
	    // The EditText belongs to the preference and is reused each time the dialog opens. It must
	    // leave its previous parent before it is added, since a view with a parent cannot be added
	    // again.
	    if (oldParent != view) {
	    	if (oldParent != null) {
	    		((ViewGroup)oldParent).removeView(editText);
	    	}
	      addEditTextToLayout(view, editText);
	    }
	}
	@Override
	public void onDialogClosed(boolean positiveResult) {
		// The value is stored only when the change listener accepts it; a cancelled
		// dialog leaves the preference unchanged.
		if (positiveResult) {
	        String value = editText.getText().toString();
	        EditTextPreference preference = getEditTextPreference();
	        if (preference.callChangeListener(value)) {
	        	preference.setText(value);
	        }
	    }
	}
	protected void addEditTextToLayout(View rootView, EditText editText) {
	    // If the layout has no android.R.id.edit view, or that view has no parent, the EditText is
	    // never added and the dialog shows without it.
	    View viewToReplace = rootView.findViewById(android.R.id.edit);
	    if (viewToReplace != null) {
	      ViewGroup newContainer = (ViewGroup) viewToReplace.getParent();
	      if (newContainer != null) {
	        newContainer.removeView(viewToReplace);
	        newContainer.addView(editText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	      }
	    }
	}
}
