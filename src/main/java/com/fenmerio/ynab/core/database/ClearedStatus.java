/*
 * Two fixed read-only maps translate between cleared-state names and their stored integers, 0
 * Uncleared, 1 Cleared, 2 Reconciled; each is the inverse of the other, so a new state must go
 * into both.
 */
package com.fenmerio.ynab.core.database;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ClearedStatus {
	public static final Map<String, Integer> nameToStatus;
	public static final Map<Integer, String> statusToName;
	
	static {
		Map<String, Integer> nameTemp = new HashMap<String, Integer>();
		nameTemp.put("Uncleared", 0);
		nameTemp.put("Cleared", 1);
		nameTemp.put("Reconciled", 2);
		nameToStatus = Collections.unmodifiableMap(nameTemp);
		
		Map<Integer, String> statusTemp = new HashMap<Integer, String>();
		statusTemp.put(0, "Uncleared");
		statusTemp.put(1, "Cleared");
		statusTemp.put(2, "Reconciled");
		statusToName = Collections.unmodifiableMap(statusTemp);
	}
}
