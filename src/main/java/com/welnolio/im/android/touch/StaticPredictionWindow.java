/*
 * A prediction window whose ID, text and rectangle are fixed. Each getter ignores the handle it
 * receives, and the base is built from -1 and null.
 */
package com.welnolio.im.android.touch;

import android.graphics.Rect;

public class StaticPredictionWindow extends zjgPredictionWindow
{
   private int predictionId;
   private String text;
   private Rect rectangle;

   public StaticPredictionWindow(int id, String text)
   {
      super(-1, null);

      this.predictionId = id;
      this.text = text;
      this.rectangle = new Rect();
   }

   @Override
   public int ID(long handle)
   {
      return predictionId;
   }

   @Override
   public Rect RectangleScreenCoordinates(long handle)
   {
      return rectangle;
   }

   @Override
   public String Text(long handle)
   {
      return text;
   }

   public void setRectangle(Rect rectangle)
   {
      // Copies the coordinates into the window's own Rect, so later changes to the argument do not
      // reach this window.
      this.rectangle.set(rectangle);
   }
}
