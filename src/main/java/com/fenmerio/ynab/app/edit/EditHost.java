package com.fenmerio.ynab.app.edit;

import com.fenmerio.ynab.core.app.SplitTransactions.Split;
import com.fenmerio.ynab.core.app.SplitTransactions.TransactionWithSplits;

/**
 * Contract the edit fragments need from their activity; the fragments cast the activity to this
 * type.
 */
interface EditHost {
    public TransactionWithSplits getTransaction();
    public boolean isNew();
    public boolean isSplit();
    public boolean isReadOnly();
    public void showDatePicker();
    public void showPayeePicker();
    public void showCategoryPicker();
    public void showAccountPicker();
    public void showMemoEditor();
    public void onTypeChanged();
    public void showAmountKeypad();
    public void showSplits();
    public void onEditFinished();
    public TransactionWithSplits getOriginalTransaction();
    public void onSubTransactionChanged(Split subTransactionWithSplits);
    public SplitDetailFragment.SplitListener getSplitListener();
    /**
     * AmountFragment checks 1 to allow amount input and 1024 to allow changing the type.
     */
    boolean hasFlag(int flag);

    void onDiscard();

    void onSave();

    void onAmountDone();

    void onMemoChanged(String string);

    void onAmountChanged();
}
