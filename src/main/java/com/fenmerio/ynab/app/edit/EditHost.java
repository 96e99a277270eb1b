/*
 * Callback contract the edit fragments expect from their activity. They cast the activity to it in
 * onAttach, read the transaction and permissions from it, and report clicks, field changes and
 * completion back through it.
 */
package com.fenmerio.ynab.app.edit;

import com.fenmerio.ynab.core.app.transaction.Split;
import com.fenmerio.ynab.core.app.transaction.TransactionWithSplits;

interface EditHost {
    public TransactionWithSplits getTransaction();
    public boolean hasLocation();
    public boolean canSave();
    public boolean canDelete();
    public void onAmountClicked();
    public void onCategoryClicked();
    public void onPayeeClicked();
    public void onMemoChanged();
    public void onCheckNumberChanged();
    public void onTypeChanged();
    public void onRemoveLocationClicked();
    public void finishSplitEditing();
    public void onSaveClicked();
    public TransactionWithSplits getTransactionWithSplits();
    public void pickCategory(Split split);
    public SplitDetailFragment.SplitListener getSplitListener();
    /**
     * Callers pass numeric flags, such as 1 and 1024 in AmountFragment, and gate editing on the
     * result.
     */
    boolean hasRight(int flag);

    void onDeleteClicked();

    void onAccountClicked();

    void onAmountDone();

    void onFieldLocked(String fieldName);

    void onAmountChanged();

    void onTransactionChanged();
}
