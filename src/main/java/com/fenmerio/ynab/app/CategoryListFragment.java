/*
 * Lists the budget's categories and reports a tapped category's id and name to the listener. When
 * the budget loads, a CategoryListAdapter is created with a null cursor and fixed column indices,
 * and these must match the columns of the query from buildQuery. onCreateView keeps the
 * add-transaction view, and onBudgetChanged later gives it a click listener tied to the current
 * backend. For that reason onBudgetChanged depends on onCreateView having run first.
 */
package com.fenmerio.ynab.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.app.ui.Fonts;
import com.fenmerio.ynab.core.app.CategoryQueries.CategoryQuery;
import com.fenmerio.ynab.core.app.ColorScheme;
import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.database.ArgsHolder;

public class CategoryListFragment extends BudgetFragment<CategoryListAdapter, ItemChosenListener> {

    private View addTransactionView;

    @Override
    protected void onBudgetLoaded(BudgetBase backend) {
        super.onBudgetLoaded(backend);
        // The arguments give section column 5, name column 1, balance column 2 and pinned column
        // 3. Positive and zero balances share one background drawable, while negative balances get
        // their own.
        adapter = new CategoryListAdapter(getActivity(), backend, null,
                R.layout.category_or_account_list_item,
                5,
                1,
                2, 3,
                new ColorScheme(R.color.budget_overview_positive,
                        R.color.budget_overview_zero, R.color.budget_overview_negative),
                new ColorScheme(R.drawable.budget_overview_item_background_positive_zero,
                        R.drawable.budget_overview_item_background_positive_zero,
                        R.drawable.budget_overview_item_background_negative));
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_generic_list, container, false);
        // Kept in a field so that onBudgetChanged can attach its click listener to this view.
        addTransactionView = view.findViewById(R.id.add_transaction);
        ((TextView) addTransactionView.findViewById(R.id.add_transaction_text)).setTypeface(Fonts.robotoLight);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from a chooser that titled the screen brings the overview's own title back.
        getActivity().getActionBar().setTitle(getActivity().getTitle());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The adapter's getItem yields the category name, and id is the row id supplied by the
        // list.
        String name = (String) adapter.getItem(position);
        // Category choices carry no split entry, so null is passed.
        listener.onItemChosen(id, name, null);
    }

    @Override
    protected ArgsHolder buildQuery() {
        return CategoryQuery.buildQuery(false, null);
    }

    @Override
    protected void onBudgetChanged(BudgetBase backend) {
        super.onBudgetChanged(backend);
        // A new listener is set on each budget change, so new transactions use whichever backend
        // is current.
        addTransactionView.setOnClickListener(new TxnEntryClickListener(getActivity(), backend, 0, 0));
    }

}
