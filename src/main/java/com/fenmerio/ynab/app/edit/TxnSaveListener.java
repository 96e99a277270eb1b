/*
 * Callbacks through which TxnSaveFragment reports a finished save or delete, or an error.
 */
package com.fenmerio.ynab.app.edit;

import com.fenmerio.ynab.core.app.transaction.SaveTransactionTask;

public interface TxnSaveListener {
    void onSaveFinished(SaveTransactionTask.SaveResult result);

    void onSaveError(String message);
}
