/*
 * Keeps a process-wide set of purchased language names behind static synchronized methods.
 * purchase only reports what the set already holds, and only the package-private
 * recordPurchaseForTest adds a name to it.
 */
package com.welnolio.im.android.touch;

import java.util.HashSet;

/**
 * STAND-IN for the app store's billing client, which this project does not have: no purchase can
 * be made, so every language stays unpaid. Only a test's own call (recordPurchaseForTest) marks a
 * language purchased.
 */
public final class LanguageBilling
{
	/**
	 * Shared by every caller in the process; reads and writes go through the static synchronized
	 * methods, which lock on the class.
	 */
	private static final HashSet<String> purchased = new HashSet<String>();

	private LanguageBilling()
	{
	}

	public static synchronized boolean isPurchased(String name)
	{
		return purchased.contains(name);
	}

	/** Asks the store to buy a language; true when it is purchased (the stand-in: never by this call). */
	public static boolean purchase(String name)
	{
		return isPurchased(name);
	}

	static synchronized void recordPurchaseForTest(String name)
	{
		purchased.add(name);
	}
}
