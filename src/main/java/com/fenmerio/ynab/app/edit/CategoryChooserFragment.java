package com.fenmerio.ynab.app.edit;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.a.k;
import android.support.v4.a.x;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;

import com.fenmerio.ynab.app.CategoryListAdapter;
import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.app.ui.FragmentHelper;
import com.fenmerio.ynab.app.ui.KeyboardUtils;
import com.fenmerio.ynab.core.app.BalanceResources;
import com.fenmerio.ynab.core.app.model.SubTransaction;
import com.fenmerio.ynab.core.app.CategoryQuery;
import com.fenmerio.ynab.core.backend.Budget;
import com.fenmerio.ynab.core.backend.BudgetManager;
import com.fenmerio.ynab.core.database.ArgsHolder;

/**
 * Lets the user choose a category.
 */
public class CategoryChooserFragment extends x {

    protected Budget budget;
    private SubTransaction subTransaction;
    protected CategoryChooserListener listener;
    protected CategoryListAdapter adapter;
    private EditText filterInput;
    private View filterCancel;

    /**
     * Packs the split-button flag and the sub-transaction into the argument bundle. a(Bundle)
     * reads them back under the same keys, so the key strings must match in both places.
     */
    public static k newInstance(boolean showSplitButton, SubTransaction subTxn) {
        Bundle args = new Bundle();
        args.putBoolean("enableSplitButton", showSplitButton);
        args.putParcelable("subTxn", subTxn);
        k fragment = new CategoryChooserFragment();
        fragment.g(args);
        return fragment;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        // e(true) is called only when the split button was requested.
        if (i().getBoolean("enableSplitButton")) {
            e(true);
        }
        subTransaction = i().getParcelable("subTxn");
    }

    @Override
    public void a(Menu menu, MenuInflater inflater) {
        super.a(menu, inflater);
        inflater.inflate(R.menu.category_chooser, menu);
    }

    @Override
    public boolean a(MenuItem item) {
        boolean handled;
        // Only the split action is handled here. Every other item goes to the superclass so its
        // own handling still applies.
        boolean splitClicked = item.getItemId() == R.id.action_split;
        if (splitClicked) {
            listener.onSplit();
            handled = true;
        } else {
            handled = super.a(item);
        }
        return handled;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View frag = inflater.inflate(R.layout.fragment_generic_chooser, container, false);
        filterInput = (EditText) frag.findViewById(R.id.filter);
        filterInput.setHint("Search Categories");
        filterCancel = frag.findViewById(R.id.filter_cancel);
        filterCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterInput.setText("");
            }
        });
        return frag;
    }

    @Override
    public void a(ListView l, View v, int position, long id) {
        super.a(l, v, position, id);
        // The adapter supplies the display name and the row id is passed on as the category id.
        // The sub-transaction given at creation goes back unchanged with every choice.
        String name = (String) adapter.getItem(position);
        KeyboardUtils.hideKeyboard(k());
        listener.onItemChosen(id, name, subTransaction);
    }

    @Override
    public void a(Activity activity) {
        super.a(activity);
        // The listener is resolved here and cleared in d(). Menu and list callbacks rely on it
        // being set between the two.
        this.listener = FragmentHelper.findHandler(this, CategoryChooserListener.class);
    }

    @Override
    public void d() {
        super.d();
        this.listener = null;
    }

    @Override
    public void e() {
        super.e();
        // Registration is paired with the removal in f(), so budget loads only reach this fragment
        // while it is between e() and f().
        BudgetManager.INSTANCE.addBudgetListener(budgetListener);
    }

    @Override
    public void w() {
        super.w();
        k().getActionBar().setTitle("Category");
    }

    @Override
    public void f() {
        super.f();

        BudgetManager.INSTANCE.removeBudgetListener(budgetListener);
        // Passes a null cursor to the adapter once the fragment stops listening for budget loads.
        adapter.a((Cursor) null);
    }

    private BudgetManager.Listener budgetListener = new BudgetManager.Listener() {
        @Override
        public void onBudgetLoaded(Budget budget) {
            // onBudgetLoaded can fire more than once. The adapter is built only on the first load,
            // while budget is still null; later loads just swap the budget and filter again.
            if (CategoryChooserFragment.this.budget == null) {
                adapter = new CategoryListAdapter(k(),
                        budget,
                        null,
                        R.layout.category_or_account_list_item,
                        5, 1, 2, 3,
                        new BalanceResources(
                                R.color.budget_overview_positive,
                                R.color.budget_overview_zero,
                                R.color.budget_overview_negative
                        ),
                        new BalanceResources(
                                R.drawable.budget_overview_item_background_positive_zero,
                                R.drawable.budget_overview_item_background_positive_zero,
                                R.drawable.budget_overview_item_background_negative)
                );
                CategoryChooserFragment.this.a(adapter);
                adapter.a(queryProvider);
            }

            // The budget must be assigned before the filter runs, because queryProvider reads it
            // to reach the database.
            CategoryChooserFragment.this.budget = budget;
            adapter.setBudget(budget);
            // Filters with whatever is already typed, so the list matches the search box after a
            // budget reload.
            adapter.getFilter().filter(filterInput.getText());

            filterInput.addTextChangedListener(filterWatcher);
        }
    };

    /**
     * Runs the category search for each filter constraint against the current budget's database.
     */
    private FilterQueryProvider queryProvider = new FilterQueryProvider() {
        @Override
        public Cursor runQuery(CharSequence constraint) {
            ArgsHolder args = CategoryQuery.buildQuery(true, constraint);
            return budget.getDatabase().rawQuery(args.text, args.args);
        }
    };

    private TextWatcher filterWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            adapter.getFilter().filter(s);
            // The cancel button is shown only while the search box holds text.
            filterCancel.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {}
    };
}
