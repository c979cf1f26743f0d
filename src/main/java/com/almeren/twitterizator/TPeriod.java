package com.almeren.twitterizator;

import android.content.Context;

import com.almeren.utils.PeriodTypes;
import com.almeren.utils.Preferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A time window in epoch milliseconds, both ends inclusive, for SQL "ts BETWEEN begin AND end".
 */
public class TPeriod {
    /**
     * Titles of the period dialog in ListActivity, in the order of PeriodTypes. The index chosen
     * there is what Preferences.getPeriod stores.
     */
    public static String[] filterDateTitles = {
            "All time",
            "Last update",
            "Today",
            "This week",
            "This month"
    };

    private long beginPeriod;
    private long endPeriod;

    /**
     * The period chosen in ListActivity's period dialog. An index outside filterDateTitles gives
     * all time.
     */
    public TPeriod(Context context) {
        int index = Preferences.getPeriod(context);
        PeriodTypes type = (index >= 0 && index < PeriodTypes.values().length) ? PeriodTypes.values()[index] : PeriodTypes.NONE;
        init(context, type, 0);
    }

    /**
     * DAY, WEEK and MONTH are the calendar period in local time shifted by count whole periods:
     * 0 the current one, -1 the one before. LAST_UPDATE runs from the last update to now and NONE
     * covers all time; both ignore count.
     */
    public TPeriod(Context context, PeriodTypes type, int count) {
        init(context, type, count);
    }

    private void init(Context context, PeriodTypes type, int count) {
        if (type == null) type = PeriodTypes.NONE;

        switch (type) {
            case LAST_UPDATE:
                beginPeriod = Preferences.lastUpdateTs(context);
                endPeriod = System.currentTimeMillis();
                break;
            case DAY:
            case WEEK:
            case MONTH:
                Calendar begin = startOfDay(Calendar.getInstance());
                int field;
                if (type == PeriodTypes.DAY) {
                    field = Calendar.DAY_OF_MONTH;
                } else if (type == PeriodTypes.WEEK) {
                    // Back to the first day of the week of the calendar's locale.
                    int shift = (begin.get(Calendar.DAY_OF_WEEK) - begin.getFirstDayOfWeek() + 7) % 7;
                    begin.add(Calendar.DAY_OF_MONTH, -shift);
                    field = Calendar.WEEK_OF_YEAR;
                } else {
                    begin.set(Calendar.DAY_OF_MONTH, 1);
                    field = Calendar.MONTH;
                }
                begin.add(field, count);

                Calendar end = (Calendar) begin.clone();
                end.add(field, 1);

                beginPeriod = begin.getTimeInMillis();
                endPeriod = end.getTimeInMillis() - 1;
                break;
            default:
                beginPeriod = 0;
                endPeriod = Long.MAX_VALUE;
                break;
        }
    }

    private static Calendar startOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public long getBeginPeriod() {
        return beginPeriod;
    }

    public long getEndPeriod() {
        return endPeriod;
    }

    /**
     * The time stamp text stored in the logs table, e.g. "2014-03-05 17:04:09", in the calendar's
     * time zone.
     */
    public static String log(Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }
}
