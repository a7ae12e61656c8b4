/*
 * Tracks the editor field being typed into. It holds the field's text kind and context category,
 * reads text around the cursor through the current InputConnection, and passes lifecycle and
 * sentence-start queries to native code through the stored handle. Initialize must run first,
 * because it sets the input method, handle and default context that the other methods use.
 * NewContext later replaces the kind and category without calling native code.
 */
package com.welnolio.im.android.touch;

import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

public class zjgPreviousInput
{
   private long nativeHandle = 0;
   enum InputTextKind
   {
      eicOther,
      eicSuggestibleText,
      eicNonSuggestibleText,
      eicPassword,
      eicSuggestibleTextNoAutoSpaceOrShift,
      eicSuggestibleTextNoAutoShift
   }
   protected InputTextKind textKind;
   protected InputContextCategory contextCategory;
   protected zInputMethod inputMethod;
   private native boolean InitializeNative(long nativeHandle);
   private native boolean IsAtStartOfSentenceNative(long nativeHandle);
   private native void InvalidateNative(long nativeHandle);
   private native void TerminateNative(long nativeHandle);
   /**
    * Context is the Integer version of InputTextKind.
    */
   protected int Context()
   {
      int RetVal = 0;
      switch (textKind)
      {
         case eicSuggestibleText:
            RetVal = 1;
            break;
         case eicNonSuggestibleText:
            RetVal = 2;
            break;
         case eicPassword:
            RetVal = 3;
            break;
         case eicSuggestibleTextNoAutoSpaceOrShift:
            RetVal = 4;
            break;
         case eicSuggestibleTextNoAutoShift:
            RetVal = 5;
            break;
         default:
            RetVal = 0;
            break;
      }
      return RetVal;
   }
   public boolean ContextIsLanguageEnglish()
   {
      // Prefix test on the language string, so for example "en" and "en_US" both give true.
      return zjgNativeString.Language(nativeHandle).toString().startsWith("en");
   }
   public boolean ContextIsLanguageSpanish()
   {
      return zjgNativeString.Language(nativeHandle).toString().startsWith("es");
   }

   /**
    * Returns an empty string when there is no connection, no extracted text or no selection. min
    * and max handle a selection made backwards, where selectionStart is after selectionEnd.
    */
   protected String GetSelectedText()
   {
      String str = new String();
      InputConnection inputConnection = inputMethod.getCurrentInputConnection();
      if (inputConnection != null)
      {
         ExtractedText et = inputConnection.getExtractedText(new ExtractedTextRequest(), 0);
         if (et != null)
         {
            if (et.selectionStart != et.selectionEnd)
            {
               int startPos = Math.min(et.selectionStart, et.selectionEnd);
               int endPos = Math.max(et.selectionStart, et.selectionEnd);
               CharSequence chars = et.text.subSequence(startPos, endPos);
               str = chars.toString();
            }
         }
      }
      return str;
   }
   /**
    * Integer.MAX_VALUE asks for all text after the cursor. Any exception gives an empty string.
    */
   protected String GetTextAfterCursor(int n)
   {
      String str = new String();
      try
      {
         InputConnection inputConnection = inputMethod.getCurrentInputConnection();
         if (inputConnection != null)
         {
            // Example: with 250 characters after the cursor, requests of 100 and 200 come back
            // full, and a request of 300 returns 250, which ends the loop.
            int Size = (n == Integer.MAX_VALUE) ? 100 : n;
            CharSequence chars = inputConnection.getTextAfterCursor(Size, 0);
            if (n == Integer.MAX_VALUE && chars != null)
            {
               // Keep growing the text length by 100 until no more text can be fetched
               while (chars != null && chars.length() == Size)
               {
                  Size += 100;
                  chars = inputConnection.getTextAfterCursor(Size, 0);
               }
            }
            else if (chars == null)
            {
               return str;
            }
            str = chars.toString();
         }
      }
      catch (Exception e)
      {
      }
      return str;
   }
   protected String GetTextBeforeCursor(int n)
   {
      String str = new String();
      try
      {
         InputConnection inputConnection = inputMethod.getCurrentInputConnection();
         if (inputConnection != null)
         {
            CharSequence chars = inputConnection.getTextBeforeCursor(n, 0);
            if (chars != null)
               str = chars.toString();
         }
      }
      catch (Exception e)
      {
      }
      return str;
   }
   /**
    * Sets the input method, the handle and a default context of eicOther and GENERIC before native
    * initialization, so these fields are set even if that initialization fails.
    */
   public boolean Initialize(long nativeHandle, zInputMethod inputMethod)
   {
      this.inputMethod = inputMethod;
      this.nativeHandle = nativeHandle;
      textKind = InputTextKind.eicOther;
      contextCategory = InputContextCategory.GENERIC;
      return InitializeNative(nativeHandle);
   }
   /**
    * GENERIC gives an empty string. Any other category gives its enum constant name.
    */
   public String InputContextName()
   {
      if (contextCategory == InputContextCategory.GENERIC)
         return "";
      else
         return contextCategory.name();
   }
   public void Invalidate()
   {
      InvalidateNative(nativeHandle);
   }
   public boolean IsAtStartOfSentence()
   {
      return IsAtStartOfSentenceNative(nativeHandle);
   }
   public void NewContext(InputTextKind textKind, InputContextCategory contextCategory)
   {
      this.textKind = textKind;
      this.contextCategory = contextCategory;
   }
   public void Terminate()
   {
      TerminateNative(nativeHandle);
   }
}
