/*
 * Links the two sides of each transfer seen during one pass: the first side's guid is parked under
 * its transfer key, and when a second transaction with that key arrives, each side gets the
 * other's guid as transferGuid. The arriving side is changed only in its in-memory values, while
 * the parked side, expected to be in txnTable already, is updated there by row id. Pending keys
 * live as long as the instance, so pairs are matched only within one pairer.
 */
package com.fenmerio.ynab.core.database;

import android.database.sqlite.SQLiteDatabase;

import com.fenmerio.ynab.core.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class TransferPairer {
	private final TransactionValues template = new TransactionValues();
	private final Map<String, String> pendingKeys = new HashMap<String, String>();
	private final SQLiteDatabase database;
	private final String tag = "YNAB " + getClass().getSimpleName();
	
	public TransferPairer(SQLiteDatabase database) {
		this.database = database;
	}
	
	public void pairTransfer(String thisGuid, String transferKey, TransactionValues thisSide) {
		if (pendingKeys.containsKey(transferKey)) {
			// Removing the key means a third transaction with the same key starts a new pair.
			String otherSide = pendingKeys.remove(transferKey);
			
			thisSide.setTransferGuid(otherSide);
			
			// Cleared first so that transferGuid is the only column written to the other row.
			template.clear();
			template.setTransferGuid(thisGuid);
			
			TxnTable txnTable = TxnTable.getInstance();

			long otherId = txnTable.findIdByOptionalGuid(database, otherSide);
			
			// The parked side must already be stored; otherwise pairing fails with an exception.
			if (otherId == -1) {
				throw new IllegalStateException("Other side of transfer not found");
			}

			template.writeTo(database, otherId);
			
			Logger.debug("Retrieved transferKey: " + transferKey);
			Logger.debug("This side: " + thisGuid);
			Logger.debug("Other side: " + otherSide);
		} else {
			Logger.debug("Storing transferKey " + transferKey + " for txn " + thisGuid);
			pendingKeys.put(transferKey, thisGuid);
		}
	}
}
