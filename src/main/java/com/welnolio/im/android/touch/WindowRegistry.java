package com.welnolio.im.android.touch;

import java.util.ArrayList;

/**
 * Every window the engine creates registers here on construction.
 */
public class WindowRegistry
{
	public static final WindowRegistry instance = new WindowRegistry();

	private final ArrayList<BaseWindow> windows = new ArrayList<BaseWindow>();

	public void register(BaseWindow window)
	{
		windows.add(window);
	}
}
