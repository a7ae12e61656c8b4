/*
 * Names three categories of input context: generic text, email addresses and URLs.
 */
package com.welnolio.im.android.touch;

public enum InputContextCategory
{
   GENERIC,
   EMAIL_ADDRESS,
   URL
}
