/*
 * Click handler that opens transaction entry with an account or a category preselected, but only
 * for a cloud-backed budget that has at least one account. In every other case it shows a dialog
 * instead: one saying there are no accounts, or one asking to reimport when the budget is not
 * cloud-backed.
 */
package com.fenmerio.ynab.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.fenmerio.ynab.app.edit.TxnEntryActivity;
import com.fenmerio.ynab.app.ui.BudgetDialogs;
import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.cloud.DropboxBudget;

public class TxnEntryClickListener implements View.OnClickListener {

    private final int destinationType;
    private final long itemId;
    private final BudgetBase budget;
    private final Activity activity;

    public TxnEntryClickListener( Activity activity, BudgetBase budget, int destinationType, final long itemId ) {

        this.destinationType = destinationType;
        this.itemId = itemId;
        this.budget = budget;
        this.activity = activity;
    }

    @Override
    public void onClick( View view ) {

        Context context = view.getContext();

        if( budget.isCloudBacked() ) {

            if( budget.getBudgetSummary().getAccountCount() > 0L ) {

                Intent intent = new Intent( context, TxnEntryActivity.class );

                // Type 1 preselects the account and type 2 the category; any other type opens
                // entry with no extra.
                switch( destinationType ) {

                    case 1:
                        intent.putExtra( "com.fenmerio.ynab.intent.extra.ACCOUNT_ID", itemId );
                        break;

                    case 2:
                        intent.putExtra( "com.fenmerio.ynab.intent.extra.CATEGORY_ID", itemId );
                        break;
                }

                // Started through the stored activity rather than the view's context, so the
                // result returns to that activity with request code 0.
                activity.startActivityForResult( intent, 0 );
            }
            else {
                BudgetDialogs.showNoAccountsDialog( context );
            }
        }
        else {
            // Assumes every budget that is not cloud-backed is a DropboxBudget; any other type
            // makes this cast throw.
            BudgetDialogs.showReimportDialog( context, ( DropboxBudget ) budget );
        }
    }

}
