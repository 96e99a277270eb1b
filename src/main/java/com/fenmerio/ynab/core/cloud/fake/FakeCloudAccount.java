package com.fenmerio.ynab.core.cloud.fake;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.fenmerio.ynab.core.app.BudgetApplication;
import com.fenmerio.ynab.core.cloud.CloudBackend;
import com.fenmerio.ynab.core.cloud.CloudFileStore;

/**
 * A fake cloud account to interact with the Dropbox folder in /assets dir.
 * Requires the /assets to be shipped with the apk
 */
public class FakeCloudAccount implements CloudBackend {

    private CloudFileStore fileStore;
    private final SharedPreferences prefs;

    /**
     * commit() writes synchronously, so the cleared state is on disk before the unlink broadcast
     * goes out.
     */
    private void clearPrefs() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    private void setConnected(boolean connected) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("connected", connected);
        editor.commit();
    }

    public FakeCloudAccount(Context context) {
        this.prefs = context.getSharedPreferences("fakeAuthenticatorSettings", Context.MODE_PRIVATE);
    }

    @Override
    public synchronized void startLink(Context context) {
        // Does not wait for the activity; completeLink later reads FakeAuthActivity.allowed.
        context.startActivity(new Intent(context, FakeAuthActivity.class));
    }

    /**
     * Calling this before the user answers stores false.
     */
    @Override
    public synchronized void completeLink() {
        // there's no OAuth to handle. We can approximate it as follows
        setConnected(FakeAuthActivity.allowed);
    }

    @Override
    public synchronized boolean isLinked() {
        return prefs.getBoolean("connected", false);
    }

    @Override
    public synchronized void unlink(Context context) {
        clearPrefs();
        FakeAuthActivity.allowed = false;
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("com.fenmerio.ynab.intent.action.DROPBOX_UNLINKED"));
    }

    @Override
    public synchronized CloudFileStore getStorage() {
        // Created lazily because the FakeCloudFileStore constructor copies all bundled assets to
        // disk.
        if (fileStore == null) {
            fileStore = new FakeCloudFileStore(BudgetApplication.getAppContext());
        }
        return fileStore;
    }
}
