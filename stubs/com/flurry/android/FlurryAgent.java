// Stand-in for the Flurry analytics SDK: sends nothing, logs what it is given.
package com.flurry.android;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.Map;

/**
 * Keeps the session state the app drives and writes every call to the log when logging is
 * enabled. Nothing leaves the device.
 */
public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private static boolean logEnabled;
    private static boolean captureUncaughtExceptions = true;
    private static long continueSessionMillis = 10000L;
    /**
     * Elapsed-realtime of the last onEndSession, or -1 when no session has ended yet.
     */
    private static long lastEndMillis = -1L;
    private static boolean sessionActive;

    private FlurryAgent() {
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
        // No handler is installed here; the flag is only kept and logged.
        captureUncaughtExceptions = capture;
        log("capture uncaught exceptions: " + capture);
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setContinueSessionMillis(long millis) {
        continueSessionMillis = millis;
        log("continue session millis: " + millis);
    }

    /**
     * A start within continueSessionMillis of the last end continues that session instead of
     * beginning a new one.
     */
    public static void onStartSession(Context context, String apiKey) {
        long now = SystemClock.elapsedRealtime();
        boolean continued = lastEndMillis >= 0 && now - lastEndMillis < continueSessionMillis;
        sessionActive = true;
        log((continued ? "session continued" : "session started") + " for key " + apiKey + " in "
                + (context != null ? context.getPackageName() : "no context"));
    }

    public static void onEndSession(Context context) {
        if (sessionActive) {
            sessionActive = false;
            lastEndMillis = SystemClock.elapsedRealtime();
            log("session ended");
        }
    }

    public static void onError(String errorId, String message, String errorClass) {
        log("error " + errorId + ": " + errorClass + "\n" + message
                + (captureUncaughtExceptions ? "" : " (uncaught capture off)"));
    }

    public static void logEvent(String eventId) {
        log("event " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        log("event " + eventId + " " + parameters);
    }

    private static void log(String message) {
        if (logEnabled) Log.i(TAG, message);
    }
}
