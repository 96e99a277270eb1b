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

/**
 * Saves one transaction off the main thread, then posts the result to the handler under
 * messageWhat.
 */
public class LocationLookupTask extends AsyncTask<Void, Void, LocationLookupTask.LocationResult> {

    private final BudgetSummary source;
    private final BudgetDatabase database;
    private final int messageWhat;
    private final TransactionSaver locator;
    private Handler handler;

    @Override
    protected LocationResult doInBackground(Void... args) {
        return lookupLocation(args);
    }

    @Override
    protected void onPostExecute(LocationResult result) {
        deliverResult(result);
    }

    private LocationResult.PayeeDetails[] buildResultDetails(Set<Long> categoryIdsAffected) {
        // Two passes over the same unmodified set give the same order, so result[i] matches the
        // same category both times.
        LocationResult.PayeeDetails[] result = new LocationResult.PayeeDetails[categoryIdsAffected.size()];
        int i = 0;
        for (long categoryIdAffected : categoryIdsAffected) {
            LocationResult.PayeeDetails payeeDetails = new LocationResult.PayeeDetails();
            // amount is the balance read before updateBalances, and total is the balance read
            // after.
            payeeDetails.amount = source.queryCategoryBalance(database, categoryIdAffected);
            result[i++] = payeeDetails;
        }

        CategoryTable categoryTable = CategoryTable.getInstance();
        categoryTable.updateBalances(database, categoryIdsAffected);
        database.notifyChanged();

        i = 0;
        for (long categoryId : categoryIdsAffected) {
            LocationResult.PayeeDetails payeeDetails = result[i++];
            payeeDetails.payee = categoryTable.getNameById(database.getDatabase(), categoryId);
            payeeDetails.total = source.queryCategoryBalance(database, categoryId);
            payeeDetails.hasMatch = categoryTable.isIncomeCategory(database, categoryId);
        }
        return result;
    }

    /**
     * The transaction is saved as a one-element list.
     */
    public LocationLookupTask(Context context, TransactionWithSplits txn, int messageWhat,
                              Handler handler, Location location,
                              BudgetBase activeBudget)
    {
        locator = new TransactionSaver(
                context, Collections.singletonList(txn), messageWhat, location,
                activeBudget);

        this.handler = handler;
        this.messageWhat = messageWhat;
        this.source = activeBudget.getBudgetSummary();
        this.database = activeBudget.getBudgetData();
    }

    protected LocationResult lookupLocation(Void... args) {
        String errorMessage;
        Set<Long> categoryIdsAffected = null;
        LocationResult result = new LocationResult();
        try {
            categoryIdsAffected = locator.save();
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


    protected void deliverResult(LocationResult result) {
        // This runs on the main thread from onPostExecute. With no handler, the result is dropped.
        if (handler != null) {
            Message msg = handler.obtainMessage(messageWhat, result);
            handler.sendMessage(msg);
        }
    }

    public static class LocationResult implements Serializable {

        public static class PayeeDetails implements Serializable {
            public String payee;
            public BigDecimal amount;
            public BigDecimal total;
            public boolean hasMatch;

        }
        public boolean success;
        public String errorMessage;
        public PayeeDetails[] details;
    }
}
