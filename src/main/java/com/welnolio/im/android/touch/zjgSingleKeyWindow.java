/*
 * Window for a single key in the suggestions matrix. It mirrors its visibility and its normal,
 * highlighted or selected look into the input method's matrix view and tracks that look in
 * appearance. Show and Hide add or remove the window from the view only when visibility really
 * changes. Movement tracking highlights it once per display cycle.
 */
package com.welnolio.im.android.touch;

import android.graphics.Point;
import android.graphics.Rect;

public class zjgSingleKeyWindow extends BaseWindow
{
	protected final int stateNone = 0;
	protected final int stateNormal = 1;
	protected final int stateHighlighted = 2;
	protected final int stateSelected = 3;
	
	/**
	 * One of the four state constants; stays stateNone until an Appear method runs.
	 */
	protected int appearance = stateNone;
	protected boolean highlighted = false;
	protected Rect bounds = null;
	
	public static native boolean Initialize(long nativeHandle, zInputMethod inputMethod);
	public static native void Terminate(long nativeHandle);
	private native String Text(long nativeHandle, int slot);

	/** The completion the window offers in the matrix, which the matrix view draws. */
	public String Text(long nativeHandle)
	{
		return Text(nativeHandle, slotIndex);
	}

	public void AppearHighlighted()
	{
		try
		{
			appearance = stateHighlighted;
			inputMethod.suggestionsMatrixView.showKeyWindowHighlighted(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void AppearNormal()
	{
		try
		{
			appearance = stateNormal;
			if (inputMethod.suggestionsMatrixView != null)
			{
				inputMethod.suggestionsMatrixView.showKeyWindowNormal(this);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void AppearSelected()
	{
		try
		{
			appearance = stateSelected;
			inputMethod.suggestionsMatrixView.showKeyWindowSelected(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean Hide()
	{
		// Captured before super.Hide, which can change visible, so removal from the view happens
		// only on a real visible-to-hidden change.
		boolean wasVisible = visible;
		
		boolean result = super.Hide();
		
		if (wasVisible)
		{
			inputMethod.suggestionsMatrixView.removeKeyWindow(this);
		}
		
		// Reset so the next shown cycle highlights again on the first movement.
		highlighted = false;
		
		return result;
	}
	
	public boolean IsAppearingHighlighted()
	{
		return (appearance == stateHighlighted);
	}
	public boolean IsAppearingNormal()
	{
		return (appearance == stateNormal);
	}
	public boolean IsAppearingSelected()
	{
		return (appearance == stateSelected);
	}
	
	/**
	 * The rectangle argument is not filled in; the method asks the matrix view to prepare the
	 * current key label. It returns false when there is no matrix view or no label.
	 */
	public boolean RequiredRectangle(Rect rectangle)
	{
		if (inputMethod.suggestionsMatrixView != null)
		{
			String keyCharacterLowerCase = inputMethod.keyLabel();
			
			if (keyCharacterLowerCase != null)
			{
				inputMethod.suggestionsMatrixView.prepareKey(keyCharacterLowerCase);
				
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public boolean Show()
	{
		if (!visible)
		{
			inputMethod.suggestionsMatrixView.addKeyWindow(this);
		}
		
		return super.Show();
	}
	
	@Override
	public void TrackMovement(Point point)
	{
		super.TrackMovement(point);
		
		// Highlights only on the first movement after a Hide, not on every tracked point.
		if (!highlighted)
		{
			AppearHighlighted();
			
			highlighted = true;
		}
	}
	
	public zjgSingleKeyWindow(int slot, zInputMethod theInputMethod)
	{
		super(slot, theInputMethod);
	}
}
