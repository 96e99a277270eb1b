package com.fenmerio.ynab.app.cloud.budgetpicker;

/**
 * {@link Activity} callback interface for any {@link Fragment} that handles cases when no budgets
 * were found.
 */
public interface NoBudgetsListener {
    /**
     * Callback from a "no budgets found" fragment indicating that the user would like to try to
     * find their budgets again.
     */
    public void onTryAgain();

    /**
     * Callback indicating that the user asked for help with the failure.
     */
    public void onGetHelp();
}
