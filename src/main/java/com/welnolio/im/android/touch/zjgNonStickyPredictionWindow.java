package com.welnolio.im.android.touch;

/**
 * Registered with the suggestions bar by zjgStationaryCompletionWindow, like every completion.
 */
public class zjgNonStickyPredictionWindow extends zjgCompletionWindow {
    public zjgNonStickyPredictionWindow(int code, zInputMethod _IME) {
        super(code, _IME, false);
    }

    static public native boolean Initialize(long context, zInputMethod _IME);

    static public native void Terminate(long context);
}
