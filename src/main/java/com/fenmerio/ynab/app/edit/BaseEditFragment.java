package com.fenmerio.ynab.app.edit;

import android.app.Activity;
import android.os.Bundle;

import com.fenmerio.ynab.core.app.BudgetApplication;
import com.fenmerio.ynab.core.app.CurrencyFormatter;
import com.fenmerio.ynab.core.app.SplitTransactions.TransactionWithSplits;
import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.backend.BudgetManager;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Base for the edit screens. Holds the host, the transaction and a budget-derived formatter, and
 * calls refreshView() on every budget update.
 */
abstract public class BaseEditFragment extends android.support.v4.a.k {

    protected EditHost host;
    protected TransactionWithSplits transaction;
    protected CurrencyFormatter formatter;
    protected BudgetBase transactionRecord;
    protected boolean suppressCallbacks;

    abstract void refreshView();

    protected String formatAmount(CurrencyFormatter formatter, long amount) {
        int scale = formatter.getFractionDigits();
        // amount is a whole number of minor units; for example, 12345 with 2 fraction digits
        // becomes 123.45.
        BigDecimal roundedValue = new BigDecimal(BigInteger.valueOf(amount), scale);
        return formatter.format(roundedValue);
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
    }

    @Override
    public void a(Activity activity) {
        super.a(activity);
        host = (EditHost) activity;
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        // transaction stays null until this runs, and subclasses read it in refreshView().
        transaction = host.getTransaction();
    }

    private BudgetManager.BudgetListener txnListener = new BudgetManager.BudgetListener() {
        @Override
        public void onBudgetChanged(BudgetBase newData) {
            transactionRecord = newData;
            // The formatter is rebuilt on each update and stays null until the first one.
            formatter = BudgetApplication.getInstance().getFormatters().forBudget(newData);
            refreshView();
        }
    };

    @Override
    public void e() {
        super.e();
        BudgetManager.INSTANCE.addBudgetListener(txnListener);

    }

    @Override
    public void f() {
        super.f();
        BudgetManager.INSTANCE.removeBudgetListener(txnListener);
    }

    @Override
    public void d() {
        super.d();
        // host is null from here on; callbacks that use it would throw.
        host = null;
    }
}
