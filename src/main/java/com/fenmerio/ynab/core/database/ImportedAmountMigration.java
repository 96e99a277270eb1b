/*
 * Rewrites imported text amounts as integer minor units: each row with importedAmount set has the
 * text parsed at the budget currency's scale, its unscaled value stored in amount and
 * importedAmount set to NULL, across the three tables named below.
 */
package com.fenmerio.ynab.core.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenmerio.ynab.core.backend.BudgetBase;

public class ImportedAmountMigration {
	public static void convertImportedAmounts(BudgetBase budget, String tableName) {
		String sql = "SELECT _id,importedAmount FROM " + tableName + " WHERE importedAmount IS NOT NULL";
		CurrencyFormatter formatter = budget.createCurrencyFormatter();
		SQLiteDatabase database = budget.getDatabase();
		// One ContentValues is reused for every row; both keys are overwritten on each pass, so
		// nothing carries over between rows.
		ContentValues values = new ContentValues();
		Cursor cursor = database.rawQuery(sql, null);
		
		try {
			while (cursor.moveToNext()) {
				values.put("amount",
						formatter.parse(cursor.getString(1)).unscaledValue().longValue());
				values.putNull("importedAmount");

				database.update(tableName, values, "_id=?", new String[] { Long.toString(cursor.getLong(0)) });
			}
		} finally {
			cursor.close();
		}
	}
	
	public static void convertAllImportedAmounts(BudgetBase budget) {
		convertImportedAmounts(budget, "txnTable");
		convertImportedAmounts(budget, "monthlyBudgetTable");
		convertImportedAmounts(budget, "scheduledTxnTable");
	}
}
