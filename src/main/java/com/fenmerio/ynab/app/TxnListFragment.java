/*
 * Lists transactions for one account, for all visible accounts, or for one category, as chosen by
 * the source and id arguments. onCreate builds the SQL and its arguments once, and buildQuery
 * hands them to the base fragment. onBudgetLoaded installs a TxnListAdapter with the column
 * positions of that query, and onBudgetChanged rewires the add button for the current budget.
 * Tapping a row reports its id to the listener.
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
import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.database.ArgsHolder;
import com.fenmerio.ynab.core.util.Logger;

public class TxnListFragment extends BudgetFragment<TxnListAdapter, TxnListFragment.OnIdSelectedListener> {
    
    /**
     * Source 1 means accounts, with a negative id for all accounts, and 2 means a category; other
     * values make onCreate throw.
     */
    private int txnSource;
    private long sourceId;
    
    /**
     * Set in onCreate and returned unchanged by buildQuery. All three query variants share their
     * first twenty columns in the same order, which the adapter indices in onBudgetLoaded rely on.
     */
    private String query;
    private String[] queryArgs;

    private View addButton;

    /**
     * The arguments survive re-creation of the fragment; onCreate reads them back.
     */
    public static TxnListFragment newInstance(int txnSource, long id) {
        
        TxnListFragment f = new TxnListFragment();

        Bundle args = new Bundle();
        args.putInt("txnSource", txnSource);
        args.putLong("sourceId", id);
        f.setArguments(args);
        
        return f;
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        super.onListItemClick(listView, v, position, id);

        // For a cursor-backed list, the id is the row's _id column, which each query sets to the
        // transaction's own id.
        listener.onIdSelected(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            txnSource = getArguments().getInt("txnSource");
            sourceId = getArguments().getLong("sourceId");
        }
        
        // Only the query text and arguments differ by source; the result columns up to
        // bottomRightField keep the same positions.
        switch (txnSource) {
            case 1:
                if (sourceId >= 0) {
                    Logger.debug("Account ID "+sourceId);
                    // Account query: only top-level rows (parentId IS NULL) of this account, so
                    // the flag CASE always takes t.flag. The children join can repeat a parent
                    // once per child, but only isParent comes from it, so the repeats are
                    // identical and DISTINCT folds them into one row. The memo fills the bottom
                    // left, and the category name fills the bottom right only for on-budget
                    // accounts.
                    query = "SELECT DISTINCT " +
                            "  t._id AS _id, " +
                            "  t.amount, " +
                            "  t.date, " +
                            "  t.memo, " +
                            "  t.synced, " +
                            "  CASE WHEN t.parentId IS NOT NULL THEN parent.flag ELSE t.flag END, " +
                            "  t.cleared, " +
                            "  t.accountId, " +
                            "  t.categoryId, " +
                            "  t.checkNo, " +
                            "  t.parentId, " +
                            "  payeeTable.name AS payeeName, " +
                            "  otherSide.categoryId, " +
                            "  (children.parentId IS NOT NULL) AS isParent, " +
                            "  (t.parentId IS NOT NULL) AS isChild, " +
                            "  targAccountTable.name AS targAccountName, " +
                            "  t.accepted, " +
                            "  t.dateEnteredFromSchedule , " +
                            "  t.memo AS bottomLeftField, " +
                            "  CASE WHEN accountTable.onBudget = 1 THEN categoryTable.name" +
                                "                                       ELSE NULL" +
                                "   END AS bottomRightField" +
                            " FROM" +
                            "  txnTable t" +
                            "   LEFT JOIN payeeTable" +
                            "                         ON t.payeeId            = payeeTable._id" +
                            "   LEFT JOIN accountTable AS targAccountTable" +
                            "   ON t.targAccountId      = targAccountTable._id" +
                            "   LEFT JOIN accountTable" +
                            "                       ON t.accountId          = accountTable._id" +
                            "   LEFT JOIN txnTable parent" +
                            "                    ON t.parentId           = parent._id" +
                            "   LEFT JOIN txnTable children" +
                            "                  ON children.parentId    = t._id" +
                            "                                               AND children.deleted     = 0" +
                            "  LEFT JOIN txnTable otherSide" +
                            "                 ON t.transferGuid       = otherSide.guid" +
                            "   LEFT JOIN categoryTable" +
                            "                      ON t.categoryId         = categoryTable._id" +
                            "  WHERE" +
                            "   t.accountId = ? AND" +
                            "   t.deleted = 0 AND" +
                            "   t.parentId IS NULL"+
                            "  ORDER BY t.date DESC, t._id DESC";
                    queryArgs = new String[] {String.valueOf(sourceId)};
                } else {
                    Logger.debug("All accounts");
                    // All-accounts query: same columns, but the account name fills the bottom
                    // left. Rows from hidden accounts are left out through the hiddenAccount alias
                    // in WHERE, which SQLite accepts.
                    query = "SELECT DISTINCT " +
                            "  t._id AS _id, " +
                            "  t.amount, " +
                            "  t.date, " +
                            "  t.memo, " +
                            "  t.synced, " +
                            "  CASE WHEN t.parentId IS NOT NULL THEN parent.flag ELSE t.flag END, " +
                            "  t.cleared, " +
                            "  t.accountId, " +
                            "  t.categoryId, " +
                            "  t.checkNo, " +
                            "  t.parentId, " +
                            "  payeeTable.name AS payeeName, "+
                            "  otherSide.categoryId, " +
                            "  (children.parentId IS NOT NULL) AS isParent, " +
                            "  (t.parentId IS NOT NULL) AS isChild, " +
                            "  targAccountTable.name AS targAccountName, " +
                            "  t.accepted, " +
                            "  t.dateEnteredFromSchedule , " +
                            "  accountTable.name AS bottomLeftField, " +
                            "  CASE WHEN accountTable.onBudget = 1 THEN categoryTable.name" +
                                "                                       ELSE NULL"+
                                "   END AS bottomRightField, " +
                            "  accountTable.hidden AS hiddenAccount" +
                            " FROM" +
                            "  txnTable t" +
                            "   LEFT JOIN payeeTable" +
                            "                         ON t.payeeId            = payeeTable._id" +
                            "   LEFT JOIN accountTable AS targAccountTable" +
                            "   ON t.targAccountId      = targAccountTable._id" +
                            "   LEFT JOIN accountTable" +
                            "                       ON t.accountId          = accountTable._id" +
                            "   LEFT JOIN txnTable parent" +
                            "                    ON t.parentId           = parent._id" +
                            "   LEFT JOIN txnTable children" +
                            "                  ON children.parentId    = t._id" +
                            "                                               AND children.deleted     = 0" +
                            "  LEFT JOIN txnTable otherSide" +
                            "                 ON t.transferGuid       = otherSide.guid" +
                            "   LEFT JOIN categoryTable" +
                            "                      ON t.categoryId         = categoryTable._id" +
                            "  WHERE" +
                            "   t.deleted = 0 AND"+
                            "   t.parentId IS NULL AND" +
                            "   hiddenAccount = 0" +
                            "  ORDER BY t.date DESC, t._id DESC";
                    queryArgs = null;
                }

                break;
            case 2:
                if (sourceId >= 0) {
                    Logger.debug("Category ID "+sourceId);

                    // Category query: there is no parentId filter, so split children filed under
                    // this category appear too, and for them the flag column takes the parent's
                    // flag. Only rows from on-budget accounts are kept, and the account name fills
                    // the bottom right.
                    query = "SELECT DISTINCT " +
                            "  t._id AS _id, " +
                            "  t.amount, " +
                            "  t.date, " +
                            "  t.memo, " +
                            "  t.synced, " +
                            "  CASE WHEN t.parentId IS NOT NULL THEN parent.flag ELSE t.flag END, " +
                            "  t.cleared, " +
                            "  t.accountId, " +
                            "  t.categoryId, " +
                            "  t.checkNo, " +
                            "  t.parentId, " +
                            "  payeeTable.name AS payeeName, " +
                            "  otherSide.categoryId, " +
                            "  (children.parentId IS NOT NULL) AS isParent, " +
                            "  (t.parentId IS NOT NULL) AS isChild, " +
                            "  targAccountTable.name AS targAccountName, " +
                            "  t.accepted, " +
                            "  t.dateEnteredFromSchedule , " +
                            "  t.memo AS bottomLeftField, " +
                            "  accountTable.name AS bottomRightField, " +
                            "  accountTable.hidden AS hiddenAccount, "+
                            "  accountTable.onBudget AS onBudgetAccount" +
                            " FROM" +
                            "  txnTable t" +
                            "   LEFT JOIN payeeTable" +
                            "                         ON t.payeeId            = payeeTable._id" +
                            "   LEFT JOIN accountTable AS targAccountTable" +
                            "   ON t.targAccountId      = targAccountTable._id" +
                            "   LEFT JOIN accountTable" +
                            "                       ON t.accountId          = accountTable._id" +
                            "   LEFT JOIN txnTable parent" +
                            "                    ON t.parentId           = parent._id" +
                            "   LEFT JOIN txnTable children" +
                            "                  ON children.parentId    = t._id" +
                            "                                               AND children.deleted     = 0" +
                            "  LEFT JOIN txnTable otherSide" +
                            "                 ON t.transferGuid       = otherSide.guid" +
                            "   LEFT JOIN categoryTable" +
                            "                      ON t.categoryId         = categoryTable._id" +
                            "  WHERE" +
                            "   t.categoryId = ? AND"+
                            "   t.deleted = 0 AND"+
                            "   onBudgetAccount = 1" +
                            "   ORDER BY t.date DESC, t._id DESC";
                    queryArgs = new String[] {String.valueOf(sourceId)};
                } else {
                    // A category list needs a real id; only the account source gives a negative id
                    // a meaning.
                    throw new IllegalArgumentException("No category ID supplied");
                }

                break;
            default:
                throw new IllegalArgumentException("Source for transaction list must be specified");
        }
    }

    /**
     * Indices point into the query: 2 is the date, so headings group by date, which the
     * date-descending order keeps together. 11 is payeeName, 1 the amount, 6 cleared, 18 and 19
     * the bottom fields and 5 the flag expression. The adapter starts with no cursor.
     */
    @Override
    protected void onBudgetLoaded(BudgetBase budget) {
        super.onBudgetLoaded(budget);

        // Columns: group, payee, amount, status, bottom left, bottom right, flag
        adapter =
                new TxnListAdapter(getActivity(), budget, null, 2, 11, 1, 6, 18, 19, 5);

        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        
        // The layout must contain add_transaction with its add_transaction_text label, because
        // both are used without a null check.
        View root = inflater.inflate(R.layout.fragment_generic_list, container, false);
        
        addButton = root.findViewById(R.id.add_transaction);

        TextView addButtonLabel = (TextView) addButton.findViewById(R.id.add_transaction_text);
        addButtonLabel.setTypeface(Fonts.robotoLight);

        return root;
    }

    @Override
    protected ArgsHolder buildQuery() {
        // Returns the same query every time, since the source cannot change after onCreate.
        return new ArgsHolder(query, queryArgs);
    }

    @Override
    protected void onBudgetChanged(BudgetBase newLedger) {
        super.onBudgetChanged(newLedger);

        // Rebuilt on each budget change so the entry screen gets the current budget together with
        // the source and id; addButton must already be set by onCreateView.
        addButton.setOnClickListener(new TxnEntryClickListener(getActivity(), budget, txnSource, sourceId));
    }

    /**
     * Implemented by the host to receive the _id of a tapped row.
     */
    public interface OnIdSelectedListener {
        void onIdSelected(long entityId);
    }
}
