package com.welnolio.im.android.touch;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceManager;

import com.welnolio.im.android.touch.zKeyboard.zKey;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/*
 * This class operates in two different "modes": a mode where it is used on its 
 * own as a stand-alone component, and a "standard" mode in which it is one of 
 * several components in a full-blown input method.  When the standalone mode is 
 * used, "inputMethod" will be null, and anything which depends on a fully 
 * functioning, valid inputMethod object will need to be disabled. 
 */
public class zKeyboardView extends ViewGroup {

	/*
	 * Delays, in milliseconds.
	 */
	static final long								SHORT_DELAY_MS			= 500L;
	static final long								LONG_DELAY_MS			= 1000L;

	/* 
	 * The largest share of a key's width and height which an unstretched label 
	 * image may cover, when the control is part of an input method and when it 
	 * is a stand-alone component, respectively.  The larger value also limits 
	 * the width of multi-character text labels.
	 */
	static final float								LARGE_LABEL_SCALE		= 0.70f;
	static final float								SMALL_LABEL_SCALE		= 0.50f;

	private int										keyboardHeight;
	private int										startHeight;
	private int										minHeight;
	private int										maxHeight;
	private Point									dragOrigin;
	private RollingAverage							heightTracker;


	private int										hintTextColor;
	private int										badSizeColor;
	private int										arrowColor;
	private int										highlightColor;

	private Drawable								hintBackgroundFocused;
	private Drawable								hintBackgroundDefault;

	private zInputMethod							inputMethod;
	private boolean									isStandalone;

	private zKeyboard								keyboard;
	private boolean									hasDrawn;

	private TextPaint								textPaint;
	private float									labelTextSize;
	private Typeface								normalTypeface;
	private Typeface								boldTypeface;

	private HashSet<zjgHintWindow> 	inactiveHints;
	private HashSet<zjgHintWindow> 	activeHints;


	private boolean									isResizing;
	private boolean									isTopRowTouched;
	private boolean									isOutOfRange;
	
	private boolean									isCollapsing;
	private boolean									isCollapseRequested;

	private Rect									keyRect;
	private Rect									leftHandleRect;
	private Rect									rightHandleRect;
	private Rect									collapseButtonRect;

	private int										topRowHeight;



	private Point									scratchPoint;
	private Rect									scratchRect;
	private Rect									clipRect;



	/* The single touch pointer which is tracked at a time, and its last position */
	private int										activePointerId;
	private Point									lastTouchPoint;


	////////////////////////////////////////////////////////////////////////////
	//
	// Standard constructor definitions, as required by ViewGroup and View.
	//
	////////////////////////////////////////////////////////////////////////////

	public zKeyboardView(Context context) {
		this(context, null, 0, null, null);
	}

	public zKeyboardView(Context context, AttributeSet attrs) {
		this(context, attrs, 0, null, null);
	}

	public zKeyboardView(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, null, null);
	}


	////////////////////////////////////////////////////////////////////////////
	//
	// other standard constructor definitions
	//
	// The zKeyboardView class includes several static methods (like 
	// "clampHeight" and "defaultHeight") which make it possible to compute 
	// appropriate sizes without instantiating an object.
	//
	////////////////////////////////////////////////////////////////////////////

	/*
	 * zKeyboardView(Context, AttributeSet, int, zInputMethod, KeyboardTheme)
	 *
	 * This is the "real" constructor for the object, and it is the only one
	 * which may initialize the data members of the class.  Other constructors
	 * must all eventually resolve to calling this one to ensure that they 
	 * always operate properly.  
	 * 
	 * PARAMETERS
	 * 	context			Required by the ViewGroup base-class.
	 *	attrs			An AttributeSet object, required by the ViewGroup
     *						base-class.
	 *	defStyle		Self-explanatory.
	 *	inputMethod		The instance of zInputMethod which this control is attached
	 *						to.  If the current instance will NOT be attached
	 *						to an input method object, then it is the 
	 *						responsibility of the caller to pass "null" here,
	 *						and to also ensure that the keyboard theme object
	 *						is valid.  In addition to the value here, the
	 *						value of the "isStandalone" data member will be 
	 *						set in this method. 
	 *	theme			An instance of the 'KeyboardTheme' class which will 
	 *						be used to assign values to the theme-specific data 
	 *						members of this object.  If this value is null, 
	 *						then it is assumed that the caller has set up all
	 *						of these values themselves. 
	 *	return value	None.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public zKeyboardView(Context context, AttributeSet attrs, int defStyle, zInputMethod inputMethod, KeyboardTheme theme) {

		super(context, attrs, defStyle);

		//-----------------------------------------------------------------------
		// Initialize all of the basic primitive data-members.
		//-----------------------------------------------------------------------

		this.isStandalone = (inputMethod == null);

		this.inputMethod = inputMethod;
		
		this.hasDrawn = false;

		//-----------------------------------------------------------------------
		// Initialize all of the pointer-based data members with their respective
		// objects.
		//-----------------------------------------------------------------------

		this.keyboardHeight = 0;

		this.scratchPoint = new Point();
		this.scratchRect = new Rect();

		this.keyRect = new Rect();

		this.clipRect = new Rect();

		this.textPaint = new TextPaint();
		this.textPaint.setAntiAlias(true);
		this.textPaint.setStrokeWidth(0);
		this.textPaint.setTextAlign(Paint.Align.LEFT);

		this.inactiveHints = new HashSet<zjgHintWindow>();
		this.activeHints = new HashSet<zjgHintWindow>();

		if (theme != null) {
			/*
			 * If the caller has provided us with a theme object, then we will use it
			 * to initialize the theme-based data members of our object.
			 */
			this.hintTextColor = theme.hintsTextLabelColor;

			this.hintBackgroundFocused = theme.hintUpperBackground;

			this.hintBackgroundDefault = theme.hintLowerBackground;

			this.badSizeColor = theme.badSizeColor;

			this.arrowColor = theme.toggleTextLabelColor;
			this.highlightColor = theme.togglingTopRowColor;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
				setBackground(theme.keyboardBackground);
			else 
				setBackgroundDrawable(theme.keyboardBackground);
		}

		this.isResizing = false;
		this.isTopRowTouched = false;
		this.isOutOfRange = false;

		this.leftHandleRect = new Rect();
		this.rightHandleRect = new Rect();
		this.dragOrigin = new Point(0, 0);
		this.heightTracker = null;
		
		this.topRowHeight = 0;


		this.isCollapseRequested = false;
		this.isCollapsing = false;
		this.collapseButtonRect = new Rect();

		this.normalTypeface = null;
		this.boldTypeface = null;

		this.labelTextSize = (float)0.0;

	}


	/*
	 * zKeyboardView(Context, zInputMethod, KeyboardTheme)
	 *
	 * This constructor passes its parameters on to the constructor which is 
	 * defined above.
	 *
	 * PARAMETERS
	 * 	context			Required by the ViewGroup base-class.
	 *	inputMethod		As in the prior constructor, a reference to the input 
	 *						method object which the custom keyboard control is a
	 *						part of.
	 *					As in the prior constructor, this value may be null if
	 *						necessary, and if so the calling context is 
	 *						responsible for specifying a valid KeyboardTheme
	 *						object instead.
	 *	theme			An instance of the 'KeyboardTheme' class, which will be 
	 *						used by the substituted (i.e. called) constructor to 
	 *						initialize the theme-related data members of this 
	 *						object. 
	 *					If this value is null, then no theme-related values
	 *						will be initialized.
	 *	return value	None - the data members of the object are initialized in
	 *						the overload of 'zKeyboardView' which this one 
 	 *						calls. 
	 */
	public zKeyboardView(Context context, zInputMethod inputMethod, KeyboardTheme theme) {

		//-----------------------------------------------------------------------
		// Invoke the first constructor for the 'zKeyboardView' class.  All of 
		// the object's initialization will take place there.
		//-----------------------------------------------------------------------

		this(context, null, 0, inputMethod, theme);

	}


	//////////////////////////////////////////////////////////////////////////////
	//
	// -------------------------- member functions -----------------------------
	//
	//////////////////////////////////////////////////////////////////////////////


	/*
	 * maxKeyboardHeight
	 *
	 * This method returns the maximum keyboard height.
	 */
	public static int maxKeyboardHeight(zInputMethod inputMethod) {
		zjgScreenMeasures sm = inputMethod.screenMeasures;
		// The maximum leaves 25 mm of screen free. If 25 mm were 400 px on a 2000 px screen, the
		// limit would be 1600.
		return sm.heightPixels - sm.VerticalMillimeters(25);
	}

	/*
	 * minKeyboardHeight
	 *
	 * This method returns the minimum keyboard height.
	 */
	public static int minKeyboardHeight(zInputMethod inputMethod) {
		// The minimum height is 20 mm converted to pixels.
		return inputMethod.screenMeasures.VerticalMillimeters(20);
	}

	/*
	 * defaultHeight
	 *  
	 * This returns the default keyboard heights.
	 *  
	 */
	public static int defaultHeight(zInputMethod inputMethod, zKeyboard keyboard)
	{
		int minKeyboardHeight = minKeyboardHeight(inputMethod);
		int maxKeyboardHeight = maxKeyboardHeight(inputMethod);
		// clampHeight ignores this zero because bResizing is false. It reads the saved height
		// instead, so the result is the saved height when it lies in range.
		int defaultHeight = 0;
		return (clampHeight(inputMethod, keyboard, false, minKeyboardHeight, maxKeyboardHeight, defaultHeight));
		
	}


	/*
	 * computeHeight
	 * 
	 * This computes a default keyboard height.  If the keyboard together with 
	 * the selected number of bars would take more than half of the screen, the 
	 * keyboard height is reduced so that they fit.
	 * 
	 */
	public static int computeHeight(zInputMethod inputMethod, zKeyboard keyboard, boolean bCollapsed)
	{
		zjgScreenMeasures sm = inputMethod.screenMeasures;
		SharedPreferences prefs;
		int heightPixels = sm.heightPixels;
		int barHeight = sm.VerticalMillimeters(45);
		prefs = PreferenceManager.getDefaultSharedPreferences(inputMethod);
		int requestedBars = prefs.getInt("selected_bar_height", 1);
		// The bars add one seventh of a bar height each. With barHeight 500 and one bar the total
		// is 500 + 71 = 571. On a 1000 px screen that exceeds 500, so barHeight becomes 500 / (1 +
		// 1/7) = 437. Only barHeight is returned, not the total.
		int computedHeight = barHeight + ((requestedBars * barHeight) / 7);
		if (computedHeight > heightPixels / 2) {
			barHeight = (int)((heightPixels / 2) / (1 + (requestedBars / 7.0)));
		} else if (barHeight == 0) {
			// A zero millimetre conversion falls back to a third of the screen height.
			barHeight = heightPixels / 3;
		}
		if( null != keyboard && bCollapsed )
		{
			keyboard.SetCollapseTopKeyRow( true );
		}
		return( barHeight );
	}


	/*
	 * clampHeight
	 *  
	 * This returns a constrained Keyboard height.
	 */
	public static int clampHeight(zInputMethod inputMethod, zKeyboard keyboard, boolean bResizing, int minimum, int maximum, int height)
	{
		boolean bKeyCollapse = false;
		if( false == bResizing )
		{
			String pref_key = heightPreferenceKey(inputMethod);
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(inputMethod);
			height = sp.getInt(pref_key, 0);
			// The top row is collapsed on a computed height only while "keyboard_top_row" has
			// never been stored. When bResizing is true, as during a drag, the saved height is
			// skipped and the passed-in height is only range-checked.
			bKeyCollapse = !sp.contains("keyboard_top_row");
		}

		// Zero, the value when nothing is saved for this key, always falls outside the range, so
		// the computed height is used. The computed height is not itself limited to minimum and
		// maximum.
		if (height < minimum || height > maximum)
			height = computeHeight(inputMethod,keyboard,bKeyCollapse);
		return height;
	}



	private static String heightPreferenceKey(zInputMethod inputMethod) {
		String pkg = inputMethod.lastInputPackage();
		int h = inputMethod.screenMeasures.DisplayHeight();
		// Heights are saved separately for each last input package and each display height, so one
		// saved drag does not apply to another app or screen height.
		return "keyboard_height:" + pkg + ":" + h;
	}



	/*
	 * refreshKeys
	 * 	
	 * This refreshes the relevant portion of the view if only individual keys 
	 * are changed
	 */
	private void refreshKeys() {

		// The current key is released first, so its change shows up among the changed keys redrawn
		// below.
		inputMethod.releaseCurrentKey();
		/* if too many keys are changed, refresh the entire view */
		if (keyboard.ManyKeysHaveChangedState()) {
				invalidate();
		} else {
			/* Otherwise refresh just the changed keys */
			HashSet<zKey> changedKeys = keyboard
					.AnyChangedKeys();
			if (changedKeys != null) {
				Iterator<zKey> iter = changedKeys
						.iterator();
				while (iter.hasNext()) {
					zKey nextKey = iter.next();
					// The key frame is copied and shifted by the strip height, so the stored frame
					// stays unchanged.
					Rect invalRect = new Rect(nextKey.m_rcFrameGraphics);
					invalRect.offset(0, topRowHeight);
					invalidate(invalRect);
				}
			}
		}
	}


	/* 
	 * This accepts raw touch event coordinates and uses them to locate touched 
	 * elements and process key presses. 
	 */
	private void handleTouchDown(int cX, int cY, long eventTime)
	{
		Rect hitLeft = new Rect(leftHandleRect);
		Rect hitRight = new Rect(rightHandleRect);
		// The hit areas are wider and taller than the handles: half a width is added on each side,
		// and the height is doubled downward. A 40x30 handle at x 40 accepts touches from x 20 to
		// 100 and y 0 to 60.
		hitLeft.inset(-(hitLeft.width() / 2), 0);
		hitLeft.bottom = hitLeft.top + (hitLeft.height() * 2);
		hitRight.inset(-(hitRight.width() / 2), 0);
		hitRight.bottom = hitRight.top + (hitRight.height() * 2);
		Rect hitCollapse = new Rect(collapseButtonRect);
		hitCollapse.inset(-(hitCollapse.width() / 2), 0);
		hitCollapse.bottom = hitCollapse.top + (hitCollapse.height() * 2);
		if (hitLeft.contains(cX, cY) || hitRight.contains(cX, cY)) {
			isTopRowTouched = true;
			// The drag origin is stored relative to the bottom edge (cY minus height).
			// handleTouchMove measures the same quantity, so a change of height does not count as
			// finger movement. For a touch at y 20 on a 600 px view, the origin is -580; a later
			// touch at -80 with height 600 gives delta -100 and a target height of 700.
			dragOrigin = new Point(cX, cY - this.getHeight());
			startHeight = getHeight();

			// The tracker is seeded with the starting height before any movement.
			heightTracker = new RollingAverage(10);
			heightTracker.add(startHeight);

			inputMethod.postBeginResize();
			invalidate();
		} else if (keyboard.CollapseableTopKeyRow()
				&& hitCollapse.contains(cX, cY)) {
			isCollapsing = true;
			inputMethod.postToggleTopRow();
			invalidate();
		}
		/*
		 * This is where we send the actual touch event to the keyboard logic
		 * for processing.
		 */
		inputMethod.touchDown(cX, cY, eventTime);
		if (keyboard.ManyKeysHaveChangedState()) {
				/* If too many keys are changed, refresh the entire view */
				invalidate();
		} else {
			/* Otherwise refresh just the changed keys */
			HashSet<zKey> changedKeys = keyboard.AnyChangedKeys();
			if (changedKeys != null) {
				Iterator<zKey> iter = changedKeys.iterator();
				while (iter.hasNext()) {
					zKey nextKey = iter.next();
					Rect invalRect = new Rect(nextKey.m_rcFrameGraphics);
					invalRect.offset(0, topRowHeight);
					invalidate(invalRect);
				}
			}
		}
	}


	/*
	 * This method accepts raw touch event coordinates and uses them to update 
	 * the current state of touched elements and process key presses.  It is
	 * invoked in response to any "touchMoved" events on the view, i.e. during
	 * any drags which take place over top of the view.  
	 * 
	 * If the keyboard is being resized at the time that these events are 
	 * received, then the "isResizing" flag will be set, and the movement which 
	 * takes place over the view will be taken into account when the size of 
	 * the current keyboard is recomputed.
	 */
	private void handleTouchMove(int cX, int cY, long eventTime) {
		if (isResizing) {
			// Every sample feeds the tracker before the 5 px check, so small jitter still shifts
			// the average but triggers no layout.
			int delta = cY - getHeight() - dragOrigin.y;
			/* Dragging down makes the control get shorter, but dragging up
			 * makes it get taller, so we need to subtract from the ending
			 * height to get the new displayed height.
			 */
			heightTracker.add(startHeight - delta);
			int outlineHeight = (int) heightTracker.average();
			if (Math.abs(delta) <= 5)
				/* Ignore small changes */
				return;
			// Outside the range keyboardHeight keeps its last valid value. isOutOfRange makes
			// onDraw fill the view with badSizeColor as a warning.
			if (minHeight <= outlineHeight && outlineHeight <= maxHeight) {
				keyboardHeight = outlineHeight;
				isOutOfRange = false;
				requestLayout();
				this.invalidate();
			} else {
				isOutOfRange = true;
			}
			invalidate();
		} else {
			if (isTopRowTouched) {
				// The plain handle rectangles are used here, not the enlarged hit areas, so
				// sliding off the drawn handle cancels the press and beginResize then does
				// nothing.
				if (!leftHandleRect.contains(cX, cY)
						&& !rightHandleRect.contains(cX, cY)) {
					isTopRowTouched = false;
					inputMethod.clearSuggestionsAndRefresh();
				}
			}

			/*
			 * This is where we send the actual touch event to the keyboard for
			 * processing.
			 */
			inputMethod.touchMove(cX, cY, eventTime);
			if (keyboard.ManyKeysHaveChangedState()) {
				/* If a lot of keys changed, refresh the entire view */
				invalidate();
			} else {
				/* Otherwise refresh just the changed keys */
				HashSet<zKey> changedKeys = keyboard.AnyChangedKeys();
				if (changedKeys != null) {
					Iterator<zKey> iter = changedKeys.iterator();
					while (iter.hasNext()) {
						zKey nextKey = iter.next();
						Rect invalRect = new Rect(nextKey.m_rcFrameGraphics);
						invalRect.offset(0, topRowHeight);
						invalidate(invalRect);
					}
				}
			}
		}
	}


	/*
	 * handleTouchUp
	 * This method accepts raw touch event coordinates and uses them to update 
	 * the current state of touched elements and process key presses. 
	 */
	private void handleTouchUp(int cX, int cY, long eventTime) {
		// A finished resize and a requested collapse both end here without forwarding the touch up
		// to the input method.
		if (isResizing) {
			isResizing = false;

			// Key heights have changed, so the hint text size is cleared for measureLabel to
			// derive it again.
			labelTextSize = (float)0.0;
			
			this.invalidate();

			String pref_key = heightPreferenceKey(inputMethod);
			SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(inputMethod).edit();
			// The dragged height is saved under the same package and display key that clampHeight
			// reads.
			ed.putInt(pref_key, keyboardHeight);
			PreferenceEditors.apply(ed);
			inputMethod.refreshSuggestions();
		} else if (isCollapseRequested) {
			isCollapseRequested = false;
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(inputMethod);
			SharedPreferences.Editor ed = p.edit();
			// The stored value is the inverse of the collapse flag, so "keyboard_top_row" true
			// means the top key row is shown. setKeyboard reads it back through the same
			// inversion, and clampHeight treats an absent value as the first run.
			ed.putBoolean("keyboard_top_row", !keyboard.CollapseTopKeyRow());
			PreferenceEditors.apply(ed);
			invalidate();
		} else if (isTopRowTouched || isCollapsing) {
			if (isTopRowTouched) {
				isTopRowTouched = false;
				inputMethod.clearSuggestionsAndRefresh();
			}
			if (isCollapsing) {
				isCollapsing = false;
				inputMethod.onTopRowToggled();
			}

			/*
			 * This is where we send the actual touch event to the keyboard logic
			 * for processing.
			 */
			inputMethod.touchUp(cX, cY, eventTime);
			if (keyboard.ManyKeysHaveChangedState()) {
				/* If too many keys changed, refresh the entire view */
				invalidate();
			} else {
				/* Otherwise refresh just the changed keys */
				HashSet<zKey> changedKeys = keyboard.AnyChangedKeys();
				if (changedKeys != null) {
					Iterator<zKey> iter = changedKeys.iterator();
					while (iter.hasNext()) {
						zKey nextKey = iter.next();
						Rect invalRect = new Rect(nextKey.m_rcFrameGraphics);
						invalRect.offset(0, topRowHeight);
						invalidate(invalRect);
					}
				}
			}
		} else {
			/*
			 * This is where we send the actual touch event to the keyboard logic
			 * for processing.
			 */
			inputMethod.touchUp(cX, cY, eventTime);
			if (keyboard.ManyKeysHaveChangedState()) {
				/* If too many keys changed, refresh the entire view */
				invalidate();
			} else {
				/* Otherwise refresh just the changed keys */
				HashSet<zKey> changedKeys = keyboard.AnyChangedKeys();
				if (changedKeys != null) {
					Iterator<zKey> iter = changedKeys.iterator();
					while (iter.hasNext()) {
						zKey nextKey = iter.next();
						Rect invalRect = new Rect(nextKey.m_rcFrameGraphics);
						invalRect.offset(0, topRowHeight);
						invalidate(invalRect);
					}
				}
			}
		}
	}


	/*
	 * setKeyboard
	 *
	 * This method is used to change the keyboard object which is associated with 
	 * the current custom control. 
	 *
	 * PARAMETERS
	 *	newKeyboard		The new keyboard object; this value may be null.
	 *	return value	False if a different, null keyboard object was set; 
	 *						true otherwise. 
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public boolean setKeyboard(zKeyboard newKeyboard) {

		boolean bChanged;

		//-----------------------------------------------------------------------
		// BEHAVIOR
		//
		// If the keyboard object which is being passed in is identical to the
		// object which is currently being used, then only the layout and the 
		// drawing of the control are refreshed.  
		//
		// If the new keyboard is different from the one which is being used, then 
		// setting it here will result in the object being associated with the new 
		// keyboard object which is passed in. 
		//-----------------------------------------------------------------------

		if (newKeyboard != this.keyboard) {
			// The view owns the keyboard's lifetime: the previous keyboard is terminated before
			// being replaced, but not when the same object is set again.
			if (this.keyboard != null) 
				this.keyboard.Terminate();

			this.keyboard = newKeyboard;
			// false is returned only when a different, null keyboard was set.
			bChanged = (this.keyboard != null);

			if (bChanged) {
				/*
				 * If we have changed keyboard objects, then we will first need to
				 * retrieve the new background from the keyboard object and assign it 
				 * to the current control. 
				 */
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
					setBackground(this.keyboard.backgroundImage);
				else 
					setBackgroundDrawable(this.keyboard.backgroundImage);
				/*
				 * We will then need to set up the "collapsed" property of the 
				 * keyboard based on the user's current preferences. 
				 */
				SharedPreferences
						p = PreferenceManager.getDefaultSharedPreferences(getContext());
				boolean bTopRowShown = p.getBoolean("keyboard_top_row", false);
				// A missing preference reads as false, so a keyboard is collapsed until the user
				// has shown the top row once.
				this.keyboard.SetCollapseTopKeyRow(!bTopRowShown);
				/*
				 * Finally, we will clear the "labelTextSize" member, and we will 
				 * force a complete re-layout and redraw of the control.
				 */
				labelTextSize = 0;
				requestLayout();
				invalidate();
			}
		} else {
			bChanged = true;
			/*
			 * The keyboard is unchanged, but we will still request a new layout
			 * and redraw in case the font size in question has actually changed. 
			 */
			labelTextSize = 0;
			requestLayout();
			invalidate();
		}
		
		if (bChanged) {
			if (null != this.keyboard) {
				// The keyboard receives this view's TextPaint instance.
				this.keyboard.SetPaint(this.textPaint);
			}
		}
		return bChanged;
	}


	/*
	 * applyTheme
	 *
	 * This method will update the attributes, Drawable objects, and color 
	 * values of the control based on the theme object specified by the caller. 
	 *
	 * PARAMETERS
	 *	theme			The theme object which specifies all of the properties 
	 *						of the theme which will be applied to this control. 
	 *	return value	Always true. 
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public boolean applyTheme(KeyboardTheme theme) {

		// Hint drawables already created keep their old background; the new ones apply only to
		// hints that showHint activates later.
		this.hintTextColor = theme.hintsTextLabelColor;

		this.hintBackgroundFocused = theme.hintUpperBackground;

		this.hintBackgroundDefault = theme.hintLowerBackground;

		this.badSizeColor = theme.badSizeColor;

		this.arrowColor = theme.toggleTextLabelColor;
		this.highlightColor = theme.togglingTopRowColor;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
			setBackground(theme.keyboardBackground);
		else 
			setBackgroundDrawable(theme.keyboardBackground);

		return true;

	}


	/*
	 * getKeyboardHeight
	 *
	 * This accessor returns the real height of the keyboard.  If the current
	 * keyboard height has been measured, then the measured height will be 
	 * returned without conducting any additional calculations.  If the current
	 * height has not been measured yet, then it will be calculated via the call 
	 * to "measureKeyboardHeight()". 
	 */
	public int getKeyboardHeight() {
		// A zero height means "not measured yet" and triggers a measurement.
		return (keyboardHeight != 0 ? keyboardHeight : measureKeyboardHeight());
	}


	/*
	 * updateLayout
	 * 
	 * This computes the various x's and y's where the handles will get drawn
	 * based on the new size
	 */
	public void updateLayout(int width, int height)
	{

		// In stand-alone mode the height limits are never computed here, since they need the input
		// method.
		if (!isStandalone) {
			minHeight = minKeyboardHeight(inputMethod);
			maxHeight = maxKeyboardHeight(inputMethod);
		}

		// The left handle sits one handle width in from the left edge, the right handle one width
		// in from the right edge. At a width of 1080 with 60 px handles, they span 60 to 120 and
		// 960 to 1020. The collapse button is centred.
		leftHandleRect.left = keyboard.scaledLeftSizerHandle.getBounds()
				.width();
		leftHandleRect.top = 0;
		leftHandleRect.right = leftHandleRect.left
				+ keyboard.scaledLeftSizerHandle.getBounds().width();
		leftHandleRect.bottom = leftHandleRect.top
				+ keyboard.scaledLeftSizerHandle.getBounds().height();

		rightHandleRect.left = this.getWidth()
				- (keyboard.scaledRightSizerHandle.getBounds().width() * 2);
		rightHandleRect.top = 0;
		rightHandleRect.right = rightHandleRect.left
				+ keyboard.scaledRightSizerHandle.getBounds().width();
		rightHandleRect.bottom = rightHandleRect.top
				+ keyboard.scaledRightSizerHandle.getBounds().height();
		topRowHeight = leftHandleRect.height();

		collapseButtonRect.left = this.getWidth()
				/ 2
				- (keyboard.scaledToggleTopRowHandle.getBounds().width() / 2);
		collapseButtonRect.top = 0;
		collapseButtonRect.right = collapseButtonRect.left
				+ keyboard.scaledToggleTopRowHandle.getBounds().width();
		collapseButtonRect.bottom = collapseButtonRect.top
				+ keyboard.scaledToggleTopRowHandle.getBounds().height();

		scratchRect.set(0, 0, width, height);

		// Keys get the height below the handle strip. Their frames are therefore relative to that
		// strip, and every drawing or invalidation of a key is offset by topRowHeight.
		scratchRect.bottom -= topRowHeight;
		keyboard.SetSize(scratchRect);

	}


	////////////////////////////////////////////////////////////////////////////
	//
	// hint-related functions 
	//
	// These functions support various interactions involving the 'zjgHintWindow' 
	// objects which may be associated with various regions/keys of the keyboard 
	// which is managed by the current custom control.
	//
	////////////////////////////////////////////////////////////////////////////
	/*
	 * hideHint / showHint
	 *
	 * Both of these methods are used to move active hints from the "active" 
	 * state to the "inactive" state or vice versa.  
	 *
	 * PARAMETERS
	 *	H				The hint which will be moved to the opposing state by 
	 *						the current function. 
	 *	return value	A boolean value indicating whether or not the hint was 
	 *						successfully moved to the opposing state.  If the 
	 *						method returns false, then the hint had not already 
	 *						been assigned to the prior source state, so it 
	 *						could not be moved to the opposing state. 
	 */
	public boolean hideHint(zjgHintWindow h) {
		boolean bReturn;
		if (activeHints.contains(h)) {
			/*
			 * If the hint is already in the currently active state, then change it 
			 * to an inactive state.
			 */
			activeHints.remove(h);
			bReturn = inactiveHints.add(h);
			// Only when the last active hint leaves are the inactive hints' areas invalidated, so
			// their earlier drawing is erased.
			if (activeHints.size() == 0) {
				Iterator<zjgHintWindow> iter = inactiveHints.iterator();
				zjgHintWindow nextHint;
				Rect invalRect;
				long handle = inputMethod.glue.handle();
				while (iter.hasNext()) {
					nextHint = iter.next();
					invalRect = nextHint.RectangleScreenCoordinates(handle);
					invalRect.offset(0, topRowHeight);
					invalidate(invalRect);
				}
			}
		} else {
			bReturn = false;
		}
		return bReturn;
	}
	public boolean showHint(zjgHintWindow h) {
		boolean bReturn;
		if (inactiveHints.contains(h)) {
			/* 
			 * If the hint is already in an inactive state, then change it to an 
			 * active state.
			 */
			inactiveHints.remove(h);
			bReturn = activeHints.add(h);
			// Once no hint is inactive, every active hint is redrawn and gets its own copy of the
			// background drawable, sized to its rect. Enabled hints get the focused background,
			// others the default one.
			if(inactiveHints.size()==0) {
				Iterator<zjgHintWindow> iter = activeHints.iterator();
				zjgHintWindow nextHint;
				Rect invalRect;
				Drawable background;
				long handle = inputMethod.glue.handle();
				while (iter.hasNext()) {
					nextHint = iter.next();
					invalRect = nextHint.RectangleScreenCoordinates(handle);
					invalRect.offset(0, topRowHeight);
					invalidate(invalRect);
					if (nextHint.enabled && this.hintBackgroundFocused != null) {
						nextHint.drawable = hintBackgroundFocused
								.getConstantState().newDrawable(getResources());
						if (nextHint.drawable != null) {
							background = nextHint.drawable;
							background.setBounds(0, 0, invalRect.width(), invalRect.height());
						}
					} else if (this.hintBackgroundDefault != null) {
						nextHint.drawable = hintBackgroundDefault
								.getConstantState().newDrawable(getResources());
						if (nextHint.drawable != null) {
							background = nextHint.drawable;
							background.setBounds(0, 0, invalRect.width(), invalRect.height());
						}
					}
				}
			}
		} else {
			bReturn = false;
		}
		return bReturn;
	}


	/*
	 * addHint
	 *
	 * This method can be called to add a new hint to the list of hints which 
	 * are managed by the current object. 
	 *
	 * PARAMETERS
	 *	H				The hint which is being added to the list.
	 *	return value	A boolean value indicating whether or not the hint was 
	 *						successfully added to the list.  If the hint already
	 *						exists in the list, then the method will return false
	 *						at this point. 
	 */
	public boolean addHint(zjgHintWindow h) {
		// New hints start in the inactive set. A duplicate returns false.
		return inactiveHints.add(h);
	}


	/*
	 * removeHint
	 *
	 * Call this method to remove the specified hint from the list of hints 
	 * which are managed by the current object.
	 *
	 * PARAMETERS
	 *	H				The hint which is being removed from the list.
	 *	return value	None !
	 */
	public void removeHint(zjgHintWindow h) {
		hideHint(h);
		inactiveHints.remove(h);
		activeHints.remove(h);
	}


	/*
	 * measureKeyboardHeight
	 *
	 * This measures the real height of the keyboard, using the saved height 
	 * when it lies within the allowed range and a computed default otherwise. 
	 */
	public int measureKeyboardHeight() {
		minHeight = minKeyboardHeight(inputMethod);
		maxHeight = maxKeyboardHeight(inputMethod);
		// isResizing is passed as bResizing, so during a drag the in-memory height is kept
		// instead of the saved one.
		keyboardHeight = clampHeight(inputMethod, keyboard, isResizing, minHeight, maxHeight, keyboardHeight);
		return keyboardHeight;
	}


	/*
	 * measureLabel
	 *
	 * This method will measure the rectangular region which is necessary to 
	 * display the specified hint text, using the font that will be used by the 
	 * control for all of its text drawing.  The characters from the given index 
	 * onwards are measured in bold. 
	 *
	 * PARAMETERS
	 *	label			The text which the measurement will be made for. 
	 *	boldIndex	The index of the first character which is drawn in bold, 
	 *						or 0 if none is. 
	 *	return value	A Rect object whose left edge is the start of the bold 
	 *						part, and whose right edge includes a margin of 
	 *						one line height. 
	 */
	public Rect measureLabel(String label, int boldIndex) {
		
		int length = 0;	
		Rect rectReturn = new Rect(0, 0, 0, 0);

		/*
		 * Retrieve bold and normal versions of the specific font and style used for 
		 * displaying characters and phrases in the current keyboard.
		 */
		if (normalTypeface == null) {
			// The paint's current typeface is cached once as the normal face, and a bold variant
			// is derived from it. The paint's own typeface is restored after measuring.
			normalTypeface = this.textPaint.getTypeface();
			boldTypeface = Typeface.create(normalTypeface, Typeface.BOLD);
			if (boldTypeface == null) {
				boldTypeface = normalTypeface;
			}
		}
		/*
		 * If the size of the label has not been computed yet, we will do so here, 
		 * using the height of the key which produces the character at the given 
		 * index. 
		 */
		if (labelTextSize == 0) {
			// boldIndex must be less than the label length. The key that types the character
			// at that index sets the hint text size for every hint until labelTextSize is cleared.
			String key = label.substring(boldIndex, boldIndex + 1);
			zKey k = keyboard.KeyFromCharacter(key);
			if (k != null) {
				/*
				 * The text size is one-fifth of the height of that key.
				 */
				labelTextSize = 
					(float)(k.m_rcFrameGraphics.height() / 5.0);
			}
		}
		/*
		 * Measure the normal part of the label first.
		 */
		length =
			(boldIndex == 0
				? label.length() : boldIndex);
		Typeface savedFace = this.textPaint.getTypeface();
		this.textPaint.setTextSize(labelTextSize);
		this.textPaint.setTypeface(normalTypeface);
		float labelWidth =
			this.textPaint.measureText(label, 0, length);
		rectReturn.top = 0;
		rectReturn.left = 0;
		rectReturn.bottom =
			(int) (this.textPaint.descent() - this.textPaint.ascent());
		/* If any bolding was requested, measure the bolded characters as well */
		if (boldIndex > 0) {
			// A one-pixel gap separates the normal and bold parts. With a normal width of 80, a
			// bold width of 40 and a line height of 30, left is 81 and right is 121 + 30 = 151.
			labelWidth += 1;
			float boldStart = labelWidth;
			this.textPaint.setTypeface(boldTypeface);
			labelWidth += this.textPaint.measureText(label, length, label.length());
			rectReturn.left = (int) boldStart;
		}
		rectReturn.right = (int) labelWidth;
		this.textPaint.setTypeface(savedFace);
		// One line height of margin is added to the width. onDraw indents hint text by half the
		// rect height, which splits that margin between the two sides.
		rectReturn.right += rectReturn.bottom;

		/*
		 * At this point we return the newly computed rectangular area to the caller.
		 */
		return rectReturn;

	}


	////////////////////////////////////////////////////////////////////////////
	//
	// Android View / event-handler functions 
	//
	// The following methods are those which have been inherited from the base 
	// class(es) of the current custom control, and have been (re)implemented in 
	// the class in order to handle drawing, layout, measuring and touch input. 
	//
	////////////////////////////////////////////////////////////////////////////


	/*
	 * onDraw
	 *
	 * This method will take care of drawing the entire control onto the specified 
	 * 'Canvas' object, including the keys, the hint windows, the sizing handles 
	 * and the top-row toggle. 
	 *
	 * PARAMETERS
	 *	canvas			The canvas onto which the entire control will be drawn in 
	 *						response to the current request by the Android OS.
	 *	return value	None.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);


		//-----------------------------------------------------------------------
		// Variable definitions ...
		//-----------------------------------------------------------------------

		float textSize, fAscent;

		String labelChars;

		Rect savedRect;


		//-----------------------------------------------------------------------
		// If there is no rectangular area available to contain the graphics 
		// which are about to be drawn, then we can never draw anything, so we 
		// will exit immediately. 
		//-----------------------------------------------------------------------

		if (!canvas.getClipBounds(clipRect)) {
			// getClipBounds returns false for an empty clip, so nothing would be visible.
			return;
		}

		//-----------------------------------------------------------------------
		// Loop through each of the rows currently available under the keyboard
		// object, and each of the keys within those rows, drawing any visible 
		// parts of a key.  Keys with an empty frame will be skipped. 
		//-----------------------------------------------------------------------

		int rowIndex = 0, maxTopRowHeight = 0;
		textSize = 0;
		zKey k;
		ArrayList<zKey> rowKeys;

		// Rows are drawn until RowAtIndex returns null.
		while ((rowKeys = this.keyboard.RowAtIndex(rowIndex)) != null) {
			// Row 0 is skipped when collapsed, so maxTopRowHeight stays 0 and the highlight band
			// then covers only the handle strip.
			if(!((rowIndex == 0) && (keyboard.CollapseTopKeyRow()))) {
				//---------------------------------------------------------------
				// Loop through each of the keys, starting from the beginning, in order to 
				// properly draw the keys on the keyboard from left to right.
				//---------------------------------------------------------------
				Iterator<zKey> keyIter = rowKeys.iterator(); 
				while(keyIter.hasNext()) {
					k = keyIter.next();
					if (!k.m_rcFrameGraphics.isEmpty()) {
						/*
						 * Offset the current key's stored frame by the height of the top row 
						 * of the keyboard, which contains other control elements which are 
						 * not keys. 
						 */
						keyRect.set(k.m_rcFrameGraphics);
						keyRect.top += topRowHeight;
						keyRect.bottom += topRowHeight;
						if (rowIndex == 0) {
							if (keyRect.height() > maxTopRowHeight)
								maxTopRowHeight = keyRect.height();
						}
						int nColor;
						float fTextHeight;
						/*
						 * If the current key actually intersects with the bounds currently 
						 * allocated for graphics drawing, then we will proceed to draw all 
						 * of the contents of the key within the common bounding area. 
						 */
						if (Rect.intersects(clipRect, keyRect)) {
							/*
							 * The key currently has visible contents - we will determine the 
							 * color and image which needs to be drawn for the current key, 
							 * depending on whether the key is currently pressed, toggled, 
							 * etc.
							 */
							nColor = k.m_nColorKeyTextLabelUnpressed;
							fTextHeight = k.m_fTextLabelHeightUnpressed;
							Drawable image = null;
							if (this.keyboard.IsKeyPressed(k)) {
								/*
								 * The key has been touched ...
								 */
								image = k.m_drwImageBackgroundPressed;
								nColor = k.m_nColorKeyTextLabelPressed;
								fTextHeight = k.m_fTextLabelHeightPressed;
							} else if (this.keyboard.IsKeyToggled(k)) {
								/*
								 * The key has been toggled from its initial state.
								 */
								image = k.m_drwImageBackgroundToggled;
								nColor = k.m_nColorKeyTextLabelToggled;
								fTextHeight = k.m_fTextLabelHeightToggled;
							}
							// A missing pressed or toggled background falls back to the unpressed
							// image and color, but the state's text height is kept.
							if (image == null) {
								image = k.m_drwImageBackgroundUnpressed;
								nColor = k.m_nColorKeyTextLabelUnpressed;
							}
							/*
							 * Draw the background of the current key.
							 */
							canvas.translate(keyRect.left, keyRect.top);
							image.draw(canvas);
							canvas.translate(-keyRect.left, -keyRect.top);
							/*
							 * If the current key has a graphical image, we will draw that image 
							 * on top of the actual key's background image, depending on whether
							 * the key is currently toggled or down. 
							 */
							if (this.keyboard.KeyHasLabelImage(k)) {
								/*
								 * The current key has a graphic image - the keyboard tells 
								 * whether the "alternate" image is used over the default one. 
								 */
								image = null;
								if (this.keyboard.IsKeyToggled(k)) {
									image =
										(this.keyboard
												.KeyUseAlternateLabelImage(k)
												? k.m_drwImageAlternateLabelToggled
												: k.m_drwImageLabelToggled);
								} else if (this.keyboard.IsKeyDown(k)) {
									image =
										(this.keyboard
												.KeyUseAlternateLabelImage(k)
												? k.m_drwImageAlternateLabelPressed
												: k.m_drwImageLabelPressed);
								}
								if (image == null) 
									image = (this.keyboard.KeyUseAlternateLabelImage(k) ? 
										k.m_drwImageAlternateLabel : k.m_drwImageLabel);

								image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());

								/*
								 * A stretched label image is scaled to fit the key, keeping its 
								 * aspect ratio.  Otherwise the image is drawn at its own size if 
								 * it fits within a share of the key, and shrunk to that share if 
								 * it does not. 
								 */
								boolean bImageDrawn = false;

								// A null stretch flag counts as unstretched.
								if (k.m_bImageLabelStretch != null 
									&& k.m_bImageLabelStretch == true) {
									// A stretched image that fits is enlarged by the smaller axis
									// ratio, keeping its aspect. In a 200x100 key a 50x40 image
									// scales by min(4, 2.5) to 125x100. An image too large for
									// either axis is shrunk one axis at a time. The int results
									// truncate.
									if (image.getBounds().width() <= keyRect.width()
										&& image.getBounds().height() <= keyRect
												.height()) {
										scratchRect
												.set(0, 0, image.getBounds().width(),
														image.getBounds().height());
										float xscale = (float) keyRect.width()
												/ (float) scratchRect.width();
										float yscale = (float) keyRect.height()
												/ (float) scratchRect.height();
										if (yscale < xscale) {
											scratchRect.right *= yscale;
											scratchRect.bottom *= yscale;
										} else {
											scratchRect.right *= xscale;
											scratchRect.bottom *= xscale;
										}
									} else {
										scratchRect
												.set(0, 0, image.getBounds().width(),
														image.getBounds().height());
										if (scratchRect.width() > keyRect.width()) {
											float scale = (float) keyRect.width()
													/ (float) scratchRect.width();
											scratchRect.right *= scale;
											scratchRect.bottom *= scale;
										}
										if (scratchRect.height() > keyRect.height()) {
											float scale = (float) keyRect.height()
													/ (float) scratchRect.height();
											scratchRect.right *= scale;
											scratchRect.bottom *= scale;
										}
									}
									image.setBounds(scratchRect);
									scratchRect.left =
										keyRect.left
												+ keyRect.width()
												/ 2
												- scratchRect.width()
												/ 2;
									scratchRect.top =
										keyRect.top
												+ keyRect.height()
												/ 2
												- scratchRect.height()
												/ 2;
								} else {

									// The share of the key an unstretched image may cover is 0.5
									// stand-alone and 0.7 otherwise. In a 120 px wide key that is
									// 84 px in input-method mode.
									float 	labelScale;
										if (this.isStandalone)
											labelScale = SMALL_LABEL_SCALE;
										else 
											labelScale = LARGE_LABEL_SCALE;
									if (image.getBounds().width() <= keyRect.width()
											* labelScale
										&& image.getBounds().height() <= keyRect
												.height()
												* labelScale) {
								
									// An image that fits its share is centred at its intrinsic
									// size. Otherwise it is scaled into the share and drawn by the
									// common step below.
									scratchPoint
											.set(
												keyRect.left
														+ keyRect.width()
														/ 2
														- image.getBounds()
																.width() / 2,
												keyRect.top
														+ keyRect.height() / 2
														- image.getBounds()
																.height() / 2);
									canvas.translate(scratchPoint.x,
											scratchPoint.y);
									image.draw(canvas);
									canvas.translate(-scratchPoint.x,
											-scratchPoint.y);
									bImageDrawn = true;
								} else {
									scratchRect
											.set(0, 0, image.getBounds().width(),
													image.getBounds().height());
									if (scratchRect.width() > keyRect.width()
											* labelScale) {
										float scale =
											keyRect.width()
													* labelScale
													/ (float) scratchRect.width();
										scratchRect.right *= scale;
										scratchRect.bottom *= scale;
									}
									if (scratchRect.height() > keyRect.height()
											* labelScale) {
										float scale =
											keyRect.height()
													* labelScale
													/ (float) scratchRect.height();
										scratchRect.right *= scale;
										scratchRect.bottom *= scale;
									}
									image.setBounds(scratchRect);
									scratchRect.left =
										keyRect.left
												+ keyRect.width()
												/ 2
												- scratchRect.width()
												/ 2;
									scratchRect.top =
										keyRect.top
												+ keyRect.height()
												/ 2
												- scratchRect.height()
												/ 2;
								}
								}
								if (!bImageDrawn) {
									canvas.translate(scratchRect.left,
											scratchRect.top);
									image.draw(canvas);
									canvas.translate(-scratchRect.left,
											-scratchRect.top);
								}
							}
							/*
							 * At this point, we have drawn the *image* on the current key, 
							 * assuming that it had an image associated with it at all.
							 *
							 * We are now going to determine whether the key has any text 
							 * label used to represent it, and, if so, we will draw it, 
							 * using the color and size chosen above for the key's state.
							 */

						} else {
							// Keys outside the clip skip their text as well.
							continue;
						}

						if (this.keyboard.KeyHasLabelCharacters(k) || k.m_bHasEnterKeyLabel) {
							// textSize mirrors the size last set on the paint, so the paint is
							// touched only when a key needs a different height. The size is capped
							// at the key width.
							if (textSize != fTextHeight) {
								/*
								* If the height of the font text required by the current key is not 
								* the same as the height of the font text currently in use (either 
								* because it is the first text drawn by the current control, or 
								* because the key being drawn has a specified text size which is
								* different from the size used by the last key that was drawn), then 
								* it will be changed here.
								 */
								textSize = Math.min(fTextHeight, keyRect.width());
								this.textPaint.setTextSize(textSize);
							}
							this.textPaint.setColor(nColor);

							boolean bDraw = false;

							boolean bEnterKeyLabel = k.m_bHasEnterKeyLabel;
							if (bEnterKeyLabel) {
								/*
								 * A stand-alone control shows a generic "Return" label on the 
								 * enter key; otherwise the key's own label is used.   
								 */
								labelChars =
									(this.isStandalone
										? this.getResources().getText(R.string.KBD_TXT_RTN_return).toString()
									: this.keyboard.LabelFromKey(k));
								bDraw = true;
							} else {
								labelChars = this.keyboard.LabelFromKey(k);
							}
							if (labelChars.length() > 1) {
								float labelWidth;
								/* Non-enter labels are measured as a layout, enter labels as plain text */
								bDraw ^= true;
								do {
									labelWidth =
										bDraw
											? StaticLayout.getDesiredWidth(labelChars, 
												this.textPaint)
												: this.textPaint
													.measureText(labelChars);
									if (labelWidth > keyRect.width()
											* LARGE_LABEL_SCALE) {
										textSize *= 0.75;
										this.textPaint.setTextSize(textSize);
									}
								} while (labelWidth > keyRect.width()
										* LARGE_LABEL_SCALE);
								StaticLayout textLayout =
									new StaticLayout(labelChars, 
											this.textPaint, (int) labelWidth,
											Layout.Alignment.ALIGN_CENTER, (float)1.0, 
											(float)0.0, false);
								scratchRect.set(0, 0, (int) labelWidth,
										textLayout.getHeight());
								scratchPoint.set(keyRect.left + keyRect.width()
										/ 2 - scratchRect.width() / 2,
										keyRect.top + keyRect.height()
												/ 2
												- scratchRect.height() / 2);
								canvas.translate(scratchPoint.x, scratchPoint.y);
								textLayout.draw(canvas);
								canvas.translate(-scratchPoint.x, -scratchPoint.y);
							} else {
								scratchRect.left = 0;
								scratchRect.top = 0;
								scratchRect.right =
									(int) this.textPaint
											.measureText(labelChars);
								scratchRect.bottom =
									(int) (this.textPaint.descent() 
											- this.textPaint.ascent());
								// The baseline is centred from ascent and descent. With ascent -30
								// and descent 8, the baseline lies 11 px below the key centre.
								scratchPoint.set(keyRect.left + keyRect.width()
									/ 2 - scratchRect.width() / 2,
									(int) (keyRect.top + keyRect.height() / 2
									- (this.textPaint.ascent() 
											+ this.textPaint.descent()) / 2.0F));
								canvas.drawText(labelChars, scratchPoint.x,
										scratchPoint.y, this.textPaint);
							}
							//-----------------------------------------------------------------
							// The current key has been drawn.  We will proceed to the next key.
							//-----------------------------------------------------------------
						} 
					}
				}
			}
			rowIndex++;
		}

		//-----------------------------------------------------------------------
		// At this point, the entire keyboard has been drawn.  The code now moves
		// on to drawing the transient "hint window" graphics which show up during
		// the user's interaction with the keyboard. 
		//-----------------------------------------------------------------------

		if ((!isResizing) && (this.activeHints.size() > 0) && (labelTextSize > 0)) {
			long handle = this.inputMethod.glue.handle();

			this.textPaint.setColor(hintTextColor);
			this.textPaint.setTextSize(labelTextSize);

			Iterator<zjgHintWindow> iter = activeHints.iterator();
			zjgHintWindow nextHint;

			while (iter.hasNext()) {
				nextHint = iter.next();
				savedRect = nextHint.RectangleScreenCoordinates(handle);
				savedRect.offset(0, topRowHeight);
				if (Rect.intersects(clipRect, savedRect)) {
					/*
					 * If the current hint window will intersect at all with the portion of 
					 * the screen which we have been asked to redraw, then we will proceed 
					 * with its drawing.
					 */
					if (nextHint.drawable != null) {
						canvas.translate(savedRect.left, savedRect.top);
						nextHint.drawable.draw(canvas);
						canvas.translate(-savedRect.left, -savedRect.top);
					}
					labelChars = nextHint.Text(handle);
					int boldIndex = nextHint.IndexCurrentCharacter(handle);
					float xOffset = savedRect.height() / 2;
					fAscent = this.textPaint.ascent();
					// Subtracting the (negative) ascent puts the top of the text at the top of the
					// hint rect.
					float yPos = savedRect.top - fAscent;
					Typeface typeface = this.textPaint.getTypeface();
					textPaint.setTypeface(normalTypeface);
					if (boldIndex == 0) {
						canvas.drawText(labelChars, savedRect.left + xOffset, 
							yPos, this.textPaint);
					}
					else {
						/* The characters from the current one onwards are drawn in bold */
						float xPos1 = savedRect.left + xOffset;
						// The bold part starts at the hint's anchorLeft, measured from the same
						// indented start as the normal part.
						float xPos2 = xPos1 + nextHint.anchorLeft;
						canvas.drawText(labelChars.substring(0, boldIndex), xPos1, yPos, 
							this.textPaint);
						textPaint.setTypeface(boldTypeface);
						canvas.drawText(labelChars.substring(boldIndex), xPos2, yPos, textPaint);
					}
					textPaint.setTypeface(typeface);
				}
			}
		}

		//-----------------------------------------------------------------------
		// Draw the sizing handles and the top-row toggle.
		//-----------------------------------------------------------------------

		if (!isTopRowTouched && !isResizing) {
			//---------------------------------------------------------------
			// Normal display.  If the size handles are on the screen, then draw 
			// them ...
			//---------------------------------------------------------------
			if (Rect.intersects(clipRect, leftHandleRect)) {
				canvas.translate(leftHandleRect.left, leftHandleRect.top);
				keyboard.scaledLeftSizerHandle.draw(canvas);
				canvas.translate(-leftHandleRect.left, -leftHandleRect.top);
			}
			if (Rect.intersects(clipRect, rightHandleRect)) {
				canvas.translate(rightHandleRect.left, rightHandleRect.top);
				keyboard.scaledRightSizerHandle.draw(canvas);
				canvas.translate(-rightHandleRect.left, -rightHandleRect.top);
			}
			if (keyboard.CollapseableTopKeyRow()) {
				// While a collapse is pressed or pending, the highlight band spans the handle
				// strip plus the tallest key of row 0.
				if (isCollapsing || isCollapseRequested) {
					scratchRect
							.set(0, 0, this.getWidth(), topRowHeight + maxTopRowHeight);
					textPaint.setColor(highlightColor);
					canvas.drawRect(scratchRect, textPaint);
					if (Rect.intersects(clipRect, collapseButtonRect)) {
						canvas.translate(collapseButtonRect.left,
								collapseButtonRect.top);
						keyboard.scaledToggleTopRowHandleAlternate
								.draw(canvas);
						canvas.translate(-collapseButtonRect.left,
								-collapseButtonRect.top);
					}
	
				} else if (Rect.intersects(clipRect, collapseButtonRect)) {
					canvas.translate(collapseButtonRect.left,
							collapseButtonRect.top);
					keyboard.scaledToggleTopRowHandle.draw(canvas);
					canvas.translate(-collapseButtonRect.left,
							-collapseButtonRect.top);
				}
			}
		} else {
			if (keyboard.CollapseableTopKeyRow()) {
				if (Rect.intersects(clipRect, collapseButtonRect)) {
					canvas.translate(collapseButtonRect.left,
							collapseButtonRect.top);
					keyboard.scaledToggleTopRowHandle
							.draw(canvas);
					canvas.translate(-collapseButtonRect.left,
							-collapseButtonRect.top);
				}
			}
			if (isTopRowTouched) {
				scratchRect.set(0, 0, getWidth(), topRowHeight);
				textPaint.setColor(highlightColor);
				canvas.drawRect(scratchRect, textPaint);
			} else if (isOutOfRange) {
				// drawColor covers the whole clip region, including the keys just drawn, while a
				// drag is out of range.
				canvas.drawColor(badSizeColor);
			}
			if (isResizing) {
				int top =
						leftHandleRect.top + leftHandleRect.height()
								/ 2
								- keyboard.sizerLine
										.getIntrinsicHeight() / 2;
				scratchRect.set(0, top, getWidth(), top
						+ keyboard.sizerLine
								.getIntrinsicHeight());
				if (Rect.intersects(clipRect, scratchRect)) {
					canvas.translate(scratchRect.left, scratchRect.top);
					keyboard.sizerLine.setBounds(0, 0,
							scratchRect.width(), scratchRect
									.height());
					keyboard.sizerLine.draw(canvas);
					canvas.translate(-scratchRect.left, -scratchRect.top);
				}
			}
	
			if (Rect.intersects(clipRect, leftHandleRect)) {
				canvas.translate(leftHandleRect.left, leftHandleRect.top);
				keyboard.scaledLeftSizerHandleAlternate
						.draw(canvas);
				canvas.translate(-leftHandleRect.left, -leftHandleRect.top);
			}
			if (Rect.intersects(clipRect, rightHandleRect)) {
				canvas.translate(rightHandleRect.left, rightHandleRect.top);
				keyboard.scaledRightSizerHandleAlternate
						.draw(canvas);
				canvas.translate(-rightHandleRect.left,
						-rightHandleRect.top);
			}
		}

		if (keyboard.CollapseableTopKeyRow()) {
			// The arrow size is 95% of the collapse button height, and is reset only when the
			// current size differs.
			if (textSize != 0.95 * collapseButtonRect.height()) {
				textSize = 0.95f * collapseButtonRect.height();
				textPaint.setTextSize(textSize);
			}
			textPaint.setColor(arrowColor);
	
			// A solid down triangle is shown while the top row is collapsed, and an outlined up
			// triangle while it is visible.
			String arrow = "\u25bc";
			if (!keyboard.CollapseTopKeyRow())
				arrow = "\u25B3";
			scratchRect.setEmpty();
			scratchRect.right = (int) textPaint.measureText(arrow);
			scratchPoint.set(collapseButtonRect.left + collapseButtonRect.width() / 2
					- scratchRect.width() / 2,
					collapseButtonRect.top + collapseButtonRect.height() / 2
							- ((int) (textPaint.ascent() + textPaint.descent())) / 2);
			canvas.drawText(arrow, scratchPoint.x, scratchPoint.y, textPaint);
		}

		//-----------------------------------------------------------------------
		// Record that the current object has been drawn for the first time. 
		//-----------------------------------------------------------------------

		if (!this.hasDrawn) 
			this.hasDrawn = true;

		//-----------------------------------------------------------------------
		// Hints which are waiting for their text size to be known could not be 
		// drawn yet, so the input method is told whether another redraw is 
		// needed. 
		//-----------------------------------------------------------------------
		if (this.inputMethod != null) {
			// A redraw is requested exactly while active hints are waiting for a text size.
			this.inputMethod.scheduleRedraw((!isResizing)
					&& (this.activeHints.size() > 0)
					&& (labelTextSize == 0));
		}
	}


	/*
	 * onLayout
	 * 
	 * This method will be used to notify the object when it has been assigned a 
	 * new location and size.  It also places the suggestions matrix view within 
	 * the bounds of this control. 
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		
		this.updateLayout(this.getWidth(), this.getHeight());
		if(inputMethod != null) {
			zSuggestionsMatrixView matrix = inputMethod.suggestionsMatrixView;
			Rect matrixRect = new Rect();
			if (matrix != null && matrix.getVisibility() == View.VISIBLE) {
				// The matrix gets its content rect plus padding on both sides, then is shifted
				// back left or up if it would extend past this view's right or bottom.
				matrixRect.set(matrix.getContentRect());
				matrixRect.right += 2 * matrix.getPaddingX();
				if (matrixRect.right > this.getRight())
					matrixRect.offset(this.getRight() - matrixRect.right, 0);
				matrixRect.bottom += 2 * matrix.getPaddingY();
				if(matrixRect.bottom > this.getBottom())
					matrixRect.offset(0, this.getBottom() - matrixRect.bottom);
				matrix.layout(matrixRect.left, matrixRect.top, matrixRect.right, matrixRect.bottom);
			}
		}
	}


	/*
	 * onMeasure
	 * 
	 * Android calls this when our size is changing. We need to tell Android what
	 * we want our height to be.
	 * 
	 */
	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int calculatedHeight = 0;
		if (inputMethod != null) {
			/* Let's have zSuggestionsMatrixView size itself first */
			final View matrixView = inputMethod.suggestionsMatrixView;
			if (matrixView != null
					&& matrixView.getVisibility() == View.VISIBLE) {
				// Zero is an UNSPECIFIED measure spec, letting the suggestions matrix choose its
				// own size before this view measures itself.
				matrixView.measure(0, 0);
			}
		}

		if (inputMethod != null) {
			calculatedHeight = measureKeyboardHeight();
		} else {
			// Without an input method, the height comes from the parent's measure spec alone.
			calculatedHeight = MeasureSpec.getSize(heightSpec);
		}
		
		int	calculatedWidth = MeasureSpec.getSize(widthSpec);
		
		setMeasuredDimension(calculatedWidth, calculatedHeight);
	}




	/*
	 * onSizeChanged
	 * 
	 * An Android view method
	 */
	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width,height,oldWidth,oldHeight);
		// the engine places the suggestions in the parts' new areas
		if (!isStandalone)
			inputMethod.miscellaneous.OnMovedUIParts(inputMethod.glue.handle());
	}


	/*
	 * onTouchEvent
	 * 
	 * An Android view method
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		/*
		 * Only one pointer is tracked at a time.  A new pointer ends the touch 
		 * of the tracked one and becomes the tracked pointer.
		 */

		if(isStandalone) {
			// Returning false leaves touches unconsumed, so in stand-alone mode no handler that
			// needs inputMethod is reached.
			return false;
		}

		final int action = event.getAction();
		final int pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		final int actionType = action & MotionEvent.ACTION_MASK;

		switch (actionType) {
		case MotionEvent.ACTION_DOWN:
		{
			// activePointerId starts at 0 rather than -1. On the first touch, the null check on
			// lastTouchPoint is what skips ending a previous pointer.
			if (activePointerId != -1 && lastTouchPoint != null) {
				handleTouchUp(lastTouchPoint.x, lastTouchPoint.y, event.getEventTime());
			}			
			// A fresh gesture ends any still-tracked pointer at its last position before tracking
			// the new one.
			activePointerId = event.getPointerId(pointerIndex);
			int x = (int)event.getX();
			int y = (int)event.getY();
			lastTouchPoint = new Point(x, y);
			handleTouchDown(x, y, event.getEventTime());
			break;
		}
		case MotionEvent.ACTION_POINTER_DOWN:
		{
			int newX = -1, newY = -1;
			if (activePointerId != -1) {
				// A second finger takes over: the tracked pointer is ended at its last known
				// point, and the new pointer starts a touch down.
				if (event.getPointerId(pointerIndex) != activePointerId) {
					handleTouchUp(lastTouchPoint.x, lastTouchPoint.y, event.getEventTime());
					activePointerId = event.getPointerId(pointerIndex);
					int index = event.findPointerIndex(activePointerId);
					if (index != -1) {
						newX = (int) event.getX(index);
						newY = (int) event.getY(index);
					}
				}
			}
			else {
				activePointerId = event.getPointerId(pointerIndex);
				int index = event.findPointerIndex(activePointerId);
				if (index != -1) {
					newX = (int) event.getX(index);
					newY = (int) event.getY(index);
				}				
			}
			lastTouchPoint = new Point(newX, newY);
			handleTouchDown(newX, newY, event.getEventTime());
			break;
		}
		case MotionEvent.ACTION_MOVE:
			if (activePointerId != -1) {
				// Historical samples are replayed oldest first before the current position, and
				// only for the tracked pointer, so fast drags keep every intermediate point.
				for (int h = 0; h < event.getHistorySize(); h++) {
					for (int p = 0; p < event.getPointerCount(); p++) {
						if (event.getPointerId(p) == activePointerId) {
							int newX = (int) event.getHistoricalX(p, h);
							int newY = (int) event.getHistoricalY(p, h);
							handleTouchMove(newX, newY, event.getHistoricalEventTime(h));
							lastTouchPoint.set(newX, newY);
						}
					}
				}
				// Process the latest move event
				for (int p = 0; p < event.getPointerCount(); p++) {
					if (event.getPointerId(p) == activePointerId) {
						int newX = (int) event.getX(p);
						int newY = (int) event.getY(p);
						handleTouchMove(newX, newY, event.getEventTime());
						lastTouchPoint.set(newX, newY);
					}
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting any pointer other than the tracked one is ignored.
			if (event.getPointerId(pointerIndex) == activePointerId) {
				handleTouchUp((int)event.getX(pointerIndex), (int)event.getY(pointerIndex), event.getEventTime());
				activePointerId = -1;
				lastTouchPoint = null;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (event.getPointerId(pointerIndex) == activePointerId) {
				handleTouchUp((int)event.getX(pointerIndex), (int)event.getY(pointerIndex), event.getEventTime());
				activePointerId = -1;
				lastTouchPoint = null;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancel releases held keys, ends a resize and redraws without a touch up. No height
			// or top-row preference is saved.
			refreshKeys(); // need to release held keys
			isResizing = false;
			activePointerId = -1;
			lastTouchPoint = null;
			break;
		default:
			break;
		}


		// performClick runs for every handled event, and all events are consumed in input-method
		// mode.
		performClick();
		return true;
	}


	/*
	 * onVisibilityChanged
	 * 
	 * An Android view method
	 */
	@Override
	protected void onVisibilityChanged(View v, int visibility) {

		super.onVisibilityChanged(v, visibility);
	}

	@Override
	public boolean shouldDelayChildPressedState() {
		return false;
	}
	/**
	 * A resize begins only while a handle press is still held. Once handleTouchMove or
	 * handleTouchUp has cleared isTopRowTouched, this call has no effect.
	 */
	public void beginResize() {
		if (isTopRowTouched) {
			isTopRowTouched = false;
			isResizing = true;
			isOutOfRange = false;
			this.invalidate();
		}
	}
	@Override
	public boolean performClick() {
		return super.performClick();
	}


	////////////////////////////////////////////////////////////////////////////
	//
	// cleanup and termination 
	//
	////////////////////////////////////////////////////////////////////////////

	/*
	 * release
	 * 
	 * This method is called to release any resources which are being used by 
	 * the current object. 
	 * 
	 *	parameters		None.
	 *	return value	None. 
	 */
	public void release() {

		activeHints.clear();
		inactiveHints.clear();

		if (this.keyboard != null) {
			this.keyboard.Terminate();
		}

		// After release no layout or draw may follow, because those paths dereference the
		// keyboard.
		this.keyboard = null;

		this.normalTypeface = null;
		this.boldTypeface = null;

	}


	////////////////////////////////////////////////////////////////////////////
	//
	// other public functions 
	//
	////////////////////////////////////////////////////////////////////////////
	/*
	 * toggleTopRow
	 * 
	 * This inverts the current state of the top row
	 */
	public void toggleTopRow() {
		isCollapsing = false;
		// The pending request makes the next touch up save the new top-row state without
		// forwarding the touch. The label size is cleared because key heights change.
		isCollapseRequested = true;
		this.inputMethod.releaseCurrentKey();
		keyboard.SetCollapseTopKeyRow(!keyboard.CollapseTopKeyRow());
		labelTextSize = (float)0.0;
	}

}
