/*
 * Links the app to a Dropbox account and hands out a file store backed by it. The OAuth2 token
 * lives under dropboxAccessSecret in the private "dropboxSettings" preferences. Its presence is
 * what isLinked reports, and it is what lets initClient build the DbxClientV2 and the
 * DropboxCloudFileStore together. Linking takes two steps: startLink opens the Dropbox auth
 * screen, and completeLink, called afterwards, stores the token that screen produced. Every
 * files-client request first runs migrateOAuth1Token, which swaps a leftover OAuth1 key for an
 * OAuth2 token.
 */
package com.fenmerio.ynab.core.cloud.dropbox;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxOAuth1AccessToken;
import com.dropbox.core.DbxOAuth1Upgrader;
import com.dropbox.core.DbxRequestConfig;
import com.fenmerio.ynab.core.AppResources;
import com.fenmerio.ynab.core.app.BudgetApplication;
import com.fenmerio.ynab.core.cloud.CloudBackend;
import com.fenmerio.ynab.core.cloud.CloudFileStore;
import com.fenmerio.ynab.core.util.Logger;

/**
 * Dropbox-backed cloud account
 */
public class DropboxCloudAccount implements CloudBackend {

    private final static String CLIENT_IDENTIFIER = "YNAB/1.0";
    /**
     * Shared by every instance and by the OAuth1 upgrader.
     */
    private final static DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder(CLIENT_IDENTIFIER).build();

    private final String appKey;
    private final String appSecret;

    private final SharedPreferences prefs;

    /**
     * Both are replaced together under the instance lock in initClient and stay null until a token
     * is stored.
     */
    private CloudFileStore fileStore;
    private com.dropbox.core.v2.DbxClientV2 client;

    private boolean hasAccessSecret() {
        return prefs.contains("dropboxAccessSecret");
    }

    private String getAccessSecret() {
        return prefs.getString("dropboxAccessSecret", null);
    }

    private void saveAccessSecret(String accessSecret) {
        // Clearing first wipes every key in these preferences, including dropboxAccessKey, so
        // after a migration no key remains and migrateOAuth1Token finds nothing more to do.
        clearAccessSecret();
        prefs.edit().putString("dropboxAccessSecret", accessSecret).apply();
    }

    private void clearAccessSecret() {
        // Removes every key, not only the secret, so isLinked turns false at once.
        prefs.edit().clear().apply();
    }

    /**
     * Initialises the client from the saved token
     */
    private void initClient() {
        synchronized (this) {
            if (!hasAccessSecret()) {
                throw new IllegalStateException("Can't initialise Dropbox client without access token");
            }
            Logger.debug("Initialising Dropbox client with access token");

            client = new com.dropbox.core.v2.DbxClientV2(requestConfig, getAccessSecret());
            fileStore = new DropboxCloudFileStore(this);
        }
    }

    private void migrateOAuth1Token() throws DbxException {
        synchronized (this) {
            String accessKey = prefs.getString("dropboxAccessKey", null);
            String accessSecret = prefs.getString("dropboxAccessSecret", null);

            // A null key or the "oauth2:" marker means there is no OAuth1 token to migrate.
            if (accessKey != null && !accessKey.equals("oauth2:")) {
                Logger.warn("Need to migrate OAuth1 token");
                // we are migrating from OAuth1, need to exchange it for an OAuth2 token
                DbxOAuth1AccessToken token = new DbxOAuth1AccessToken(accessKey, accessSecret);
                DbxOAuth1Upgrader oauthService = new DbxOAuth1Upgrader(requestConfig, new DbxAppInfo(appKey, appSecret));

                // The new secret is saved and the client rebuilt before disableOAuth1AccessToken(token),
                // so an ignored failure there cannot lose the new token.
                saveAccessSecret(oauthService.createOAuth2AccessToken(token));
                initClient();

                try {
                    oauthService.disableOAuth1AccessToken(token);
                } catch (DbxException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Builds the client only if a secret is already stored; otherwise client and fileStore stay
     * null until completeLink stores one.
     */
    public DropboxCloudAccount() {
        appKey = BudgetApplication.getAppContext().getResources().getString(AppResources.StringRes.dropbox_key);
        appSecret = BudgetApplication.getAppContext().getResources().getString(AppResources.StringRes.dropbox_secret);
        prefs = BudgetApplication.getAppContext().getSharedPreferences("dropboxSettings", Context.MODE_PRIVATE);

        if (hasAccessSecret()) {
            initClient();
        }
    }

    /**
     * Entry point DropboxCloudFileStore uses for every request. Because it calls
     * migrateOAuth1Token first, a pending migration happens lazily on the first Dropbox call, and
     * that call can throw DbxException.
     */
    com.dropbox.core.v2.files.DbxUserFilesRequests getFilesClient() throws DbxException {
        migrateOAuth1Token();
        return client.files();
    }

    @Override
    public void startLink(Context context) {
        // Only opens the Dropbox auth screen with the app key; completeLink collects the token
        // later.
        com.dropbox.core.android.Auth.startOAuth2Authentication(context, appKey);
    }

    @Override
    public void completeLink() {
        // Without a stored secret, stores the value from com.dropbox.core.android.Auth.getOAuth2Token()
        // when it is non-null; a null value leaves the account without a client.
        if (prefs.getString("dropboxAccessSecret", null) == null) {
            String accessToken = com.dropbox.core.android.Auth.getOAuth2Token();
            if (accessToken != null) {
                saveAccessSecret(accessToken);
                initClient();
            }
        } else {
            // we were already authorised
            initClient();
        }
    }

    @Override
    public boolean isLinked() {
        // Reports only that a secret is stored, not that Dropbox still accepts it.
        return hasAccessSecret();
    }

    @Override
    public void unlink(final Context context) {
        // The revoke uses the current client on a background thread. The preferences are cleared
        // and the broadcast is sent straight away without waiting for it, and a revoke failure is
        // only printed.
        AsyncTask.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            client.auth().tokenRevoke();
                        } catch (DbxException e) {
                            e.printStackTrace();
                        }
                    }
                }
        );

        clearAccessSecret();
        // Sent through LocalBroadcastManager, so only receivers in this process see the action.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("com.fenmerio.ynab.intent.action.DROPBOX_UNLINKED"));
    }

    @Override
    public CloudFileStore getStorage() {
        return fileStore;
    }
}
