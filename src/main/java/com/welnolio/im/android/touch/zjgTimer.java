/*
 * Pairs a native timer handle with the input method's context handle, captured at construction.
 * Start and Stop hand scheduling to the input method and report true, and OnTimeout passes both
 * handles to native code.
 */
package com.welnolio.im.android.touch;

/**
 * JNI wrapper class for the native timer object.
 */
public class zjgTimer
{
	protected long timerHandle;
	private zInputMethod inputMethod;
	private long contextHandle;
	
	public zjgTimer
	(long timer_handle, zInputMethod im)
	{
		this.timerHandle = timer_handle;
		this.inputMethod = im;
		contextHandle = im.glue.handle();
	}
	
	public static native boolean Initialize(long handle, zInputMethod input_method);
	public static native void Terminate(long handle);

	public void OnTimeout() {
		OnTimeout(contextHandle, timerHandle);
	}
	
	protected native void OnTimeout(long context_handle, long timer_handle);
	
	public boolean Start(int ticksToReachZero) {
		inputMethod.scheduleTimer(this, ticksToReachZero);
		return true;
	}
	
	public boolean Stop() {
		inputMethod.cancelTimer(this);
		return true;
	}
}
