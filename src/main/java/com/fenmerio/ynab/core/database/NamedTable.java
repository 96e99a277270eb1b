package com.fenmerio.ynab.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base class for tables with a name column
 */
public abstract class NamedTable extends Table {
	/**
	 * Get the _id for nameValue
	 * If none matches, -1 is returned.
	 */
	public long findIdByName(SQLiteDatabase db, String nameValue) {
		// A null name throws before any query. When several rows share a name, the first row
		// returned wins.
		long rval = -1;

		if (nameValue == null) {
			throw new NullPointerException("No name supplied to findByName");
		}

		String query = "SELECT _id FROM " + getTableName() + " WHERE name = ?";
		Cursor crsr = db.rawQuery(query, new String[] {
				nameValue
		});

		if (crsr.moveToFirst()) {
			rval = crsr.getLong(0);
		}

		crsr.close();
		return rval;
	}

	/**
	 * Get the _id for nameValue or create it in the table if it does not exist.
	 *
	 * @param session
	 *            valid BudgetDatabase
	 * @param nameValue
	 *            name to look up
	 * @return _id for the given nameValue
	 */
	public long findOrCreateByName(BudgetDatabase session, String nameValue) {
		// Any id of zero or below counts as missing, and a record holding only the name is
		// inserted.
		long found = findIdByName(session.getDatabase(), nameValue);

		if (found <= 0) {
			NameOnlyRecord newrec = new NameOnlyRecord(this);
			newrec.setName(nameValue);
			found = newrec.insert(session);
		}

		return found;
	}

	/**
	 * Get the nameValue for the given _id
	 *
	 * @param db
	 *            valid SQLiteDatabase
	 * @param id
	 *            _id value for the record to retrieve
	 * @return nameValue for the given _id
	 */
	public String getNameById(SQLiteDatabase db, final Long id) {
		String rval = null;
		// A null id throws on toString. The method returns null when no row has this id.
		Cursor crsr = db.query(getTableName(), new String[] {
				"name"
		}, // columns
				"_id = ?", // selection
				new String[] {
						id.toString()
				}, // selectionArgs
				null, // groupBy
				null, // having
				null // orderBy, omitted because the query returns a single result
				);

		if (crsr.moveToFirst()) {
			rval = crsr.getString(0);
		}

		crsr.close();
		return rval;
	}
}
