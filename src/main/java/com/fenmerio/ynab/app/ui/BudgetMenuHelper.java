/*
 * Inflates the budget overview menu, always hides developer options, and shows the switch and
 * Wi-Fi items by the current budget's type.
 */
package com.fenmerio.ynab.app.ui;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.core.backend.BudgetManager;
import com.fenmerio.ynab.core.cloud.DropboxBudget;
import com.fenmerio.ynab.core.sync.WifiBudget;

public class BudgetMenuHelper {
	
	public static void inflateBudgetMenu(MenuInflater inflater, Menu menu) {
		inflater.inflate(R.menu.budget_overview, menu);
		
		MenuItem developer = menu.findItem(R.id.developer_options);
		// Each item is null-checked, so a menu resource without that item is left as it is.
		if (developer != null) {
			developer.setVisible(false);
		}
		
		MenuItem switchItem = menu.findItem(R.id.action_switch_budget);
		if (switchItem != null) {
			// instanceof is false for null, so with no current budget both the switch and Wi-Fi
			// items are hidden.
			switchItem.setVisible(BudgetManager.INSTANCE.getCurrentBudget() instanceof DropboxBudget);
		}
		
		MenuItem wifiItem = menu.findItem(R.id.action_wifi_sync);
		if (wifiItem != null) {
			wifiItem.setVisible(BudgetManager.INSTANCE.getCurrentBudget() instanceof WifiBudget);
		}
	}

}
