/*
 * Bundles native notifications, each given a native context handle, with a Java-side flag that
 * records whether the core has finished initializing and a helper that turns a throwable's stack
 * trace into text. The flag starts false in the constructor, and only OnCoreInitialized sets it.
 * Nothing here clears it, so IsCoreInitialized reports true from that call onward.
 */
package com.welnolio.im.android.touch;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class zjgMiscellaneous {
    private zInputMethod inputMethod = null;
    private boolean coreInitialized = false;

    public zjgMiscellaneous(zInputMethod inputMethod) {
        this.inputMethod = inputMethod;
        coreInitialized = false;
    }

    public native boolean Initialize(long context);
    public native void Terminate(long context);
    public native void OnFocusLost(long context);
    public native void OnShowUIParts(long context);
    public native void OnHideUIParts(long context);
    public native void OnMovedUIParts(long context);
    public native void OnDisplayAreaChanged(long context);
    public native void OnInvalidateSuggestions(long context);
    public native void OnEnableBackgroundWork(long context);
    public native void OnDisableBackgroundWork(long context);
    public native void OnDatabasesChanged(long context);
    public native void OnUnloadDatabases(long context);
    public native void OnExternalWordEntered(long context);
    public native void OnRemoveSuggestion(long context, String word);

    /**
     * Prints the trace, including any cause chain, into an in-memory writer and returns the whole
     * text.
     */
    static public String GetCallstackString(Throwable e)
    {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        return result.toString();
    }

    public boolean IsCoreInitialized()
    {
        return coreInitialized;
    }

    public void OnCoreInitialized()
    {
        coreInitialized = true;
    }
}
