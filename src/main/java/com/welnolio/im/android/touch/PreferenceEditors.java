package com.welnolio.im.android.touch;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Helper class that stores SharedPreferences.Editor changes via apply() where available, else via commit().
 */
public class PreferenceEditors
{
  /**
   * Looked up once when the class loads; it is null when Editor has no apply method.
   */
  private static final Method applyMethod = findApplyMethod();

  public static void apply(final SharedPreferences.Editor editor)
  {
    // try using SharedPreferences.Editor.apply, fallback to commit
    if(applyMethod != null)
      try
      {
        applyMethod.invoke(editor);
        return;
      }
      catch(InvocationTargetException unused)
      {
        // fall through
      }
      catch(IllegalAccessException unused)
      {
        // fall through
      }
    // Reached when apply is absent or invoking it failed, so the edits are still written by
    // commit.
    editor.commit();
  }

  private static Method findApplyMethod()
  {
    try
    {
      return SharedPreferences.Editor.class.getMethod("apply");
    }
    catch(NoSuchMethodException unused)
    {
      // ignore
    }
    return null;
  }
}
