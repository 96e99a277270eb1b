/*
 * Owns the app's two cloud-related system notifications: a full-import prompt under ID 1 and a
 * sync-failure alert under ID 2. At construction it subscribes a local broadcast receiver to
 * edit-mode and budget-switch events. Each event re-evaluates the current budget, so the
 * full-import prompt follows that budget's read-only state. The static helpers build the
 * PendingIntents these notifications open, and they take the budget from BudgetManager rather than
 * from arguments.
 */
package com.fenmerio.ynab.core.cloud;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.fenmerio.ynab.core.R;
import com.fenmerio.ynab.core.app.BudgetApplication;
import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.backend.BudgetManager;
import com.fenmerio.ynab.core.util.Logger;

public class CloudNotifier {

    private final NotificationManager notificationManager;

    private final BroadcastReceiver editModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The current budget is read before the action is checked. It may be null, and the
            // switch branch passes it on unchanged.
            BudgetBase budget = BudgetManager.INSTANCE.getCurrentBudget();

            if (intent.getAction().equals("com.fenmerio.ynab.intent.action.EDIT_MODE_CHANGED")) {
                String id = intent.getStringExtra("com.fenmerio.ynab.intent.extra.BUDGET_ID");
                Logger.verbose("Edit mode changed for budget " + id);
                // Events for budgets other than the current one are ignored, so a flag change on a
                // background budget never touches the notification.
                if (budget != null && budget.getBudgetId().equals(id)) {
                    Logger.verbose("New edit mode flags: " + ((DropboxBudget) budget).getEditModeManager().getReadOnlyFlags());
                    updateNotificationFor(context, budget);
                }
            }
            else if (intent.getAction().equals("com.fenmerio.ynab.intent.action.BUDGET_SWITCHED")) {
                // A switch clears the old budget's sync-failure alert, then rebuilds the
                // full-import prompt for the new budget.
                cancelSyncFailureNotification();
                updateNotificationFor(context, budget);
            }
        }
    };

    public CloudNotifier() {
        this.notificationManager = ((NotificationManager) BudgetApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE));

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fenmerio.ynab.intent.action.EDIT_MODE_CHANGED");
        filter.addAction("com.fenmerio.ynab.intent.action.BUDGET_SWITCHED");
        // Registration uses the application context, so the receiver is not tied to any activity's
        // lifetime.
        LocalBroadcastManager.getInstance(BudgetApplication.getAppContext()).registerReceiver(editModeReceiver, filter);
    }

    private void updateNotificationFor(Context context, BudgetBase budget) {
        // A null or non-Dropbox budget fails the instanceof test and just cancels the prompt. Only
        // a Dropbox budget that is not cloud-backed gets a prompt, which also keeps
        // fullImportIntent from throwing.
        if (budget instanceof DropboxBudget && !budget.isCloudBacked())
            showFullImportNotification(context, ((DropboxBudget) budget).getEditModeManager());
        else
            cancelFullImportNotification();
    }

    void cancelFullImportNotification() {
        // ID 1 must match the notify call in showFullImportNotification.
        notificationManager.cancel(1);
    }

    void cancelSyncFailureNotification() {
        // ID 2 must match the notify call in showSyncFailureNotification.
        notificationManager.cancel(2);
    }

    public void showSyncFailureNotification(Context context) {
        PendingIntent pendingIntent = launchAppPendingIntent(context);

        // Without a sync intent from the application there is nothing to open, so no notification
        // is posted and only an error is logged.
        if (pendingIntent != null) {
            Notification notification = new NotificationCompat.Builder(BudgetApplication.getAppContext())
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.logo_notification)
                    .setTicker(context.getString(R.string.cloud_diff_sync_notification_ticker))
                    .setWhen(BudgetApplication.getAlarmScheduler().getCurrentMillis())
                    .setAutoCancel(true)
                    .setContentTitle(context.getString(R.string.cloud_diff_sync_notification_title))
                    .setContentText(context.getString(R.string.cloud_diff_sync_notification_content))
                    .build();

            notificationManager.notify(2, notification);
        } else {
            Logger.error("Repeated sync failure");
        }
    }

    public void showFullImportNotification(Context context, EditModeManager flags) {
        int editFlags = flags.getReadOnlyFlags();
        if (editFlags == 0)
            throw new IllegalStateException("Should not get here with an editable budget");

        String ticker, title;
        // Bits are tested in the order 1, 2, 4, so the lowest set bit picks the text; for example,
        // flags 6 (2|4) shows the cloud-changed message. Flags with only other bits set, such as
        // 8, throw.
        if ((editFlags & 1) != 0) {
            ticker = "Data format changed, full import required";
            title = "YNAB data format changed";
        }
        else if ((editFlags & 2) != 0) {
            ticker = "Cloud data changed, full import required";
            title = "Local budget inconsistent with cloud";
        }
        else if ((editFlags & 4) != 0) {
            ticker = "Cloud data not accessible, full import required";
            title = "Cloud data could not be found";
        }
        else
            throw new IllegalStateException("Invalid EditMode.ReadOnlyFlags value " + editFlags);
        
        String content = "Full import required, budget is read-only for now";

        PendingIntent pendingIntent = fullImportPendingIntent(context);

        // Unlike the sync-failure alert, this one has no auto-cancel, so it stays until
        // cancelFullImportNotification runs.
        Notification notification = new NotificationCompat.Builder(BudgetApplication.getAppContext())
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.logo_notification)
                .setTicker(ticker)
                .setWhen(BudgetApplication.getAlarmScheduler().getCurrentMillis())
                .setContentTitle(title)
                .setContentText(content)
                .build();

        notificationManager.notify(1, notification);
    }

    public static PendingIntent fullImportPendingIntent(Context context) {
        BudgetBase budget = BudgetManager.INSTANCE.getCurrentBudget();
        if (!(budget instanceof DropboxBudget))
            throw new IllegalStateException("Can't get full import PendingIntent for a non-cloud budget");

        Intent intent = fullImportIntent((DropboxBudget) budget);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing matching PendingIntent and
        // replaces its extras, so repeated calls do not add new entries.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static Intent fullImportIntent(DropboxBudget budget) {
        // This precondition mirrors updateNotificationFor: only a budget that is not cloud-backed
        // may need a full import.
        if (budget.isCloudBacked())
            throw new IllegalStateException("Should not have an editable budget here");

        BudgetApplication app = BudgetApplication.getInstance();
        // The read-only state is handed to the application, which builds the actual Intent.
        return app.getFullImportIntent(budget.getEditModeManager().isReadOnly());
    }

    public static PendingIntent launchAppPendingIntent(Context context) {
        // return the pending intent to launch the app to show the sync failure
        PendingIntent syncPendingIntent = null;
        BudgetApplication app = BudgetApplication.getInstance();
        // A null sync intent makes this method return null, and callers must handle that.
        Intent syncIntent = app.getSyncIntent();
        if (syncIntent != null) {
            // CLEAR_TOP removes any activities above an existing instance of the target, so the
            // tap lands on that instance.
            syncIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            syncPendingIntent = PendingIntent.getActivity(context, 0, syncIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return syncPendingIntent;
    }
}
