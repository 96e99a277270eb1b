/*
 * Static helpers that show alert dialogs about a budget: a prompt to re-import a read-only budget,
 * and a notice that the budget has no accounts.
 */
package com.fenmerio.ynab.app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.core.cloud.CloudNotifier;
import com.fenmerio.ynab.core.cloud.DropboxBudget;

public class BudgetDialogs {
	
	public static void showReimportDialog(final Context context, final DropboxBudget budget) {
		new AlertDialog.Builder(context)
		.setTitle("Full import required")
		.setMessage(context.getResources().getString(R.string.read_only_budget_message))
		.setPositiveButton("Re-import now", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Re-import starts the full-import intent built from this budget; Cancel only
				// dismisses the dialog.
				Intent intent = CloudNotifier.fullImportIntent(budget);
				context.startActivity(intent);
			}
		})
		.setNegativeButton("Cancel", null)
		.show();
	}
	
	/**
	 * Information only: OK dismisses the dialog with no further action.
	 */
	public static void showNoAccountsDialog(Context context) {
		new AlertDialog.Builder(context)
		.setTitle("No accounts in budget")
		.setMessage(context.getResources().getString(R.string.no_accounts_message))
		.setPositiveButton("OK", null)
		.show();
	}
}
