package com.fenmerio.ynab.core.clock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import hirondelle.date4j.DateTime;

/**
 * Handles scheduling alarms, and manages the offset to adjust for testing
 */
public abstract class AlarmScheduler {

    public abstract DateTime getCurrentDate();

    public abstract long getCurrentMillis();

    /**
     * @return a key for the current (possibly simulated) date
     */
    public abstract String getDateKey();

    /**
     * Converts a time on this scheduler's clock to system time for AlarmManager.
     */
    protected abstract long toTriggerTime(long schedulerTime);

    /**
     * triggerTime is on this scheduler's clock, which may be simulated, and is turned into system
     * time here. RTC alarms do not wake the device.
     */
    public void scheduleAlarm(Context context, long triggerTime, PendingIntent intent) {
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, toTriggerTime(triggerTime), intent);
    }
}
