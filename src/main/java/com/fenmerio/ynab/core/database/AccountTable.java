/*
 * Wraps the SQLite table of budget accounts as a lazily built singleton, giving the Table base
 * class its schema and name so that base class can run the create statement and the write helpers.
 * updateAccountBalances rebuilds each account's stored current and cleared balances from
 * transaction sums, inside one transaction it opens and ends itself. isOnBudget reads one
 * account's onBudget flag.
 */
package com.fenmerio.ynab.core.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.fenmerio.ynab.core.util.Logger;

/**
 * Accounts table wrapper
 */
public class AccountTable extends ActiveNamedTable {
	
	private static AccountTable instance;
	
	private AccountTable() {
		
	}
	
	public static AccountTable getInstance() {
		if (instance == null) {
			instance = new AccountTable();
		}
		
		return instance;
	}

	@Override
	protected String getCreateSql() {
		// For the NOT NULL ON CONFLICT REPLACE columns, SQLite stores the default in place of an
		// inserted NULL, so new accounts count as visible and on budget (onBudget 1) with zero
		// balances.
		return ( getTableName() + " ("
		+ " _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
		+ " deleted INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0,"
		+ " resolvedConflict INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0,"
		+ " guid TEXT UNIQUE,"
		+ " version TEXT,"
		+ " madeWithKnowledge TEXT,"
		+ " name TEXT,"
		+ " startDate TEXT,"
		+ " hidden INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0 ,"
		+ " onBudget INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1,"
		+ " sequence INTEGER,"
		+ " clearedBal INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0,"
		+ " currentBal INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0"
		+ ");"
		);
	}

    public void updateAccountBalances(SQLiteDatabase db) {
        Cursor crsr = null;
        Logger.debug("Updating account balances");
        ContentValues cv = new ContentValues();

        // updateById goes through requireTransaction, which throws IllegalStateException outside a
        // transaction; if anything throws, endTransaction without setTransactionSuccessful rolls
        // back every account's update.
        db.beginTransaction();
        try {
            // get all of the account ids so we can update them one at a time
            crsr = db.rawQuery("SELECT _id FROM accountTable", null);
            while (crsr.moveToNext()) {
                long accountId = crsr.getLong(0);

                // Only top-level, non-deleted transactions count (parentId IS NULL). The aggregate
                // always returns one row, and with no matching transactions SUM is NULL, which is
                // read as 0.
                Cursor subcursor = db.rawQuery("SELECT SUM(amount) FROM txnTable WHERE accountId=? AND deleted=0 AND parentId IS NULL", new String[] { Long.toString(accountId) });
                long currentBal = 0;
                if (subcursor.moveToFirst()) {
                    currentBal = subcursor.getLong(0);
                }
                subcursor.close();

                // The same sum restricted to cleared transactions. Example: +500 cleared and -200
                // uncleared give currentBal 300 and clearedBal 500.
                subcursor = db.rawQuery("SELECT SUM(amount) FROM txnTable WHERE accountId=? AND deleted=0 AND cleared!=0 AND parentId IS NULL", new String[] { Long.toString(accountId) });
                long clearedBal = 0;
                if (subcursor.moveToFirst()) {
                    clearedBal = subcursor.getLong(0);
                }
                subcursor.close();

                cv.put("currentBal", currentBal);
                cv.put("clearedBal", clearedBal);

                updateById(db, cv, accountId);
                // cv is reused across accounts, so it is emptied after each update.
                cv.clear();
            }

            db.setTransactionSuccessful();
        } finally {
            if (crsr != null) {
                crsr.close();
            }

            db.endTransaction();
        }
    }

    @Override
	public String getTableName() {
		return "accountTable";
	}

	/** Is this account on budget? True when no record is found. */
    public boolean isOnBudget(SQLiteDatabase db, long accountId) {
        Cursor cursor = null;
        boolean isOnBudget = true;
        try {
            cursor = db.rawQuery("SELECT onBudget FROM accountTable WHERE _id = ?", new String[] { Long.toString(accountId) });
            if (cursor.moveToFirst()) {
                // Any nonzero stored value counts as on budget.
                isOnBudget = cursor.getInt(0) != 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isOnBudget;
    }
}
