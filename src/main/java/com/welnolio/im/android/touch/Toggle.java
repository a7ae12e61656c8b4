/*
 * Holds a mutable on/off flag that is off by default. enable, disable and setEnabled change it and
 * return the same Toggle, so calls can be chained; for example, new Toggle().enable().isEnabled()
 * gives true.
 */
package com.welnolio.im.android.touch;

public class Toggle
{
   private boolean enabled;

   public Toggle()
   {
      this(false);
   }

   public Toggle(boolean enabled)
   {
      this.enabled = enabled;
   }

   ////////////////////////////////////////////////////////////////////////////////////////
   // Public Methods
   ////////////////////////////////////////////////////////////////////////////////////////
   public Toggle disable()
   {
      return setEnabled(false);
   }

   public Toggle enable()
   {
      return setEnabled(true);
   }

   public Toggle setEnabled(boolean enabled)
   {
      this.enabled = enabled;
      return this;
   }

   public boolean isEnabled()
   {
      return enabled;
   }
}
