/*
 * Keeps a process-wide set of windows that is backed by a WeakHashMap, so registering a window
 * never keeps it from being collected.
 */
package com.welnolio.im.android.touch;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Every window the engine creates registers here on construction.
 */
public class WindowRegistry
{
	public static final WindowRegistry instance = new WindowRegistry();

	/** Held weakly: a window the engine has let go of leaves the registry with it. */
	private final Set<BaseWindow> windows = Collections.newSetFromMap(new WeakHashMap<BaseWindow, Boolean>());

	public void register(BaseWindow window)
	{
		// Adding the same window twice leaves a single entry.
		windows.add(window);
	}
}
