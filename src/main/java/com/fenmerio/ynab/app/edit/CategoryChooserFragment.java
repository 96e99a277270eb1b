/*
 * A list fragment that shows budget categories, narrows them by the text in a search field, and
 * passes the chosen category's id and name, along with the sub-transaction from its arguments, to
 * a listener found through FragmentHelper. It builds its adapter lazily from the first budget
 * callback and then refilters on every later budget. The adapter's filter calls queryProvider,
 * which queries the current budget's database, so budget has to be set before any filtering.
 * Typing drives filterWatcher, which refilters and shows the cancel control while there is text.
 * An optional split menu item forwards to the listener's onSplit.
 */
package com.fenmerio.ynab.app.edit;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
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
import com.fenmerio.ynab.core.app.ColorScheme;
import com.fenmerio.ynab.core.app.transaction.Split;
import com.fenmerio.ynab.core.app.CategoryQueries.CategoryQuery;
import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.backend.BudgetManager;
import com.fenmerio.ynab.core.database.ArgsHolder;

/**
 * Lets the user choose a category.
 */
public class CategoryChooserFragment extends ListFragment {

    /**
     * Null until the first budget callback. That null check decides whether the adapter is built,
     * and queryProvider reads this budget's database on every filter.
     */
    protected BudgetBase budget;
    /**
     * Read from the arguments and handed back unchanged with each selection, so it is null
     * whenever newInstance was given null.
     */
    private Split subTransaction;
    protected CategoryChooserListener listener;
    /**
     * Stays null until a budget arrives, which is why onStop checks it before use.
     */
    protected CategoryListAdapter adapter;
    private EditText filterInput;
    private View filterCancel;

    /**
     * Packs the split-button flag and the sub-transaction into the argument bundle. onCreate(Bundle)
     * reads them back under the same keys, so the key strings must match in both places.
     */
    public static Fragment newInstance(boolean showSplitButton, Split subTxn) {
        Bundle args = new Bundle();
        args.putBoolean("enableSplitButton", showSplitButton);
        args.putParcelable("subTxn", subTxn);
        Fragment fragment = new CategoryChooserFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setHasOptionsMenu(true) is called only when the split button was requested.
        if (getArguments().getBoolean("enableSplitButton")) {
            setHasOptionsMenu(true);
        }
        subTransaction = getArguments().getParcelable("subTxn");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.category_chooser, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Only the split item is handled here. Every other item goes to the superclass, which
        // decides the return value.
        boolean splitClicked = item.getItemId() == R.id.action_split;
        if (splitClicked) {
            listener.onSplit();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The shared chooser layout must contain the filter and filter_cancel views, or the casts
        // and listeners below have nothing to bind to.
        View view = inflater.inflate(R.layout.fragment_generic_chooser, container, false);
        filterInput = (EditText) view.findViewById(R.id.filter);
        filterInput.setHint("Search Categories");
        filterCancel = view.findViewById(R.id.filter_cancel);
        filterCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text triggers filterWatcher once it is registered, which refilters
                // with an empty string and hides this cancel control.
                filterInput.setText("");
            }
        });
        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The list has no header views, so the position maps straight to the adapter. The cast
        // assumes the adapter's items are name strings.
        String name = (String) adapter.getItem(position);
        // The keyboard is hidden before the listener is told, so it does not stay open over
        // whatever the host shows next.
        KeyboardUtils.hideKeyboard(getActivity());
        listener.onItemChosen(id, name, subTransaction);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is resolved here and cleared in onDetach(). Menu and list callbacks rely on it
        // being set between the two.
        this.listener = FragmentHelper.findHandler(this, CategoryChooserListener.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a host it has left.
        this.listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with the removal in onStop(), so budget loads only reach this fragment
        // while it is between onStart() and onStop().
        BudgetManager.INSTANCE.addBudgetListener(budgetListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set again on every resume because other screens in the same activity may
        // have changed it.
        getActivity().getActionBar().setTitle("Category");
    }

    @Override
    public void onStop() {
        super.onStop();

        BudgetManager.INSTANCE.removeBudgetListener(budgetListener);
        // Passes a null cursor to the adapter, once one is built, when the fragment stops
        // listening for budget loads.
        if (adapter != null) {
            adapter.changeCursor(null);
        }
    }

    private BudgetManager.BudgetListener budgetListener = new BudgetManager.BudgetListener() {
        @Override
        public void onBudgetChanged(BudgetBase budget) {
            // onBudgetChanged can fire more than once. The adapter is built only on the first load,
            // while budget is still null; later loads just swap the budget and filter again.
            if (CategoryChooserFragment.this.budget == null) {
                // The two ColorScheme arguments give positive, zero and negative values their own
                // resources, except that positive and zero balances share one background drawable.
                adapter = new CategoryListAdapter(getActivity(),
                        budget,
                        null,
                        R.layout.category_or_account_list_item,
                        5, 1, 2, 3,
                        new ColorScheme(
                                R.color.budget_overview_positive,
                                R.color.budget_overview_zero,
                                R.color.budget_overview_negative
                        ),
                        new ColorScheme(
                                R.drawable.budget_overview_item_background_positive_zero,
                                R.drawable.budget_overview_item_background_positive_zero,
                                R.drawable.budget_overview_item_background_negative)
                );
                CategoryChooserFragment.this.setListAdapter(adapter);
                // Filtering has to go through queryProvider so that each filter runs a fresh
                // database query against the current budget.
                adapter.setFilterQueryProvider(queryProvider);
            }

            CategoryChooserFragment.this.budget = budget;
            adapter.onBudgetChanged(budget);
            // Refiltering with the current text makes the list show the new budget's data without
            // the user retyping.
            adapter.getFilter().filter(filterInput.getText());

            // The watcher is attached only after an adapter exists, because filterWatcher calls
            // adapter methods on each keystroke.
            filterInput.addTextChangedListener(filterWatcher);
        }
    };

    private FilterQueryProvider queryProvider = new FilterQueryProvider() {
        @Override
        public Cursor runQuery(CharSequence constraint) {
            // The query text and its bound arguments come back together in an ArgsHolder and are
            // passed as they are to rawQuery.
            ArgsHolder args = CategoryQuery.buildQuery(true, constraint);
            return budget.getDatabase().rawQuery(args.text, args.args);
        }
    };

    private TextWatcher filterWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            adapter.getFilter().filter(s);
            // For example, an empty string hides the cancel control and "fo" shows it.
            filterCancel.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {}
    };
}
