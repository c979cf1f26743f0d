// Stand-in for the Dynamix ErrorAgent crash reporter: sends nothing, logs the error it is given.
package com.dynamixsoftware;

import android.util.Log;

/**
 * Writes reported errors to the log with their stack trace.
 */
public final class ErrorAgent {
    private static final String TAG = "ErrorAgent";

    private ErrorAgent() {
    }

    /**
     * A null message logs the throwable's own toString as the message.
     */
    public static void reportError(Throwable throwable, String message) {
        String text = message != null ? message : String.valueOf(throwable);
        Log.e(TAG, text, throwable);
    }
}
