/*
 * Process-wide observable that stores the sync status in app preferences. A successful import
 * stores 1 and triggers an immediate budget sync. A failure stores 2, but only when the sync mode
 * is not 0. Observers are notified after each stored change.
 */
package com.fenmerio.ynab.core.sync;

import android.content.SharedPreferences;

import com.fenmerio.ynab.core.backend.AppPrefs;
import com.fenmerio.ynab.core.backend.SyncModePrefs;
import com.fenmerio.ynab.core.util.Logger;

import java.util.Observable;

public class SyncStatus extends Observable {

    public static final SyncStatus instance = new SyncStatus();

    private SyncStatus () {}

    synchronized void setSyncStatus(int status, WifiBudget dbo)
    {
        Logger.info("Setting status to " + status);
        SharedPreferences.Editor prefs = AppPrefs.INSTANCE.getPrefs().edit();
        prefs.putInt("syncStatus", status);
        // commit writes synchronously, so observers read the new value.
        prefs.commit();
        if (1 == status)
            dbo.syncNow();
        setChanged();
        notifyObservers();
    }

    synchronized void updateSyncStatus(boolean success, WifiBudget dbo)
    {
        if (success)
            setSyncStatus(1, dbo);
        else
        if (SyncModePrefs.INSTANCE.getSyncMode() != 0)
            setSyncStatus(2, dbo);

    }
}
