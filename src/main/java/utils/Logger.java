/*
 * Sends info, error and debug lines to android.util.Log under the caller's tag, while exception
 * logs under the fixed "ECampus" tag with the stack trace. String.valueOf turns a null message
 * into the text "null" rather than failing.
 */
package utils;

import android.util.Log;

/**
 * Writes the app's log lines to android.util.Log.
 */
public class Logger {

    private static final String TAG = "ECampus";

    public static void log(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void exception(Exception exception) {
        Log.e(TAG, String.valueOf(exception.getMessage()), exception);
    }
}
