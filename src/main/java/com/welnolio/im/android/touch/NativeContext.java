/*
 * Owns one native handle. The constructor creates it for an input method, handle() hands it to
 * native calls, and destroy() frees it and sets it to 0, so a second destroy does nothing and
 * later callers see 0.
 */
package com.welnolio.im.android.touch;

/**
 * The native engine's context: one handle that every native call of the zjg* classes is given.
 * The engine is created for an input method and destroyed with it.
 */
public class NativeContext
{
	private long nativeHandle;

	public NativeContext(zInputMethod inputMethod)
	{
		nativeHandle = Create(inputMethod);
	}

	public long handle()
	{
		return nativeHandle;
	}

	public void destroy()
	{
		if (nativeHandle != 0)
			Destroy(nativeHandle);
		nativeHandle = 0;
	}

	private static native long Create(zInputMethod inputMethod);
	private static native void Destroy(long handle);
}
