/*
 * Tracks one window slot, identified by its index, with a visibility flag, and asks the native
 * side for its screen rectangle. Show and Hide only change the flag and always return true.
 */
package com.welnolio.im.android.touch;

import android.graphics.Rect;

public class zjgWindow
{
  protected int slotIndex;
  protected boolean visible = false;
  protected zInputMethod inputMethod;

  ///////////////////////////////////////////////////////////////////////////////
  public native static boolean Initialize(long nativeContext);
  public native static void Terminate(long nativeContext);
  protected native Rect RectangleScreenCoordinates(long nativeContext, int slotIndex);

  ///////////////////////////////////////////////////////////////////////////////
  public zjgWindow(int slot, zInputMethod inputMethod)
  {
     this.inputMethod = inputMethod;
     slotIndex = slot;
     visible = false;
  }

  ///////////////////////////////////////////////////////////////////////////////
  public void Destroy(){} 
  public boolean Show()
  {
     visible = true;
     return true;
  }
  public boolean Hide()
  {
     visible = false;
     return true;
  }
  public boolean IsShowing()
  {
     return visible;
  }

  ///////////////////////////////////////////////////////////////////////////////
  public Rect RectangleScreenCoordinates(long nativeContext)
  {
     Rect rect; 

     try 
     {
        // The native lookup is keyed by this window's slot. Any exception gives an empty rectangle
        // instead of propagating.
        rect = RectangleScreenCoordinates(nativeContext, slotIndex);
     }
     catch(Exception ex)
     {
         rect = new Rect();
     }
     return rect;
  }

  ///////////////////////////////////////////////////////////////////////////////
  public int SlotIndex()
  {
    // Fixed at construction; this is the key used for the native rectangle lookup.
    return slotIndex;
  }
}
