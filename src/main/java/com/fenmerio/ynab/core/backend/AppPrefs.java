/*
 * Enum singleton exposing the application context's default shared preferences. They are fetched
 * once, when INSTANCE is first initialized.
 */
package com.fenmerio.ynab.core.backend;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenmerio.ynab.core.app.BudgetApplication;

/**
 * Shared preferences unassociated with an active budget.
 */
public enum AppPrefs {
    INSTANCE;
    private SharedPreferences prefs;

    private AppPrefs() {
        prefs = PreferenceManager.getDefaultSharedPreferences(BudgetApplication.getAppContext());
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    public void setInt(String key, int value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(key, value);
        // commit writes synchronously, so the value is already persisted when setInt returns.
        editor.commit();
    }
}
