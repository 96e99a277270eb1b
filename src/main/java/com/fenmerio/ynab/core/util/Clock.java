package com.fenmerio.ynab.core.util;

import com.fenmerio.ynab.core.app.BudgetApplication;

import java.util.Date;
import java.util.TimeZone;

import hirondelle.date4j.DateTime;

/**
 * Dates on the app's clock, which is BudgetApplication.getAlarmScheduler(), so a simulated date
 * applies.
 */
public class Clock {

    private static final Clock instance = new Clock();

    public static Clock getInstance() {
        return instance;
    }

    /**
     * @return the start of next month on the app's clock, in milliseconds for the given time zone
     */
    public long getNextRollover(TimeZone timeZone) {
        return thisMonth().plus(0, 1, 0, 0, 0, 0, 0, DateTime.DayOverflow.FirstDay).getMilliseconds(timeZone);
    }

    /**
     * @return the first day of the previous month
     */
    public static DateTime lastMonth() {
        return thisMonth().minus(0, 1, 0, 0, 0, 0, 0, DateTime.DayOverflow.FirstDay);
    }

    /**
     * @return the current month as getStartOfMonth(), the form month values are compared in
     */
    public static DateTime thisMonth() {
        return getCurrentDate().getStartOfMonth();
    }

    /**
     * @return today's date
     */
    public static DateTime getCurrentDate() {
        return BudgetApplication.getAlarmScheduler().getCurrentDate().truncate(DateTime.Unit.DAY);
    }

    public static Date toDate(long millis) {
        return new Date(millis);
    }
}
