/*
 * Declares native Initialize and Terminate calls, each taking a native context handle.
 */
package com.welnolio.im.android.touch;

public class zjgMemory {
    public native boolean Initialize(long context);
    public native void Terminate(long context);
}
