/*
 * Finds the partner of a transfer transaction through its transferGuid, and adds or strips the
 * "Transfer : " prefix between an account name and a payee name.
 */
package com.fenmerio.ynab.core.database;

public class TransferHelper {
	public static String PREFIX = "Transfer : ";
	
	public static long findTransferTxnId(BudgetDatabase database, long txnId) {
		String transferGuid = QueryHelper.queryString(database,
				"SELECT transferGuid FROM txnTable WHERE _id = ?",
				new String[]{ Long.toString(txnId) }
		);
		return TxnTable.getInstance().findIdByOptionalGuid(database.getDatabase(), transferGuid);
	}


	public static String withPrefix(String accountName) {
		return PREFIX + accountName;
	}

	public static String stripPrefix(String payeeName) {
		if (payeeName != null) {
			// Splits at the first colon only and trims both parts, so "Transfer : Savings" and
			// "Transfer:Savings" both give "Savings"; any other shape gives null.
			String[] parts = payeeName.split(":", 2);
			if (parts.length == 2 && parts[0].trim().equals("Transfer")) {
				return parts[1].trim();
			}
		}
		return null;
	}
}
