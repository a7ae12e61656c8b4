/*
 * A window base class that registers each new instance with WindowRegistry.instance and ignores
 * any exception that registration throws.
 */
package com.welnolio.im.android.touch;

import android.graphics.Point;

public class BaseWindow extends zjgWindow
{
   public BaseWindow(int id, zInputMethod inputMethod)
   {
      super(id, inputMethod);

      try
      {
         WindowRegistry.instance.register(this);
      }
      catch (Exception e)
      {
      }
   }

   public void TrackMovement(Point point)
   {
   }
}
