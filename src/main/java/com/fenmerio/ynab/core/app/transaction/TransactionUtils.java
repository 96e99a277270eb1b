/*
 * Static helpers for the transaction editor. They format stored amounts in the current budget's
 * currency, suggest an account, category or memo from a payee's past transactions, and check a
 * payee against nearby places. The payee lookups run SQL through QueryHelper on the given
 * database, and the two id lookups return -1 when the payee is empty or nothing matches.
 */
package com.fenmerio.ynab.core.app.transaction;

import android.text.TextUtils;

import com.fenmerio.ynab.core.app.BudgetApplication;
import com.fenmerio.ynab.core.backend.BudgetManager;
import com.fenmerio.ynab.core.database.CurrencyFormatter;
import com.fenmerio.ynab.core.database.BudgetDatabase;
import com.fenmerio.ynab.core.database.QueryHelper;
import com.fenmerio.ynab.core.database.TxnTable;
import com.fenmerio.ynab.core.location.NearbyPlaces;
import com.fenmerio.ynab.core.util.Logger;

import java.util.List;

public class TransactionUtils {

    public static String formatAmount(long amount) {
        // Stored units are turned into a decimal amount by the current budget's currency formatter
        // before formatting.
        CurrencyFormatter unitFormatter =
                BudgetManager.INSTANCE.getCurrentBudget().createCurrencyFormatter();

        return BudgetApplication.getInstance().getCurrencyFormatter().format(unitFormatter.fromUnits(amount));
    }

    /**
     * Returns the account of the most recent transaction (highest _id) whose payee name matches
     * exactly, skipping deleted or hidden accounts. Returns -1 for a null or empty payee or when
     * no row matches.
     */
    public static long findAccountIdByPayee(BudgetDatabase db, String payee) {
        long result = -1;
        if (!TextUtils.isEmpty(payee)) {
            result = QueryHelper.queryLongOrDefault(db,
                            "SELECT t.accountId " +
                                "FROM   txnTable t " +
                                "       INNER JOIN payeeTable p " +
                                "         ON t.payeeId = p._id " +
                                "       INNER JOIN accountTable a " +
                                "         ON a._id = t.accountId " +
                            "WHERE  p.name = ? " +
                            "  AND  a.deleted = 0 " +
                            "  AND  a.hidden = 0 " +
                            "ORDER  BY t._id DESC " +
                            "LIMIT  1 ",
                            new String[] {payee},
                            -1);
        }

        return result;
    }

    /**
     * The first branch takes transactions whose category sits under a master category not marked
     * hidden by name or guid. The second branch takes categories with no master category,
     * excluding the split category. ?1 binds the single payee argument in both branches, and ORDER
     * BY with LIMIT 1 applies to the combined rows, so the newest matching transaction wins. t._id
     * is selected so both branches share the ordering column.
     */
    public static long findCategoryIdByPayee(BudgetDatabase db, String payee) {
        long result = -1;
        if (!TextUtils.isEmpty(payee)) {
            result = QueryHelper.queryLongOrDefault(db,
                            "SELECT t.categoryId, t._id " +
                                "FROM   txnTable t " +
                                "       INNER JOIN payeeTable p " +
                                "         ON t.payeeId = p._id " +
                                "       INNER JOIN categoryTable c " +
                                "         ON c._id = t.categoryId " +
                                "       LEFT JOIN  masterCategoryTable m " +
                                "         ON m._id = c.masterCategoryId " +
                            "WHERE  p.name = ?1 " +
                            "  AND  m.name != \"__Hidden__\" " +
                            "   AND (m.guid != \"MasterCategory/__Hidden__\" " +
                            "     OR m.guid IS NULL) " +
                            " UNION ALL " +
                            " SELECT t.categoryId, t._id " +
                                "FROM   txnTable t " +
                                "       INNER JOIN payeeTable p " +
                                "         ON t.payeeId = p._id " +
                                "       INNER JOIN categoryTable c " +
                                "         ON c._id = t.categoryId " +
                                "        AND c.masterCategoryId IS NULL " +
                                "         AND c.guid != \"Category/__Split__\"" +
                            "WHERE  p.name = ?1 " +
                            "ORDER  BY t._id DESC " +
                            "LIMIT  1 ",
                            new String[] {payee},
                            -1);
        }

        return result;
    }

    /**
     * The payee is used both to build the SQL and as its only bind argument.
     */
    public static String findLastMemoByPayee(BudgetDatabase db, String payee) {
        String sql = TxnTable.getInstance().buildLastMemoQuery(payee);

        return QueryHelper.queryString(db, sql, new String[] {payee});
    }

    /**
     * Compares the payee with place names by exact, case-sensitive equality. Returns false when
     * the payee is null or empty, when commonPlaces is null, or when no name matches. The outcome
     * is only logged, never stored.
     */
    public static boolean isLocationStored(CharSequence payee, List<NearbyPlaces.NearbyPlace> commonPlaces) {
        boolean result = false;
        if (TextUtils.isEmpty(payee)) {
            Logger.debug("No payee entered at this location");
        } else {
            if (commonPlaces != null) {
                for (NearbyPlaces.NearbyPlace place : commonPlaces) {
                    if (payee.toString().equals(place.name)) {
                        result = true;
                        break;
                    }
                }
            }
            Logger.debug((result)
                ? "Payee location already stored"
                : "Payee not known at this location");
        }

        return result;
    }

    /**
     * Zero and negative ids both count as not yet saved.
     */
    public static boolean isPersisted(Transaction txn) {
        return txn.getTxnId() > 0;
    }
}
