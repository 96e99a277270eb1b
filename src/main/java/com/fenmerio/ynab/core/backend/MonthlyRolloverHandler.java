/*
 * Broadcast receiver that recalculates every category balance of the current budget once per day
 * when prodded. Without an open budget it does nothing; otherwise it shows a toast and runs
 * performRollover on a minimum-priority background thread. performRollover compares a date stored
 * in the budget's key-value table with today's date and only recalculates when they differ,
 * recording today afterwards.
 */
package com.fenmerio.ynab.core.backend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.fenmerio.ynab.core.database.BudgetDatabase;
import com.fenmerio.ynab.core.database.CategoryTable;
import com.fenmerio.ynab.core.database.KeyValueTable;
import com.fenmerio.ynab.core.util.Clock;
import com.fenmerio.ynab.core.util.Logger;

/**
 * Catches intents needed to force a monthly budget rollover
 */
public class MonthlyRolloverHandler extends BroadcastReceiver {

    private final String logTag = "Ledgerly " + getClass().getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        Logger.info("Prodded from alarm");
        final BudgetBase budget = BudgetManager.INSTANCE.getCurrentBudget();
        if (budget != null) {
            Toast.makeText(context, "Recalculating category balances for the new month's budget", Toast.LENGTH_LONG).show();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The budget is captured before the thread starts, so a later budget switch
                    // does not redirect this run.
                    performRollover(context, budget.getBudgetData());
                }
            });
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    public void performRollover(Context context, BudgetDatabase session) {
        KeyValueTable kv = KeyValueTable.forSession(session);
        String lastRolloverTimestamp = kv.getStringOrDefault("lastRolloverTimestamp", null);

        String today = Clock.getCurrentDate().format("YYYY-MM-DD");
        Logger.verbose("today: " + today);

        // No stored value means a rollover is needed; a stored value equal to today in YYYY-MM-DD
        // form skips the work.
        boolean needsRollover = true;
        if (lastRolloverTimestamp != null) {
            Logger.verbose("Last rollover timestamp: " + lastRolloverTimestamp);
            if (lastRolloverTimestamp.equals(today)) {
                needsRollover = false;
            }
        }

        if (needsRollover) {
            Logger.info("Performing a rollover - calculating category balances");
            SQLiteDatabase db = session.getDatabase();
            // If updateAllBalances throws, endTransaction rolls back and the exception escapes
            // before today is recorded, so the next prod retries.
            db.beginTransaction();
            try {

                CategoryTable.getInstance().updateAllBalances(session);

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            session.notifyChanged();
            // Recorded only after a committed transaction and after observers were told.
            kv.putString("lastRolloverTimestamp", today);
        }
    }

}
