/*
 * Adds nothing to BaseWindow, and construction registers it the same way.
 */
package com.welnolio.im.android.touch;

public class DefaultTouchWindow extends BaseWindow
{
   public DefaultTouchWindow(int id, zInputMethod inputMethod)
   {
      super(id, inputMethod);

   }
}
