package app.util;

import android.util.Log;

/**
 * Writes caught exceptions and errors to the log, so a failing step never stops the screen.
 */
public class ErrorLog {
    public static final String TAG = "ErrorLog";

    public static void logException(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void logError(Error e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
