/*
 * Saves one transaction with its splits on a background thread and reports the outcome, including
 * how each affected category's balance changed, to a Handler. doInBackground runs saveTransaction,
 * which calls TransactionSaver.save and, only on success, buildResultDetails. onPostExecute then
 * passes the SaveResult to deliverResult on the main thread. The budget summary and database come
 * from the active budget in the constructor and are reused by both steps.
 */
package com.fenmerio.ynab.core.app.transaction;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.backend.BudgetSummary;
import com.fenmerio.ynab.core.backend.TransactionSaver;
import com.fenmerio.ynab.core.database.BudgetDatabase;
import com.fenmerio.ynab.core.database.CategoryTable;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Set;

public class SaveTransactionTask extends AsyncTask<Void, Void, SaveTransactionTask.SaveResult> {

    private final BudgetSummary source;
    private final BudgetDatabase database;
    private final int messageWhat;
    private final TransactionSaver saver;
    /**
     * May be null, in which case the result is computed but never sent.
     */
    private Handler handler;

    @Override
    protected SaveResult doInBackground(Void... args) {
        return saveTransaction(args);
    }

    @Override
    protected void onPostExecute(SaveResult result) {
        deliverResult(result);
    }

    /**
     * Builds one entry per affected category, and the order of steps matters. First the old
     * balances are read. Then CategoryTable.updateBalances recalculates the balances and the
     * database is notified. Only after that are the names, new balances and income flags read. The
     * second loop fills result by index, so it relies on walking categoryIdsAffected in the same
     * order as the first loop.
     */
    private SaveResult.CategoryBalanceChange[] buildResultDetails(Set<Long> categoryIdsAffected) {
        SaveResult.CategoryBalanceChange[] result = new SaveResult.CategoryBalanceChange[categoryIdsAffected.size()];
        int i = 0;
        for (long categoryIdAffected : categoryIdsAffected) {
            SaveResult.CategoryBalanceChange balanceChange = new SaveResult.CategoryBalanceChange();
            // oldBalance is the balance read before updateBalances, and newBalance is the balance
            // read after.
            balanceChange.oldBalance = source.queryCategoryBalance(database, categoryIdAffected);
            result[i++] = balanceChange;
        }

        CategoryTable categoryTable = CategoryTable.getInstance();
        categoryTable.updateBalances(database, categoryIdsAffected);
        database.notifyChanged();

        i = 0;
        for (long categoryId : categoryIdsAffected) {
            SaveResult.CategoryBalanceChange balanceChange = result[i++];
            balanceChange.categoryName = categoryTable.getNameById(database.getDatabase(), categoryId);
            balanceChange.newBalance = source.queryCategoryBalance(database, categoryId);
            balanceChange.isIncome = categoryTable.isIncomeCategory(database, categoryId);
        }
        return result;
    }

    public SaveTransactionTask(Context context, TransactionWithSplits txn, int messageWhat,
                              Handler handler, Location location,
                              BudgetBase activeBudget)
    {
        // The saver receives a single-element list, so this task saves exactly one transaction.
        saver = new TransactionSaver(
                context, Collections.singletonList(txn), messageWhat, location,
                activeBudget);

        this.handler = handler;
        this.messageWhat = messageWhat;
        this.source = activeBudget.getBudgetSummary();
        this.database = activeBudget.getBudgetData();
    }

    /**
     * Only TransactionSaver.ValidationException is caught: its message becomes errorMessage,
     * success becomes false and details stays null. Any other exception escapes doInBackground.
     * When save returns normally, errorMessage is null, success is true and details holds the
     * balance changes.
     */
    protected SaveResult saveTransaction(Void... args) {
        String errorMessage;
        Set<Long> categoryIdsAffected = null;
        SaveResult result = new SaveResult();
        try {
            categoryIdsAffected = saver.save();
            errorMessage = null;
        } catch (TransactionSaver.ValidationException e) {
            errorMessage = e.getMessage();
        }

        result.success = (errorMessage == null);
        result.errorMessage = errorMessage;

        if (result.success) {
            result.details = buildResultDetails(categoryIdsAffected);
        }

        return result;
    }


    /**
     * The message carries messageWhat as its what code and the SaveResult as its obj.
     */
    protected void deliverResult(SaveResult result) {
        if (handler != null) {
            Message msg = handler.obtainMessage(messageWhat, result);
            handler.sendMessage(msg);
        }
    }

    /**
     * details is filled only when success is true. errorMessage is set only when success is false.
     */
    public static class SaveResult implements Serializable {

        public static class CategoryBalanceChange implements Serializable {
            public String categoryName;
            public BigDecimal oldBalance;
            public BigDecimal newBalance;
            public boolean isIncome;

        }
        public boolean success;
        public String errorMessage;
        public CategoryBalanceChange[] details;
    }
}
