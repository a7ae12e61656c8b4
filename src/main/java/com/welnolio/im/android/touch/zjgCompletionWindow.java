package com.welnolio.im.android.touch;

/**
 * A completion shown in the suggestions bar like the stationary one. A sticky window stays until
 * the engine takes it away; a non-sticky one also goes at the next touch on the keyboard.
 */
public class zjgCompletionWindow extends zjgStationaryCompletionWindow
{
	protected final boolean sticky;

	public zjgCompletionWindow(int slot, zInputMethod inputMethod, boolean sticky)
	{
		super(slot, inputMethod);
		this.sticky = sticky;
	}
}
