package com.welnolio.im.android.touch;

import android.graphics.Rect;

public class zjgPredictionWindow extends zjgSuggestionWindow
{
   public zjgPredictionWindow(int rowIndex, zInputMethod inputMethod)
   {
      super(rowIndex, inputMethod);
      // The base constructor sets ownerInputMethod. The window is registered only for a non-null
      // input method.
      if (inputMethod != null)
         ownerInputMethod.predictionBar.addWindow(this);
   }
   @Override
   public void Destroy()
   {
      // The window is removed from the bar before the base class tears it down.
      ownerInputMethod.predictionBar.removeWindow(this);
      super.Destroy();
   }
   @Override
   public Rect RequiredRectangle(String asciiStringText, Rect startRectangle)
   {
      // The size comes from the prediction bar alone, and startRectangle is ignored.
      return ownerInputMethod.predictionBar.requiredRectangle(asciiStringText);
   }
   @Override
   public boolean Show()
   {
      // The bar is told only after the base class has changed state. The base result is returned
      // unchanged.
      boolean retVal = super.Show();
      ownerInputMethod.predictionBar.onWindowShown(this);
      return retVal;
   }
   @Override
   public boolean Hide()
   {
      boolean retVal = super.Hide();
      ownerInputMethod.predictionBar.onWindowHidden(this);
      return retVal;
   }
   @Override
   public void AppearNormal()
   {
      super.AppearNormal();
      ownerInputMethod.predictionBar.onWindowNormal(this);
   }
   @Override
   public void AppearHighlighted()
   {
      super.AppearHighlighted();
      ownerInputMethod.predictionBar.onWindowHighlighted(this);
   }
   @Override
   public void AppearSelected()
   {
      super.AppearSelected();
      ownerInputMethod.predictionBar.onWindowSelected(this);
   }
   static public native boolean Initialize(long nativeHandle, zInputMethod inputMethod);
   static public native void Terminate(long nativeHandle);
}
