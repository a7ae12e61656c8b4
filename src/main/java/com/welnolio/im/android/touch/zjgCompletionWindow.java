/*
 * Makes a completion window on a slot by passing the slot and input method to
 * zjgStationaryCompletionWindow, so it registers and draws the same way.
 */
package com.welnolio.im.android.touch;

/**
 * A completion shown in the suggestions bar like the stationary one, with which it registers. A
 * sticky window stays until the engine takes it away; a non-sticky one the engine also takes away
 * at the next touch on the keyboard.
 */
public class zjgCompletionWindow extends zjgStationaryCompletionWindow
{
	public zjgCompletionWindow(int slot, zInputMethod inputMethod, boolean sticky)
	{
		super(slot, inputMethod);
	}
}
