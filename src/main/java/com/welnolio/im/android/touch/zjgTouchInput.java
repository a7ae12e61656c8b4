package com.welnolio.im.android.touch;

/**
 * JNI wrapper class for the native touch input object.
 */
public class zjgTouchInput
{
	public native boolean Initialize(long handle);
	/**
	 * A cancel carries no position. The other events carry coordinates and their event ticks.
	 */
	public native void OnCancel(long handle);
	public native void OnDown(long handle, int x, int y, long event_ticks);
	public native void OnMove(long handle, int x, int y, long event_ticks);
	public native void OnUp(long handle, int x, int y, long event_ticks);
	public native void Terminate(long handle);
}
