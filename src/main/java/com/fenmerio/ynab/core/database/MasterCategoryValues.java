/*
 * Column values for a master category row, adding a note and a sequence number to the inherited
 * name and sync fields.
 */
package com.fenmerio.ynab.core.database;

import android.text.TextUtils;

public class MasterCategoryValues extends NamedEntity {
	public MasterCategoryValues() {
		super(MasterCategoryTable.getInstance());
	}
	
	public void setNote(BudgetDatabase database, String note) {
		// A null or empty note leaves the column out of the values, so a later update keeps the
		// stored note.
		if (!TextUtils.isEmpty(note)) {
			values.put("note", note);
		}
	}
	
	public void setSequence(int sequence) {
		values.put("sequence", sequence);
	}
	
	public void setSequence(String sequence) {
		values.put("sequence", Integer.parseInt(sequence));
	}
}
