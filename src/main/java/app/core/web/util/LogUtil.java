/*
 * Static wrappers that log under one fixed tag; error passes the message through String.valueOf,
 * so a throwable with no message is logged with the text "null".
 */
package app.core.web.util;

import android.util.Log;

public final class LogUtil {
    private static final String TAG = "jweb";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
