/*
 * Describes the master category table, the groups that categories point to through
 * masterCategoryId, as a lazily created singleton. ActiveNamedTable gives it name lookups and
 * find-or-create, which CategoryTable uses to create groups on demand. Its schema has no group
 * link of its own.
 */
package com.fenmerio.ynab.core.database;

/**
 * MasterCategories table wrapper
 */
public class MasterCategoryTable extends ActiveNamedTable {
	
	private static MasterCategoryTable instance;
	
	private MasterCategoryTable() {
		
	}
	
	public static MasterCategoryTable getInstance() {
		if (instance == null) {
			instance = new MasterCategoryTable();
		}
		
		return instance;
	}

	@Override
	protected String getCreateSql() {
		return ( getTableName() + " (" +
		" _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
		" deleted INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0," +
		" resolvedConflict INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0," +
		" guid TEXT UNIQUE," +
		" version TEXT," +
		" madeWithKnowledge TEXT," +
		" name TEXT," +
		" currentBal INTEGER," +
		" sequence INTEGER," +
		" note TEXT" +
		");"
		);
	}

	@Override
	public String getTableName() {
		return "masterCategoryTable";
	}
}
