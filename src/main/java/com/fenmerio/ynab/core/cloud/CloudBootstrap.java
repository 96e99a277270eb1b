/*
 * Wires two sync result listeners to a CloudNotifier at construction: one for full-import results
 * and one for diff-sync results, each registered against the given context. Both callbacks are
 * inner classes, so they share the outer notifier and context. Their outcomes decide which of the
 * notifier's two notifications is cancelled or shown.
 */
package com.fenmerio.ynab.core.cloud;

import android.content.Context;

import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.backend.ResultListener;
import com.fenmerio.ynab.core.util.Logger;

public class CloudBootstrap {
    private final Context context;
    private final CloudNotifier notifier;

    public CloudBootstrap(Context context, CloudNotifier notifier) {
        this.context = context;
        this.notifier = notifier;

        new ImportFullRequest(new FullImportCallback(), null).register(context);

        new DiffSyncResultHandler(new DiffImportCallback()).register(context);
    }

    /**
     * Success cancels both the full-import and the sync-failure notification; failure only logs
     * the budget's name.
     */
    public class FullImportCallback implements ResultListener<Void> {
        @Override
        public void onSuccess(Void result, String budgetId) {
            notifier.cancelFullImportNotification();
            notifier.cancelSyncFailureNotification();
        }

        @Override
        public void onFailure(Exception result, String budgetId) {
            Logger.error("Full import of budget failed: " + BudgetBase.getBudgetNameFromId(budgetId));
        }
    }

    public class DiffImportCallback implements ResultListener<Integer> {

        @Override
        public void onSuccess(Integer numDiffsImported, String budgetId) {
            // When no diffs were imported, any sync-failure notification stays in place; only a
            // sync that actually brought in changes clears it.
            if (numDiffsImported > 0) {
                Logger.debug(numDiffsImported + " diffs imported, so clearing notifications");
                notifier.cancelSyncFailureNotification();
            }
        }

        @Override
        public void onFailure(Exception exception, String budgetId) {
            DropboxBudget budget = DropboxBudget.openBudget(budgetId);

            // The notification appears once the budget's sync status has counted ten or more
            // exceptions; a count of nine leaves it hidden.
            if (10 <= budget.getSyncStatus().getExceptionCount())
                notifier.showSyncFailureNotification(context);
        }

    }

}
