/*
 * Simulated clock that runs at real speed but shifted by a fixed offset, so the given date appears
 * as today. Reads subtract the offset, and alarm trigger times add it back before reaching
 * AlarmManager.
 */
package com.fenmerio.ynab.core.clock;

import java.util.TimeZone;

import hirondelle.date4j.DateTime;

/**
 * Shifts the clock so that a given date appears as today
 */
public class OffsetAlarmScheduler extends AlarmScheduler {

    private final TimeZone timeZone;
    private final long offset;

    /**
     * @param date the date to simulate as 'today'
     */
    public OffsetAlarmScheduler(String date) {
        timeZone = TimeZone.getDefault();
        DateTime simulatedDate = new DateTime(date);
        long realNow = DateTime.now(TimeZone.getDefault())
                .getMilliseconds(timeZone);
        long simulatedNow = simulatedDate.getMilliseconds(timeZone);
        // Fixed once: simulating a date 10 days before now gives an offset of 864,000,000 ms, and
        // scheduler time T fires at system time T + 864,000,000.
        offset = realNow - simulatedNow;
    }

    @Override
    public DateTime getCurrentDate() {
        long pretendNow = DateTime.now(timeZone)
                .getMilliseconds(timeZone) - offset;
        return DateTime.forInstant(pretendNow, timeZone);
    }

    @Override
    public String getDateKey() {
        return getCurrentDate().format("YYYY-MM-DD");
    }

    @Override
    public long getCurrentMillis() {
        return System.currentTimeMillis() - offset;
    }

    @Override
    protected long toTriggerTime(long schedulerTime) {
        return schedulerTime + offset;
    }
}
