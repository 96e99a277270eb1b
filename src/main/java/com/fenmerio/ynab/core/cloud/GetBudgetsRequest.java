/*
 * Asks the sync service to list budgets and reads the list from the reply intent's "budgetList"
 * extra.
 */
package com.fenmerio.ynab.core.cloud;

import android.content.Intent;

import com.fenmerio.ynab.core.backend.BudgetFile;
import com.fenmerio.ynab.core.backend.ResultListener;

public class GetBudgetsRequest extends BroadcastSyncRequest<BudgetFile[]> {
    @Override
    public BudgetFile[] parseResult(Intent intent) {
        // A reply without the list is treated as a programming error and throws
        // IllegalStateException, not a null result.
        if (!intent.hasExtra("budgetList"))
            throw new IllegalStateException("Under no circumstances can this not be attached!");
        return (BudgetFile[])intent.getParcelableArrayExtra("budgetList");
    }

    public GetBudgetsRequest(ResultListener<BudgetFile[]> listener) {
        super(listener, "com.fenmerio.ynab.GET_BUDGETS", "com.fenmerio.ynab.RESULT_GET_BUDGETS");
    }
}
