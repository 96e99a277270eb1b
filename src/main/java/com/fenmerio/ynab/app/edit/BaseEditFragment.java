/*
 * Shared base for the edit screens. It binds each fragment to its EditHost from onAttach to
 * onDetach and takes the host's transaction in onActivityCreated. Between onStart and onStop it
 * listens to BudgetManager, replacing budget and formatter and calling refreshView on every budget
 * change. Subclasses must treat budget and formatter as null until the first update arrives.
 */
package com.fenmerio.ynab.app.edit;

import android.app.Activity;
import android.os.Bundle;

import com.fenmerio.ynab.core.app.BudgetApplication;
import com.fenmerio.ynab.core.app.CurrencyFormatter;
import com.fenmerio.ynab.core.app.transaction.TransactionWithSplits;
import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.backend.BudgetManager;

import java.math.BigDecimal;
import java.math.BigInteger;

abstract public class BaseEditFragment extends android.support.v4.app.Fragment {

    protected EditHost host;
    protected TransactionWithSplits transaction;
    protected CurrencyFormatter formatter;
    protected BudgetBase budget;
    /**
     * Subclasses read this to decide whether to report a change to the host; it stays false until
     * a subclass sets it.
     */
    protected boolean notifyHost;

    abstract void refreshView();

    /**
     * amount is in minor units with formatter.getFractionDigits() as the scale, so 12345 with 2
     * digits becomes 123.45 before formatting.
     */
    protected String formatAmount(CurrencyFormatter formatter, long amount) {
        int scale = formatter.getFractionDigits();
        return formatter.format(new BigDecimal(BigInteger.valueOf(amount), scale));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        host = (EditHost) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        transaction = host.getTransaction();
    }

    private BudgetManager.BudgetListener budgetListener = new BudgetManager.BudgetListener() {
        @Override
        public void onBudgetChanged(BudgetBase newData) {
            budget = newData;
            formatter = BudgetApplication.getInstance().getFormatters().createCurrencyFormat(newData);
            refreshView();
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        BudgetManager.INSTANCE.addBudgetListener(budgetListener);

    }

    @Override
    public void onStop() {
        super.onStop();
        BudgetManager.INSTANCE.removeBudgetListener(budgetListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }
}
