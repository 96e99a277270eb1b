/*
 * Confirms deleting a transaction and covers the wait with a blocking progress dialog. On Delete,
 * showDeleteDialog shows SavingProgressFragment under the tag "progressFragment" before calling
 * TxnSaveFragment.deleteTransaction. dismissProgress later finds the dialog by the same tag, so
 * the two tags must stay equal.
 */
package com.fenmerio.ynab.app.edit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.core.app.transaction.TransactionWithSplits;
import com.fenmerio.ynab.core.backend.BudgetBase;

public class DeleteTransactionDialogs {

    public static class SavingProgressFragment extends android.support.v4.app.DialogFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retained so the progress dialog survives activity recreation while the delete is
            // still running.
            setRetainInstance(true);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.progress_saving));
            dialog.setIndeterminate(true);
            // Both the dialog and the fragment are made non-cancelable, so back or outside touches
            // cannot hide it before dismissProgress runs.
            dialog.setCancelable(false);
            setCancelable(false);

            return dialog;
        }

        @Override
        public void onDestroyView() {
            // Clear the dismiss message so a retained dialog is not dismissed along with its view
            if (getDialog() != null && getRetainInstance()) {
                getDialog().setDismissMessage(null);
            }
            super.onDestroyView();
        }
    }

    public static void showDeleteDialog(final TxnSaveFragment saveFragment, final BudgetBase budget, final TransactionWithSplits transaction, final android.support.v4.app.FragmentActivity activity) {
        // A cleared value of 2 switches the title and message to the reconciled warning; any other
        // value gets the plain confirmation.
        boolean isReconciled = transaction.getCleared() == 2;

        new AlertDialog.Builder(activity)
                .setTitle(isReconciled ? "Warning" : "Delete transaction")
                .setMessage(isReconciled ? R.string.delete_reconciled_warning : R.string.delete_confirmation_message)
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        new SavingProgressFragment().show(activity.getSupportFragmentManager(), "progressFragment");

                        saveFragment.deleteTransaction(budget, transaction);
                    }
                }).setNegativeButton("Cancel", null).show();
    }

    public static void dismissProgress(android.support.v4.app.FragmentActivity activity) {
        SavingProgressFragment progress = (SavingProgressFragment) activity.getSupportFragmentManager().findFragmentByTag("progressFragment");
        // When no fragment is found under the tag, for example when the delete was never
        // confirmed, this is a no-op.
        if (progress != null) {
            progress.dismiss();
        }
    }
}
