/*
 * Callback a host implements to restart the Dropbox link step.
 */
package com.fenmerio.ynab.app.setup;

public interface DropboxRetryListener {
    public void onRetryRequested();
}
