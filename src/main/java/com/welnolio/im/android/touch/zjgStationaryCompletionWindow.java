/*
 * Suggestion window whose look and visibility are mirrored in the input method's suggestions bar
 * view. Every override runs the superclass behaviour and then updates the bar. The window
 * registers with the bar when it is built and unregisters before being destroyed. Its size comes
 * from the bar rather than from the default rectangle.
 */
package com.welnolio.im.android.touch;

import android.graphics.Rect;

public class zjgStationaryCompletionWindow extends zjgSuggestionWindow
{
	public static native boolean Initialize(long nativeHandle, zInputMethod inputMethod);
	public static native void Terminate(long nativeHandle);
	
	@Override
	public void AppearHighlighted()
	{
		super.AppearHighlighted();

		inputMethod.suggestionsBarView.showWindowHighlighted(this);
	}
	
	@Override
	public void AppearNormal()
	{
		super.AppearNormal();

		inputMethod.suggestionsBarView.showWindowNormal(this);
	}

	@Override
	public void AppearSelected()
	{
		super.AppearSelected();
		
		inputMethod.suggestionsBarView.showWindowSelected(this);
	}

	@Override
	public void Destroy()
	{
		// Unregisters before super.Destroy, so the bar never keeps a destroyed window.
		inputMethod.suggestionsBarView.unregisterWindow(this);
		
		super.Destroy();
	}
	
	@Override
	public boolean Hide()
	{
		boolean r = super.Hide();
		
		inputMethod.suggestionsBarView.hideWindow(this);
		
		return r;
	}

	@Override
	public Rect RequiredRectangle(String characters, Rect defaultRectangle)
	{
		// The default rectangle is ignored; the bar alone decides the space needed for these
		// characters.
		return inputMethod.suggestionsBarView.requiredRectangle(characters);
	}

	@Override
	public boolean Show()
	{
		boolean r = super.Show();
		
		inputMethod.suggestionsBarView.showWindow(this);
		
		return r;
	}

	public zjgStationaryCompletionWindow(int slot, zInputMethod theInputMethod)
	{
		super(slot, theInputMethod);
	
		inputMethod.suggestionsBarView.registerWindow(this);
	}
}
