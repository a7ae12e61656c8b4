/*
 * Offers static logging entry points and a preference-change callback, but every method body is
 * empty, so each call, including init, flush and close, returns at once with no output and no
 * state kept.
 */
package com.welnolio.im.android.touch;

import android.content.Context;
import android.content.SharedPreferences;
import android.inputmethodservice.Keyboard;

public class Logger implements SharedPreferences.OnSharedPreferenceChangeListener {

	public static void reset() {
	}

	public static void init(Context context) {
	}

	public static void debug(String msg1, String msg2) {
	}

	public static void flush() {
	}

	public static void close() {
	}

	public static void error(String msg, Throwable e) {
	}

	public static void dump() {
	}

	public static void warn(String msg, String msg2) {
	}

	public static void info(String str) {
	}

	public static void trace() {
	}

	public static void logKeyboard(Keyboard k) {
	}

	public static void logText(CharSequence textForLog) {
	}

	/**
	 * Registering an instance as a preference listener has no effect, because this callback is
	 * empty too.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}
}
