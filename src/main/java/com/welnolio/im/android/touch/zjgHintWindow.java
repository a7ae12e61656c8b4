/*
 * Ties a native suggestion slot to zKeyboardView's hint drawing. Show adds the hint to the view
 * and activates it before calling the superclass's Show. Hide deactivates it, and Destroy removes
 * it, each touching the view first. RequiredRectangle asks the view to measure the label and
 * stores in anchorLeft where the bold part begins, for use when drawing.
 */
package com.welnolio.im.android.touch;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A suggestion shown as a hint on the key that types its next character. zKeyboardView draws it:
 * the text from the current character on is bold, and drawable is its background. Shown hints are
 * the view's "active" ones: its showHint moves a hint there and hideHint moves it back.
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

	/**
	 * Native lookup by slot; the public overload passes this window's slotIndex.
	 */
	private native int IndexCurrentCharacter(long handle, int slotIndex);

	/**
	 * The index of the hint's next character in its text, 0 when there is none.
	 */
	public int IndexCurrentCharacter(long handle)
	{
		return IndexCurrentCharacter(handle, slotIndex);
	}

	/** The size the keyboard view needs for the text; the bold part starts at anchorLeft. */
	@Override
	public Rect RequiredRectangle(String text, Rect keyRectangle)
	{
		Rect label = inputMethod.keyboardView.measureLabel(text, IndexCurrentCharacter(inputMethod.glue.handle()));
		anchorLeft = label.left;
		// Returns only a size at the origin, taken from label.right and label.bottom; the bold
		// part's start is kept separately in anchorLeft.
		return new Rect(0, 0, label.right, label.bottom);
	}

	@Override
	public boolean Show()
	{
		inputMethod.keyboardView.addHint(this);
		inputMethod.keyboardView.showHint(this);
		inputMethod.keyboardView.invalidate();
		return super.Show();
	}

	@Override
	public boolean Hide()
	{
		inputMethod.keyboardView.hideHint(this);
		inputMethod.keyboardView.invalidate();
		return super.Hide();
	}

	@Override
	public void Destroy()
	{
		inputMethod.keyboardView.removeHint(this);
		super.Destroy();
	}
}
