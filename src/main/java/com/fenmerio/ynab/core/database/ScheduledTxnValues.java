/*
 * Transaction column values aimed at the scheduled transaction table, adding a repeat frequency
 * and a start day for twice-a-month schedules.
 */
package com.fenmerio.ynab.core.database;

public class ScheduledTxnValues extends TransactionValues {
	public ScheduledTxnValues() {
		super(ScheduledTxnTable.getInstance());
	}
	
	public void setTwiceAMonthStartDay(int day) {
		values.put("twiceAMonthStartDay", day);
	}
	
	public void setFrequency(String freq) {
		values.put("frequency", freq);
	}
}
