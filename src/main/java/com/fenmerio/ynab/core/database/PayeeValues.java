/*
 * Payee column values that add an active flag stored as 1 or 0.
 */
package com.fenmerio.ynab.core.database;

public class PayeeValues extends NamedEntity {
	public PayeeValues() {
		super(PayeeTable.getInstance());
	}
	
	public void setActive(CharSequence text) {
		// Only the exact lowercase text "true" counts as active.
		setActive(text.toString().equals("true"));
	}
	
	public void setActive(boolean active) {
		values.put("active", (active ? 1 : 0));
	}
}
