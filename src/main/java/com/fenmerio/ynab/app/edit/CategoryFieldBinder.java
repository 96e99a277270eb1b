package com.fenmerio.ynab.app.edit;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.core.app.transaction.TransactionWithSplits;
import com.fenmerio.ynab.core.app.transaction.Transaction;
import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.database.CategoryTable;

class CategoryFieldBinder {

    /**
     * If you want the category field shown on the displayed transaction, call
     * this method. It sets the underlying data and applies dynamic behavior
     * (such as disabling the field).
     *
     * @param context The current context.
     * @param txn The transaction.
     * @param categoryField The field where we show the transaction's category.
     * @param categoryContainer The view that is enabled only when a category
     *            is required.
     * @param budget The budget that owns this transaction.
     */
    static void bindCategoryField(Context context, Transaction txn, TextView categoryField,
                                  View categoryContainer, BudgetBase budget) {
        // Only transactions that affect balances need a category. Otherwise the field is cleared,
        // hinted as not required and its container disabled.
        if (txn.affectsBalances(budget.getBudgetData())) {
            String guid = CategoryTable.getInstance().findGuidById(budget.getBudgetData(), txn.getCategoryId());
            String name = CategoryTable.getInstance().getNameById(budget.getDatabase(), Long.valueOf(txn.getCategoryId()));
            // A null name means no category is set yet, so the text is emptied and a hint asks for
            // one.
            if (name != null) {
                // The split category is recognised by its entity id, not its name. Its label gains
                // the split count, for example name plus " (3 categories)". The cast assumes any
                // transaction carrying this category is a TransactionWithSplits.
                if ("Category/__Split__".equals(guid)) {
                    String nameWithCount = name + " (" + ((TransactionWithSplits) txn).getSplitCount() + " categories)";
                    categoryField.setText(nameWithCount);
                } else {
                    categoryField.setText(name);
                }
            } else {
                categoryField.setText("");
                categoryField.setHint(R.string.hint_choose_a_category);
            }
            categoryContainer.setEnabled(true);
        } else {
            categoryField.setText("");
            categoryField.setHint(R.string.hint_not_required);
            categoryContainer.setEnabled(false);
        }
    }
}
