/*
 * Stores settings as name/value rows tied to one BudgetDatabase session. Each put looks the name
 * up, then inserts or updates that row. Reads go through QueryHelper with one query on the value
 * column. Each forSession call builds a new instance rather than a shared singleton.
 * isTransactionRequired returns false, so writes here work outside a transaction.
 */
package com.fenmerio.ynab.core.database;

import android.database.sqlite.SQLiteDatabase;

public class KeyValueTable extends NamedTable {
    /**
     * Every read and write goes through this session's database.
     */
    private BudgetDatabase session;

    public static KeyValueTable forSession(BudgetDatabase session) {
        return new KeyValueTable(session);
    }

    private KeyValueTable(BudgetDatabase session) {
        this.session = session;
    }

    @Override
    public String getTableName() {
        return "keyValue";
    }

    @Override
    protected String getCreateSql() {
        // value has TEXT affinity, so SQLite stores the numbers written by setInt and setLong as
        // text. Because of NOT NULL, the column cannot hold NULL.
        return (getTableName() + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                " name TEXT UNIQUE NOT NULL," +
                " value TEXT NOT NULL" +
                ");");
    }

    /**
     * Being an inner class, each record is bound to the enclosing table instance through
     * KeyValueTable.this.
     */
    public class KeyValueValues extends NameOnlyRecord {

        public KeyValueValues() {
            super(KeyValueTable.this);
        }

        public void setString(String name, String value) {
            values.put("name", name);
            values.put("value", value);
        }
        public void setInt(String name, int value) {
            values.put("name", name);
            values.put("value", value);
        }
        public void setLong(String name, long value) {
            values.put("name", name);
            values.put("value", value);
        }
    }

    public void putString(String name, String value) {
        KeyValueValues values = new KeyValueValues();

        values.setString(name, value);
        // name is UNIQUE, so at most one row matches. A missing name gives -1, which leads to an
        // insert; otherwise the existing row is overwritten by id.
        long id = findIdByName(session.getDatabase(), name);

        if (id <= 0) {
            values.insert(session);
        } else {
            values.update(session, id);
        }
    }
    public void putInt(String name, int value) {
        KeyValueValues values = new KeyValueValues();

        values.setInt(name, value);
        long id = findIdByName(session.getDatabase(), name);

        if (id <= 0) {
            values.insert(session);
        } else {
            values.update(session, id);
        }
    }
    public void putLong(String name, long value) {
        KeyValueValues values = new KeyValueValues();

        values.setLong(name, value);
        long id = findIdByName(session.getDatabase(), name);

        if (id <= 0) {
            values.insert(session);
        } else {
            values.update(session, id);
        }
    }

    public String getString(String name) {
        return QueryHelper.queryString(session, "SELECT value FROM keyValue WHERE name = ?", new String[] {
                name
        });
    }

    public String getStringOrDefault(String name, String defaultValue) {
        // A null result, such as for a missing name, falls back to defaultValue.
        String value = getString(name);
        if (value != null) {
            return value;
        } else {
            return defaultValue;
        }
    }

    public Integer getInteger(String name) {
        return QueryHelper.queryInteger(session, "SELECT value FROM keyValue WHERE name = ?", new String[] {
                name
        });
    }

    public int getIntOrDefault(String name, int defaultValue) {
        return QueryHelper.queryIntOrDefault(session, "SELECT value FROM keyValue WHERE name = ?", new String[] {
                name
        }, defaultValue);
    }

    public Long getLong(String name) {
        return QueryHelper.queryLongFromSession(session, "SELECT value FROM keyValue WHERE name = ?", new String[] {
                name
        });
    }

    public long getLongOrDefault(String name, long defaultValue) {
        return QueryHelper.queryLongOrDefault(session, "SELECT value FROM keyValue WHERE name = ?", new String[] {
                name
        }, defaultValue);
    }

    public void remove(String name) {
        SQLiteDatabase db = session.getDatabase();
        // A name with no row deletes nothing.
        db.delete("keyValue", "name = ?", new String[] {
                name
        });
    }

    /**
     * This turns off Table's requireTransaction check for this table.
     */
    @Override
    boolean isTransactionRequired() {
        return false;
    }
}
