package com.fenmerio.ynab.core.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Wrapper class to help with SQL
 * Provides centralized functionality for derived Table classes
 */
public abstract class Table {
	/** SQL command appended to "CREATE TABLE IF NOT EXISTS" to create this table */
	protected abstract String getCreateSql();
	/** Entity's SQL table name */
	public abstract String getTableName();
    /**
     * The clause and its argument array are reused by every guid update; guidArgs[0] is
     * overwritten with the current guid right before each update call.
     */
    private final String guidClause = "guid = ?";
    private final String[] guidArgs = { "" };

    /**
     * Throws IllegalStateException when a write happens outside a transaction. Subclasses can opt
     * out by overriding isTransactionRequired, as KeyValueTable does.
     */
    private void requireTransaction(SQLiteDatabase db) {
        if (isTransactionRequired() && !db.inTransaction()) {
            throw new IllegalStateException("Modifying database without transaction");
        }
    }

    boolean isTransactionRequired() {
        return true;
    }

    /**
	 * Creates this table in a given database instance
	 */
	public void createTable(SQLiteDatabase db) {
		// getCreateSql supplies the table name and column list without the CREATE prefix. IF NOT
		// EXISTS makes this a no-op on an existing table, so it never changes an existing schema.
		db.execSQL( "CREATE TABLE IF NOT EXISTS " + getCreateSql() );
	}

	/**
	 * Inserts a set of values into the table
	 */
	public long insert(SQLiteDatabase db, ContentValues values) {
        requireTransaction(db);
		// insertOrThrow throws SQLException on a constraint failure, where insert would return -1.
		return db.insertOrThrow(getTableName(), null, values);
	}

	/**
	 * Inserts or updates a set of values into the table
	 */
	public void insertOrUpdate(SQLiteDatabase db, ContentValues values) {
        requireTransaction(db);
		// Returns -1 when the insert fails, for example on a duplicate of the UNIQUE guid. In that
		// case the row is updated by guid instead.
		long insertResult = db.insert(getTableName(), null, values);

		if (-1 == insertResult) {
			guidArgs[0] = values.getAsString("guid");
			int updateResult = db.update(getTableName(), values, guidClause, guidArgs);

			// Neither the insert nor the update touched a row, so the values could not be stored.
			if (updateResult < 1) {
				throw new RuntimeException("should always be able to insert OR update");
			}
		}
	}

	/**
	 * Updates or inserts a set of values into the table
	 */
	public void updateOrInsert(SQLiteDatabase db, ContentValues values) {
        requireTransaction(db);
		guidArgs[0] = values.getAsString("guid");
		// Updates first and inserts only when no row has this guid.
		int updateCount = db.update(getTableName(), values, guidClause, guidArgs);

		if (updateCount < 1) {
			long insertResult = db.insert(getTableName(), null, values);

			if (-1 == insertResult) {
				throw new RuntimeException("should always be able to insert OR update");
			}
		}
	}

	/**
	 * Updates a set of values into the table
	 */
	public void updateById(SQLiteDatabase db, ContentValues values, long id) {
        requireTransaction(db);
		String[] args = new String[] { Long.toString(id) };
		// The count of affected rows is discarded, so an unknown id passes silently.
		db.update(getTableName(), values, "_id = ?", args);
	}

	/** Deletes all the records from this table */
	public void deleteAll(SQLiteDatabase db) {
        requireTransaction(db);
		db.delete(getTableName(), null, null);
	}

	/**
	 * Get the _id for a given guid
	 * If no record is found, -1 is returned.
	 */
	public long findIdByGuid(SQLiteDatabase db, String guid) {
		// -1 means not found. AUTOINCREMENT ids start at 1, so callers test for found <= 0.
		long rval = -1L;
		String query = "SELECT _id FROM " + getTableName() + " WHERE guid = ?";
		Cursor crsr = db.rawQuery(query, new String[] {
				guid
		});

		if (crsr.moveToFirst()) {
			rval = crsr.getLong(0);
		}

		crsr.close();
		return rval;
	}
    
    /**
	 * Checks for a guid that begins with the given string.  This check is "begins with", not "contains"
	 * @return returns _id for the GUID in the table that begins with guidPrefix, or -1 if none is found
	 */
    public long findIdByGuidPrefix(SQLiteDatabase db, String guidPrefix) {
        long rval = -1L;
        
        String query = "SELECT _id FROM " + getTableName() + " WHERE guid LIKE ?";
        // The prefix "ab" becomes the pattern "ab%". When several guids share the prefix, only the
        // first row returned is used. SQLite LIKE ignores ASCII case by default.
        Cursor crsr = db.rawQuery(query, new String[] { guidPrefix + "%" });
        
        if (crsr.moveToFirst()) {
            rval = crsr.getLong(0);
        }

        crsr.close();
        return rval;
    }

    /**
     * Get the guid for a given record id
     */
    public String findGuidById(BudgetDatabase session, long id) {
        String query = "SELECT guid FROM " + getTableName() + " WHERE _id = ?";
        String[] params = new String [] {
                Long.toString(id)
        };

        return QueryHelper.queryString(session, query, params);
    }

	/**
	 * Get the _id for guidValue or create a record with it in the table if it does not exist.
	 * @return _id for the given guid
	 */
	@Deprecated
	public long findOrCreateByGuid(BudgetDatabase session, String guidValue) {
		// -1 is treated as missing, and a record holding only this guid is inserted.
		long found = findIdByGuid(session.getDatabase(), guidValue);

		if (found <= 0L) {
            SyncableRecord newrec = new SyncableRecord(this);
			newrec.setGuid(guidValue);
			found = newrec.insert(session);
		}

		return found;
	}

}
