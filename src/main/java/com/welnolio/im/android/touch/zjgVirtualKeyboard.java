/*
 * Connects a native keyboard engine to the Android input method through the shared inputMethod,
 * which Initialize must set before any other call. Touch points or character strings are turned
 * into Key objects that carry a virtual key code, and SendKeyEvent turns that code into
 * input-method actions. Undo works in three steps: BeginSavingUndoData sets a mode, deletions
 * record the removed text, and UndoLast writes that text back when the same mode is asked for.
 * Shift state is read from and written to inputMethod.keyboard.
 */
package com.welnolio.im.android.touch;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

public class zjgVirtualKeyboard
{
  /**
   * Stays null until Initialize runs, so every other method depends on Initialize having been
   * called first.
   */
  protected zInputMethod inputMethod = null;

  ///////////////////////////////////////////////////////////////////////////////
  public boolean Initialize(zInputMethod inputMethodInit)
  {
     inputMethod = inputMethodInit;
     // Undo state is cleared before the native side starts, so no text recorded in an earlier
     // session can be restored.
     undoMode = 0;
     undoText = null;
     savingUndoData = false;

     return InitializeNative(inputMethod.glue.handle());
  }
  protected native boolean InitializeNative(long nativeContext);

  ///////////////////////////////////////////////////////////////////////////////
  public boolean Show()
  {
     return true;
  }
  public boolean Hide()
  {
     return true;
  }
  public boolean SendKeyEvent(Key key, boolean bKeyDown)
  {
     // Only key-down events do anything; key-up events and every other path still return true.
     if (bKeyDown)
     {
       switch (key.m_nVirtualKeyCode)
       {
       default:
         {
           // CharacterFromKey returns an empty string rather than null when there is no key data,
           // and only the first character of a longer result is sent.
           String str = CharacterFromKey(key);
           if (str != null && str.length() > 0)
           {
              char ch = str.charAt(0);
              inputMethod.sendKeyChar(ch);
           }
         }
         break;
       case KEY_SHIFT:
       case KEY_SYMBOLS:
         break;
       // These two codes are not handled here; they are sent on to the input method as the smiley
       // and symbols virtual keys.
       case KEY_4:
            inputMethod.sendVirtualKey(KEY_SMILEY);
            break;
       case KEY_5:
            inputMethod.sendVirtualKey(KEY_SYMBOLS);
            break;
       case KEY_SMILEY:
         // The generic context lets the input method handle the smiley key itself, while other
         // contexts insert SmileyCharacter, for example '@' in an email field.
         if (inputContextName == InputContextCategory.GENERIC)
         {
            inputMethod.handleSmileyKey();
         }
         else
         {
            inputMethod.insertText(SmileyCharacter().toString());
         }
         break;
       case KEY_BACKSPACE:
            inputMethod.handleBackspace();
          break;
       case KEY_ENTER:
         // Falls back to raw Enter key events when the field sets the no-enter-action flag or the
         // editor action cannot be sent.
         if((inputMethod.getCurrentInputEditorInfo().imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0 || !inputMethod.sendDefaultEditorAction(false))
         {
             inputMethod.sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER);
         }
         break;
       case KEY_DELETE:
         {
            String preDiscardedText = "";
            // With undo on, the whole field is recorded and the delete starts at the start of the
            // text. For example, "ab" before the cursor, nothing selected and "cd" after gives
            // undoText "abcd" and deleteCharacters(-2, 4).
            if (undoMode != 0)
            {
               String preSelection  = inputMethod.editor.GetTextBeforeCursor(Integer.MAX_VALUE);
               String selection = inputMethod.editor.GetSelectedText();
               String postSelection = inputMethod.editor.GetTextAfterCursor(Integer.MAX_VALUE);
               undoText = preSelection + selection + postSelection;

               // Only a single trailing pair of newlines is dropped from the recorded text.
               if (undoText.endsWith("\n\n"))
               {
                  undoText = undoText.substring(0, undoText.length() - 2);
               }

               preDiscardedText = preSelection;
            }

            // With undo off the offset is 0, and the count comes from undoText, or 0 when it is
            // null.
            inputMethod.deleteCharacters(-preDiscardedText.length(), undoText == null ? 0 : undoText.length());
         }
         break;
       }
     }
     return true;
  }
  public boolean SendString(String strString, int iCode)
  {
     return inputMethod.sendString(strString, iCode);
  }
  public boolean IsUndoPossible()
  {
    return undoMode != 0 && undoText != null;
  }
  public boolean UndoLast(int undoMode)
  {
     boolean isUndoSuccessful = false;

     // The mode asked for must equal the mode set by BeginSavingUndoData. State is cleared only
     // when the reinsert succeeds, so a failed undo can be tried again.
     if (this.undoMode == undoMode && undoText != null)
     {
        isUndoSuccessful = SendString(undoText, 0);
        if (isUndoSuccessful)
        {
           undoText = null;
           this.undoMode = 0;
        }
     }
     return isUndoSuccessful;
  }
  public boolean IsKeyDown(int nVirtualKey)
  {
     boolean isDown = false; // Assume a key is not down unless noted.

    try 
	{
      if (nVirtualKey == KEY_SHIFT)
      {
        // Shift counts as down only when it is pressed but not locked; a locked shift is reported
        // as caps lock instead.
        isDown = inputMethod.keyboard.IsShiftKeyDown() && !inputMethod.keyboard.IsShiftKeyToggled();
      }
      else if (nVirtualKey == KEY_CAPS_LOCK)
      {
        isDown = inputMethod.keyboard.IsShiftKeyToggled();
      }
    }
    catch (Exception ex)
    {
    }

     // Any other key code, or an exception from the keyboard, gives false.
     return isDown;
  }
  void SetKeyDown(int nVirtualKey, boolean bDown)
  {
    if (nVirtualKey == KEY_SHIFT)
    {
       zKeyboard keyboard = inputMethod.keyboard;
       // Shift state that the user set is never overridden here.
       if (!keyboard.IsShiftKeySetByUser())
       {
          zKeyboard.zKey key = keyboard.KeyFromCode(zKeyboard.CODE_SHIFT);
          if (key != null)
          {
             if (bDown)
             {
                if (!keyboard.IsShiftKeyDown())
                {
                   // Pressing and then releasing turns shift on the way a tap would, and only when
                   // it is not already down.
                   keyboard.SetKey(key, true);
                   keyboard.SetKey(key, false);
                }
             }
             else if (!keyboard.IsShiftKeyToggled())
             {
                keyboard.ResetKey(key);
             }
          }
       }
    }
  }
  public native void PredictionArea(long nativeContext, Rect lpRect);
  void ShowKeyDown(Key key, boolean isDown)
  {
  }
  public void BeginSavingUndoData(int undoMode)
  {
    this.undoMode = undoMode;
    undoText = null;
    savingUndoData = true;
  }
  public void EndSavingUndoData()
  {
    savingUndoData = false;
  }
  public boolean DeleteCharactersAt(int nAdvance, int cbActualAmount)
  {
     // Text is recorded only for backward deletes. For example, nAdvance -5 with "hello" before
     // the cursor and cbActualAmount 3 records "hel".
     if (undoMode != 0 && nAdvance < 0)
     {
        String allCharsBeforeCursor = inputMethod.editor.GetTextBeforeCursor(-nAdvance);
        if (allCharsBeforeCursor == null)
        {
           // in case string hitting boundary and has exception behavior, tolerate allCharsBeforeCursor to be null
           undoText = "";
        }
        else if (cbActualAmount <= allCharsBeforeCursor.length())
        {
           // In mode KEY_18, while saving is active, a leading space is left out. For example, "
           // hello" with cbActualAmount 6 records "hello".
           if (savingUndoData && undoMode == KEY_18)
           {
              String firstChar = allCharsBeforeCursor.substring(0, 1);
              if (firstChar.equals(" "))
              {
                 // leave out the leading space
                 undoText = allCharsBeforeCursor.substring(1, cbActualAmount);
              }
              else
              {
                 undoText = allCharsBeforeCursor.substring(0, cbActualAmount);
              }
           }
           else
           {
              undoText = allCharsBeforeCursor.substring(0, cbActualAmount);
           }
        }
        else
        {
           // A count larger than the text that was read records an empty string; the delete below
           // runs either way.
           undoText = "";
        }
     }
     return inputMethod.deleteCharacters(nAdvance,cbActualAmount);
  }

  public Rect PredictionSuggestionsArea()
  {
     return inputMethod.predictionSuggestionsArea();
  }
  public Rect KeyboardArea()
  {
     return inputMethod.keyboardArea();
  }
  public Key IsInsideKey(Point pt)
  {
     Key key = null;
     Rect current_area = PredictionSuggestionsArea();
     // Points inside the suggestions area or above it hit no key
     if (current_area == null || !current_area.contains(pt.x, pt.y) && pt.y >= current_area.top)
     {
       Point cellLocation = new Point(pt.x, pt.y);
       zKeyboard.zKey keyRawData = inputMethod.keyboard.KeyFromPoint(cellLocation);
       if (keyRawData != null)
       {
         key = new Key();
         key.m_keyRawData = keyRawData;
         int nKeyCode = keyRawData.m_nCode;
         key.m_nKeyCode = nKeyCode;
         // Raw keyboard codes become virtual codes. Any other positive code, such as 97, becomes
         // KEY_CHARACTER, and zero or negative codes become KEY_NONE.
         switch (nKeyCode)
         {
         case zKeyboard.CODE_SMILEY:
            key.m_nVirtualKeyCode = KEY_SMILEY;
            break;
         case zKeyboard.CODE_SYMBOLS:
         case -993:
            key.m_nVirtualKeyCode = KEY_SYMBOLS;
            break;
         case zKeyboard.CODE_SHIFT:
            key.m_nVirtualKeyCode = KEY_SHIFT;
            break;
         case zKeyboard.CODE_BACKSPACE:
            key.m_nVirtualKeyCode = KEY_BACKSPACE;
            break;
         case zKeyboard.CODE_ENTER:
            key.m_nVirtualKeyCode = KEY_ENTER;
            break;
         case 46:
         default:
            if (nKeyCode > 0)
            {
                key.m_nVirtualKeyCode = KEY_CHARACTER;
            }
            else
            {
                key.m_nVirtualKeyCode = KEY_NONE;
            }
         }
       }
     }

     // Null when the point hits no key or falls in an excluded area.
     return key;
  }
  public InputContextCategory CurrentInputContextName()
  {
     return inputContextName;
  }
  public void  InputContextName(InputContextCategory newInputContextName)
  {
     inputContextName = newInputContextName;
  }
  public Rect KeyBoundingRectangle(Key keyInfo)
  {
     if (keyInfo != null)
     {
       zKeyboard.zKey keyRawData = keyInfo.m_keyRawData;
       Rect graphicsFrame = keyRawData.m_rcFrameGraphics; 
       // A new Rect is built so callers can change the result without moving the key's stored
       // frame.
       return new Rect(graphicsFrame.left, graphicsFrame.top, graphicsFrame.right, graphicsFrame.bottom);
     }
     // A null key gives an empty rectangle rather than null.
     return new Rect();
  }
  public String  CharacterFromKey(Key key)
  {
     if (key != null)
     {
        if (key.m_keyRawData != null)
        {
           return inputMethod.keyboard.CharacterFromKey(key.m_keyRawData);
        }
     }
     return new String();
  }
  public Character SmileyCharacter()
  {
      char key = 0x15;
      // Only email-address and URL contexts replace the preset default value.
      switch (inputContextName)
      {
        case EMAIL_ADDRESS:
          key = '@';
          break;
        case URL:
          key = '/';
          break;
        default:
          break;
      }
      return key;
  }
  public String LabelInterpunctuationKey(zjgPreviousInput previousInput)
  {
     String label = "";

     // previousInput is read only in the generic context, so it must be non-null there.
     if (inputContextName == InputContextCategory.GENERIC)
     {
        if (previousInput.ContextIsLanguageSpanish())
        {
           if (previousInput.IsAtStartOfSentence())
           {
              label = "";
           }
           else
           {
              label = "";
           }
        }
        else
        {
           label = "";
        }
     }
     else
     {
        label = "";
     }
     return label;
  }
  public int FindFirstNonOtherVirtualKey(String text, int nStartingIndex)
  {
     if (text.matches(""))
     {
        // Scans forward from nStartingIndex and stops at the first character whose code is from 2
        // to 31 (octal '\2' to '\37'), returning its index, or text.length() when none is found.
        for(; nStartingIndex < text.length(); nStartingIndex++)
        {
           char ch = text.charAt(nStartingIndex);
           if ('\2' <= ch && ch <= '\37')
           {
              break;
           }
        }
     }
     else
     {
        nStartingIndex = text.length();
     }
     return nStartingIndex;
  }
  public boolean KeyHasSuppressedSuggestions(Key keyOnWhichFound)
  {
     // False for a null key; otherwise the flag stored on the key's raw data.
     return keyOnWhichFound != null ? keyOnWhichFound.m_keyRawData.m_bHasSuppressedSuggestions : false;
  }
  public boolean KeyHasContextDependentSuggestions(Key keyOnWhichFound)
  {
     return keyOnWhichFound != null ? keyOnWhichFound.m_keyRawData.m_bHasContextDependentSuggestions : false;
  }
  public boolean KeyHasNonWordCompletionSuggestions(Key keyOnWhichFound)
  {
     return keyOnWhichFound != null ? keyOnWhichFound.m_keyRawData.m_bHasNonWordCompletionSuggestions : false;
  }
  public Key KeyFromCharacter(String keyCharacters)
  {
    Key key = null;
    // Uses the same code-to-virtual-key mapping as IsInsideKey, but finds the key by its
    // characters rather than by position, and returns null when no key matches.
    zKeyboard.zKey keyRawData = inputMethod.keyboard.KeyFromCharacter(keyCharacters);
    if (keyRawData != null)
    {
       key = new Key();
       key.m_keyRawData = keyRawData;
       int nKeyCode = keyRawData.m_nCode;
       key.m_nKeyCode = nKeyCode;
       switch (nKeyCode)
       {
       case zKeyboard.CODE_SMILEY:
          key.m_nVirtualKeyCode = KEY_SMILEY;
          break;
       case zKeyboard.CODE_SYMBOLS:
       case -993:
          key.m_nVirtualKeyCode = KEY_SYMBOLS;
          break;
       case zKeyboard.CODE_SHIFT:
          key.m_nVirtualKeyCode = KEY_SHIFT;
          break;
       case zKeyboard.CODE_BACKSPACE:
          key.m_nVirtualKeyCode = KEY_BACKSPACE;
          break;
       case zKeyboard.CODE_ENTER:
          key.m_nVirtualKeyCode = KEY_ENTER;
          break;
       case 46:
       default:
          if (nKeyCode > 0)
          {
             key.m_nVirtualKeyCode = KEY_CHARACTER;
          }
          else
          {
             key.m_nVirtualKeyCode = KEY_NONE;
          }
       }
    }
    return key;
  }


  ///////////////////////////////////////////////////////////////////////////////
  protected native void Terminate(long nativeContext);

  ///////////////////////////////////////////////////////////////////////////////
  public static class Key
  {
    /**
     * Starts as KEY_NONE with no raw data, until a lookup fills it in.
     */
    public Key() 
    {
       m_nVirtualKeyCode = 0;
       m_keyRawData = null;
       m_nKeyCode = 0;
    }
    /**
     * Holds one of the KEY_ constants below, taken from m_nKeyCode.
     */
    public int m_nVirtualKeyCode;
    public zKeyboard.zKey m_keyRawData;
    /**
     * The raw keyboard code, kept unchanged next to the virtual code.
     */
    public int m_nKeyCode;
  } 

  ///////////////////////////////////////////////////////////////////////////////
  InputContextCategory inputContextName = InputContextCategory.GENERIC;
  /**
   * Zero means undo is off. A nonzero value is the mode that UndoLast must be given to restore
   * undoText.
   */
  private int undoMode;
  private String undoText;
  /**
   * True only between BeginSavingUndoData and EndSavingUndoData, and it only changes how KEY_18
   * deletions are recorded.
   */
  private boolean savingUndoData;

  ///////////////////////////////////////////////////////////////////////////////
  public final static int KEY_NONE       = 0;
  public final static int KEY_CHARACTER  = 1;
  public final static int KEY_SHIFT      = 2;
  public final static int KEY_CAPS_LOCK  = 3;
  public final static int KEY_4  		 = 4;
  public final static int KEY_5          = 5;
  public final static int KEY_6          = 6;
  public final static int KEY_7          = 7;
  public final static int KEY_BACKSPACE  = 8;
  public final static int KEY_9  		 = 9;
  public final static int KEY_ENTER      = 10;
  public final static int KEY_11         = 11;
  public final static int KEY_12         = 12;
  public final static int KEY_13         = 13;
  public final static int KEY_14         = 14;
  public final static int KEY_15         = 15;
  public final static int KEY_16         = 16;
  public final static int KEY_17         = 17;
  public final static int KEY_18         = 18;
  public final static int KEY_DELETE     = 19;
  public final static int KEY_20 		 = 20;
  public final static int KEY_SMILEY     = 21;
  public final static int KEY_SYMBOLS    = 22;
  public final static int KEY_EXTRA_1    = 23;
  public final static int KEY_EXTRA_2    = 24;
}
