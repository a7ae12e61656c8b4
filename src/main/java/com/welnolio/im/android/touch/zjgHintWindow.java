package com.welnolio.im.android.touch;

import android.graphics.drawable.Drawable;

/**
 * A suggestion shown as a hint on the key that types its next character. zKeyboardView draws it:
 * the text from the current character on is bold, and drawable is its background.
 */
public class zjgHintWindow extends zjgSuggestionWindow
{
	public boolean enabled = true;
	public Drawable drawable;
	public int anchorLeft;

	public zjgHintWindow(int slot, zInputMethod inputMethod)
	{
		super(slot, inputMethod);
	}

	private native int IndexCurrentCharacter(long handle, int slotIndex);

	/**
	 * The index of the hint's next character in its text, 0 when there is none.
	 */
	public int IndexCurrentCharacter(long handle)
	{
		return IndexCurrentCharacter(handle, slotIndex);
	}
}
