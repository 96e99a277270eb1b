/*
 * Tracks the state of a cloud sync and the text shown for it, and notifies Observable observers
 * after each change. beginSync, completeSync and handleSyncError mark syncing on or off, write a
 * display message and colour to the budget's key-value table, and notify. handleSyncError also
 * records the exception, counting how many times in a row the same exception class has occurred. A
 * successful completeSync clears that record.
 */
package com.fenmerio.ynab.core.cloud;

import android.content.Context;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.fenmerio.ynab.core.R;
import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.database.BudgetDatabase;
import com.fenmerio.ynab.core.database.KeyValueTable;
import com.fenmerio.ynab.core.util.Logger;
import com.fenmerio.ynab.core.util.SupportMailer;

import java.util.Observable;

public class CloudSyncStatus extends Observable {
    private final IntValueStore syncStatusErrorMapper;
    private final BudgetDatabase database;
    /**
     * Starts one minute in the past, so before any sync millisSinceSyncStart returns
     * elapsedRealtime plus 60000, which is at least a minute.
     */
    private long syncStartMillis = -DateUtils.MINUTE_IN_MILLIS;
    private boolean syncing;

    CloudSyncStatus(BudgetDatabase database) {
        super();
        this.syncStatusErrorMapper = CloudErrorMappings.buildDiffSyncErrorMessages();
        this.syncing = false;
        this.database = database;
    }


    public synchronized void beginSync(final Context context) {
        markSyncStart();
        this.syncing = true;
        this.showStatus(context, R.string.cloud_diff_sync_sync_in_progress, context.getResources().getColor(R.color.sync_status_text_green), false);
        this.setChanged();
        this.notifyObservers();
    }

    /**
     * Calls syncNow on the session before anything is displayed, then clears the error records, so
     * a success resets the consecutive-failure count.
     */
    public synchronized void completeSync(final Context context, BudgetBase session, boolean skippedDiffs) {
        session.syncNow();
        this.syncing = false;
        this.showStatus(context, skippedDiffs ? R.string.cloud_diff_sync_sync_success_w_skipped_diffs : R.string.cloud_diff_sync_sync_success, context.getResources().getColor(R.color.sync_status_text_green), false);
        clearExceptionRecords();
        this.setChanged();
        this.notifyObservers();
    }

    public synchronized void clearDisplayStatus() {
        KeyValueTable.forSession(database).putString("CLOUD_SYNC_DISPLAY", "");
    }

    public synchronized void markDirty() {
        this.setChanged();
        this.notifyObservers();
    }

    public void showStatus(Context context, int message, int color, boolean isFailure) {
        String string = context.getString(message);
        // A failure wraps the mapped message inside the general sync-failure string, while other
        // messages are stored as they are.
        string = isFailure ? context.getString(R.string.cloud_diff_sync_sync_failure, string) : string;
        KeyValueTable.forSession(database).putString("CLOUD_SYNC_DISPLAY", string);
        KeyValueTable.forSession(database).putInt("CLOUD_SYNC_DISPLAY_COLOR", color);
    }

    /**
     * The error text comes from the first case in the error mapping that matches the exception,
     * shown in red with the failure wrapper.
     */
    synchronized void handleSyncError(final Context context, final Exception ex) {
        showStatus(context, syncStatusErrorMapper.findCase(ex).value, context.getResources().getColor(R.color.sync_status_text_red), true);
        syncing = false;
        recordException(ex);
        setChanged();
        notifyObservers();
    }

    public void clearExceptionRecords() {
        KeyValueTable.forSession(database).remove("CLOUD_SYNC_EXCEPTION_COUNT_NAME");
        KeyValueTable.forSession(database).remove("CLOUD_SYNC_EXCEPTION_COUNT");
        KeyValueTable.forSession(database).remove("CLOUD_SYNC_EXCEPTION_STACK");
        KeyValueTable.forSession(database).remove("CLOUD_SYNC_EXCEPTION_SEND_STACK");
    }

    private void recordException(final Exception ex) {
        String lastException = KeyValueTable.forSession(database).getStringOrDefault("CLOUD_SYNC_EXCEPTION_COUNT_NAME", null);
        String exceptionName = ex.getClass().getName();
        // Counts only consecutive repeats of the same class. For example, two IOExceptions in a
        // row give 2, and a different exception next resets the count to 1.
        boolean isNewException = !(lastException != null && lastException.equals(exceptionName));
        int exceptionCount = isNewException ? 1 : KeyValueTable.forSession(database).getIntOrDefault("CLOUD_SYNC_EXCEPTION_COUNT", 0) + 1;
        String formattedStackTrace = SupportMailer.getStackTrace(ex);
        // Whether the stack trace should be sent comes from a separate mapping than the display
        // message.
        boolean sendStack = CloudErrorMappings.buildSendErrorReportCases().findCase(ex).flag;
        KeyValueTable.forSession(database).putString("CLOUD_SYNC_EXCEPTION_COUNT_NAME", exceptionName);
        KeyValueTable.forSession(database).putInt("CLOUD_SYNC_EXCEPTION_COUNT", exceptionCount);
        KeyValueTable.forSession(database).putString("CLOUD_SYNC_EXCEPTION_STACK", formattedStackTrace);
        // Stored as 1 or 0 from the flag of the matching entry in buildSendErrorReportCases.
        KeyValueTable.forSession(database).putInt("CLOUD_SYNC_EXCEPTION_SEND_STACK", sendStack ? 1 : 0);
        Logger.warn(exceptionName + " encountered " + exceptionCount + " times ");
    }

    public int getExceptionCount() {
        return KeyValueTable.forSession(database).getIntOrDefault("CLOUD_SYNC_EXCEPTION_COUNT", 0);
    }

    /**
     * Uses elapsedRealtime, which does not jump when the wall clock is changed, so the duration
     * stays correct across clock changes.
     */
    public long millisSinceSyncStart() {
        long now = SystemClock.elapsedRealtime();
        long syncStart = syncStartMillis;
        return now - syncStart;
    }

    private void markSyncStart() {
        syncStartMillis = SystemClock.elapsedRealtime();
    }

}
