/*
 * Declares the counters table, a set of integer values keyed by unique name, exposed as one
 * eagerly created instance. NamedTable supplies its name lookups, and a NULL value is stored as 0.
 */
package com.fenmerio.ynab.core.database;

public class CounterTable extends NamedTable {

    /**
     * Built eagerly.
     */
    private static final CounterTable instance = new CounterTable();

    private CounterTable() {
    }

    public static CounterTable getInstance() {
        return instance;
    }

    @Override
    public String getTableName() {
        return "counters";
    }

    @Override
    protected String getCreateSql() {
        return (getTableName() + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                " name TEXT UNIQUE NOT NULL," +
                " value INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0" +
                ");");
    }
}
