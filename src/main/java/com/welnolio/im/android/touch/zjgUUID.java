package com.welnolio.im.android.touch;

import java.util.UUID;

/**
 * JNI wrapper class for the native uuid object.
 */
public class zjgUUID
{
	/**
	 * The UUID comes from Java's random generator, not from the native side.
	 */
	public static UUID Create() {
		return UUID.randomUUID();
	}
	public static native boolean Initialize(long handle);
	public static native void Terminate(long handle);
}
