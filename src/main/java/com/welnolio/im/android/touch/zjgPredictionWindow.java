/*
 * Adapts a suggestion window to appear inside the suggestions bar view. The constructor registers
 * the window with the bar, and Destroy unregisters it. Each show, hide and appearance change runs
 * the base class logic first and then forwards the same change to the bar, which also measures the
 * window's text.
 */
package com.welnolio.im.android.touch;

import android.graphics.Rect;

public class zjgPredictionWindow extends zjgSuggestionWindow
{
   public zjgPredictionWindow(int slot, zInputMethod inputMethod)
   {
      super(slot, inputMethod);
      // The base constructor sets inputMethod. The window is registered only for a non-null
      // input method.
      if (inputMethod != null)
         inputMethod.suggestionsBarView.registerWindow(this);
   }
   @Override
   public void Destroy()
   {
      inputMethod.suggestionsBarView.unregisterWindow(this);
      super.Destroy();
   }
   @Override
   public Rect RequiredRectangle(String text, Rect startRectangle)
   {
      // The size comes from the bar alone. The text is measured there, and startRectangle is not
      // used.
      return inputMethod.suggestionsBarView.requiredRectangle(text);
   }
   @Override
   public boolean Show()
   {
      // The base state changes first, and its result is returned, whatever the bar does.
      boolean retVal = super.Show();
      inputMethod.suggestionsBarView.showWindow(this);
      return retVal;
   }
   @Override
   public boolean Hide()
   {
      boolean retVal = super.Hide();
      inputMethod.suggestionsBarView.hideWindow(this);
      return retVal;
   }
   @Override
   public void AppearNormal()
   {
      super.AppearNormal();
      inputMethod.suggestionsBarView.showWindowNormal(this);
   }
   @Override
   public void AppearHighlighted()
   {
      super.AppearHighlighted();
      inputMethod.suggestionsBarView.showWindowHighlighted(this);
   }
   @Override
   public void AppearSelected()
   {
      super.AppearSelected();
      inputMethod.suggestionsBarView.showWindowSelected(this);
   }
   static public native boolean Initialize(long nativeHandle, zInputMethod inputMethod);
   static public native void Terminate(long nativeHandle);
}
