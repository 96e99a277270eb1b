/*
 * Callbacks a host activity gets about the Dropbox link outcome or the legacy sync choice.
 */
package com.fenmerio.ynab.app.setup;

public interface DropboxAuthListener {
    public void onDropboxAuthenticated();
    public void onDropboxNotAuthenticated();
    public void onLegacySyncChosen();
}
