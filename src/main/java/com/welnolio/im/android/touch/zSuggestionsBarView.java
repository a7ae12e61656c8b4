/*
 * Draws the engine's suggestion windows in a bar of rows and forwards the bar's touches to
 * zInputMethod. Windows register once; after that the engine's show, hide and style calls only
 * invalidate the view. Drawing then asks each window whether it is showing and how it appears.
 * onMeasure computes the row height from the keyboard view's height, so requiredRectangle and
 * onDraw depend on a measure pass having run. Each touch down posts a long-press Runnable, which
 * an up or cancel removes.
 */
package com.welnolio.im.android.touch;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.LinkedHashSet;

/**
 * The suggestions bar above the keyboard: one or more rows in which the engine places its
 * completion and prediction windows (zjgStationaryCompletionWindow, zjgPredictionWindow,
 * zjgNonStickyPredictionWindow). A window's rectangle is in key coordinates, above the keys; the bar
 * draws it shifted by zInputMethod.predictionSuggestionsArea().top and hands its touches to the
 * input method as if they were on the keyboard view below it. A row is a seventh of the keyboard's
 * height, as zKeyboardView.computeHeight counts it. A word held for the long-press time is removed
 * instead of chosen: the engine no longer suggests it.
 */
public class zSuggestionsBarView extends View
{
	private final zInputMethod inputMethod;
	/**
	 * Keeps insertion order and holds no duplicates: registering a window twice keeps its first
	 * place, and shownWindows follows this order.
	 */
	private final LinkedHashSet<zjgSuggestionWindow> windows = new LinkedHashSet<zjgSuggestionWindow>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int rows = 1;
	private int rowHeight;
	/**
	 * Runs only if the finger is still down after the long-press timeout. It removes the word of
	 * the first showing window that appears selected, then cancels the touch so the following up
	 * inserts nothing.
	 */
	private final Runnable removeHeldWord = new Runnable()
	{
		public void run()
		{
			long handle = inputMethod.glue.handle();
			// the engine shows the word under the finger selected; taken back, the touch chooses nothing
			for (zjgSuggestionWindow window : shownWindows())
				if (window.IsAppearingSelected())
				{
					inputMethod.miscellaneous.OnRemoveSuggestion(handle, window.Text(handle));
					inputMethod.statistics.SuggestionRemoved();
					inputMethod.touchInput.OnCancel(handle);
					return;
				}
		}
	};

	public zSuggestionsBarView(zInputMethod inputMethod, KeyboardTheme theme)
	{
		super(inputMethod);
		this.inputMethod = inputMethod;
		setBackground(theme.barBackground);
	}

	/** The number of rows; 0 takes the bar away. */
	public void setRows(int rows)
	{
		this.rows = rows;
		// GONE rather than INVISIBLE so a zero-row bar takes no room; with 0 rows onMeasure also
		// gives a height of 0.
		setVisibility(rows > 0 ? View.VISIBLE : View.GONE);
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec)
	{
		// Integer division. A keyboard 700 px high gives rows of 100 px, so 2 rows make the bar
		// 200 px tall and the text 50 px.
		rowHeight = inputMethod.keyboardView.measureKeyboardHeight() / 7;
		paint.setTextSize(rowHeight * 0.5f);
		setMeasuredDimension(MeasureSpec.getSize(widthSpec), rows * rowHeight);
	}

	public void registerWindow(zjgSuggestionWindow window)
	{
		windows.add(window);
	}

	public void unregisterWindow(zjgSuggestionWindow window)
	{
		windows.remove(window);
		invalidate();
	}

	public void showWindow(zjgSuggestionWindow window)
	{
		invalidate();
	}

	public void hideWindow(zjgSuggestionWindow window)
	{
		invalidate();
	}

	public void showWindowNormal(zjgSuggestionWindow window)
	{
		invalidate();
	}

	public void showWindowHighlighted(zjgSuggestionWindow window)
	{
		invalidate();
	}

	public void showWindowSelected(zjgSuggestionWindow window)
	{
		invalidate();
	}

	/** A row high and as wide as the text with a margin of a third of a row on each side. */
	public Rect requiredRectangle(String text)
	{
		// With rowHeight 100 the margin is 100 / 3 = 33 px on each side, so a word 120 px wide
		// needs a 186 by 100 rectangle.
		return new Rect(0, 0, (int) paint.measureText(text) + 2 * (rowHeight / 3), rowHeight);
	}

	/** The windows the bar shows, in the order they were made. */
	public java.util.List<zjgSuggestionWindow> shownWindows()
	{
		java.util.ArrayList<zjgSuggestionWindow> shown = new java.util.ArrayList<zjgSuggestionWindow>();
		for (zjgSuggestionWindow window : windows)
			if (window.IsShowing())
				shown.add(window);
		return shown;
	}

	/** Where a window lies in this view. */
	public Rect windowRect(zjgSuggestionWindow window)
	{
		// The window's rectangle is in the engine's key coordinates. Moving it up by the area's
		// top brings it into this view; with no area the rectangle is used unchanged.
		Rect rect = window.RectangleScreenCoordinates(inputMethod.glue.handle());
		Rect area = inputMethod.predictionSuggestionsArea();
		if (area != null)
			rect.offset(0, -area.top);
		return rect;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		KeyboardTheme theme = inputMethod.theme;
		long handle = inputMethod.glue.handle();
		Drawable separator = theme.barSeparatorImage;
		for (zjgSuggestionWindow window : shownWindows())
		{
			Rect rect = windowRect(window);
			int color = theme.normalTextColor;
			if (window.IsAppearingSelected())
			{
				color = theme.selectedTextColor;
				if (theme.barItemBackground != null)
				{
					theme.barItemBackground.setBounds(rect);
					theme.barItemBackground.draw(canvas);
				}
			}
			else if (window.IsAppearingHighlighted())
				color = theme.mostProbableTextColor;
			paint.setColor(color);
			// Centres the text vertically. Ascent is negative, so subtracting half of ascent plus
			// descent puts the middle of the glyphs on the rectangle's middle.
			float baseline = rect.exactCenterY() - (paint.ascent() + paint.descent()) / 2;
			canvas.drawText(window.Text(handle), rect.left + rowHeight / 3, baseline, paint);
			if (separator != null)
			{
				// The separator sits inside the window against its right edge, at its intrinsic
				// width and the window's full height.
				separator.setBounds(rect.right - separator.getIntrinsicWidth(), rect.top, rect.right, rect.bottom);
				separator.draw(canvas);
			}
		}
	}

	/** Touches go to the input method in the keyboard view's coordinates, which start below the bar. */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Subtracting the bar's height gives keyboard-view coordinates. On a 100 px bar, y 40
		// becomes -60, above the keys, which is where the engine places the windows.
		int x = (int) event.getX(), y = (int) event.getY() - getHeight();
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			inputMethod.touchDown(x, y, event.getEventTime());
			// Paired with removeCallbacks on up and cancel. A move does not remove it, so a drag
			// held long enough still removes the word.
			postDelayed(removeHeldWord, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_MOVE:
			inputMethod.touchMove(x, y, event.getEventTime());
			break;
		case MotionEvent.ACTION_UP:
			removeCallbacks(removeHeldWord);
			inputMethod.touchUp(x, y, event.getEventTime());
			break;
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(removeHeldWord);
			inputMethod.releaseCurrentKey();
			break;
		}
		// Always consumes the event so the bar keeps receiving the rest of the gesture.
		return true;
	}
}
