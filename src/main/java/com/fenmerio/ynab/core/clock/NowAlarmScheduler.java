/*
 * Real-time clock: the date and millis come straight from the system, trigger times reach
 * AlarmManager unchanged, and the date key is the constant "now".
 */
package com.fenmerio.ynab.core.clock;

import java.util.TimeZone;

import hirondelle.date4j.DateTime;

public class NowAlarmScheduler extends AlarmScheduler {
    @Override
    public DateTime getCurrentDate() {
        return DateTime.now(TimeZone.getDefault());
    }

    @Override
    public String getDateKey() {
        return "now";
    }

    @Override
    public long getCurrentMillis() {
        return System.currentTimeMillis();
    }

    @Override
    protected long toTriggerTime(long schedulerTime) {
        return schedulerTime;
    }
}
