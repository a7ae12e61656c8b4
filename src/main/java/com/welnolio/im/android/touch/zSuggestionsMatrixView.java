/*
 * Displays the engine's per-key suggestion windows as a column under a heading cell that shows the
 * held key's label. Adding or removing a window recomputes contentRect as the union of the
 * windows' rectangles plus the heading, shows or hides the view, and asks the parent for a new
 * layout. Style changes only redraw. Cells are drawn top to bottom in the order the windows were
 * added, each at the height of the last window measured.
 */
package com.welnolio.im.android.touch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;

/**
 * The matrix of suggestions shown over the keyboard while a key is held: a heading with the key's
 * label and one cell per zjgSingleKeyWindow, each at the window's rectangle. zKeyboardView holds it
 * as a child and lays it out from its content rectangle (keyboard view coordinates) and padding
 * (none: each cell is drawn where the engine hit-tests its window).
 */
public class zSuggestionsMatrixView extends View
{
	/**
	 * In keyboard-view coordinates; the parent reads it through getContentRect after each update
	 * to place this child.
	 */
	protected final Rect contentRect = new Rect();
	protected int paddingX;
	protected int paddingY;

	private final zInputMethod inputMethod;
	private final ArrayList<zjgSingleKeyWindow> windows = new ArrayList<zjgSingleKeyWindow>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String keyLabel = "";
	private int cellHeight;

	public zSuggestionsMatrixView(Context context, zInputMethod inputMethod)
	{
		super(context);
		this.inputMethod = inputMethod;
		setVisibility(View.GONE);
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

	/** The label of the held key, the matrix's heading. */
	public void prepareKey(String label)
	{
		keyLabel = label;
	}

	public void addKeyWindow(zjgSingleKeyWindow window)
	{
		windows.add(window);
		update();
	}

	public void removeKeyWindow(zjgSingleKeyWindow window)
	{
		windows.remove(window);
		update();
	}

	public void showKeyWindowNormal(zjgSingleKeyWindow window)
	{
		invalidate();
	}

	public void showKeyWindowHighlighted(zjgSingleKeyWindow window)
	{
		invalidate();
	}

	public void showKeyWindowSelected(zjgSingleKeyWindow window)
	{
		invalidate();
	}

	/** The cells' rectangles in key coordinates, a heading cell above them, moved below the handles. */
	private void update()
	{
		// Starts empty so the union covers only the current windows; because Rect.union takes the
		// other rectangle whole when this one is empty, the first window sets the bounds.
		contentRect.setEmpty();
		for (zjgSingleKeyWindow window : windows)
		{
			Rect rect = window.RectangleScreenCoordinates(inputMethod.glue.handle());
			// Every cell takes the height of the last window read, so drawing relies on all
			// windows being equally tall.
			cellHeight = rect.height();
			contentRect.union(rect);
		}
		// Makes room for the heading. Three 60 px windows spanning y 300 to 480 give a content
		// rectangle from 240 to 480, which holds four cells.
		contentRect.top -= cellHeight;
		// Moves the rectangle down by the strip height, because in the view the keys, and so the
		// windows, lie below the strip of handles.
		contentRect.offset(0, inputMethod.stripHeight());
		setVisibility(windows.isEmpty() ? View.GONE : View.VISIBLE);
		if (getParent() != null)
			getParent().requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec)
	{
		setMeasuredDimension(contentRect.width() + 2 * paddingX, contentRect.height() + 2 * paddingY);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		KeyboardTheme theme = inputMethod.theme;
		// The first cell is the heading at the top; the loop moves the cell down one cellHeight
		// before drawing each window.
		Rect cell = new Rect(paddingX, paddingY, getWidth() - paddingX, paddingY + cellHeight);
		paint.setColor(Color.WHITE);
		// A white fill under everything, so cells whose theme background is null still sit on an
		// opaque surface.
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		paint.setTextSize(cellHeight * 0.5f);
		drawCell(canvas, cell, keyLabel, theme.matrixKeyTextColor, theme.matrixBackgroundNormal);
		for (zjgSingleKeyWindow window : windows)
		{
			cell.offset(0, cellHeight);
			// Windows that appear highlighted are drawn exactly like selected ones.
			boolean selected = window.IsAppearingSelected() || window.IsAppearingHighlighted();
			int color = selected ? theme.matrixSelectedTextColor : theme.matrixNormalTextColor;
			if (selected)
			{
				paint.setColor(theme.matrixPinnedTextColor);
				canvas.drawRect(cell, paint);
			}
			drawCell(canvas, cell, window.Text(inputMethod.glue.handle()), color,
					selected ? theme.matrixBackgroundSelected : theme.matrixBackgroundNormal);
			Drawable line = theme.matrixHorizontalSeparator;
			if (line != null)
			{
				// Draws the separator along the top edge of each window cell, dividing it from the
				// cell above.
				line.setBounds(cell.left, cell.top, cell.right, cell.top + line.getIntrinsicHeight());
				line.draw(canvas);
			}
		}
	}

	private void drawCell(Canvas canvas, Rect cell, String text, int color, Drawable background)
	{
		if (background != null)
		{
			background.setBounds(cell);
			background.draw(canvas);
		}
		paint.setColor(color);
		float baseline = cell.exactCenterY() - (paint.ascent() + paint.descent()) / 2;
		// Centres the text horizontally by starting it half its measured width to the left of the
		// cell's centre.
		canvas.drawText(text, cell.exactCenterX() - paint.measureText(text) / 2, baseline, paint);
	}
}
