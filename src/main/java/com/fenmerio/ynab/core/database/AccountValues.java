/*
 * Collects column values for one account row, storing text or boolean flags as 1 or 0 and parsing
 * the sequence text as an int, which throws NumberFormatException on non-numeric text.
 */
package com.fenmerio.ynab.core.database;

public class AccountValues extends NamedEntity {
	public AccountValues() {
		super(AccountTable.getInstance());
	}
	
	public void setHidden(String hidden) {
		setHidden(hidden.equals("true"));
	}
	
	public void setHidden(boolean hidden) {
		values.put("hidden", hidden ? 1 : 0);
	}
	
	public void setOnBudget(String onBudget) {
		// Only the exact uppercase text "TRUE" stores 1, whereas setHidden matches only lowercase
		// "true".
		values.put("onBudget", onBudget.equals("TRUE") ? 1 : 0);
	}
	
	public void setOnBudget(boolean onBudget) {
		values.put("onBudget", onBudget ? 1 : 0);
	}
	
	public void setStartDate(String date) {
		values.put("startDate", date);
	}
	
	public void setSequence(String sequence) {
		values.put("sequence", Integer.parseInt(sequence));
	}
}
