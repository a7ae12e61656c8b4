/*
 * Builds the model of one on-screen keyboard from an XML layout read by the framework Keyboard
 * parser: each layout key is wrapped in a zKey, grouped into rows by y, and given theme drawables,
 * colors and label height specs or built-in defaults. SetSize maps layout coordinates into a pixel
 * rectangle and sizes backgrounds and handles. Touch handling calls SetKey, ReleaseKey and
 * ResetKey, which update the pressed keys and a three-step shift state; drawing code polls
 * AnyChangedKeys and ManyKeysHaveChangedState, each of which hands out its pending changes once.
 * Character and label queries apply the shift state.
 */
package com.welnolio.im.android.touch;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.inputmethodservice.Keyboard;
import android.text.TextPaint;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/*
 * zKeyboard
 *
 * The keyboard model: the keys of one layout in res/xml, read with the framework's Keyboard
 * parser, their frames inside the rectangle given to SetSize, the theme's drawables, colors and
 * label heights for each key, and the pressed and shift state which zKeyboardView draws and the
 * typing path reads and changes.
 *
 * Frames are relative to the rectangle passed to SetSize (zKeyboardView passes the area below
 * its handle strip). Rows are the keys grouped by their y in the layout, row 0 at the top.
 */
public class zKeyboard {

	/* Key codes with a meaning of their own (see zjgVirtualKeyboard.IsInsideKey) */
	public static final int		CODE_SHIFT			= -1;
	/**
	 * These codes equal their character values; baseCharacter treats every code below CODE_SPACE,
	 * including the negative ones, as typing nothing, while space types " ".
	 */
	public static final int		CODE_BACKSPACE		= 8;
	public static final int		CODE_ENTER			= 10;
	public static final int		CODE_SPACE			= 32;
	public static final int		CODE_SYMBOLS		= -996;
	public static final int		CODE_SMILEY			= -998;

	/* Shift cycle: off -> down (one character) -> toggled (caps lock) -> off */
	private static final int	SHIFT_OFF			= 0;
	/**
	 * SetKey advances the state with (state + 1) % 3, so these must stay 0, 1 and 2.
	 */
	private static final int	SHIFT_DOWN			= 1;
	private static final int	SHIFT_TOGGLED		= 2;

	/* Label shown on the shift key while caps lock is on, when its layout label is LABEL_SHIFT */
	private static final String	LABEL_SHIFT			= "\u21e7";
	private static final String	LABEL_CAPS_LOCK		= "\u21ea";

	/* Theme key name used for keys that have no entry of their own */
	private static final String	NAME_CHARACTER		= "character";

	/* Handle height: a share of the keyboard width, at most HANDLE_MAX_DIP */
	private static final float	HANDLE_WIDTH_SHARE	= 1.0f / 30.0f;
	private static final float	HANDLE_MAX_DIP		= 16.0f;
	/* Label height when the theme gives none: a share of the key height */
	private static final float	DEFAULT_LABEL_SHARE	= 0.45f;

	/*
	 * One key. Frames and drawables are filled in by zKeyboard; the views only read them.
	 */
	public static class zKey {
		/**
		 * In view pixels; empty before SetSize, for zero-size rectangles and for the keys of a
		 * collapsed top row, and KeyFromPoint and KeyFromCharacter rely on that emptiness to skip
		 * hidden keys.
		 */
		public Rect				m_rcFrameGraphics = new Rect();
		public int				m_nCode;
		/**
		 * Index into m_rows, assigned in ascending y order, so 0 is the topmost row.
		 */
		public int				m_nRow;
		public String			m_strLabel;
		public String			m_strThemeName;

		/**
		 * From the theme's three-entry textLabelColor list (own entry, else the character entry),
		 * or fixed defaults when neither has three.
		 */
		public int				m_nColorKeyTextLabelUnpressed;
		public int				m_nColorKeyTextLabelPressed;
		public int				m_nColorKeyTextLabelToggled;
		/**
		 * Recomputed on every layout from m_strLabelHeights and the key's frame height, so they
		 * are 0 until SetSize runs.
		 */
		public float			m_fTextLabelHeightUnpressed;
		public float			m_fTextLabelHeightPressed;
		public float			m_fTextLabelHeightToggled;

		/**
		 * Pressed and toggled may be null when the theme lists fewer than two or three
		 * backgrounds; setBounds skips nulls.
		 */
		public Drawable			m_drwImageBackgroundUnpressed;
		public Drawable			m_drwImageBackgroundPressed;
		public Drawable			m_drwImageBackgroundToggled;
		public Drawable			m_drwImageLabel;
		public Drawable			m_drwImageLabelPressed;
		public Drawable			m_drwImageLabelToggled;
		public Drawable			m_drwImageAlternateLabel;
		public Drawable			m_drwImageAlternateLabelPressed;
		public Drawable			m_drwImageAlternateLabelToggled;
		/**
		 * Stays null when no theme with key entries was applied.
		 */
		public Boolean			m_bImageLabelStretch;

		public boolean			m_bHasEnterKeyLabel;
		public boolean			m_bHasSuppressedSuggestions;
		public boolean			m_bHasContextDependentSuggestions;
		public boolean			m_bHasNonWordCompletionSuggestions;

		/* The parsed layout key (position and size in layout pixels) */
		private Keyboard.Key	m_layoutKey;
		/* The theme's label heights ("<n>dip" or "<n>%p"), unpressed/pressed/toggled, or null */
		private String[]		m_strLabelHeights;
	}

	public Drawable								backgroundImage;
	public Drawable								sizerLine;
	public Drawable								scaledLeftSizerHandle;
	public Drawable								scaledLeftSizerHandleAlternate;
	public Drawable								scaledRightSizerHandle;
	public Drawable								scaledRightSizerHandleAlternate;
	public Drawable								scaledToggleTopRowHandle;
	public Drawable								scaledToggleTopRowHandleAlternate;

	private Context								m_context;
	private Keyboard							m_layout;
	private float								m_fDensity;
	private int									m_nLayoutWidth;
	private int									m_nLayoutHeight;

	/**
	 * All keys in layout order; the lookups scan this list and return the first match.
	 */
	private ArrayList<zKey>						m_keys;
	private ArrayList<ArrayList<zKey>>			m_rows;
	/**
	 * The layout y of each row, parallel to m_rows; layoutKeys takes row 1's entry as the vertical
	 * origin while the top row is collapsed.
	 */
	private ArrayList<Integer>					m_rowTops;
	private boolean								m_bCollapseableTopKeyRow;
	/**
	 * The requested collapse state, kept even on layouts whose top row cannot collapse;
	 * CollapseTopKeyRow combines it with m_bCollapseableTopKeyRow.
	 */
	private boolean								m_bCollapseTopKeyRow;
	/**
	 * The last rectangle given to SetSize, empty until then; SetCollapseTopKeyRow lays out again
	 * inside it.
	 */
	private Rect								m_rcSize;

	private HashSet<zKey>						m_pressedKeys;
	private HashSet<zKey>						m_changedKeys;
	private boolean								m_bManyKeysChanged;
	/**
	 * One of SHIFT_OFF, SHIFT_DOWN and SHIFT_TOGGLED.
	 */
	private int									m_nShiftState;



	/*
	 * zKeyboard(Context, int, KeyboardTheme)
	 *
	 * PARAMETERS
	 *	context			Gives the resources and the display density.
	 *	xmlLayoutResId	A layout in res/xml in the framework Keyboard format.
	 *	theme			A loaded theme, or null: keys then get plain color drawables and
	 *						default colors, and backgroundImage stays null.
	 */
	public zKeyboard(Context context, int xmlLayoutResId, KeyboardTheme theme) {

		this.m_context = context;
		this.m_fDensity = context.getResources().getDisplayMetrics().density;
		this.m_layout = new Keyboard(context, xmlLayoutResId);
		Logger.logKeyboard(this.m_layout);

		this.m_keys = new ArrayList<zKey>();
		this.m_rows = new ArrayList<ArrayList<zKey>>();
		this.m_rowTops = new ArrayList<Integer>();
		this.m_rcSize = new Rect();
		this.m_pressedKeys = new HashSet<zKey>();
		this.m_changedKeys = new HashSet<zKey>();
		this.m_bManyKeysChanged = false;
		this.m_nShiftState = SHIFT_OFF;
		this.m_bCollapseTopKeyRow = false;

		//-----------------------------------------------------------------------
		// One zKey per layout key, grouped into rows by their y.
		//-----------------------------------------------------------------------
		TreeMap<Integer, ArrayList<zKey>> rowsByTop = new TreeMap<Integer, ArrayList<zKey>>();
		List<Keyboard.Key> layoutKeys = this.m_layout.getKeys();
		for (Keyboard.Key layoutKey : layoutKeys) {
			zKey k = new zKey();
			k.m_layoutKey = layoutKey;
			// A layout key without codes gets code 0, which types nothing and uses the character
			// theme entry.
			k.m_nCode = (layoutKey.codes != null && layoutKey.codes.length > 0) ? layoutKey.codes[0] : 0;
			k.m_strLabel = (layoutKey.label != null) ? layoutKey.label.toString() : "";
			k.m_strThemeName = themeName(k.m_nCode);
			this.m_keys.add(k);

			ArrayList<zKey> row = rowsByTop.get(layoutKey.y);
			if (row == null) {
				row = new ArrayList<zKey>();
				rowsByTop.put(layoutKey.y, row);
			}
			row.add(k);

			// The layout's extent is the largest right and bottom edge over all keys; layoutKeys
			// divides by these to scale into the view rectangle.
			this.m_nLayoutWidth = Math.max(this.m_nLayoutWidth, layoutKey.x + layoutKey.width);
			this.m_nLayoutHeight = Math.max(this.m_nLayoutHeight, layoutKey.y + layoutKey.height);
		}
		// The TreeMap iterates tops in ascending order, so rows are numbered from the top
		// regardless of key order in the XML.
		for (Integer top : rowsByTop.keySet()) {
			ArrayList<zKey> row = rowsByTop.get(top);
			for (zKey k : row)
				k.m_nRow = this.m_rows.size();
			this.m_rows.add(row);
			this.m_rowTops.add(top);
		}

		// The first row may be collapsed when the layout marks it with rowEdgeFlags="top" and
		// other rows remain.
		this.m_bCollapseableTopKeyRow = (this.m_rows.size() > 1);
		// A single row-0 key without EDGE_TOP makes the row fixed; a one-row layout never
		// collapses, since nothing would remain.
		if (this.m_bCollapseableTopKeyRow) {
			for (zKey k : this.m_rows.get(0)) {
				if ((k.m_layoutKey.edgeFlags & Keyboard.EDGE_TOP) == 0)
					this.m_bCollapseableTopKeyRow = false;
			}
		}

		//-----------------------------------------------------------------------
		// Theme: key drawables, colors and label heights; keyboard background,
		// handles and sizer line.
		//-----------------------------------------------------------------------
		for (zKey k : this.m_keys)
			applyTheme(k, theme);

		ArrayList<Drawable> leftHandles = null, rightHandles = null, toggleHandles = null;
		if (theme != null) {
			this.backgroundImage = copyOf(theme.getBackgroundImage("Theme:Keyboard:imageBackground"));
			this.sizerLine = copyOf(theme.getBackgroundImage("Theme:Sizer:line"));
			leftHandles = theme.getImages("Theme:Sizer:handleLeft");
			rightHandles = theme.getImages("Theme:Sizer:handleRight");
			toggleHandles = theme.getImages("Theme:Sizer:toggleTopRowHandle");
		}
		if (this.sizerLine == null) {
			GradientDrawable line = new GradientDrawable();
			line.setColor(0xFFFF7043);
			// The fallback line is 1 pixel wide and about 2 dp tall, never less than 1 pixel.
			line.setSize(1, Math.max(1, Math.round(2 * this.m_fDensity)));
			this.sizerLine = line;
		}
		// Entry 0 of a theme handle list is the normal image and entry 1 the alternate; with no
		// list, each gets a plain colored shape.
		this.scaledLeftSizerHandle = handleImage(leftHandles, 0, 0xFF4DD0E1);
		this.scaledLeftSizerHandleAlternate = handleImage(leftHandles, 1, 0xFFFF7043);
		this.scaledRightSizerHandle = handleImage(rightHandles, 0, 0xFF4DD0E1);
		this.scaledRightSizerHandleAlternate = handleImage(rightHandles, 1, 0xFFFF7043);
		this.scaledToggleTopRowHandle = handleImage(toggleHandles, 0, 0xFF546E7A);
		this.scaledToggleTopRowHandleAlternate = handleImage(toggleHandles, 1, 0xFFEF6C00);

		// The view reads the handle sizes before its first SetSize; the layout width is the
		// display width, which is what the view normally gets.
		scaleHandles(this.m_nLayoutWidth);
	}


	////////////////////////////////////////////////////////////////////////////
	//
	// layout
	//
	////////////////////////////////////////////////////////////////////////////

	/*
	 * SetSize
	 *
	 * Lays out every key's frame proportionally inside rc, sets the bounds of the key
	 * backgrounds to (0, 0, frame width, frame height), computes the label heights and scales the
	 * sizer handles. While the top row is collapsed, the other rows fill rc and the keys of row 0
	 * get empty frames.
	 */
	public void SetSize(Rect rc) {
		this.m_rcSize.set(rc);
		// Keys are laid out before the handles are scaled, and both depend only on rc, so SetSize
		// may be called again on every resize.
		layoutKeys();
		scaleHandles(rc.width());
	}

	private void layoutKeys() {
		Rect rc = this.m_rcSize;
		int firstRow = CollapseTopKeyRow() ? 1 : 0;
		// Example: rows at y 0, 80, 160 and layout height 400; collapsed, yOrigin is 80 and
		// totalHeight 320, so row 1 maps to the top of rc.
		float yOrigin = (firstRow < this.m_rowTops.size()) ? this.m_rowTops.get(firstRow) : 0;
		float totalHeight = this.m_nLayoutHeight - yOrigin;

		for (int r = 0; r < this.m_rows.size(); r++) {
			ArrayList<zKey> row = this.m_rows.get(r);

			// A row which nearly fills the layout width is stretched to the full width, so that
			// rounding in the layout's percentages leaves no dead strip at the right.
			float rowWidth = 0;
			for (zKey k : row)
				rowWidth = Math.max(rowWidth, k.m_layoutKey.x + k.m_layoutKey.width);
			// Example with layout width 1000: a row ending at 980 is divided by 980, so its last
			// key reaches rc's right edge; a row ending at 900 is divided by 1000 and keeps its
			// gap.
			float totalWidth = (rowWidth >= 0.95f * this.m_nLayoutWidth) ? rowWidth : this.m_nLayoutWidth;

			for (zKey k : row) {
				Keyboard.Key lk = k.m_layoutKey;
				// Keys above the first shown row and every key of a degenerate layout or rectangle
				// get empty frames, which hides them from hit testing and drawing.
				if (r < firstRow || totalWidth <= 0 || totalHeight <= 0 || rc.isEmpty()) {
					k.m_rcFrameGraphics.setEmpty();
				} else {
					// Example: layout width 1000, key at x 100 with width 100, rc from 0 width 500
					// gives left 50 and right 100; y is handled the same way with yOrigin
					// subtracted.
					k.m_rcFrameGraphics.set(
						rc.left + Math.round(lk.x * rc.width() / totalWidth),
						rc.top + Math.round((lk.y - yOrigin) * rc.height() / totalHeight),
						rc.left + Math.round((lk.x + lk.width) * rc.width() / totalWidth),
						rc.top + Math.round((lk.y + lk.height - yOrigin) * rc.height() / totalHeight));
				}
				int w = k.m_rcFrameGraphics.width();
				int h = k.m_rcFrameGraphics.height();
				// Backgrounds get the frame's size at origin (0, 0), not the frame's position.
				setBounds(k.m_drwImageBackgroundUnpressed, w, h);
				setBounds(k.m_drwImageBackgroundPressed, w, h);
				setBounds(k.m_drwImageBackgroundToggled, w, h);

				String[] heights = k.m_strLabelHeights;
				// Label heights follow the new frame height, so hidden keys with empty frames get
				// 0 for percentage and default specs.
				k.m_fTextLabelHeightUnpressed = labelHeight(heights != null ? heights[0] : null, h);
				k.m_fTextLabelHeightPressed = labelHeight(heights != null ? heights[1] : null, h);
				k.m_fTextLabelHeightToggled = labelHeight(heights != null ? heights[2] : null, h);
			}
		}
	}

	/* Sizes the handles: height a share of the width (capped), width from the image's aspect */
	private void scaleHandles(int width) {
		// Example: width 1080 at density 2.75 gives min(36, 44) = 36 pixels; the floor of 1 covers
		// a zero or tiny width.
		int height = Math.round(Math.min(width * HANDLE_WIDTH_SHARE, HANDLE_MAX_DIP * this.m_fDensity));
		if (height < 1)
			height = 1;
		scaleHandle(this.scaledLeftSizerHandle, height, 2);
		scaleHandle(this.scaledLeftSizerHandleAlternate, height, 2);
		scaleHandle(this.scaledRightSizerHandle, height, 2);
		scaleHandle(this.scaledRightSizerHandleAlternate, height, 2);
		scaleHandle(this.scaledToggleTopRowHandle, height, 3);
		scaleHandle(this.scaledToggleTopRowHandleAlternate, height, 3);
	}

	private static void scaleHandle(Drawable d, int height, int defaultAspect) {
		int iw = d.getIntrinsicWidth();
		int ih = d.getIntrinsicHeight();
		// Example: a 48 x 24 image at height 36 becomes 72 wide; a shape without intrinsic size,
		// such as the plain fallbacks, becomes 2 or 3 times the height wide.
		int w = (iw > 0 && ih > 0) ? Math.max(1, Math.round((float)height * iw / ih)) : height * defaultAspect;
		d.setBounds(0, 0, w, height);
	}

	private static void setBounds(Drawable d, int w, int h) {
		if (d != null)
			d.setBounds(0, 0, w, h);
	}

	/* "<n>dip" in pixels, "<n>%p" as a share of the key height; otherwise the default share */
	private float labelHeight(String spec, int keyHeight) {
		// Example: "12dip" at density 2 gives 24 pixels, "40%p" on a 100-pixel key gives 40; a bad
		// number is logged and any other suffix silently uses 0.45 of the key height.
		if (spec != null) {
			try {
				if (spec.endsWith("dip"))
					return Float.parseFloat(spec.substring(0, spec.length() - 3)) * this.m_fDensity;
				if (spec.endsWith("%p"))
					return Float.parseFloat(spec.substring(0, spec.length() - 2)) * keyHeight / 100.0f;
			} catch (NumberFormatException x) {
				Log.e("Welnolio", "Error: Unsupported label height: \"" + spec + "\"!");
			}
		}
		return DEFAULT_LABEL_SHARE * keyHeight;
	}

	public boolean CollapseableTopKeyRow() {
		return this.m_bCollapseableTopKeyRow;
	}

	public boolean CollapseTopKeyRow() {
		return this.m_bCollapseableTopKeyRow && this.m_bCollapseTopKeyRow;
	}

	/*
	 * SetCollapseTopKeyRow
	 *
	 * Has effect only on a layout whose top row is collapseable; lays the keys out again in the
	 * last rectangle when the state changes.
	 */
	public void SetCollapseTopKeyRow(boolean bCollapse) {
		// The request is stored even when the layout cannot collapse, but only a collapseable
		// layout lays out again and asks for a full redraw.
		if (bCollapse != this.m_bCollapseTopKeyRow) {
			this.m_bCollapseTopKeyRow = bCollapse;
			if (this.m_bCollapseableTopKeyRow) {
				this.m_bManyKeysChanged = true;
				// Without a rectangle yet, layout waits for the first SetSize, which reads the new
				// state.
				if (!this.m_rcSize.isEmpty())
					layoutKeys();
			}
		}
	}

	public ArrayList<zKey> RowAtIndex(int index) {
		// Out of range gives null, not an exception.
		return (index >= 0 && index < this.m_rows.size()) ? this.m_rows.get(index) : null;
	}

	/* The view hands over its paint; keys are measured from the layout and theme alone. */
	public void SetPaint(TextPaint paint) {
	}

	/*
	 * Terminate
	 *
	 * Called by the view when it lets this keyboard go. Drops the transient touch state; the
	 * keyboard stays usable, so it may be set on a view again.
	 */
	public void Terminate() {
		// The shift state is kept, so a keyboard set on a view again keeps caps lock or a pending
		// shift.
		this.m_pressedKeys.clear();
		this.m_changedKeys.clear();
		this.m_bManyKeysChanged = false;
	}


	////////////////////////////////////////////////////////////////////////////
	//
	// key state
	//
	////////////////////////////////////////////////////////////////////////////

	/*
	 * SetKey
	 *
	 * true: a finger is down on the key.  false: the finger is lifted; the key is released, and
	 * the shift key advances its cycle off -> down -> toggled (caps lock) -> off.
	 */
	public void SetKey(zKey k, boolean bPressed) {
		if (k == null)
			return;
		if (bPressed) {
			// add and remove return false when the state does not change, so a repeated press or
			// release adds nothing to the changed set.
			if (this.m_pressedKeys.add(k))
				this.m_changedKeys.add(k);
		} else {
			if (this.m_pressedKeys.remove(k))
				this.m_changedKeys.add(k);
			// The shift cycle advances on every release, whether or not the key was recorded as
			// pressed. Example: from SHIFT_DOWN, (1 + 1) % 3 gives SHIFT_TOGGLED.
			if (k.m_nCode == CODE_SHIFT)
				setShiftState((this.m_nShiftState + 1) % 3, k);
		}
	}

	/* Releases the key without any shift cycle (e.g. for a cancelled touch) */
	public void ReleaseKey(zKey k) {
		// A key that was not pressed records no change.
		if (k != null && this.m_pressedKeys.remove(k))
			this.m_changedKeys.add(k);
	}

	/* Releases the key; the shift key is also turned off */
	public void ResetKey(zKey k) {
		if (k == null)
			return;
		ReleaseKey(k);
		// Unlike SetKey, this forces shift off from any state, including caps lock.
		if (k.m_nCode == CODE_SHIFT)
			setShiftState(SHIFT_OFF, k);
	}

	private void setShiftState(int nState, zKey shiftKey) {
		if (nState != this.m_nShiftState) {
			this.m_nShiftState = nState;
			// The shift key is marked changed and the many-keys flag set, since letter labels and
			// the shift look both depend on this state.
			this.m_changedKeys.add(shiftKey);
			// Every letter label changes case.
			this.m_bManyKeysChanged = true;
		}
	}

	public boolean IsShiftKeyDown() {
		return this.m_nShiftState != SHIFT_OFF;
	}

	public boolean IsShiftKeyToggled() {
		return this.m_nShiftState == SHIFT_TOGGLED;
	}

	/* Caps lock is the user's choice, which an automatic shift must not change */
	public boolean IsShiftKeySetByUser() {
		return IsShiftKeyToggled();
	}

	public boolean IsKeyPressed(zKey k) {
		return this.m_pressedKeys.contains(k);
	}

	/* The shift key shows its toggled look while shift is down or locked */
	public boolean IsKeyToggled(zKey k) {
		return k != null && k.m_nCode == CODE_SHIFT && this.m_nShiftState != SHIFT_OFF;
	}

	public boolean IsKeyDown(zKey k) {
		// A pending one-character shift counts as down even with no finger on the key; caps lock
		// does not.
		return IsKeyPressed(k) || (k != null && k.m_nCode == CODE_SHIFT && this.m_nShiftState == SHIFT_DOWN);
	}

	/* The keys whose state changed since the last call, or null */
	public HashSet<zKey> AnyChangedKeys() {
		if (this.m_changedKeys.isEmpty())
			return null;
		HashSet<zKey> changed = this.m_changedKeys;
		// The caller owns the returned set; later changes collect in a fresh one, so each change
		// is handed out once.
		this.m_changedKeys = new HashSet<zKey>();
		return changed;
	}

	/* True once after a change which affects many keys (shift, top row); the whole view redraws */
	public boolean ManyKeysHaveChangedState() {
		boolean bMany = this.m_bManyKeysChanged;
		this.m_bManyKeysChanged = false;
		if (bMany)
			this.m_changedKeys.clear();
		return bMany;
	}


	////////////////////////////////////////////////////////////////////////////
	//
	// characters and labels
	//
	////////////////////////////////////////////////////////////////////////////

	/* The text the key types, upper-cased under shift; "" for keys which type no character */
	public String CharacterFromKey(zKey k) {
		String s = baseCharacter(k);
		// Applies in both SHIFT_DOWN and SHIFT_TOGGLED, since IsShiftKeyDown is true for any state
		// other than off.
		if (IsShiftKeyDown())
			s = upperCase(s);
		return s;
	}

	/* The label to draw, never null */
	public String LabelFromKey(zKey k) {
		if (k == null)
			return "";
		String label = k.m_strLabel;
		// Only a shift key whose layout label is LABEL_SHIFT swaps to the caps lock label; other
		// shift labels are drawn as given.
		if (k.m_nCode == CODE_SHIFT && this.m_nShiftState == SHIFT_TOGGLED && label.equals(LABEL_SHIFT))
			return LABEL_CAPS_LOCK;
		// Only single-letter labels change case, so multi-character labels such as words keep
		// their layout text.
		if (IsShiftKeyDown() && label.length() == 1 && Character.isLetter(label.charAt(0)))
			label = upperCase(label);
		return label;
	}

	public boolean KeyHasLabelImage(zKey k) {
		return k != null && k.m_drwImageLabel != null;
	}

	/* The theme gives one set of label images, so the alternate set is never chosen */
	public boolean KeyUseAlternateLabelImage(zKey k) {
		return false;
	}

	public boolean KeyHasLabelCharacters(zKey k) {
		// A key with a label image never reports label characters, even when the layout gives it
		// text.
		return k != null && !KeyHasLabelImage(k) && k.m_strLabel.length() > 0;
	}

	/* The key typing this character, any case; a key with a frame is preferred */
	public zKey KeyFromCharacter(String character) {
		if (character == null || character.length() == 0)
			return null;
		zKey hidden = null;
		for (zKey k : this.m_keys) {
			// Matching ignores case, so "A" finds the key that types "a".
			if (baseCharacter(k).equalsIgnoreCase(character)) {
				// A visible key is returned at once; a key hidden in the collapsed top row is
				// returned only when no visible key types the character.
				if (!k.m_rcFrameGraphics.isEmpty())
					return k;
				if (hidden == null)
					hidden = k;
			}
		}
		return hidden;
	}

	public zKey KeyFromCode(int code) {
		for (zKey k : this.m_keys) {
			if (k.m_nCode == code)
				return k;
		}
		return null;
	}

	/* The key whose frame holds the point; keys with empty frames never match */
	public zKey KeyFromPoint(Point pt) {
		for (zKey k : this.m_keys) {
			// Rect.contains includes the left and top edges but not the right and bottom, so a
			// point on an edge shared by two keys matches only the right or lower key.
			if (!k.m_rcFrameGraphics.isEmpty() && k.m_rcFrameGraphics.contains(pt.x, pt.y))
				return k;
		}
		return null;
	}

	private static String baseCharacter(zKey k) {
		// Codes below CODE_SPACE (0, CODE_SHIFT, CODE_BACKSPACE, CODE_ENTER, CODE_SYMBOLS,
		// CODE_SMILEY) and invalid code points type "".
		if (k == null || k.m_nCode < CODE_SPACE || !Character.isValidCodePoint(k.m_nCode))
			return "";
		return new String(Character.toChars(k.m_nCode));
	}

	/* Upper case, unless that would change the length (e.g. a sharp s) */
	private static String upperCase(String s) {
		// Uses the default locale, so case rules follow the device language.
		String upper = s.toUpperCase(Locale.getDefault());
		return (upper.length() == s.length()) ? upper : s;
	}


	////////////////////////////////////////////////////////////////////////////
	//
	// theme
	//
	////////////////////////////////////////////////////////////////////////////

	private static String themeName(int code) {
		// Every code without a case here, letters included, shares the character entry.
		switch (code) {
		case CODE_SHIFT:
			return "shift";
		case CODE_BACKSPACE:
			return "backspace";
		case CODE_ENTER:
			return "enter";
		case CODE_SPACE:
			return "space";
		case CODE_SYMBOLS:
			return "symbols";
		case CODE_SMILEY:
			return "smiley";
		default:
			return NAME_CHARACTER;
		}
	}

	/*
	 * Looks up "Theme:Keyboard:Key[<name>]:..." for the key; backgrounds, colors and heights fall
	 * back to the "character" entry, label images do not. Whatever is missing gets a default.
	 */
	private void applyTheme(zKey k, KeyboardTheme theme) {
		ArrayList<Drawable> backgrounds = null, images = null;
		ArrayList<Integer> colors = null;
		ArrayList<String> heights = null;

		// The key lookups need a theme whose <Keyboard> element was read.
		if (theme != null && theme.keyBackgrounds != null) {
			try {
				String id = "Theme:Keyboard:Key[" + k.m_strThemeName + "]:";
				String fallback = "Theme:Keyboard:Key[" + NAME_CHARACTER + "]:";
				backgrounds = theme.getImages(id + "background");
				// Example: a backspace key with no background entry of its own uses the character
				// entry's backgrounds.
				if (backgrounds == null || backgrounds.isEmpty())
					backgrounds = theme.getImages(fallback + "background");
				colors = theme.getTextLabelColors(id + "textLabelColor");
				if (colors == null || colors.size() < 3)
					colors = theme.getTextLabelColors(fallback + "textLabelColor");
				heights = theme.getTextLabelHeights(id + "textLabelHeight");
				if (heights == null || heights.size() < 3)
					heights = theme.getTextLabelHeights(fallback + "textLabelHeight");
				images = theme.getImages(id + "image");
				k.m_bImageLabelStretch = theme.getImageStretch(id + "imageStretch");
			} catch (NullPointerException x) {
				// A theme whose parse did not complete has no key lookups.
				Log.e("Welnolio", "Error: Theme has no key entries!");
			}
		}

		if (backgrounds != null && !backgrounds.isEmpty()) {
			k.m_drwImageBackgroundUnpressed = copyOf(backgrounds.get(0));
			k.m_drwImageBackgroundPressed = (backgrounds.size() > 1) ? copyOf(backgrounds.get(1)) : null;
			k.m_drwImageBackgroundToggled = (backgrounds.size() > 2) ? copyOf(backgrounds.get(2)) : null;
		} else {
			// Default fills differ between function keys and character keys; space gets the
			// character fill although it has its own theme name.
			boolean function = !k.m_strThemeName.equals(NAME_CHARACTER) && k.m_nCode != CODE_SPACE;
			k.m_drwImageBackgroundUnpressed = plainKey(function ? 0xFFB0BEC5 : 0xFFECEFF1);
			k.m_drwImageBackgroundPressed = plainKey(0xFF1E88E5);
			k.m_drwImageBackgroundToggled = plainKey(0xFFFFB300);
		}

		if (colors != null && colors.size() >= 3) {
			k.m_nColorKeyTextLabelUnpressed = colors.get(0);
			k.m_nColorKeyTextLabelPressed = colors.get(1);
			k.m_nColorKeyTextLabelToggled = colors.get(2);
		} else {
			k.m_nColorKeyTextLabelUnpressed = 0xFF212121;
			k.m_nColorKeyTextLabelPressed = 0xFFFFFFFF;
			k.m_nColorKeyTextLabelToggled = 0xFF000000;
		}

		// Kept as specs rather than pixels, because percentage heights depend on the frame height
		// known only at layout time.
		if (heights != null && heights.size() >= 3)
			k.m_strLabelHeights = new String[] { heights.get(0), heights.get(1), heights.get(2) };

		// A list with fewer than three images leaves the key without a label image, so it falls
		// back to its text label.
		if (images != null && images.size() >= 3) {
			k.m_drwImageLabel = copyOf(images.get(0));
			k.m_drwImageLabelPressed = copyOf(images.get(1));
			k.m_drwImageLabelToggled = copyOf(images.get(2));
		}

		// The enter key's label is drawn as text unless the theme gives it an image.
		k.m_bHasEnterKeyLabel = (k.m_nCode == CODE_ENTER && k.m_drwImageLabel == null);
	}

	/* Handle image from the theme (the alternate falls back to entry 0), else a plain color */
	private Drawable handleImage(ArrayList<Drawable> handles, int index, int color) {
		Drawable d = null;
		if (handles != null && !handles.isEmpty())
			d = copyOf(handles.get(index < handles.size() ? index : 0));
		if (d == null) {
			GradientDrawable plain = new GradientDrawable();
			plain.setColor(color);
			plain.setCornerRadius(3 * this.m_fDensity);
			d = plain;
		}
		return d;
	}

	private Drawable plainKey(int color) {
		GradientDrawable d = new GradientDrawable();
		d.setColor(color);
		d.setCornerRadius(4 * this.m_fDensity);
		d.setStroke(Math.max(1, Math.round(this.m_fDensity)), 0xFF263238);
		return d;
	}

	/* Every key gets its own drawable, because the bounds are set per key */
	private Drawable copyOf(Drawable d) {
		if (d == null)
			return null;
		Drawable.ConstantState state = d.getConstantState();
		// newDrawable yields a separate instance, so setting bounds for one key cannot move
		// another key's background.
		Drawable copy = (state != null) ? state.newDrawable(this.m_context.getResources()) : null;
		if (copy == null)
			return d;
		// The copy starts with the source's bounds; layoutKeys and scaleHandles set the final
		// ones.
		copy.setBounds(d.getBounds());
		return copy;
	}
}
