/*
 * Describes the monthly budget table, one row per category and month holding the budgeted amount
 * and an overspend flag, as a lazily created singleton. CategoryTable's balance query joins these
 * rows to transactions by categoryId and by the first seven characters of date, so matching needs
 * dates that start with year and month.
 */
package com.fenmerio.ynab.core.database;

/**
 * Monthly budget entity table helper
 */
public class MonthlyBudgetTable extends Table {
	
	private static MonthlyBudgetTable instance;
	
	private MonthlyBudgetTable() {
		
	}
	
	public static MonthlyBudgetTable getInstance() {
		if (instance == null) {
			instance = new MonthlyBudgetTable();
		}
		
		return instance;
	}
	
	@Override
    protected String getCreateSql() {
        // overspendHandling may be NULL; the balance query reads NULL as -1, which keeps the
        // previous month's setting in force.
        return (getTableName() + " (" +
                " _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                " deleted INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0," +
                " resolvedConflict INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0," +
                " guid TEXT UNIQUE," +
                " version TEXT," +
                " madeWithKnowledge TEXT," +
                " date TEXT," +
                " amount INTEGER," +
                " overspendHandling INTEGER," +
                " importedAmount TEXT," +
                " categoryId INTEGER" +
                ");"
        );
    }
    
    @Override
    public String getTableName() {
        return "monthlyBudgetTable";
    }

}
