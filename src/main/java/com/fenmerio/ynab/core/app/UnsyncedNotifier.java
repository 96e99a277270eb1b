/*
 * Keeps one status-bar notification showing how many live transactions of the current budget are
 * still unsynced. setBudget moves an Observer from the old budget's database to the new one and
 * recounts at once. After that, every change notification from the database reruns the count and
 * posts or cancels notification id 0. The context given to setBudget is kept and used for every
 * later notification.
 */
package com.fenmerio.ynab.core.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.fenmerio.ynab.core.AppResources;
import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.database.BudgetDatabase;
import com.fenmerio.ynab.core.database.QueryHelper;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A single-constant enum, so one context, budget and observer are shared across the whole process.
 */
public enum UnsyncedNotifier {
    INSTANCE;

    private Context context;
    private BudgetBase budget;

    private AtomicInteger unsyncedCount = new AtomicInteger(0);

    /**
     * Counts rows with synced = 0 and deleted = 0 on the caller's thread, and stores the result
     * before returning it.
     */
    private int countUnsynced(BudgetDatabase db) {
        int ret = QueryHelper.queryInteger(db,
                "SELECT COUNT(_id) FROM txnTable WHERE synced=0 AND deleted=0", null);
        unsyncedCount.set(ret);
        return ret;
    }

    private final Observer observer = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            // The notification argument is cast to BudgetDatabase, so the observable must pass a
            // BudgetDatabase as its data; anything else throws ClassCastException.
            BudgetDatabase db = (BudgetDatabase)o;
            onDatabaseChanged(db);
        }
    };

    public void onDatabaseChanged(BudgetDatabase db) {
        showNotification(context, countUnsynced(db));
    }

    public void setBudget(Context context, BudgetBase budget) {
        this.context = context;
        // Detaching from the previous budget first stops its changes from updating the
        // notification.
        if (this.budget != null) {
            this.budget.getBudgetData().removeObserver(observer);
        }
        this.budget = budget;
        if (this.budget != null) {
            budget.getBudgetData().addObserver(observer);
            onDatabaseChanged(budget.getBudgetData());
        } else {
            // A null budget clears the notification through the count-zero path. Context must
            // still be non-null, because showNotification uses it.
            showNotification(this.context, 0);
        }
    }

    private void showNotification(Context context, int count) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A count of zero or below cancels id 0. A positive count posts or replaces the
        // notification under that same id, so at most one is shown.
        if (count > 0) {
            BudgetApplication app = BudgetApplication.getInstance();
            Intent launchIntent = app.getLaunchIntent();

            // Without a launch intent nothing is posted, and any existing notification stays as it
            // was.
            if (launchIntent != null) {
                // For example, 1 gives '1 unsynced transaction' and 3 gives '3 unsynced
                // transactions'.
                String message = Integer.toString(count) + (count == 1 ? " unsynced transaction" : " unsynced transactions");

                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);

                Notification n = new NotificationCompat.Builder(BudgetApplication.getAppContext())
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(AppResources.DrawableRes.logo_notification)
                        .setTicker(message)
                        .setWhen(BudgetApplication.getAlarmScheduler().getCurrentMillis())
                        .setContentTitle("Pocket Ledger")
                        .setContentText(message)
                        .setNumber(count)
                        .build();
                notificationManager.notify(0, n);
            }
        } else {
            notificationManager.cancel(0);
        }
    }
}
