/*
 * Wraps one suggestion slot: it keeps the slot's appearance (hidden, normal, highlighted or
 * selected) in Java and asks native code for the slot's ID and text using the slotIndex from
 * zjgWindow.
 */
package com.welnolio.im.android.touch;

import android.graphics.Rect;

/**
 * JNI wrapper class for the native suggestion window object.
 */
public class zjgSuggestionWindow extends zjgWindow
{
	protected final int appearanceHidden = 0;
	protected final int appearanceNormal = 1;
	protected final int appearanceHighlighted = 2;
	protected final int appearanceSelected = 3;
	
	/**
	 * Starts hidden; the Appear* methods change it and the IsAppearing* methods test it.
	 */
	protected int appearance = appearanceHidden;
	
	public zjgSuggestionWindow(int slotIndex, zInputMethod inputMethod)
	{
		super(slotIndex, inputMethod);
	}
	
	private native int ID(long handle, int slotIndex);
	public static native boolean Initialize(long handle);
	private native String Text(long handle, int slotIndex);
	public static native void Terminate(long handle);
	
	public void AppearHighlighted() {
		appearance = appearanceHighlighted;
	}
	
	public void AppearNormal() {
		appearance = appearanceNormal;
	}

	public void AppearSelected() {
		appearance = appearanceSelected;
	}

	public int ID(long handle)
	{
		return ID(handle, slotIndex);
	}
	
	public boolean IsAppearingHighlighted() {
		return appearance == appearanceHighlighted;
	}
	
	public boolean IsAppearingNormal() {
		return appearance == appearanceNormal;
	}

	public boolean IsAppearingSelected() {
		return appearance == appearanceSelected;
	}

	public Rect RequiredRectangle(String text, Rect rect)
	{
		return new Rect(0, 0, 0, 0);
	}
	
	public String Text(long handle) {
		// Any exception from the native lookup yields an empty string instead of propagating.
		try {
			return Text(handle, slotIndex);
		} catch (Exception e) {
			return new String();
		}
	}
}
