/*
 * Callbacks that the hosting activity receives from SyncFragment when an import starts and when it
 * ends.
 */
package com.fenmerio.ynab.core.sync;

public interface SyncListener {

    public void onSyncRequested();

    public void onSyncResult (boolean success, WifiBudget dbo);

}
