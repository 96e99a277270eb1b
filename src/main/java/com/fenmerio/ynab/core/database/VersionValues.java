/*
 * Named record for the version vector table, holding an integer version.
 */
package com.fenmerio.ynab.core.database;

public class VersionValues extends NameOnlyRecord {
	public VersionValues() {
		super(VersionVectorTable.getInstance());
	}
	
	public void setVersion(int version) {
		values.put("version", version);
	}
}
