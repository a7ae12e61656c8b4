package com.welnolio.im.android.touch;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

/**
 * The matrix of suggestions shown over the keyboard; zKeyboardView lays it out from its content
 * rectangle and padding.
 */
public class zSuggestionsMatrixView extends View
{
	protected final Rect contentRect = new Rect();
	protected int paddingX;
	protected int paddingY;

	public zSuggestionsMatrixView(Context context)
	{
		super(context);
	}

	public Rect getContentRect()
	{
		return contentRect;
	}

	public int getPaddingX()
	{
		return paddingX;
	}

	public int getPaddingY()
	{
		return paddingY;
	}
}
