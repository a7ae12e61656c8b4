/*
 * Holds build-wide constants: the app name, the store channel from StoreHelper.StoreType, and a
 * row of boolean switches. The String and boolean fields are compile-time constants, so code that
 * tests them can have whole branches folded away when it is compiled.
 */
package com.welnolio.im.android.touch;

public class AppConfig {

	public static final String APP_NAME = "Welnolio";

	/**
	 * INTERNAL is the StoreHelper.StoreType value this build is set to.
	 */
	public static final StoreHelper.StoreType RELEASE_CHANNEL = StoreHelper.StoreType.INTERNAL;

	/**
	 * FLAG_F is the only switch here set to true; every other FLAG_ field is false.
	 */
	public static final boolean FLAG_F = true;

	public static final boolean FLAG_H = false;

	public static final boolean FLAG_I = false;

    public static final boolean FLAG_J = false;

	public static final boolean FLAG_K = false;

	public static final boolean FLAG_L = false;

	public static final boolean FLAG_M = false;

	public static final boolean FLAG_N = false;

	public static final boolean FLAG_O = false;

	public static final boolean FLAG_P = false;

    public static final boolean FLAG_B = false;

    public static final boolean FLAG_D = false;

    public static final boolean FLAG_E = false;

    public static final boolean FLAG_C = false;

    public static final boolean FLAG_G = false;

}
