/*
 * Keeps named stopwatches in a list. start adds an entry only if no entry with that title exists.
 * stop stamps the end time and, when show is true, logs the entry and removes it. An entry stopped
 * without show stays in the list as finished: log() prints it, and start refuses to reuse its
 * title until it is removed.
 */
package com.almeren.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class Timer {
    private ArrayList<TimerObject> objects = new ArrayList<TimerObject>();
    private String LOG_TAG = "timer";

    private class TimerObject {
        public String title;
        public long start;
        public long end;
        public boolean finished = false;

        public TimerObject(String title, long start) {
            this.start = start;
            this.title = title;
        }
    }

    public Timer() {}

    public boolean start(String title) {
        boolean result = false;
        // Null titles and titles already in the list, finished or not, are rejected with false, so
        // each title is unique in objects.
        if (title != null && getObject(title) == null) {
            TimerObject o = new TimerObject(title, System.currentTimeMillis());
            objects.add(o);
            result = true;
        }
        return result;
    }

    /**
     * Returns false for a null or unknown title. Stopping an entry that is still kept again
     * overwrites its end time.
     */
    public boolean stop(String title, boolean show) {
        boolean result = false;
        if (title != null) {
            TimerObject o = getObject(title);
            if (o != null) {
                o.end = System.currentTimeMillis();
                o.finished = true;
                if (show) {
                    log(o);
                    objects.remove(o);
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Prints only entries that are finished but still kept, that is, those stopped with show set
     * to false. It does not remove them.
     */
    public void log() {
        for (TimerObject obj : objects) {
            if (obj.finished) log(obj);
        }
    }

    /**
     * The log line shows hours:minutes:seconds:milliseconds. For example, 3723456 ms gives
     * "01:02:03:456". The %02d pattern pads milliseconds only to two digits, so 45 ms prints as
     * "45".
     */
    private void log(TimerObject obj) {
        long duration = obj.end-obj.start;

        long ms = TimeUnit.MILLISECONDS.toMillis(duration) % 1000;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(duration) % 60;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration) % 60;
        long hours = TimeUnit.MILLISECONDS.toHours(duration) % 216000;

        Log.i(LOG_TAG, obj.title + " " + String.format("%02d:%02d:%02d:%02d", hours, minutes, seconds, ms));
    }

    /**
     * A linear scan that returns the first entry with an equal title, or null. The title lookup
     * relies on start keeping titles unique and non-null.
     */
    public TimerObject getObject(String title) {
        for (TimerObject obj : objects) {
            if (obj.title.equals(title)) return obj;
        }
        return null;
    }
}
