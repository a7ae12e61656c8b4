/*
 * Tracks multi-tap key presses for the CHUNJIIN_COMPACT and CHUNJIIN_LARGE layouts. Repeating the
 * same key within 750 ms steps through that layout's list of character codes, and any other key or
 * a slower tap restarts the cycle. The last key code, its time and the cycle position live in one
 * shared instance, so calls must arrive in event order.
 */
package com.welnolio.im.android.touch;

import android.util.SparseArray;

import java.util.Arrays;
import java.util.HashMap;

public class ChunjiinComposer {
	public static enum InputLayout { QWERTY, CHUNJIIN_COMPACT, CHUNJIIN_LARGE }
	/**
	 * Inclusive: a gap of exactly 750 ms still counts as a repeat.
	 */
	private static final int MULTI_TAP_TIMEOUT_MS = 750;
	private static ChunjiinComposer INSTANCE = new ChunjiinComposer();

	// vowel stroke sequences and the vowel they combine into
	private static final HashMap<String, String> COMBINING_MAP = new HashMap<String, String>(14) {
		private static final long serialVersionUID = -4226598340112250393L;
{
		put("\u1175\u318d", "\u314f");
		put("\u1173\u318d", "\u315c");
		put("\u1161\u318d", "\u3151");
		put("\u116e\u318d", "\u3160");
		put("\u1165\u3163", "\u3154");
		put("\u1167\u3163", "\u3156");
		put("\u1161\u3163", "\u3150");
		put("\u1163\u3163", "\u3152");
		put("\u1172\u3163", "\u116f");
		put("\u116f\u3163", "\u315e");
		put("\u318d\u3161", "\u3157");
		put("\u318d\u3163", "\u3153");
		put("\u318d\u318d\u3161", "\u315b");
		put("\u318d\u318d\u3163", "\u3155");
		}
	};

	// characters a key cycles through on repeated taps
	private static final SparseArray<int[]> COMPACT_CYCLE_MAP = new SparseArray<int[]>(8) {
{
		put(12593, new int[] { 12619, 12594, 12593 });
		put(12596, new int[] { 12601, 12596 });
		put(12599, new int[] { 12619, 12594, 12593 });
		put(12599, new int[] { 12620, 12600, 12599 });
		put(12610, new int[] { 12621, 12611, 12610 });
		put(12613, new int[] { 12622, 12614, 12613 });
		put(12616, new int[] { 12618, 12617, 12616 });
		put(12615, new int[] { 12609, 12615 });
	}};

	private static final SparseArray<int[]> LARGE_CYCLE_MAP = new SparseArray<int[]>(5) {
{
		put(12593, new int[] { 12594, 12593 });
		put(12599, new int[] { 12600, 12599 });
		put(12610, new int[] { 12611, 12610 });
		put(12613, new int[] { 12614, 12613 });
		put(12616, new int[] { 12617, 12616 });
	}};
	
	/**
	 * Must stay sorted ascending, since cycleCharacter looks codes up with Arrays.binarySearch.
	 */
	private static final int[] CONSONANT_CODES = { 12593, 12599, 12610, 12613, 12616, 12641, 12643, 12685 };
	private int lastKeyCode = 0;
	private long lastKeyTime = 0L;
	private int cycleIndex = 0;

	public static ChunjiinComposer getInstance() {
		return INSTANCE;
	}

	/**
	 * Always QWERTY here, so handleKeyPress passes nothing to cycleCharacter unless a subclass
	 * overrides this.
	 */
	public InputLayout getInputLayout() {
		return InputLayout.QWERTY;
	}

	public String cycleCharacter(int keyCode, long eventTime, InputLayout inputLayout) {
		int currCh = 0;

		// if the character is eligible for cycling, we check the time/key
		if (keyCode == lastKeyCode && (eventTime - lastKeyTime) <= MULTI_TAP_TIMEOUT_MS) {
			SparseArray<int[]> cycleMap;

			if (inputLayout == InputLayout.CHUNJIIN_COMPACT) {
				cycleMap = COMPACT_CYCLE_MAP;
			} else {
				cycleMap = LARGE_CYCLE_MAP;
			}

			int[] chars = cycleMap.get(keyCode);
			if (chars != null && (chars.length > cycleIndex)) {
				currCh = chars[cycleIndex];
				cycleIndex++;
				cycleIndex %= chars.length;
			}
		} else {
			cycleIndex = 0;
		}

		// Recorded on every call, whether or not the key cycled, so the next call compares against
		// this one.
		lastKeyCode = keyCode;
		lastKeyTime = eventTime;

		int idx = Arrays.binarySearch(CONSONANT_CODES, keyCode);

		if (idx >= 0)
			return Character.toString((char)currCh);
		else
			return Character.toString((char)currCh);
	}
	
	public void handleKeyPress(int keyCode, long eventTime) {
		InputLayout inputLayout = getInputLayout();

		if (inputLayout == InputLayout.CHUNJIIN_COMPACT || inputLayout == InputLayout.CHUNJIIN_LARGE) {
			cycleCharacter(keyCode, eventTime, inputLayout);
		}
	}
}
