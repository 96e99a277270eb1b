/*
 * A budget backed by cloud storage that adds edit-mode flags, sync status and a display name to
 * BudgetBase. The constructor copies older shared-preference keys into the budget's own data, then
 * builds the EditModeManager and CloudSyncStatus. Opening and closing schedule a sync five seconds
 * later, and setActive bootstraps the cloud session and re-runs a data version check. That check
 * sets or clears read-only flag 1, which also decides isCloudBacked.
 */
package com.fenmerio.ynab.core.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.fenmerio.ynab.core.app.BudgetApplication;
import com.fenmerio.ynab.core.backend.AppPrefs;
import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.backend.PrefsMigrator;
import com.fenmerio.ynab.core.database.KeyValueTable;
import com.fenmerio.ynab.core.util.Logger;

import java.io.File;

public class DropboxBudget extends BudgetBase {
    private final EditModeManager editModeManager;
    private final CloudSyncStatus syncStatus;

    private final String budgetName;

    static class DropboxBudgetFactory implements BudgetBase.BudgetFactory {
        @Override
        public DropboxBudget create(Context context, String budgetId) {
            return new DropboxBudget(context, budgetId);
        }
    }

    private void migratePrefs(Context context) {
        // These are the keys that CloudBudget writes to and reads from the budget's key-value
        // table. They are moved here from the "cloudData" preferences.
        String[] CLOUD_DATA_PREFS = { "budgetFolder", "deviceId", "dataFolder"};
        SharedPreferences preferences = context.getSharedPreferences("cloudData", Context.MODE_PRIVATE);
        PrefsMigrator.migrateKeys(preferences, getBudgetData(), CLOUD_DATA_PREFS);
        String[] SESSION_PREFS = { "editMode", "readOnlyReason",
                "CLOUD_SYNC_DISPLAY", "CLOUD_SYNC_DISPLAY_COLOR",
                "CLOUD_SYNC_EXCEPTION_COUNT_NAME", "CLOUD_SYNC_EXCEPTION_COUNT",
                "CLOUD_SYNC_EXCEPTION_STACK", "CLOUD_SYNC_EXCEPTION_SEND_STACK"
        };

        PrefsMigrator.migrateKeys(AppPrefs.INSTANCE.getPrefs(), getBudgetData(), SESSION_PREFS);
    }

    private void performVersionCheck() {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            // Read-only flag 1 is tied to the version check. Passing removes only that flag, so
            // read-only flags set for other reasons stay in place.
            if (new DataVersionChecker().isDataVersionSupported(this)) {
                getEditModeManager().removeReadOnlyFlag(1);
                Logger.info("Version check passed");
            } else {
                getEditModeManager().addReadOnlyFlag(1);
                Logger.error("Version check failed");
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private String resolveBudgetName() {
        String budgetName = BudgetBase.getBudgetNameFromId(getBudgetId());
        if (budgetName == null) {
            // When no name is registered for the ID, the name is taken from the stored budget
            // folder path, for example "Home~ABCDEFGH.ynab4" gives "Home".
            budgetName = CloudBudget.budgetNameFromPath(getBudgetFolder());
            if (budgetName == null)
                throw new IllegalStateException("Couldn't find budget name");
        }
        return budgetName;
    }

    public static DropboxBudget openBudget(String budgetId) {
        return (DropboxBudget)BudgetApplication.getInstance().openBudget(new DropboxBudgetFactory(), budgetId);
    }

    public static DropboxBudget fromFile(final File file) {
        // The ID is built from the budget name in the path plus the "dropbox" type, matching
        // getTypeName.
        return openBudget(BudgetBase.makeBudgetId(CloudBudget.budgetNameFromPath(file.getPath()),"dropbox"));
    }

    public static boolean isDropboxBudgetFile(final File file) {
        final String budgetId = BudgetBase.makeBudgetId(CloudBudget.budgetNameFromPath(file.getPath()), "dropbox");
        final BudgetApplication context = BudgetApplication.getInstance();
        // Returns true only when a budget with the ID built from this path is currently open in
        // the application.
        return context.isBudgetOpen(budgetId);
    }

    DropboxBudget(Context context, String budgetId) {
        super(context, budgetId);
        try {
            migratePrefs(context);
            editModeManager = new EditModeManager(this);
            syncStatus = new CloudSyncStatus(getBudgetData());
            budgetName = resolveBudgetName();
        } catch (Exception e) {
            super.close();
            throw new RuntimeException(e);
        }
    }

    public String getBudgetFolder() {
        return KeyValueTable.forSession(getBudgetData()).getString("budgetFolder");
    }


    public EditModeManager getEditModeManager() {
        return editModeManager;
    }

    public CloudSyncStatus getSyncStatus() {
        return syncStatus;
    }

    /**
     * Adds the given read-only flag inside a transaction, which makes isCloudBacked false until
     * the flag is removed.
     */
    public void simulateFullImport(int reason) {
        Logger.debug("Simulating \"Full Import Required\"");
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            getEditModeManager().addReadOnlyFlag(reason);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void scheduleSync(final Context context, final SyncScheduler.SyncMode mode) {
        // A Handler created without arguments runs its callbacks on the calling thread's Looper,
        // so this must be called from a thread that has one.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SyncScheduler.triggerSync(context, DropboxBudget.this, mode);
            }
        }, 5000);
    }

    @Override
    public String getDisplayName() {
        return budgetName;
    }

    @Override
    public boolean isCloudBacked() {
        // A budget counts as cloud backed only while it has no read-only flags, so a failed
        // version check turns it off.
        return editModeManager.hasNoReadOnlyFlags();
    }

    @Override
    public void setActive(Context context) {
        super.setActive(context);
        // The bootstrap runs before the version check, so the check sees the session state that
        // was just set up.
        new CloudBootstrap(context, BudgetApplication.getInstance().getSessionState());
        performVersionCheck();
    }

    @Override
    public String getTypeName() {
        return "dropbox";
    }

    @Override
    public void onOpen(Context context) {
        // Opening syncs only if needed, while closing always syncs, and both happen after the
        // five-second delay.
        scheduleSync(context, SyncScheduler.SyncMode.IF_NEEDED);
    }

    @Override
    public void onClose(Context context) {
        scheduleSync(context, SyncScheduler.SyncMode.ALWAYS);
    }
}
