/*
 * Moves the version vector between a Knowledge object and the versionVector table, one row for
 * each name and version.
 */
package com.fenmerio.ynab.core.cloud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fenmerio.ynab.core.database.BudgetDatabase;
import com.fenmerio.ynab.core.database.VersionVectorTable;
import com.fenmerio.ynab.core.util.Logger;

import java.util.Map;

/** VersionVectorStore loads and stores the version vector kept in the versionVector table.
 */
public class VersionVectorStore {
	/** Return a new Knowledge instance containing the stored version vector. */
	public static Knowledge loadVersionVector(BudgetDatabase database) {
		Knowledge vector = new Knowledge();
		Cursor c = database.getDatabase().rawQuery("SELECT name, version FROM versionVector", null);
		try {
			while (c.moveToNext()) {
				// The result of addVersion is assigned back to vector, so each row is added to the
				// instance that the previous call returned.
				vector = vector.addVersion(c.getString(0), c.getInt(1));
			}
		}
		finally {
			c.close();
		}
		return vector;
	}

	/** Replace the contents of the VersionVectorTable with the given vector. */
	public static void storeVersionVector(BudgetDatabase database, Knowledge vector) {
		Logger.verbose("Storing system version vector");
		VersionVectorTable table = VersionVectorTable.getInstance();
		SQLiteDatabase tx = database.getDatabase();
		// All rows are deleted before inserting. This method opens no transaction itself, so the
		// delete and the inserts are atomic only if the caller already holds one.
		table.deleteAll(tx);
		ContentValues values = new ContentValues();
		for (Map.Entry<String, Integer> versions : vector.getVersions().entrySet()) {
			// One ContentValues object is reused, and clearing it keeps the previous entry's
			// values from carrying over.
			values.clear();
			values.put("name", versions.getKey());
			values.put("version", versions.getValue());
			Log.v("YNAB", "Version vector entry: "+values);
			table.insert(tx, values);
		}
	}

	public static void mergeVersionVector(BudgetDatabase database, Knowledge vector)
	{
		// The stored vector is merged with the given one and written back, so the table ends up
		// with the combined versions.
		Knowledge v = loadVersionVector(database).merge(vector);
		storeVersionVector(database, v);
	}
}
