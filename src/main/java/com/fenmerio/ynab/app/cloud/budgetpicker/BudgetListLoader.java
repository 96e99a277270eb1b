/*
 * Loads the local budget list off the main thread by asking BudgetManager for the budgets under
 * "dropbox". It follows the usual AsyncTaskLoader cycle: the last result is cached, redelivered on
 * start, and reloaded only when there is none or the content has changed. releaseBudgets is an
 * empty hook called for lists that are replaced, cancelled or reset.
 */
package com.fenmerio.ynab.app.cloud.budgetpicker;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.fenmerio.ynab.core.backend.BudgetFile;
import com.fenmerio.ynab.core.backend.BudgetManager;

import java.util.List;

public class BudgetListLoader extends AsyncTaskLoader {
    /**
     * The last delivered list; null before the first load and again after reset.
     */
    List<BudgetFile> budgets;

    public BudgetListLoader(Context context) {
        super(context);
    }

    public List<BudgetFile> fetchBudgets() {
        return BudgetManager.INSTANCE.listBudgets("dropbox");
    }

    @Override
    public void deliverResult(Object data) {
        deliverBudgets((List<BudgetFile>) data);
    }

    public void deliverBudgets(List<BudgetFile> data) {
        if (isReset()) {
            if (data != null) {
                releaseBudgets(data);
            }
        }

        // The old list is released only after the new one has been delivered.
        List<BudgetFile> oldBudgets = budgets;
        budgets = data;

        // A result that arrives while the loader is stopped is only cached, and onStartLoading
        // delivers it on the next start.
        if (isStarted()) {
            super.deliverResult(data);
        }

        if (oldBudgets != null) {
            releaseBudgets(oldBudgets);
        }
    }

    @Override
    protected void onStartLoading() {
        if (budgets != null) {
            deliverBudgets(budgets);
        }

        // takeContentChanged also clears the flag, so one change causes only one reload.
        if (takeContentChanged() || budgets == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Object data) {
        onCanceledBudgets((List<BudgetFile>) data);
    }

    public void onCanceledBudgets(List<BudgetFile> data) {
        super.onCanceled(data);
        releaseBudgets(data);
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        // Drops the cache so a later start loads fresh data.
        if (budgets != null) {
            releaseBudgets(budgets);
            budgets = null;
        }
    }

    protected void releaseBudgets(List<BudgetFile> data) {
    }

    @Override
    public Object loadInBackground() {
        return fetchBudgets();
    }
}
