package com.fenmerio.ynab.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base class for named tables whose records can be marked deleted
 */
public abstract class ActiveNamedTable extends NamedTable {
	/**
	 * Like NamedTable but inserts a NamedEntity. The lookup also sees deleted rows, so a deleted
	 * record with this name is returned instead of a new one being created.
	 */
	@Override
	public long findOrCreateByName(BudgetDatabase session, String nameValue) {
		long found = findIdByName(session.getDatabase(), nameValue);

		if (found <= 0) {
			NamedEntity newrec = new NamedEntity(this);
			newrec.setName(nameValue);
			found = newrec.insert(session);
		}

		return found;
	}
    
	/**
	 * Get the _id for nameValue among records that are not deleted
	 * If none matches, -1 is returned.
	 */
	public long findActiveIdByName(SQLiteDatabase db, String nameValue) {
		if (nameValue == null) {
			throw new NullPointerException("No name supplied to findByName");
		}

		// Deleted rows are excluded here, unlike findIdByName, so a name that is only on deleted
		// records returns -1.
		String query = "SELECT _id FROM " + getTableName() + " WHERE name = ? AND deleted = 0";
		Cursor crsr = db.rawQuery(query, new String[] {
				nameValue
		});

		long rval = -1;
		if (crsr.moveToFirst()) {
			rval = crsr.getLong(0);
		}

		crsr.close();
		return rval;
	}

}
