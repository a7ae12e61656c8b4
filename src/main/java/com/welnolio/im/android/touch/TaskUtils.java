/*
 * Holds small helpers: a single process-wide RetryGuard that decides whether a failed operation
 * may be tried again, cancelling an AsyncTask that has not finished, and checking whether more
 * than one input method is enabled.
 */
package com.welnolio.im.android.touch;

import android.content.Context;
import android.os.AsyncTask;
import android.view.inputmethod.InputMethodManager;

public class TaskUtils {
    public static class RetryGuard {
        private static final long RETRY_DELAY_MS = 1000;
        public static final int MAX_ATTEMPTS = 2;
        public static final int MAX_GC_ATTEMPTS = 5;

        public static RetryGuard getInstance() {
            return instance;
        }

        private static RetryGuard instance = new RetryGuard();

        private int attempts = 0;

        public void reset() {
            attempts = 0;
        }

        /**
         * The first call after a reset runs a GC. Calls one and two sleep 1 s on the calling
         * thread and return true; call three logs and returns false. The count keeps growing until
         * reset(), so callers must reset after a success.
         */
        public boolean shouldRetry(String msg, Throwable throwable) {
            if(attempts == 0) {
                System.gc();
            }
            attempts += 1;
            if (attempts > MAX_ATTEMPTS) {
                Logger.error(msg, throwable);
                return false;
            } else {
                try {
                    Thread.sleep(RETRY_DELAY_MS);
                    return true;
                } catch (InterruptedException e) {
                    Logger.error(msg, throwable);
                    return false;
                }
            }
        }
    }
	        
    public static void cancelTask(AsyncTask<?, ?, ?> task, boolean mayInterruptIfRunning) {
        if (task != null) {
            // Tasks that have already finished are left alone.
            if (task.getStatus() != AsyncTask.Status.FINISHED) {
                task.cancel(mayInterruptIfRunning);
            }
        }
    }

    public static boolean hasMultipleInputMethods(Context context) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // More than one means at least one input method other than this one is enabled.
        return imm.getEnabledInputMethodList().size() > 1;
    }
}
