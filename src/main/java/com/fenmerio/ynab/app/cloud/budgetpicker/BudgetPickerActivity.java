/*
 * Hosts the budget picker. It adds the list fragment and the retained data fragment, and passes
 * each budget list change from the data fragment on to the list fragment. Refresh and selection
 * requests from the list fragment become calls on the data fragment and on the navigation
 * sequence. When the data is ready and holds no budgets at all, it opens NoBudgetsActivity and
 * finishes.
 */
package com.fenmerio.ynab.app.cloud.budgetpicker;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;

import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.app.navigation.NavigationSequence;
import com.fenmerio.ynab.core.backend.BudgetFile;
import com.fenmerio.ynab.core.cloud.CloudDataException;
import com.fenmerio.ynab.core.util.Logger;

import java.util.ArrayList;

public class BudgetPickerActivity extends Activity implements
        BudgetListDataFragment.BudgetListListener,
        BudgetPickerFragment.BudgetSelectionListener {

    private BudgetListDataFragment dataFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_budget_picker);

        FragmentManager mgr = getFragmentManager();

        // On recreation the fragment manager restores the picker fragment, so it is added only the
        // first time.
        if (savedInstanceState == null) {
            mgr.beginTransaction().add(R.id.container,
                    new BudgetPickerFragment(), "budgetPickerFragment").commit();
        }

        // The retained data fragment survives recreation; finding it by tag reuses its loaded
        // lists instead of fetching again.
        dataFragment = (BudgetListDataFragment) mgr.findFragmentByTag("budgetListDataFragment");
        if (dataFragment == null) {
            dataFragment = new BudgetListDataFragment();
            mgr.beginTransaction().add(dataFragment, "budgetListDataFragment").commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        BudgetListDataFragment fragment = (BudgetListDataFragment)
                getFragmentManager().findFragmentByTag("budgetListDataFragment");
        if (fragment != null) {
            // Each resume restarts only the local loader, so local files changed meanwhile are
            // listed; the remote list is not fetched again here.
            fragment.reload();
        }
    }

    @Override
    public void onBudgetSelected(BudgetFile budget) {
        final Bundle data = new Bundle();
        // The chosen budget goes to the next step as a parcelable under "budget".
        data.putParcelable("budget", budget);

        final NavigationSequence sequence = NavigationSequence.fromIntent(this);
        sequence.navigate(data, 0);
    }

    @Override
    public void onRefreshRequested() {
        BudgetListDataFragment fragment = (BudgetListDataFragment)
                getFragmentManager().findFragmentByTag("budgetListDataFragment");
        if (fragment != null) {
            fragment.refresh();
        }
    }

    @Override
    public void onBudgetsChanged(ArrayList<BudgetFile> budgets, boolean ready) {
        // An empty list counts only once both sides have reported. Before then it goes to the
        // picker, which keeps its refresh indicator on.
        if (ready && budgets.size() == 0) {
            Logger.error("No budgets found!");

            Intent intent = new Intent(this, NoBudgetsActivity.class);
            intent.putExtra("com.fenmerio.ynab.intent.extra.EXCEPTION",
                    new CloudDataException("No budgets at all!"));
            startActivity(intent);
            finish();
        } else {
            BudgetPickerFragment fragment = (BudgetPickerFragment)
                    getFragmentManager().findFragmentByTag("budgetPickerFragment");
            if (fragment != null) {
                fragment.showBudgets(budgets, ready);
            }
        }
    }
}
