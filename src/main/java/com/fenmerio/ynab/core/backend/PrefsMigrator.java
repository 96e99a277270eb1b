/*
 * Moves named scalar values out of Android shared preferences into a budget's key-value table
 * inside one database transaction. A String, Integer or Long value is copied only when the table
 * has no value of that type for the key, and the preference entry is then removed. If the table
 * already has a value, both copies are left as they are. Any other value type throws, so the
 * transaction rolls back and no removals are committed.
 */
package com.fenmerio.ynab.core.backend;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.fenmerio.ynab.core.database.BudgetDatabase;
import com.fenmerio.ynab.core.database.KeyValueTable;
import com.fenmerio.ynab.core.util.Logger;

import java.util.Map;

/**
 * Migrates preferences from shared preferences storage to budget database storage.
 */
public class PrefsMigrator {
    /**
     * Migrates preference keys to budget database from shared preferences.
     *
     * @param sharedPrefs shared preferences to draw values from
     * @param keysToCopy  list of keys that need to be migrated
     */
    public static void migrateKeys(SharedPreferences sharedPrefs, BudgetDatabase budgetData, String[] keysToCopy) {
        // A snapshot of all preferences is taken once; removals go through the editor and apply
        // only when it is committed.
        Map<String, ?> prefMap = sharedPrefs.getAll();
        SharedPreferences.Editor editor = sharedPrefs.edit();

        SQLiteDatabase db = budgetData.getDatabase();
        db.beginTransaction();
        try {
            // Copy simple scalars
            for (String key : keysToCopy) {
                Object value = prefMap.get(key);
                if (value != null) {
                    if (value instanceof String) {
                        if (KeyValueTable.forSession(budgetData).getString(key) == null) {
                            Logger.debug("Migrating " + key + " (String) from shared prefs to database");
                            KeyValueTable.forSession(budgetData).putString(key, (String) value);
                            editor.remove(key);
                        } else {
                            Logger.warn("Not migrating " + key + " - found in both locations");
                        }
                    } else if (value instanceof Integer) {
                        if (KeyValueTable.forSession(budgetData).getInteger(key) == null) {
                            Logger.debug("Migrating " + key + " (Integer) from shared prefs to database");
                            KeyValueTable.forSession(budgetData).putInt(key, (Integer) value);
                            editor.remove(key);
                        } else {
                            Logger.warn("Not migrating " + key + " - found in both locations");
                        }
                    } else if (value instanceof Long) {
                        if (KeyValueTable.forSession(budgetData).getLong(key) == null) {
                            Logger.debug("Migrating " + key + " (Long) from shared prefs to database");
                            KeyValueTable.forSession(budgetData).putLong(key, (Long) value);
                            editor.remove(key);
                        } else {
                            Logger.warn("Not migrating " + key + " - found in both locations");
                        }
                    } else {
                        throw new IllegalStateException("Unexpected type in KeyValue database for key '" + key + "'");
                    }
                } else {
                    // A key absent from preferences, whether never set or removed by an earlier
                    // run, is skipped, so repeated calls do nothing for it.
                    Logger.verbose("Not migrating " + key + " - already migrated");
                }
            }
            db.setTransactionSuccessful();
            // Removals are committed after the transaction is marked successful but before it
            // ends, and never when an exception skips these lines.
            editor.commit();
        } finally {
            db.endTransaction();
        }
    }
}
