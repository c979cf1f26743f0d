/*
 * Wraps the Flurry analytics agent: it keeps one shared Flurry session open across activities,
 * turns uncaught exceptions into Flurry error reports, and forwards events. init must run first,
 * because it stores the application and key that start_flurry_session passes to Flurry and it
 * installs UEH as the process-wide crash handler. Activities call start_flurry_session and
 * stop_flurry_session in pairs, and a static set of activity keys keeps the session open while any
 * registered activity remains. All state is static, so the class acts as one instance per process.
 */
package com.almeren.twitterizator;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.text.format.DateUtils;

import com.flurry.android.FlurryAgent;

import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

public class FlurryWrapper {
    /**
     * Crash handler installed by init. It reports the throwable to Flurry inside a forced session,
     * ends that session, then passes the crash to the handler that was the default before it.
     */
    static class UEH implements Thread.UncaughtExceptionHandler {
        private Thread.UncaughtExceptionHandler def_ueh;

        public UEH() {
            // Captured at construction. init builds this object before it calls
            // setDefaultUncaughtExceptionHandler, so this holds the previous handler rather than
            // UEH itself, and delegation never loops back here.
            this.def_ueh = Thread.getDefaultUncaughtExceptionHandler();
        }

        public final void uncaughtException(Thread t, Throwable e) {
            try {
                // A null activity opens the session whenever none is open, even if activities are
                // still registered, so the report always has a session to go into.
                FlurryWrapper.start_flurry_session(null);
                FlurryWrapper.reportThrowable(e, true, null);
            }
            finally {
                // This sits in finally so the session is closed and the previous handler still
                // runs even if reporting throws; without the delegation, the default crash
                // handling would be skipped.
                FlurryWrapper.terminate();
                if(this.def_ueh != null) {
                    this.def_ueh.uncaughtException(t, e);
                }
            }
        }
    }

    private static Application application;
    private static HashSet<String> activeActivities = new HashSet<String>();
    private static boolean sessionStarted;
    private static String flurry_key;

    public static void init(Application application, String flurry_key) {
        FlurryWrapper.flurry_key = flurry_key;
        FlurryWrapper.application = application;
        // Flurry's own capture is turned off so each crash is reported once, through UEH.
        FlurryAgent.setCaptureUncaughtExceptions(false);
        Thread.setDefaultUncaughtExceptionHandler(new UEH());
        FlurryWrapper.activeActivities.clear();
    }

    public static void terminate() {
        stop_flurry_session(null);
        FlurryWrapper.activeActivities.clear();
    }

    /**
     * Registers an activity and opens the Flurry session when needed. The key is the class name
     * plus hashCode, so two instances of one activity class count separately. Trace: A starts with
     * an empty set, so the session opens and the set is {A}. B then starts and is added without a
     * new session. Stopping A leaves {B} and the session stays open. Stopping B empties the set
     * and ends the session.
     */
    public static void start_flurry_session(final Activity activity) {
        FlurryAgent.setLogEnabled(true);
        String activity_key = null;
        if(activity != null) {
            activity_key = activity.getClass().getName() + activity.hashCode();
        }
        // A non-null activity opens a session only when no key is registered; a null activity
        // opens one whenever none is open.
        if((!FlurryWrapper.sessionStarted) && ((activity_key == null || FlurryWrapper.activeActivities.size() == 0))) {
            FlurryWrapper.sessionStarted = true;
            // Flurry continues the same session if a new one begins within three minutes of the
            // last end.
            FlurryAgent.setContinueSessionMillis(3 * DateUtils.MINUTE_IN_MILLIS);
            FlurryAgent.onStartSession(FlurryWrapper.application, flurry_key);
        }
        if(activity_key != null) {
            FlurryWrapper.activeActivities.add(activity_key);
        }
    }

    /**
     * Removes the activity's key, then ends the session once the set is empty. A null activity, as
     * passed by terminate, ends it regardless of any registered keys.
     */
    public static void stop_flurry_session(final Activity activity) {
        String activity_key = null;
        if(activity != null) {
            activity_key = activity.getClass().getName() + activity.hashCode();
        }
        if(activity_key != null) {
            FlurryWrapper.activeActivities.remove(activity_key);
        }
        if(FlurryWrapper.sessionStarted) {
            if((activity_key == null || FlurryWrapper.activeActivities.size() == 0)) {
                FlurryWrapper.sessionStarted = false;
                FlurryAgent.onEndSession(FlurryWrapper.application);
            }
        }
    }

    /**
     * Sends one error to Flurry for a chain of throwables. The chain is collected outermost first
     * and then scanned from the root cause outward. The first link whose trimmed trace contains sh
     * is reported, and the outermost link is reported if no deeper link qualifies. On the normal
     * path only one onError call is made.
     */
    public final static void reportThrowable(Throwable e, final boolean uncaught, final String tag) {
        Throwable org_throwable = e;
        try {
            Vector<Throwable> tt = new Vector<Throwable>();
            Throwable t;
            // Follows getCause until it returns null, so tt[0] is the throwable passed in and the
            // last element is the root cause.
            while((t = e.getCause()) != null) {
                tt.add(e);
                e = t;
            }
            tt.add(e);

            String sh = "";
            String rs;
            String model = Build.MODEL;
            String version = Build.VERSION.RELEASE;
            for(int k = tt.size() - 1; k >= 0; k--) {
                e = tt.elementAt(k);
                rs = "";
                StackTraceElement[] st = e.getStackTrace();
                for(int i = 0; i < st.length; i++) {
                    // The top frame is always kept. Other frames are kept only when their class
                    // name starts with sh, and each run of skipped frames collapses into a single
                    // ... line.
                    boolean our = st[i].getClassName().startsWith(sh);
                    if((i == 0) || our) {
                        rs += " \nat " + st[i].toString().replace(sh, "");
                    }
                    else if(!rs.endsWith("\n...")) rs += "\n...";
                }
                // Links other than the outermost are skipped when none of their kept frames
                // mentions sh.
                if((k > 0) && (rs.indexOf(sh) < 0)) continue;

                String msg = e.getMessage();
                if(msg == null) msg = "";

                rs = e.getClass().getName() + rs;
                // The details are device model, OS release, optional tag and message, joined by |;
                // a null message becomes empty, giving for example model|release||msg when there
                // is no tag.
                String msg2 = model + "|" + version + "|";
                if(tag != null) msg2 += tag;
                msg2 += "|" + msg;

                // The error id separates crashes, which UEH passes with uncaught=true, from errors
                // that callers report themselves.
                FlurryAgent.onError(uncaught ? "uncaught_error" : "internal_error", rs, msg2);
                return;
            }
        }
        catch(final Exception ex) {
            // If building the report fails, two fallback errors are sent with DEAD as details: the
            // failure itself, and the original throwable's toString.
            ex.printStackTrace();
            FlurryAgent.onError("uncaught_error", ex.toString(), "DEAD");
            FlurryAgent.onError(uncaught ? "uncaught_error" : "internal_error", org_throwable.toString(), "DEAD");
        }
    }

    public static void onEvent(String string) {
    }

    /**
     * Events are dropped whenever Distribution.isTest() returns true.
     */
    public static void logEvent(String eventId, Map<String, String> params) {
        if( ! Distribution.isTest()) {
            FlurryAgent.logEvent(eventId, params);
        }
    }

    public static void logEvent(String eventId) {
        if( ! Distribution.isTest()) {
            FlurryAgent.logEvent(eventId);
        }
    }
}
