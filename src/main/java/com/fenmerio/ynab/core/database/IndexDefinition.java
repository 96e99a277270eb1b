/*
 * Base for a named SQLite index: subclasses supply the name and the text that follows CREATE INDEX
 * IF NOT EXISTS, so create can run repeatedly without error.
 */
package com.fenmerio.ynab.core.database;

import android.database.sqlite.SQLiteDatabase;

import com.fenmerio.ynab.core.util.Logger;

public abstract class IndexDefinition {
	protected abstract String definition();
	
	public abstract String indexName();
	
	public void create(SQLiteDatabase database) {
		database.execSQL("CREATE INDEX IF NOT EXISTS " + definition());
		Logger.debug("Creaing index " + indexName());
	}
}
