/*
 * Finds parent transactions of splits whose category is not the split category and moves them into
 * it. A parent is any row whose id appears as parentID of a non-deleted row, and it is matched
 * only when its category exists with another guid. The count query and the update share the same
 * WHERE clause, so a nonzero count means the update touches those same rows.
 */
package com.fenmerio.ynab.core.backend;

import android.database.sqlite.SQLiteDatabase;

import com.fenmerio.ynab.core.database.BudgetDatabase;
import com.fenmerio.ynab.core.database.CategoryTable;
import com.fenmerio.ynab.core.database.QueryHelper;
import com.fenmerio.ynab.core.util.Logger;

// Split parent txns must be in the __Split__ category; repairs those that are not.
class SplitRepair {

    void fixCorruptedSplits(BudgetBase budget) {
        Logger.debug("Checking for corrupted splits");

        BudgetDatabase session = budget.getBudgetData();
        SQLiteDatabase db = session.getDatabase();

        // Parents with a null or dangling categoryId are not matched, because the IN test needs a
        // categoryTable row.
        String countSql = " SELECT COUNT(*) FROM txnTable  WHERE _id IN (           SELECT _id             FROM txnTable            WHERE _id IN (                      SELECT DISTINCT parentID AS _id                                 FROM txnTable                                WHERE parentID IS NOT NULL                                  AND deleted=0                  )              AND categoryId IN (                      SELECT _id                        FROM categoryTable                       WHERE guid != ?                  )       )";
        int count = QueryHelper.queryInteger(session, countSql, new String[]{"Category/__Split__"});
        if (count > 0) {
            Logger.info("Fixing " + count + " corrupted splits");
            db.beginTransaction();
            try {
                String sql = " UPDATE txnTable   SET categoryId =(           SELECT _id             FROM categoryTable            WHERE guid = ?       ),       synced=0,       version=? WHERE _id IN (           SELECT _id             FROM txnTable            WHERE _id IN (                      SELECT DISTINCT parentID AS _id                                 FROM txnTable                                WHERE parentID IS NOT NULL                                  AND deleted=0                  )              AND categoryId IN (                      SELECT _id                        FROM categoryTable                       WHERE guid != ?                  )       )";
                // Binds in order: split guid for the SET subquery, one new device version shared
                // by every repaired row, split guid again for the WHERE; synced=0 marks the rows
                // as not synced.
                db.execSQL(sql, new String[]{"Category/__Split__", budget.getCloudSync().nextDeviceVersionId(), "Category/__Split__"});

                // Recalculated in the same transaction, so the category change and the balances
                // commit or roll back together.
                CategoryTable.getInstance().updateAllBalances(session);

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

        } else {
            Logger.debug("No corrupted splits found");
        }

    }
}
