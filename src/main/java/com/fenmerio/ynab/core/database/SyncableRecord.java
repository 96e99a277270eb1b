/*
 * Adds sync columns to a record (guid, version, conflict and knowledge fields, synced flag),
 * caching guid and version for reading back; clear resets both caches along with the values.
 */
package com.fenmerio.ynab.core.database;

import android.text.TextUtils;

public class SyncableRecord extends RecordBase {
	private String guid;
	private String version;
	
	public SyncableRecord(Table store) {
		super(store);
	}
	
	@Override
	public void clear() {
		super.clear();
		guid = null;
		version = null;
	}
	
	public String getGuid() {
		return guid;
	}
	
	public void setGuid(String guid) {
		// Null and empty both store SQL NULL and reset the cache, whereas the name setters ignore
		// empty input.
		if (guid != null && !TextUtils.isEmpty(guid)) {
			values.put("guid", guid);
			this.guid = guid;
		} else {
			values.putNull("guid");
			this.guid = null;
		}
	}
	
	public void setVersion(String version) {
		if (version != null && !TextUtils.isEmpty(version)) {
			values.put("version", version);
			this.version = version;
		} else {
			values.putNull("version");
			this.version = null;
		}
	}
	
	public void setResolvedConflict(Boolean resolvedConflict) {
		// Stored as given, so a null Boolean writes SQL NULL.
		values.put("resolvedConflict", resolvedConflict);
	}
	
	public void setMadeWithKnowledge(String madeWithKnowledge) {
		putOrNull("madeWithKnowledge", madeWithKnowledge);
	}
	
	public void setSynced(boolean synced) {
		values.put("synced", synced ? 1 : 0);
	}
}
