package com.fenmerio.ynab.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.fenmerio.ynab.app.cloud.BudgetLoadingActivity;
import com.fenmerio.ynab.app.passcode.PasscodeEntryActivity;
import com.fenmerio.ynab.app.passcode.PasscodeStore;
import com.fenmerio.ynab.core.app.BudgetApplication;
import com.fenmerio.ynab.core.backend.AppPrefs;
import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.backend.BudgetFile;
import com.fenmerio.ynab.core.backend.BudgetManager;
import com.fenmerio.ynab.core.cloud.DropboxBudget;
import com.fenmerio.ynab.core.util.Logger;

import java.io.File;

/**
 * The application: restores the last budget at start, locks the screens behind the passcode and
 * supplies the intents the core asks for. The system property "ynab.fakeAuthKey", a YYYY-MM-DD
 * date, selects the fake cloud account with that date as today.
 */
public class NewUIApp extends BudgetApplication {

    public enum StartupState { NEW_APP_UPGRADE_PROMPT, NEEDS_DROPBOX_AUTH, NO_BUDGET_LOADED, BUDGET_LOADED }

    /**
     * While a passcode is set, the app is locked at start and whenever it leaves the screen. A
     * screen coming up while locked is replaced by PasscodeEntryActivity, which starts it again
     * once unlocked.
     */
    public static class ActivityTracker implements ActivityLifecycleCallbacks {
        private boolean locked = true;
        private int startedCount = 0;

        public void unlock() {
            locked = false;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (!PasscodeStore.hasPasscode()) {
                locked = false;
            } else if (locked && !(activity instanceof PasscodeEntryActivity) && !(activity instanceof StartActivity)) {
                Intent intent = new Intent(activity, PasscodeEntryActivity.class);
                intent.putExtra("com.fenmerio.ynab.intent.extra.ORIGINAL_ACTIVITY", activity.getIntent());
                activity.startActivity(intent);
                activity.finish();
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedCount++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (--startedCount == 0) {
                locked = true;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    private final ActivityTracker activityTracker = new ActivityTracker();

    /**
     * After an unlink the app starts over, which leads to setup.
     */
    private final BroadcastReceiver unlinkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startActivity(getLaunchIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
    };

    public static NewUIApp getInstance() {
        return (NewUIApp) BudgetApplication.getInstance();
    }

    @Override
    public void onCreate() {
        Logger.setDebugEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        super.onCreate();
        registerActivityLifecycleCallbacks(activityTracker);
        LocalBroadcastManager.getInstance(this).registerReceiver(unlinkReceiver,
                new IntentFilter("com.fenmerio.ynab.intent.action.DROPBOX_UNLINKED"));
        BudgetManager.INSTANCE.restoreLastBudget(this);
    }

    public ActivityTracker getActivityTracker() {
        return activityTracker;
    }

    public StartupState getStartupState() {
        if (!AppPrefs.INSTANCE.getPrefs().getBoolean("appUpgradePromptShown", false)) {
            return StartupState.NEW_APP_UPGRADE_PROMPT;
        }
        BudgetBase budget = BudgetManager.INSTANCE.getCurrentBudget();
        if (budget != null && (isDropboxLinked() || !(budget instanceof DropboxBudget))) {
            return StartupState.BUDGET_LOADED;
        }
        return isDropboxLinked() ? StartupState.NO_BUDGET_LOADED : StartupState.NEEDS_DROPBOX_AUTH;
    }

    @Override
    public Intent getLaunchIntent() {
        return new Intent(this, StartActivity.class);
    }

    /**
     * @return the full import intent: loads the current budget's cloud folder again
     */
    @Override
    public Intent getFullImportIntent(boolean readOnly) {
        String folder = ((DropboxBudget) BudgetManager.INSTANCE.getCurrentBudget()).getBudgetFolder();
        return new Intent(this, BudgetLoadingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("budget", new BudgetFile(new File(folder), BudgetFile.BudgetLocationType.REMOTE, 0));
    }

    @Override
    public Intent getSyncIntent() {
        return new Intent(this, OverviewActivity.class);
    }

    @Override
    public boolean isDropboxLinked() {
        return getCloudStorage().getProvider().isLinked();
    }

    @Override
    public boolean isFakeAuth() {
        return getFakeAuthKey() != null;
    }

    @Override
    public String getFakeAuthKey() {
        String key = System.getProperty("ynab.fakeAuthKey");
        return key == null || key.isEmpty() ? null : key;
    }
}
