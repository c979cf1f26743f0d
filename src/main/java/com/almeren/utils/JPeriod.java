package com.almeren.utils;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.Period;

public class JPeriod {
    private DateTime start;
    private DateTime end;
    private int years, months, days, hours, minutes;

    /**
     * ts is epoch milliseconds and the end is now. A ts in the future makes the Joda Interval
     * throw, because end would precede start.
     */
    public JPeriod(long ts) {
        start = new DateTime(ts);
        end = new DateTime(System.currentTimeMillis());
        init();
    }

    private void init() {

        Interval interval = new Interval(start, end);
        Period period = interval.toPeriod();
        years = period.getYears();
        months = period.getMonths();
        days = period.getWeeks() * 7 + period.getDays();
        hours = period.getHours();
        minutes = period.getMinutes();
    }

    public int getYears() {
        return years;
    }

    public int getMonths() {
        return months;
    }

    public int getDays() {
        return days;
    }

    public int getHours() {
        return hours;
    }

    /**
     * The largest unit that is not zero decides. Under an hour shows minutes only, under a day hours
     * and minutes, under a month days and hours. Otherwise years, months and days are shown. For
     * example, 1 month, 4 days, 6 hours gives "0 years, 1 months, 4 days".
     */
    public String getDifference() {
        ArrayList<String> result = new ArrayList<String>();
        result.add(years + " years");
        result.add(months + " months");
        result.add(days + " days");
        result.add(hours + " hours");
        result.add(minutes + " minutes");

        return (years == 0 && months == 0 && days == 0 && hours == 0) ? result.get(4) :
                (years == 0 && months == 0 && days == 0) ? result.get(3) + ", " + result.get(4) :
                (years == 0 && months == 0) ? result.get(2) + ", " + result.get(3) :
                result.get(0) + ", " + result.get(1) + ", " + result.get(2);
    }
}
