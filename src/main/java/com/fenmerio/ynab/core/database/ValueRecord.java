/*
 * Name and value pair for the counter table; the value may be given as an int or as text.
 */
package com.fenmerio.ynab.core.database;

public class ValueRecord extends NameOnlyRecord {
	public ValueRecord() {
		super(CounterTable.getInstance());
	}
	
	public void setValue(int value) {
		values.put("value", value);
	}
	
	public void setValue(String value) {
		values.put("value", value);
	}
}
