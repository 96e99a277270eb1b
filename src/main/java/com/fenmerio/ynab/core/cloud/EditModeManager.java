/*
 * Keeps a budget's read-only state as a bit set under "readOnlyFlags" in its key-value table and
 * announces each change by local broadcast. The constructor first converts any older stored reason
 * into flags. Adding and removing a flag then each do a read-modify-write inside a database
 * transaction. The broadcast goes out only after that transaction ends, so listeners read the new
 * value.
 */
package com.fenmerio.ynab.core.cloud;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.fenmerio.ynab.core.app.BudgetApplication;
import com.fenmerio.ynab.core.database.BudgetDatabase;
import com.fenmerio.ynab.core.database.KeyValueTable;

public class EditModeManager {
    private final DropboxBudget budget;
    private final BudgetDatabase database;
    private final KeyValueTable budgetProperties;

    // Converts the old "readOnlyReason" value into "readOnlyFlags"
    private void migrateEditMode() {
        database.getDatabase().beginTransaction();
        try {
            // Reasons 1, 2 and 3 map to bits 1, 2 and 4, while a missing or other value writes
            // nothing. The old keys are removed either way, so later constructions find nothing to
            // migrate.
            int oldValue = budgetProperties.getIntOrDefault("readOnlyReason", -1);
            switch (oldValue) {
                case 1:
                    budgetProperties.putInt("readOnlyFlags", 1);
                    break;
                case 2:
                    budgetProperties.putInt("readOnlyFlags", 2);
                    break;
                case 3:
                    budgetProperties.putInt("readOnlyFlags", 4);
                    break;
            }

            budgetProperties.remove("editMode");
            budgetProperties.remove("readOnlyReason");
            database.getDatabase().setTransactionSuccessful();
        } finally {
            database.getDatabase().endTransaction();
        }
    }

    private boolean isEditableFlags(int readOnlyFlags) {
        // Only bit 4 affects editability here, so flags 1 or 2 alone still count as editable;
        // hasNoReadOnlyFlags, by contrast, looks at all bits.
        return (readOnlyFlags & 4) == 0;
    }

    EditModeManager(DropboxBudget budget) {
        this.budget = budget;
        this.database = budget.getBudgetData();
        budgetProperties = KeyValueTable.forSession(database);
        migrateEditMode();
    }

    void broadcastEditModeChanged() {
        Intent intent = new Intent("com.fenmerio.ynab.intent.action.EDIT_MODE_CHANGED");
        intent.putExtra("com.fenmerio.ynab.intent.extra.BUDGET_ID", budget.getBudgetId());
        LocalBroadcastManager.getInstance(BudgetApplication.getAppContext()).sendBroadcast(intent);
    }

    boolean hasNoReadOnlyFlags() {
        return getReadOnlyFlags() == 0;
    }

    void addReadOnlyFlag(int flag) {
        database.getDatabase().beginTransaction();
        try {
            // For example, adding flag 4 to flags 1 stores 5, and removing 1 from 5 stores 4.
            int flags = getReadOnlyFlags();
            budgetProperties.putInt("readOnlyFlags", flags | flag);

            database.getDatabase().setTransactionSuccessful();
        } finally {
            database.getDatabase().endTransaction();
        }

        // The broadcast is sent even when the stored value did not change, such as when adding a
        // bit that is already set.
        broadcastEditModeChanged();
    }

    void removeReadOnlyFlag(int flag) {
        database.getDatabase().beginTransaction();
        try {
            int flags = getReadOnlyFlags();
            budgetProperties.putInt("readOnlyFlags", flags & ~flag);

            database.getDatabase().setTransactionSuccessful();
        } finally {
            database.getDatabase().endTransaction();
        }

        broadcastEditModeChanged();
    }

    int getReadOnlyFlags() {
        // A budget that never stored flags reads as 0, which means fully editable.
        return budgetProperties.getIntOrDefault("readOnlyFlags", 0);
    }

    public boolean isReadOnly() {
        return !isEditableFlags(getReadOnlyFlags());
    }
}
