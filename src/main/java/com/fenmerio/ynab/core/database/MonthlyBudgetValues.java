package com.fenmerio.ynab.core.database;

import android.text.TextUtils;

public class MonthlyBudgetValues extends SyncableRecord {
	public MonthlyBudgetValues() {
		super(MonthlyBudgetTable.getInstance());
	}
	
	public void setCategory(BudgetDatabase database, String name) {
		// Names starting "Hidden Categories" set no categoryId, so insert later returns -1.
		if (!name.startsWith("Hidden Categories")) {
			long id = CategoryTable.getInstance().findOrCreateByName(database, name);
			values.put("categoryId", id);
		}
	}
	
	/**
	 * Looks up only and never creates a category. Empty guids, and guids that match no category,
	 * leave categoryId unset.
	 */
	public void setCategoryByGuid(BudgetDatabase database, String guid) {
		if (!TextUtils.isEmpty(guid)) {
			long id = CategoryTable.getInstance().findIdByGuid(database.getDatabase(), guid);
			if (id > 0) {
				values.put("categoryId", id);
			}
		}
		
	}
	
	public void setDate(String date) {
		values.put("date", date);
	}
	
	public void setImportedAmount(String importedAmount) {
		putOrNull("importedAmount", importedAmount);
	}
	
	/**
	 * "AffectsBuffer" stores 1 and any other value stores 0. Null leaves the column unset.
	 */
	public void setOverspendHandling(String overspendHandling) {
		if (overspendHandling != null) {
			values.put("overspendHandling", overspendHandling.equals("AffectsBuffer") ? 1 : 0);
		}
	}
	
	/**
	 * Inserts only when a category id has been set.
	 * @param database Database to write to
	 * @return Row ID; or -1 if missing category ID
	 */
	@Override
	public long insert(BudgetDatabase database) {
		if (!values.containsKey("categoryId")) {
			return -1;
		}
		
		return super.insert(database);
	}
}
