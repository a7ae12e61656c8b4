/*
 * Declares a window built on BaseWindow from a slot and an input method. It has static native
 * Initialize and Terminate hooks that take a native context handle, and an inner view that keeps a
 * keyboard view and a current position point.
 */
package com.welnolio.im.android.touch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

public class zjgKeyboardAreaWindow extends BaseWindow {
    static public native boolean Initialize(long context);
    static public native void Terminate(long context);
    protected class PositionMarkerView extends View {
        zKeyboardView keyboardView;

        public PositionMarkerView(Context context, zKeyboardView keyboardView) {
            super(context);
            this.keyboardView = keyboardView;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
        }

        /**
         * Only stores the point; nothing here triggers a redraw, and onDraw adds nothing to the
         * base View drawing.
         */
        void setCurrentPosition(Point position) {
            this.position = position;
        }

        Point position;
    }
    protected PositionMarkerView positionView;

    public zjgKeyboardAreaWindow(int slot, zInputMethod inputMethod) {
        super(slot, inputMethod);
    }

    @Override
    public void Destroy() {
        super.Destroy();
    }
}
