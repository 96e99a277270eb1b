/*
 * Shows a balance summary above a transaction list. For an account or all accounts (source 1) it
 * has two secondary rows and a primary total; for a category (source 2) it has three rows and a
 * remaining total. The source and id arrive as arguments, onCreateView builds the matching rows,
 * and onStart registers a budget listener. Each budget change stores the ledger, rebuilds both
 * amount stylers, sets the row labels and starts or refreshes loader 0, whose query onCreateLoader
 * builds from the same source. The loader's single result row is then written into the rows in
 * column order, and the last column goes to the primary total.
 */
package com.fenmerio.ynab.app;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.core.app.AmountStyler;
import com.fenmerio.ynab.core.app.BudgetApplication;
import com.fenmerio.ynab.core.app.ColorScheme;
import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.backend.BudgetManager;
import com.fenmerio.ynab.core.backend.BudgetSummary;
import com.fenmerio.ynab.core.util.Clock;
import com.fenmerio.ynab.core.util.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import hirondelle.date4j.DateTime;

public class SummaryFragment extends android.support.v4.app.Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final DateFormat MONTH_FORMAT = new SimpleDateFormat("MMM");

    /**
     * Secondary rows in display order. Row i is filled from cursor column i, so the order they are
     * created in onCreateView must match the column order of the query in onCreateLoader.
     */
    private List<SummaryItemHolder> summaryItems = new ArrayList<SummaryItemHolder>();

    /**
     * Null until the first budget callback. onCreateLoader reads its database, which is why the
     * loader is only ever started from the listener.
     */
    private BudgetBase ledger;

    /**
     * Rebuilt for each budget with separate color schemes. bindCursor needs both, and they are set
     * because results only arrive after the listener has started the loader.
     */
    private AmountStyler secondaryAmounts, primaryAmounts;

    private PrimarySummaryHolder primarySummary;
    private View primaryView;

    /**
     * Source 1 selects an account summary and 2 a category summary; any other value makes
     * onCreateView, the listener and onCreateLoader throw. For source 1 a negative sourceId means
     * all accounts.
     */
    private int txnSource;
    private long sourceId;

    private BudgetManager.BudgetListener ledgerListener = new BudgetManager.BudgetListener() {

        @Override
        public void onBudgetChanged(BudgetBase newBudget) {
            ledger = newBudget;

            secondaryAmounts = new AmountStyler(SummaryFragment.this.getActivity(), newBudget, new ColorScheme(R.color.summary_secondary_positive,
                    R.color.summary_secondary_zero, R.color.summary_secondary_negative));

            primaryAmounts = new AmountStyler(SummaryFragment.this.getActivity(), newBudget, new ColorScheme(R.color.adam_summary_primary_positive,
                    R.color.adam_summary_primary_zero, R.color.adam_summary_primary_negative));

            // The labels index into summaryItems, so the view must already hold 2 rows (source 1)
            // or 3 rows (source 2), as created in onCreateView(LayoutInflater, ...).
            switch (txnSource) {
                case 1:
                    if (sourceId >= 0) {
                        summaryItems.get(0).label.setText("Cleared Balance");
                        summaryItems.get(1).label.setText("Uncleared Balance");
                    } else {
                        summaryItems.get(0).label.setText("Assets");
                        summaryItems.get(1).label.setText("Debts");
                    }
                    break;
                case 2:
                    // The first label uses Clock.lastMonth(), while the funded and spent labels
                    // use the alarm scheduler's current date; all three are shown as abbreviated
                    // month names in the budget's date locale.
                    DateTime today = BudgetApplication.getAlarmScheduler().getCurrentDate();

                    summaryItems.get(0).label.setText("From "+Clock.lastMonth().format("MMM", newBudget.getDateLocale()));
                    summaryItems.get(1).label.setText("Funded in "+today.format("MMM", newBudget.getDateLocale()));
                    summaryItems.get(2).label.setText("Spent in "+today.format("MMM", newBudget.getDateLocale()));
                    break;
                default:
                    throw new IllegalArgumentException("Source for transaction list must be specified");
            }
            
            // initLoader only calls onCreateLoader when loader 0 does not exist yet, and otherwise
            // reuses the existing loader. onContentChanged is what asks an existing loader to
            // reload after the budget changed.
            android.support.v4.content.Loader oldLoader = getLoaderManager().getLoader(0);
            if (oldLoader != null) {
                oldLoader.onContentChanged();
            }

            getLoaderManager().initLoader(0, null, SummaryFragment.this);

        }

    };

    /**
     * Writes the first result row into the views. The query returns one column per secondary row
     * plus the primary total last, so 2 rows expect 3 columns. A null cursor, passed on loader
     * reset, leaves the views as they are. A cursor with no rows binds 0 to every amount, because
     * the array starts at zero.
     */
    private void bindCursor(Cursor cursor) {
        final int holderCount = summaryItems.size();

        if (cursor != null) {

            // get the balances from the cursor
            long[] balances = new long[holderCount + 1];
            if (cursor.moveToFirst()) {
                final int count = cursor.getColumnCount();
                // A mismatch means the query and the rows built in onCreateView disagree, so it
                // throws instead of binding shifted values.
                if (count != balances.length)
                    throw new IllegalStateException("Unexpected number of cursor columns: "+count);

                for (int i = 0; i < count; i++) {
                    // A null column is only logged; its value is still read with getLong and
                    // bound.
                    if (cursor.isNull(i)) {
                        Logger.error("Column "+i+" is null");
                    }
                    balances[i] = cursor.getLong(i);
                }
            }

            // bind the secondary summary items
            for (int i = 0; i < holderCount; i++) {
                SummaryItemHolder item = summaryItems.get(i);
                secondaryAmounts.setAmount(item.amount, balances[i]);
            }

            // bind the primary summary item

            primaryAmounts.setAmount(primarySummary.amount, primaryView, balances[balances.length - 1]);


        }

    }

    /**
     * Finds the primary label and amount inside the given container and sets the fixed label once;
     * bindCursor writes the amount later.
     */
    private class PrimarySummaryHolder {

        TextView label, amount;

        PrimarySummaryHolder(View rootView, int primaryViewId, final String labelText) {
            View primaryContainer = rootView.findViewById(primaryViewId);

            label = (TextView) primaryContainer.findViewById(R.id.summary_primary_label);
            amount = (TextView) primaryContainer.findViewById(R.id.summary_primary_amount);

            label.setText(labelText);
        }


    }

    /**
     * Inflates one summary_item row and appends it to the container, so rows appear in the order
     * their holders are created.
     */
    private class SummaryItemHolder {
        TextView label, amount;

        SummaryItemHolder(LayoutInflater inflater, ViewGroup container) {
            View itemContainer = inflater.inflate(R.layout.summary_item, container, false);

            label = (TextView) itemContainer.findViewById(R.id.summary_label);
            amount = (TextView) itemContainer.findViewById(R.id.summary_secondary_amount);

            container.addView(itemContainer);
        }


    }

    /**
     * Stores the source and id as fragment arguments, which the framework keeps when it re-creates
     * the fragment; onCreate reads them back.
     */
    public static SummaryFragment newInstance(int txnSource, long sourceId) {
        SummaryFragment f = new SummaryFragment();

        Bundle args = new Bundle();
        args.putInt("txnSource", txnSource);
        args.putLong("sourceId", sourceId);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments both fields stay 0, and source 0 makes onCreateView throw.
        if (getArguments() != null) {
            txnSource = getArguments().getInt("txnSource");
            sourceId = getArguments().getLong("sourceId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_summary, container, false);

        final ViewGroup secondary = (ViewGroup) root.findViewById(R.id.summary_secondary_container);

        int itemCount = 0;

        String primarySummaryLabel = null;

        switch (txnSource) {
            case 1:
                itemCount = 2;
                primarySummaryLabel = sourceId >= 0 ? "Working Balance:" : "Net Worth:";
                break;
            case 2:
                itemCount = 3;
                primarySummaryLabel = getString(R.string.category_summary_remaining);
                break;
            default:
                throw new IllegalArgumentException("Source for transaction list must be specified");
        }

        // Clearing first keeps the list in step with a re-created view. Without it, holders from
        // an earlier view would stay at the front, and the listener and bindCursor would write
        // into detached rows.
        summaryItems.clear();
        for (int i = 0; i < itemCount; i++) {
            summaryItems.add(new SummaryItemHolder(inflater, secondary));
        }

        primarySummary = new PrimarySummaryHolder(root, R.id.summary_primary_container, primarySummaryLabel);
        // The same container is looked up again and handed to the primary styler together with the
        // amount view.
        primaryView = root.findViewById(R.id.summary_primary_container);

        return root;
    }

    /**
     * Each registration here is paired with the removal in onStop().
     */
    @Override
    public void onStart() {
        super.onStart();

        // This runs after onCreateView, so the rows the listener labels already exist.
        BudgetManager.INSTANCE.addBudgetListener(ledgerListener);

    }

    @Override
    public void onStop() {
        super.onStop();

        BudgetManager.INSTANCE.removeBudgetListener(ledgerListener);
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        String query;
        String[] args;

        switch (txnSource) {
            case 1:
                if (sourceId >= 0) {
                    // For one account, cleared 500 and current 800 give cleared 500, uncleared 300
                    // and working 800. A missing account row yields zeros through IFNULL.
                    query =   "SELECT cleared, (working-cleared) AS uncleared, working " +
                            "FROM " +
                            "(  " +
                            "SELECT IFNULL((SELECT clearedBal FROM accountTable WHERE _id = ?),0) AS cleared, " +
                            "IFNULL((SELECT currentBal FROM accountTable WHERE _id = ?),0) AS working" +
                            ")";
                    args = new String[] {String.valueOf(sourceId), String.valueOf(sourceId)};
                } else {
                    // For all accounts, balances 1000, 250 and -400 give assets 1250, debts -400
                    // and net 850. SUM over no rows is NULL, which IFNULL turns into 0.
                    query =   "SELECT assets, debts, assets + debts AS net " +
                            "FROM " +
                            "(  " +
                            "SELECT IFNULL((SELECT SUM(currentBal) FROM accountTable WHERE currentBal > 0),0) AS assets, " +
                            "IFNULL((SELECT SUM(currentBal) FROM accountTable WHERE currentBal < 0),0) AS debts" +
                            ")";
                    args = null;
                }
                break;
            case 2:
                // The first column is derived from the other three: balance 200, budget 150 and
                // spend 30 give 20. Balance has no IFNULL, so a missing category gives NULL there,
                // which bindCursor only logs.
                query =   "SELECT (balance - budget - spend) AS lastMonthBalance, budget, spend, balance " +
                        "FROM " +
                        "(  " +
                        "SELECT IFNULL((" + BudgetSummary.SPENT_QUERY + "),0)   AS spend, " +
                        "IFNULL((" + BudgetSummary.MONTHLY_BUDGET_QUERY + "),0)  AS budget, " +
                        "       (SELECT currentBal FROM categoryTable WHERE _id = ?)    AS balance" +
                        ")";
                // The same id is bound three times because placeholders are filled in order; the
                // last one is the categoryTable lookup.
                args = new String[] { String.valueOf(sourceId), String.valueOf(sourceId), String.valueOf(sourceId) };
                break;
            default:
                throw new IllegalArgumentException("Source for transaction list must be specified");
        }

        return new com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader(getActivity(), ledger.getDatabase(), query, args);
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        bindCursor(cursor);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        bindCursor(null);
    }
}
