/*
 * Supplies the no-budgets layout. BudgetErrorFragment's onViewCreated then wires whichever
 * try-again, unlink and get-help buttons the layout contains.
 */
package com.fenmerio.ynab.app.cloud.budgetpicker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenmerio.ynab.app.market.R;

public class NoBudgetsFragment extends BudgetErrorFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_no_budgets, container, false);

        return rootView;
    }
}
