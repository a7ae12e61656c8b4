/*
 * A one-method callback that receives a task's text result, or null when the task failed.
 */
package com.welnolio.im.android.touch;

/**
 * The answer of a task that ends with a text, such as HttpPostTask (null: it failed).
 */
public interface StringCallback
{
	void onResult(String result);
}
