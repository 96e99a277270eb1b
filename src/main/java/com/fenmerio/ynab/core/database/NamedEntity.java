/*
 * Syncable record that also carries a name, cached so getName can return it.
 */
package com.fenmerio.ynab.core.database;

import android.text.TextUtils;

public class NamedEntity extends SyncableRecord {
	private String name;

	public NamedEntity(ActiveNamedTable store) {
		super(store);
	}
	
	public void setName(String name) {
		// Null or empty input is ignored, so getName keeps returning the last non-empty name set.
		if (name != null && !TextUtils.isEmpty(name)) {
			values.put("name", name);
			this.name = name;
		}
	}

	public String getName() {
		return name;
	}
}
