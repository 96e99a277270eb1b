/*
 * Callbacks for the choice between Wi-Fi sync and cloud sync.
 */
package com.fenmerio.ynab.app.setup;

public interface SyncChoiceListener {
    public void onWifiSyncChosen();
    public void onCloudSyncChosen();
}
