/*
 * Single shared index definition, named indexTxnList, on txnTable's parentId column;
 * BudgetDatabase creates it with the tables and rebuilds it on upgrade.
 */
package com.fenmerio.ynab.core.database;

public class TxnListIndex extends IndexDefinition {
	private static final TxnListIndex INSTANCE = new TxnListIndex();
	
	private TxnListIndex() {
	}
	
	public static TxnListIndex getInstance() {
		return INSTANCE;
	}
	
	@Override
	public String indexName() {
		return "indexTxnList";
	}
	
	@Override
	protected String definition() {
		// The text must begin with the same name indexName returns, since drops use that name.
		return "indexTxnList ON txnTable(parentId)";
	}
}
