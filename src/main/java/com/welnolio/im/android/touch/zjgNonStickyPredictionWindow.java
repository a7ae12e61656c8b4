/*
 * Creates a completion window, passing false as the base constructor's third argument, that
 * registers itself with the input method's suggestions bar when built and unregisters before the
 * base teardown in Destroy. Any exception from either call is swallowed, including the one thrown
 * when suggestionsBarView is null.
 */
package com.welnolio.im.android.touch;

public class zjgNonStickyPredictionWindow extends zjgCompletionWindow {
    public zjgNonStickyPredictionWindow(int slot, zInputMethod inputMethod) {
        super(slot, inputMethod, false);

        try {
            inputMethod.suggestionsBarView.registerWindow(this);
        } catch (Exception e) {
        }
    }

    static public native boolean Initialize(long context, zInputMethod inputMethod);

    static public native void Terminate(long context);

    @Override
    public void Destroy() {
        try {
            inputMethod.suggestionsBarView.unregisterWindow(this);
        } catch (Exception e) {
        }
        super.Destroy();
    }
}
