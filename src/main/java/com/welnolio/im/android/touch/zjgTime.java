package com.welnolio.im.android.touch;

/**
 * JNI wrapper class for the native time object.
 */
public class zjgTime
{
	/**
	 * Both calls take the native handle. This class holds no state of its own.
	 */
	public native boolean Initialize(long handle);
	public native void Terminate(long handle);
}
