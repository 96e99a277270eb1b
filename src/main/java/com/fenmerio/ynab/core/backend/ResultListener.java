/*
 * Callback pair for a background operation's outcome, tagged with the budget id.
 */
package com.fenmerio.ynab.core.backend;

public interface ResultListener<ResultType> {
    void onSuccess(ResultType result, String budgetId);

    void onFailure(Exception e, String budgetId);
}
