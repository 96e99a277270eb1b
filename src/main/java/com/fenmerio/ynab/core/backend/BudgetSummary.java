/*
 * Holds an in-memory snapshot of budget-wide figures read by SQL from the budget database: the
 * visible account count, total, positive and negative account balances, the summed category
 * balance and the last-used account. The constructor fills it once and registers an observer, so
 * each change notification re-runs all loaders under the instance lock. Raw amounts pass through
 * the current CurrencyFormatter, which updateFormatter can replace before reloading everything.
 */
package com.fenmerio.ynab.core.backend;

import android.database.Cursor;

import com.fenmerio.ynab.core.app.BudgetApplication;
import com.fenmerio.ynab.core.database.AccountTable;
import com.fenmerio.ynab.core.database.BudgetDatabase;
import com.fenmerio.ynab.core.database.CurrencyFormatter;
import com.fenmerio.ynab.core.database.QueryHelper;

import java.math.BigDecimal;
import java.util.Observable;
import java.util.Observer;

/**
 * Caches account counts, summed balances and the most recently used account.
 * Calculates values initially and whenever the database is updated. Mutations
 * of member variables are synchronized.
 */
public class BudgetSummary {
    public static final String MONTHLY_BUDGET_QUERY;
    public static final String SPENT_QUERY;
    /**
     * Evaluated once when the class is initialized, so both query strings embed that date key as a
     * literal for the life of the process.
     */
    private static final String currentDate = BudgetApplication.getAlarmScheduler().getDateKey();

    static {
        // Matches the monthly budget row dated the first day of the month containing the captured
        // date, taken in local time.
        MONTHLY_BUDGET_QUERY =
                "SELECT amount "
                        + "FROM monthlyBudgetTable "
                        + "WHERE categoryId = ? AND date = date('"
                        + currentDate + "','localtime','start of month')";
        SPENT_QUERY =
                "SELECT SUM(amount) "
                        + "FROM txnTable "
                        + "WHERE categoryId = ? AND deleted = 0 AND    date(date,'start of month')  = date('"
                        + currentDate + "','localtime','start of month')";
    }

    private BigDecimal positiveBalance;
    private BigDecimal negativeBalance;
    private BigDecimal totalBalance;
    private BigDecimal categoryBalance;
    private int visibleAccountCount = 0;
    /**
     * -1 until a visible, non-deleted transaction is found; a later refresh that finds none keeps
     * the previous value.
     */
    private long lastAccountId = -1;
    private CurrencyFormatter formatter;

    /**
     * Creates a budget cache instance. Loads initial values and registers for
     * receiving database updates.
     *
     * @param formatter currency formatter for this budget's currency
     */
    BudgetSummary(CurrencyFormatter formatter, BudgetDatabase budgetData) {
        this.formatter = formatter;

        budgetData.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                // The notifier must pass the BudgetDatabase as the update argument; any other
                // object makes this cast throw ClassCastException.
                refresh((BudgetDatabase) data);
            }
        });
        refresh(budgetData);
    }

    /**
     * When the query returns no row, the result is formatter.fromUnits(0).
     */
    private BigDecimal queryBigDecimal(BudgetDatabase budgetData, String query, String[] params) {
        long value = 0;

        Cursor c = null;
        try {
            c = budgetData.getDatabase().rawQuery(query, params);

            if (c.moveToFirst()) {
                value = c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // The long goes through the formatter installed at call time, so results follow whichever
        // formatter updateFormatter last set.
        return formatter.fromUnits(value);
    }

    private void loadLastAccountId(BudgetDatabase budgetData) {
        String query = "SELECT "
                + "    t.accountId "
                + "FROM "
                + "      txnTable t "
                + "LEFT OUTER JOIN accountTable a ON t.accountId = a._id "
                + "WHERE "
                + "     a.hidden = 0 AND t.deleted = 0 "
                + "ORDER BY "
                + "  t._id DESC "
                + "LIMIT 1";

        // The filter on a.hidden drops transactions whose account row is missing, since NULL = 0
        // is not true; the highest transaction _id wins.
        Long lastId = QueryHelper.queryLongFromSession(budgetData, query, null);
        if (lastId != null) {
            lastAccountId = lastId;
        }
    }

    private void loadBalances(BudgetDatabase budgetData) {
        // Account currentBal columns are recalculated first so the three sums below read fresh
        // values.
        AccountTable.getInstance().updateAccountBalances(budgetData.getDatabase());

        totalBalance = queryBigDecimal(budgetData,
                "SELECT SUM(currentBal) FROM accountTable",
                null);
        positiveBalance = queryBigDecimal(budgetData,
                "SELECT SUM(currentBal) FROM accountTable WHERE currentBal > 0",
                null);
        // Zero balances fall in neither partial sum; e.g. balances 50, -20 and 0 give total 30,
        // positive 50 and negative -20.
        negativeBalance = queryBigDecimal(budgetData,
                "SELECT SUM(currentBal) FROM accountTable WHERE currentBal < 0",
                null);
    }

    private void loadAccountCount(BudgetDatabase budgetData) {
        // Counts accounts that are neither hidden nor deleted, falling back to 0 if the query
        // yields nothing.
        visibleAccountCount = QueryHelper.queryIntOrDefault(budgetData,
                "SELECT COUNT(*) FROM accountTable WHERE hidden = 0 AND deleted = 0",
                null,
                0);
    }

    private void loadCategoryBalance(BudgetDatabase budgetData) {
        // Sums non-deleted categories only; rows whose masterCategoryId is NULL are left out.
        String query = "SELECT " +
                "  SUM(c.currentBal) " +
                "FROM " +
                "  categoryTable c " +
                "WHERE " +
                "c.masterCategoryId IS NOT NULL " +
                " AND c.deleted=0";

        categoryBalance = queryBigDecimal(budgetData, query, null);
    }

    /**
     * Swapping the formatter triggers a full reload, so every cached amount is recomputed through
     * the new one.
     */
    public synchronized void updateFormatter(CurrencyFormatter formatter, BudgetDatabase budgetData) {
        this.formatter = formatter;
        refresh(budgetData);
    }

    /**
     * Gets the current balance of the specified category.
     *
     * @return category balance
     */
    public synchronized BigDecimal queryCategoryBalance(BudgetDatabase budgetData, long categoryId) {
        // Reads the category directly on each call rather than from the cache; an unknown id gives
        // fromUnits(0).
        String query = "SELECT currentBal "
                + "FROM categoryTable "
                + "WHERE _id = ?";

        String[] params = new String[]{Long.toString(categoryId)};

        return queryBigDecimal(budgetData, query, params);
    }

    /**
     * Gets the database id of the visible account of the most recent
     * transaction.
     *
     * @return most recently used account id, or -1 if not found
     */
    public synchronized long getLastAccountId() {
        return lastAccountId;
    }

    /**
     * Gets the number of open, visible accounts.
     *
     * @return number of open, visible accounts
     */
    public synchronized long getAccountCount() {
        return visibleAccountCount;
    }

    /**
     * All four loaders run under the instance lock, so the synchronized getters never see a
     * half-finished reload.
     */
    private synchronized void refresh(BudgetDatabase budgetData) {
        loadAccountCount(budgetData);
        loadBalances(budgetData);
        loadCategoryBalance(budgetData);
        loadLastAccountId(budgetData);
    }
}
