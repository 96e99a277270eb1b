/*
 * Base for per-table row builders: subclasses put column values into one shared ContentValues, and
 * the Table given at construction writes them by insert, update by id or one of two combined
 * modes. One object can serve many rows if clear is called between them, since values otherwise
 * carry over.
 */
package com.fenmerio.ynab.core.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

public abstract class RecordBase {
	/**
	 * Selects which Table method save calls, one method per mode.
	 */
	public enum SaveMode {
		INSERT_OR_UPDATE,
		UPDATE_OR_INSERT,
		INSERT_ONLY
	}
	
	protected final ContentValues values = new ContentValues();
	private final Table store;
	
	public RecordBase(Table store) {
		this.store = store;
	}
	
	public void save(BudgetDatabase database, SaveMode mode) {
		switch (mode) {
			case INSERT_OR_UPDATE:
				store.insertOrUpdate(database.getDatabase(), values);
				break;
			case UPDATE_OR_INSERT:
				store.updateOrInsert(database.getDatabase(), values);
				break;
			case INSERT_ONLY:
				store.insert(database.getDatabase(), values);
				break;
		}
	}
	
	/**
	 * Insert data in this object into the database.
	 * @param database Database to write to
	 * @return Row ID
	 */
	@Deprecated
	public long insert(BudgetDatabase database) {
		return store.insert(database.getDatabase(), values);
	}
	
	@Deprecated
	public void update(BudgetDatabase database, long id) {
		writeTo(database.getDatabase(), id);
	}
	
	@Deprecated
	public void writeTo(SQLiteDatabase database, long id) {
		// An empty set is skipped, so a cleared record never reaches updateById.
		if (values.size() > 0) {
			store.updateById(database, values, id);
		}
	}
	
	public void clear() {
		values.clear();
	}
	
	protected void putOrNull(String key, String value) {
		// Null and empty strings both become SQL NULL, so an empty string is never stored through
		// this helper.
		if (TextUtils.isEmpty(value)) {
			values.putNull(key);
		} else {
			values.put(key, value);
		}
	}
	
	public void setDeleted(boolean deleted) {
		values.put("deleted", deleted ? 1 : 0);
	}
	
	@Override
	public String toString() {
		// Shows the pending column values, not what is stored in the database.
		return values.toString();
	}
}
