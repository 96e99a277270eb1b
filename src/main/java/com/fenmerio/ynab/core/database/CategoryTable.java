/*
 * Wraps the category table: singleton access, schema, name lookup, find-or-create from "group:
 * name" paths, the fixed special categories, and recomputation of each category's stored balance.
 * A category may point through masterCategoryId to a row in MasterCategoryTable, which is created
 * on demand when a group name or guid is given. The balance methods walk one category's monthly
 * transaction sums and budget amounts in month order up to the current month and write the result
 * to currentBal. updateAllBalances runs inside a transaction the caller holds, while
 * updateBalances opens its own.
 */
package com.fenmerio.ynab.core.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import hirondelle.date4j.DateTime;
import com.fenmerio.ynab.core.util.Clock;
import com.fenmerio.ynab.core.util.Logger;

/**
 * Categories table wrapper
 */
public class CategoryTable extends ActiveNamedTable {
	
	/** Extract the middle part of a backtick-separated name made of three parts */
	public static String extractCategoryName(String input) {
		// A null input is returned as null.
		String rval = input;
		
		if (rval != null) {
    		String[] fullParts = input.split("`");
    		
    		// Only exactly three parts yield the middle one, e.g. "x`Food`y" gives "Food". Any
    		// other input comes back unchanged. String.split drops trailing empty parts, so
    		// "x`Food`" has only two parts and stays as it is.
    		if (fullParts.length == 3) {
    			rval = fullParts[1].trim();
    		}
		}
		
		return rval;
	}
	
	private static CategoryTable instance;
	
	private CategoryTable() {
		
	}
	
	public static CategoryTable getInstance() {
		if (instance == null) {
			instance = new CategoryTable();
		}
		
		return instance;
	}

	@Override
	protected String getCreateSql() {
		// masterCategoryId is NULL for top-level categories. SQLite lets a UNIQUE column such as
		// pinSequence hold many NULLs.
		return ( getTableName() + " ("
		+ " _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
		+ " deleted INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0,"
		+ " resolvedConflict INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0,"
		+ " guid TEXT UNIQUE,"
		+ " version TEXT,"
		+ " madeWithKnowledge TEXT,"
		+ " name TEXT,"
		+ " currentBal INTEGER,"
		+ " sequence INTEGER,"
		+ " note TEXT,"
		+ " masterCategoryId INTEGER,"
		+ " pinSequence INTEGER UNIQUE"
		+ ");"
		);
	}

	@Override
	public String getTableName() {
		return "categoryTable";
	}
	
	@Override
	public String getNameById(SQLiteDatabase db, Long id) {
		String rval = null;
		String masterGuid = null;
		
		// Ids of 0 or below return null without running a query.
		if (id > 0) {
			Cursor crsr = db.rawQuery("SELECT c.name, m.guid"
					+ " FROM         categoryTable c"
					+ " LEFT JOIN    masterCategoryTable m"
					+ " ON c.masterCategoryId = m._id"
					+ " WHERE c._id=?", 
					new String[] { 
						String.valueOf(id)
					} 
					);

			try {
                if (crsr.moveToFirst()) {
					rval = crsr.getString(0);
					// The LEFT JOIN keeps categories with no master row; m.guid is then NULL and
					// masterGuid stays null.
					if (!crsr.isNull(1)) {
						masterGuid = crsr.getString(1);
					}
				}
            } finally {
				crsr.close();
            }

			// Only names under the master whose guid is "MasterCategory/__Hidden__" are cut down
			// to their middle part.
			if ("MasterCategory/__Hidden__".equals(masterGuid)) {
				rval = extractCategoryName(rval);
            }
		}

		return rval;
	}
	
	@Override
	public long findOrCreateByName(BudgetDatabase session, String name) {
		// Exactly one colon selects a grouped lookup, e.g. "Bills: Rent" gives group "Bills" and
		// category "Rent". "A:B:C" or a name with no colon is looked up whole, untrimmed, among
		// categories with no master.
		String[] fullName = name.split(":");
		long rval;
		
		if (fullName.length == 2) {
			rval = findOrCreateInGroup(session, fullName[0].trim(), fullName[1].trim());
		} else {
			rval = -1;
			SQLiteDatabase db = session.getDatabase();
			// Unlike findActiveIdByName, this lookup does not filter on deleted, so a deleted
			// category with the same name is returned again.
			Cursor exists = db.rawQuery("SELECT _id FROM " + getTableName() + " WHERE name = ? AND masterCategoryId IS NULL",
					new String[] {
							name
					}
					);
            
            if (exists.moveToFirst()) {
				rval = exists.getLong(0);
            }
			exists.close();
            
			if (rval <= 0) {				
				ContentValues forInsert = new ContentValues();
				forInsert.put("name", name);
				
				// Only the name is set. Table.insert demands an open transaction and throws on a
				// failed insert.
				rval = insert(session.getDatabase(), forInsert);
			}
		}
		
		return rval;
	}
    
    public long findOrCreateInGroup(BudgetDatabase session, String groupName, String catName) {
        long rval = -1;
        MasterCategoryTable masterTable = MasterCategoryTable.getInstance();
        // Inherited from ActiveNamedTable, this returns the existing group's id or inserts a new
        // group row with that name.
        Long masterId = masterTable.findOrCreateByName(session, groupName);
        
        SQLiteDatabase db = session.getDatabase();
        // The match needs both the name and the master id, so the same category name can exist
        // once per group. Deleted rows are not excluded.
        Cursor exists = db.rawQuery("SELECT _id FROM " + getTableName() + " WHERE name = ? AND masterCategoryId = ?",
                                   new String[] {
                                       catName,
                                       masterId.toString()
                                   }
                                   );
        
        if (exists.moveToFirst()) {
            rval = exists.getLong(0);
        }
        exists.close();
        
        if (rval <= 0) {

            ContentValues forInsert = new ContentValues();
            forInsert.put("name", catName);
            forInsert.put("masterCategoryId", masterId);
            
            rval = insert(session.getDatabase(), forInsert);
        }
        
        return rval;
    }

    public boolean isIncomeCategory(BudgetDatabase session, long categoryId) {
        // An id with no row yields a null guid, which counts as not income.
        String guid = findGuidById(session, categoryId);

        return guid != null && (guid.equals("Category/__DeferredIncome__")
                || guid.equals("Category/__ImmediateIncome__"));
    }

    /**
     * The row is built against a new CategoryTable rather than the singleton; the private
     * constructor can be reached here because this is a nested class.
     */
    public static class CategoryValues extends NamedEntity {
        public CategoryValues() {
            super(new CategoryTable());
        }
    
        public void setMasterCategoryId(long value) {
            values.put("masterCategoryId", value);
        }
        
        public void setMasterCategoryGuid(BudgetDatabase db, String masterCategoryGuid) {
            MasterCategoryTable masterCategoryTable = MasterCategoryTable.getInstance();
            // Returns the master row with this guid, inserting a row holding only the guid if none
            // exists.
            long masterId = masterCategoryTable.findOrCreateByGuid(db, masterCategoryGuid);
            values.put("masterCategoryId", masterId);
        }

        public void setNote(BudgetDatabase db, String note) {
            putOrNull("note", note);
        }
        
        public void setSequence(int sequence) {
            values.put("sequence", sequence);
        }
        
        public void setSequenceFromString(String sequence) {
            // Integer.parseInt throws NumberFormatException on text that is not an integer.
            values.put("sequence", Integer.parseInt(sequence));
        }
    }
    
    public void createDefaultCategories(BudgetDatabase db) {
        CategoryValues values = new CategoryValues();
        
        values.setGuid("Category/__ImmediateIncome__");
        values.setName("Available this month");
        // The two income categories take the highest sequence values, so they sort after all
        // others, while Split at -1 sorts first.
        values.setSequence(Integer.MAX_VALUE - 1);
        values.insert(db);
        // Clearing between inserts keeps the previous row's guid and name out of the next one.
        values.clear();
        
        values.setGuid("Category/__DeferredIncome__");
        values.setName("Available next month");
        values.setSequence(Integer.MAX_VALUE - 0);
        values.insert(db);
        values.clear();
        
        values.setGuid("Category/__Split__");
        values.setName("Split");
        values.setSequence(-1);
        values.insert(db);
    }
    
    public void updateAllBalances(BudgetDatabase db) {
        Logger.debug("Updating category balances");
        // No transaction is opened here, yet recalculateBalance writes through updateById, which
        // requires one, so the caller must already hold it; checkInTransaction is called on the
        // session to check that before any row is touched.
        db.checkInTransaction();
        long dur = System.currentTimeMillis();
    	Cursor catdata = db.getDatabase().rawQuery("SELECT _id, name FROM categoryTable", null);
        
        try {
            while (catdata.moveToNext()) {
                long categoryId = catdata.getLong(0);
                String catName = catdata.getString(1);

                recalculateBalance(db, categoryId, catName);
            }
        } finally {
            catdata.close();
            // Elapsed milliseconds are logged in finally, so the timing appears even when a
            // recalculation throws.
            dur = System.currentTimeMillis() - dur;
            Logger.verbose("Updating category balances took " + dur);
        }
    }

    public void updateBalances(BudgetDatabase db, Iterable<Long> categoryIds) {
        Logger.debug("Updating category balances");
        long dur = System.currentTimeMillis();

        long categoryId;
        String catName;

        SQLiteDatabase sqlDb = db.getDatabase();
        sqlDb.beginTransaction();
        try {
            // A null element fails when unboxed. Ids of 0 or below are skipped silently.
            for (Long id : categoryIds) {
                categoryId = id;

                if (categoryId > 0) {
                    Cursor catdata = sqlDb.rawQuery("SELECT name FROM categoryTable WHERE _id=?", new String[]{Long.toString(categoryId)});
                    try {
                        if (catdata.moveToFirst()) {
                            catName = catdata.getString(0);
                        } else {
                            // This exception leaves setTransactionSuccessful uncalled, so every
                            // balance already written in this call is rolled back.
                            throw new IllegalStateException("Category name not found");
                        }
                    } finally {
                        catdata.close();
                    }

                    recalculateBalance(db, categoryId, catName);
                }
            }

            sqlDb.setTransactionSuccessful();
        } finally {
            sqlDb.endTransaction();

            dur = System.currentTimeMillis() - dur;
            Logger.verbose("Updating category balances took " + dur);
        }
    }

    /**
     * Balance = running sum, month by month, of on-budget transaction totals plus budgeted
     * amounts, skipping months after the current one and storing the result in currentBal.
     */
    private void recalculateBalance(BudgetDatabase session, long categoryId, String name) {
        Logger.verbose("(" + name + ") Calculating Balance");
        SQLiteDatabase sqlDb = session.getDatabase();

        ContentValues catValues;
        long calculatedBal = 0;
        DateTime today = Clock.thisMonth();
        int runningOsh = 1; // overspend handling in effect; 1 caps a negative balance at 0

        Cursor monthData = null;
        try {
            // Three UNION ALL branches cover each month once: months with both transactions and a
            // budget row, months with transactions but no budget row (budget 0, osh -1), and
            // months with only a budget row (txnsum 0). Only non-deleted transactions in on-budget
            // accounts count. Months are "YYYY-MM" text, so sorting them as text puts them in date
            // order.
            monthData = sqlDb.rawQuery(
                    "SELECT * " +
                        "FROM   (SELECT Substr(t.DATE, 1, 7)             AS MONTH, " +
                                 "SUM(t.amount)                    AS txnsum, " +
                                 "Ifnull(mb.amount, 0)             AS budgetamount, " +
                                 "Ifnull(mb.overspendhandling, -1) AS osh " +
                          "FROM   txntable t " +
                                 "INNER JOIN accounttable a " +
                                   "ON t.accountid = a._id " +
                                 "INNER JOIN monthlybudgettable mb " +
                                   "ON t.categoryid = mb.categoryid " +
                                      "AND MONTH = Substr(mb.DATE, 1, 7) " +
                          "WHERE  t.categoryid = ? " +
                                 "AND t.deleted = 0 " +
                                 "AND a.onbudget = 1 " +
                          "GROUP  BY MONTH) " +
                    "UNION ALL " +
                    "SELECT * " +
                        "FROM   (SELECT Substr(t.DATE, 1, 7) AS MONTH, " +
                                 "SUM(t.amount)        AS txnsum, " +
                                 "0                    AS budgetamount, " +
                                 "-1                   AS osh " +
                          "FROM   txntable t " +
                                 "INNER JOIN accounttable a " +
                                   "ON t.accountid = a._id " +
                          "WHERE  t.categoryid = ? " +
                                 "AND t.deleted = 0 " +
                                 "AND a.onbudget = 1 " +
                                 "AND NOT EXISTS(SELECT * " +
                                                "FROM   monthlybudgettable mb " +
                                                "WHERE  t.categoryid = mb.categoryid " +
                                                       "AND MONTH = Substr(mb.DATE, 1, 7)) " +
                          "GROUP  BY MONTH) " +
                    "UNION ALL " +
                    "SELECT * " +
                        "FROM   (SELECT Substr(mb.DATE, 1, 7)            AS MONTH, " +
                                 "0                                AS txnsum, " +
                                 "Ifnull(mb.amount, 0)             AS budgetamount, " +
                                 "Ifnull(mb.overspendhandling, -1) AS osh " +
                          "FROM   monthlybudgettable mb " +
                          "WHERE  mb.categoryid = ? " +
                                 "AND NOT EXISTS(SELECT * " +
                                                "FROM   txntable t " +
                                                       "LEFT JOIN accounttable a " +
                                                         "ON t.accountid = a._id " +
                                                "WHERE  mb.categoryid = t.categoryid " +
                                                       "AND t.deleted = 0 " +
                                                       "AND a.onbudget = 1 " +
                                                       "AND MONTH = Substr(t.DATE, 1, 7)) " +
                          "GROUP  BY MONTH) " +
                        "ORDER  BY MONTH ASC",
                    new String[]{ Long.toString(categoryId), Long.toString(categoryId), Long.toString(categoryId) });
            while (monthData.moveToNext()) {
                DateTime month = new DateTime(monthData.getString(0) + "-01");
                month = month.getStartOfMonth();
                // Rows are in ascending month order, so once a month lies after this month, every
                // row after it does too.
                if (month.compareTo(today) > 0) {
                    break;
                }
                boolean isCurrentMonth = month.equals(today);
                long txnSum = monthData.getLong(1);
                long budgetAmount = monthData.getLong(2);
                int osh = monthData.getInt(3);
                // osh -1 means no setting for that month, so the last explicit setting carries
                // forward.
                if (osh != -1) {
                    runningOsh = osh;
                }

                calculatedBal += txnSum + budgetAmount;

                Logger.verbose("(" + name + ") " + month.format("YYYY-MM")
                        + " txns: " + txnSum
                        + ", budget: " + budgetAmount
                        + ", osh: " + osh
                        + ", running balance: " + calculatedBal);

                // Example with caps on: Jan txns -500 and budget 300 give -200, which is reset to
                // 0; Feb -100 + 200 gives 100; a current month of -300 gives -200, which is kept
                // because the current month is never capped. After a month stores osh 0, negatives
                // carry forward until a later month sets 1.
                if (calculatedBal < 0 && runningOsh == 1 && !isCurrentMonth) {
                    Logger.verbose("(" + name + ") Capping balance in " + month.format("YYYY-MM") + " to 0");
                    calculatedBal = 0;
                }

                // Lets other threads reach the database during a long loop; it may briefly end and
                // restart the enclosing transaction.
                sqlDb.yieldIfContendedSafely();
            }

        } finally {
            if (monthData != null) {
                monthData.close();
            }
        }

        catValues = new ContentValues();
        Logger.debug("(" + name + ") Setting balance to " + calculatedBal);
        catValues.put("currentBal", calculatedBal);
        // Written through updateById, so a transaction must be open.
        updateById(sqlDb, catValues, categoryId);
        catValues.clear();
    }
}
