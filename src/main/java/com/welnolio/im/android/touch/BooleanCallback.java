/*
 * Declares a single-method callback through which a refresh request reports whether it succeeded.
 */
package com.welnolio.im.android.touch;

/** The outcome of a request (an inventory refresh), given on the main thread. */
public interface BooleanCallback
{
	void onResult(boolean success);
}
