/*
 * Reads and writes an integer sync mode under the syncMode key of the app-wide shared preferences.
 * It defaults to 0 when unset and writes synchronously with commit.
 */
package com.fenmerio.ynab.core.backend;

import android.content.SharedPreferences;

import com.fenmerio.ynab.core.util.Logger;

/**
 * Stores the current sync mode.
 */
public enum SyncModePrefs {
    INSTANCE;

    public int getSyncMode() {
        return AppPrefs.INSTANCE.getPrefs().getInt("syncMode", 0);
    }

    public void setSyncMode(int mode) {
        Logger.info("Setting sync mode to " + mode);
        SharedPreferences.Editor editor = AppPrefs.INSTANCE.getPrefs().edit();
        editor.putInt("syncMode", mode);
        editor.commit();
    }

}
