/*
 * Read-only maps between flag color names and their stored integers 1 through 6, each the inverse
 * of the other, so a color must be added to both.
 */
package com.fenmerio.ynab.core.database;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ColorLabels {
	public static final Map<String, Integer> valueByName;
	public static final Map<Integer, String> nameByValue;
	
	static {
		// Name lookup is exact and case-sensitive; TransactionValues.setFlagFromName stores 0 for
		// any name missing here.
		Map<String, Integer> tempByName = new HashMap<String, Integer>();
		tempByName.put("Blue", 2);
		tempByName.put("Green", 4);
		tempByName.put("Orange", 6);
		tempByName.put("Purple", 5);
		tempByName.put("Red", 1);
		tempByName.put("Yellow", 3);
		valueByName = Collections.unmodifiableMap(tempByName);
		
		Map<Integer, String> tempByValue = new HashMap<Integer, String>();
		tempByValue.put(2, "Blue");
		tempByValue.put(4, "Green");
		tempByValue.put(6, "Orange");
		tempByValue.put(5, "Purple");
		tempByValue.put(1, "Red");
		tempByValue.put(3, "Yellow");
		nameByValue = Collections.unmodifiableMap(tempByValue);
	}
}
