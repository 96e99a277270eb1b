/*
 * Shows a dialog when a transaction's splits don't add up to its amount and lets the user resolve
 * the gap. "Auto-distribute" spreads the gap across the splits. The optional neutral button sets
 * the transaction amount to the splits sum. Both of these then call the given listener, while
 * "Manually adjust" only closes the dialog.
 */
package com.fenmerio.ynab.core.app.transaction;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class SplitDialog {

    public static void showUnallocatedDialog(
            Context context,
            final TransactionWithSplits txn,
            final DialogInterface.OnClickListener listener)
    {
        String title = "How would you like to handle the unallocated "
                + TransactionUtils.formatAmount(txn.getUnallocatedAmount()) + "?";
        String message = "The total transaction amount is "
                + TransactionUtils.formatAmount(txn.getAbsAmount())
                + ", but the sum of the splits is "
                + TransactionUtils.formatAmount(Math.abs(txn.getSplitsSum())) + ".";

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
            .setMessage(message)
            .setPositiveButton("Auto-distribute", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Each split gets a share of the remaining gap in proportion to its amount
                    // among the splits not yet handled. Both counters shrink as the loop goes, so
                    // the last split absorbs whatever integer division left over. Example: amount
                    // 100 with splits 30 and 50 gives gap 20 and sum 80. The first split gets
                    // 20*30/80 = 7 and becomes 37, leaving gap 13 and sum 50. The second gets
                    // 13*50/50 = 13 and becomes 63, so the splits total 100. A zero sum gives no
                    // adjustment.
                    long unallocatedAmount = txn.getUnallocatedAmount();
                    long sum = txn.getSplitsSum();
                    for (Split split : txn.getSplits()) {
                        long amount = split.getSignedAmount();
                        long adjusted = (sum != 0) ? (unallocatedAmount * amount) / sum : 0;
                        split.setSignedAmount(amount + adjusted);
                        unallocatedAmount -= adjusted;
                        sum -= amount;
                    }
                    listener.onClick(dialog, whichButton);
                }
            })
            .setNegativeButton("Manually adjust", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

        // The neutral option is offered only when the cleared value is not 2.
        if (txn.getCleared() != 2) {
            builder.setNeutralButton("Adjust original transaction", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    txn.setSignedAmount(txn.getSplitsSum());
                    listener.onClick(dialog, whichButton);
                }
            });
        }
        builder.show();
    }

}
