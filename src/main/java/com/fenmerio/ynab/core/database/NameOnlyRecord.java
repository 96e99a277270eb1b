/*
 * Record for a table keyed by name, storing the name column only when it is non-empty.
 */
package com.fenmerio.ynab.core.database;

import android.text.TextUtils;

public class NameOnlyRecord extends RecordBase {
	private String name;
	
	public NameOnlyRecord(NamedTable store) {
		super(store);
	}
	
	public void setName(String name) {
		// Null or empty input is ignored, leaving any earlier name in place.
		if (name != null && !TextUtils.isEmpty(name)) {
			values.put("name", name);
			this.name = name;
		}
	}
}
