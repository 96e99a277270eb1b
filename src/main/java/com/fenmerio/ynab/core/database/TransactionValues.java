/*
 * Builds the column values for one transaction row, resolving category, account, target account
 * and payee either by name, which may create the referenced row, or by guid, which only looks it
 * up. Account id, payee id, date and cleared state are also cached in fields so callers can read
 * them back before saving. Several setters turn empty input into SQL NULL for their column;
 * setAccountFromGuid, setClearedFromName and setAccepted behave differently.
 */
package com.fenmerio.ynab.core.database;

import android.text.TextUtils;

public class TransactionValues extends SyncableRecord {
	/**
	 * Set only by the account setters and 0 until one runs; payeeId is likewise set only by the
	 * payee setters.
	 */
	private long accountId;
	private long payeeId;
	private String date;
	/**
	 * Defaults to 0, which ClearedStatus maps to Uncleared.
	 */
	private int cleared;

	protected TransactionValues(Table table) {
		super(table);
	}

	public TransactionValues() {
		super(TxnTable.getInstance());
	}
	
	public void setCategoryFromName(BudgetDatabase database, String name) {
		if (!TextUtils.isEmpty(name)) {
			// findOrCreateByName may insert a new category row when no category has this name.
			long categoryId = CategoryTable.getInstance().findOrCreateByName(database, name);
			values.put("categoryId", categoryId);
		} else {
			values.putNull("categoryId");
		}
	}
	
	public void setCategoryFromGuid(BudgetDatabase database, String guid) {
		if (!TextUtils.isEmpty(guid)) {
			long categoryId = CategoryTable.getInstance().findIdByGuid(database.getDatabase(), guid);
			values.put("categoryId", categoryId);
		} else {
			values.putNull("categoryId");
		}
	}
	
	public void setCategoryId(BudgetDatabase database, long categoryId) {
		// Ids of 0 or below mean no category and store NULL.
		if (categoryId > 0) {
			values.put("categoryId", categoryId);
		} else {
			values.putNull("categoryId");
		}
	}
	
	public void setTargetAccountId(BudgetDatabase database, long accountId) {
		// Unlike setCategoryId, any id, including 0, is stored as given.
		values.put("targAccountId", accountId);
	}
	
	public void setTargetAccountFromName(BudgetDatabase database, String name) {
		if (!TextUtils.isEmpty(name)) {
			long accountId = AccountTable.getInstance().findOrCreateByName(database, name);
			setTargetAccountId(database, accountId);
		} else {
			values.putNull("targAccountId");
		}
	}
	
	public void setTargetAccountFromGuid(BudgetDatabase database, String guid) {
		if (!TextUtils.isEmpty(guid)) {
			long accountId = AccountTable.getInstance().findIdByGuid(database.getDatabase(), guid);
			setTargetAccountId(database, accountId);
		} else {
			values.putNull("targAccountId");
		}
	}
	
	public void setTransferGuid(String transferGuid) {
		if (!TextUtils.isEmpty(transferGuid)) {
			values.put("transferGuid", transferGuid);
		} else {
			values.putNull("transferGuid");
		}
	}

	public void setDate(String date) {
		this.date = date;
		values.put("date", date);
	}
	
	public void setDate(int year, int month, int day) {
		// Month 3 and day 7 become "03" and "07"; the year uses %4d, which pads a short year with
		// spaces rather than zeros.
		setDate(String.format("%4d-%02d-%02d", year, month, day));
	}

	public String getDate() {
		return date;
	}

	public void setAccountFromName(BudgetDatabase database, String name) {
		// No empty check here: the name always goes to findOrCreateByName, and the cached field
		// and the column both take the result.
		accountId = AccountTable.getInstance().findOrCreateByName(database, name);
		values.put("accountId", accountId);
	}
	
	/**
	 * An empty guid leaves accountId, both column and cached field, unchanged.
	 */
	public void setAccountFromGuid(BudgetDatabase database, String guid) {
		if (!TextUtils.isEmpty(guid)) {
			accountId = AccountTable.getInstance().findIdByGuid(database.getDatabase(), guid);
			values.put("accountId", accountId);
		}
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
		values.put("accountId", this.accountId);
	}

	public long getAccountId() {
		return accountId;
	}
	
	public void setParentId(long parentId) {
		// Ids of 0 or below store NULL, so 0 can be passed to mean no parent.
		if (parentId > 0) {
			values.put("parentId", parentId);
		} else {
			values.putNull("parentId");
		}
	}
	
	public void setPayeeFromName(BudgetDatabase database, String name) {
		if (!TextUtils.isEmpty(name)) {
			payeeId = PayeeTable.getInstance().findOrCreateByName(database, name);
			values.put("payeeId", payeeId);
		} else {
			values.putNull("payeeId");
		}
	}
	
	public void setPayeeFromGuid(BudgetDatabase database, String guid) {
		if (!TextUtils.isEmpty(guid)) {
			payeeId = PayeeTable.getInstance().findIdByGuid(database.getDatabase(), guid);
			values.put("payeeId", payeeId);
		} else {
			values.putNull("payeeId");
		}
	}
	
	public void setPayeeId(long payeeId) {
		this.payeeId = payeeId;
		values.put("payeeId", this.payeeId);
	}

	public long getPayeeId() {
		return payeeId;
	}

	public void setMemo(String memo) {
		putOrNull("memo", memo);
	}

	public void setAmount(long amount) {
		values.put("amount", amount);
	}
	
	public void setOutflow(long outflow) {
		// Stored as a negative amount in the same column setAmount uses: an outflow of 500 writes
		// -500.
		values.put("amount", -outflow);
	}

	public void setImportedAmount(String importedAmount) {
		// ImportedAmountMigration later turns this text into the integer amount column and sets it
		// back to NULL.
		putOrNull("importedAmount", importedAmount);
	}
	
	public void setFlagFromName(String name) {
		// Use zero when the name has no known flag value
		Integer value = ColorLabels.valueByName.get(name);
		if (value == null) {
			value = 0;
		}
		values.put("flag", value);
	}
	
	public void setFlag(int flag) {
		values.put("flag", flag);
	}

	public void setCheckNo(String checkNum) {
		values.put("checkNo", checkNum);
	}

	public void setClearedFromName(String clearedName) {
		if (!TextUtils.isEmpty(clearedName)) {
			// The name must match Uncleared, Cleared or Reconciled exactly; any other name gives a
			// null lookup that cannot unbox to int.
			setCleared(ClearedStatus.nameToStatus.get(clearedName));
		}
	}

	public void setCleared(int cleared) {
		this.cleared = cleared;
		values.put("cleared", cleared);
	}
	
	public int getCleared() {
		return cleared;
	}
	
	public void setDateEnteredFromSchedule(String dateEnteredFromSchedule) {
		values.put("dateEnteredFromSchedule", dateEnteredFromSchedule);
	}
	
	public void setAccepted(Boolean accepted) {
		// Null removes the key, so the column is left out of the write entirely rather than set to
		// NULL.
		if (accepted != null) {
			values.put("accepted", accepted ? 1 : 0);
		} else {
			values.remove("accepted");
		}
	}
}
