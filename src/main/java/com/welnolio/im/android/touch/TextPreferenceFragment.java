/*
 * A preference dialog that edits the smiley and replacement text of one SuggestionList entry
 * through two fields. bind supplies the entry and the ConfigurableTextsFragment to notify. It may
 * run before or after the dialog view exists, because bind and onBindDialogView each copy the
 * entry into whichever fields are present. On a positive close, the trimmed field texts are
 * written back into the entry and the listener refreshes its texts.
 */
package com.welnolio.im.android.touch;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.preference.Preference;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class TextPreferenceFragment extends androidx.preference.PreferenceDialogFragmentCompat
{
   private ConfigurableTextsFragment listener;
   private SuggestionList.SuggestionEntry entry;

   // Views
   private EditText displayedField;
   private EditText writtenField;

   /////////////////////////////////////////////////////////////////////////////////////////////////
   // Public Methods
   /////////////////////////////////////////////////////////////////////////////////////////////////
   public static TextPreferenceFragment newInstance(Preference preference)
   {
      TextPreferenceFragment fragment = new TextPreferenceFragment();
      Bundle settings = new Bundle(1);
      settings.putString("key", preference.getKey());
      fragment.setArguments(settings);
      return fragment;
   }

   /////////////////////////////////////////////////////////////////////////////////////////////////
   // Overridden Dialog Methods
   /////////////////////////////////////////////////////////////////////////////////////////////////
   @Override
   protected void onBindDialogView(View view)
   {
      super.onBindDialogView(view);

      // Get the views
      displayedField = view.findViewById(R.id.text_displayed);
      writtenField = view.findViewById(R.id.text_written);

      // Load the current settings
      if (entry != null)
      {
         if (displayedField != null)
            displayedField.setText(entry.smiley);

         if (writtenField != null)
            writtenField.setText(entry.replacement);
      }
   }

   @Override
   public void onDialogClosed(boolean positiveResult)
   {
      // bind must have run before a positive close, because entry and listener are used here
      // without null checks.
      if (positiveResult)
      {
         // Store the edited values and notify the fragment listener
         if (displayedField != null)
            entry.smiley = displayedField.getText().toString().trim();
         if (writtenField != null)
            entry.replacement = writtenField.getText().toString().trim();

         listener.refreshTexts();
      }
   }

   /////////////////////////////////////////////////////////////////////////////////////////////////
   // Public Methods
   /////////////////////////////////////////////////////////////////////////////////////////////////
   public void bind(ConfigurableTextsFragment listener, SuggestionList.SuggestionEntry entry)
   {
      this.listener = listener;
      this.entry = entry;

      // Show values on screen (if they are already created)
      if (displayedField != null)
         displayedField.setText(entry.smiley);
      if (writtenField != null)
         writtenField.setText(entry.replacement);
   }
}
