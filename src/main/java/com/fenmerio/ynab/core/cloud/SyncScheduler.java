/*
 * Starts or schedules the SyncService for a budget through a "com.fenmerio.ynab.SYNC" intent that
 * carries the budget ID. Immediate triggers and alarms share one PendingIntent identity. Starting
 * a sync now or setting a new alarm therefore first cancels any pending alarm, which leaves at
 * most one scheduled sync.
 */
package com.fenmerio.ynab.core.cloud;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.fenmerio.ynab.core.util.Logger;

/**
*   Interface to the syncing functionality. To set and cancel sync,
 *  send an intent which will be routed to the SyncService.
*/
public class SyncScheduler {

    public static void triggerSync(Context context, DropboxBudget budget, SyncMode mode) {
        if (budget == null) {
            throw new IllegalArgumentException("Can't trigger a diff sync without a budget");
        }

        // ALWAYS always starts a sync. IF_NEEDED skips it when the last sync began within a
        // minute, for example 30 seconds ago.
        if (mode != SyncMode.IF_NEEDED || !isRecentlySynced(budget)) {
            // Cancelling first keeps a pending alarm from firing a second sync right after this
            // one.
            cancelScheduledSync(context);
            Intent sync = syncIntent(context, budget);
            Logger.info("Sending sync intent: " + sync + "\n extras: " + sync.getExtras());
            context.startService(sync);
        }
    }

    public static void scheduleSync(Context context, DropboxBudget budget,
                                    long numMillisToNextSync) {
        Logger.verbose("cancel next and set for:" + numMillisToNextSync);
        cancelScheduledSync(context);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = syncPendingIntent(context, syncIntent(context, budget));
        // ELAPSED_REALTIME counts time since boot and does not wake a sleeping device. The delay
        // is relative, so 60000 fires one minute from now.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + numMillisToNextSync, alarmIntent);
    }

    public static void cancelScheduledSync(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // PendingIntent matching ignores extras, so the extra-less base intent matches the alarm
        // set for any budget.
        alarmManager.cancel(syncPendingIntent(context, baseSyncIntent(context)));
    }

    private static boolean isRecentlySynced(DropboxBudget budget) {
        // A sync exactly one minute ago still counts as recent.
        return budget.getSyncStatus().millisSinceSyncStart() <= DateUtils.MINUTE_IN_MILLIS;
    }

    private static PendingIntent syncPendingIntent(Context context, Intent intent) {
        // FLAG_CANCEL_CURRENT drops any earlier matching PendingIntent, so only the newest budget
        // extra is delivered.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private static Intent syncIntent(Context context, DropboxBudget budget) {
        if (budget == null) {
            throw new IllegalArgumentException("No budget supplied to sync trigger");
        }

        Intent intent = baseSyncIntent(context);
        intent.putExtra("com.fenmerio.ynab.intent.extra.BUDGET_ID", budget.getBudgetId());
        return intent;
    }

    private static Intent baseSyncIntent(Context context) {
        return new Intent("com.fenmerio.ynab.SYNC", null, context, SyncService.class);
    }

    public enum SyncMode {
        ALWAYS, IF_NEEDED;
    }
}
