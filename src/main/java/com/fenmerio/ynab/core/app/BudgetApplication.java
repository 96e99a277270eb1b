package com.fenmerio.ynab.core.app;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.StrictMode;

import com.fenmerio.ynab.core.clock.AlarmScheduler;
import com.fenmerio.ynab.core.clock.NowAlarmScheduler;
import com.fenmerio.ynab.core.clock.OffsetAlarmScheduler;
import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.backend.BudgetManager;
import com.fenmerio.ynab.core.cloud.BudgetLister;
import com.fenmerio.ynab.core.cloud.CloudBackend;
import com.fenmerio.ynab.core.cloud.CloudNotifier;
import com.fenmerio.ynab.core.cloud.DeviceIdGenerator;
import com.fenmerio.ynab.core.cloud.GuidGenerator;
import com.fenmerio.ynab.core.cloud.dropbox.DropboxCloudAccount;
import com.fenmerio.ynab.core.cloud.fake.FakeCloudAccount;
import com.fenmerio.ynab.core.util.Clock;
import com.fenmerio.ynab.core.util.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Base class for budget application.
 *
 */
public abstract class BudgetApplication extends Application {
    /**
     * Both fields are set in onCreate and are null before it, as are all the static getters below.
     */
    protected static Context appContext;
    protected static BudgetApplication instance;

    private BudgetLister cloudStorage;
    private GuidGenerator guidGenerator;
    private AlarmScheduler alarmScheduler;
    private StoreHelper formatters;

    private CloudNotifier sessionState;

    /**
     * Keyed by budget id. Every read and write synchronizes on this map.
     */
    private final Map<String, BudgetBase> openBudgets = new HashMap<String, BudgetBase>();

    /**
     * Schedules the monthly rollover broadcast.
     */
    private void scheduleMonthlyRollover() {
        // This needs the alarm scheduler, so it must run after the scheduler is chosen in onCreate.
        Context context = BudgetApplication.getAppContext();

        // Sets an alarm for the increment
        Intent intent = new Intent("com.fenmerio.action.MONTHLY_ROLLOVER");
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent,
        // which replaces an earlier alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Figure out when rollover is
        long nextTime = Clock.getInstance().getNextRollover(TimeZone.getDefault());

        // Schedule the alarm for the next rollover.
        BudgetApplication.getAlarmScheduler().scheduleAlarm(context,
                nextTime,
                pendingIntent);
    }

    /**
     * Turns on the built in Android StrictMode.  Call this to detect violations where the
     * GUI thread might block.
     *
     */
    protected void enableStrictMode(boolean on) {
        if (on) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()
                    .penaltyLog()
                    .build());
            // The VM policy is applied only on API 11 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                        .detectLeakedSqlLiteObjects()
                        .detectLeakedClosableObjects()
                        .penaltyLog()
                        .build());
            }
        }
    }

    /**
     * Returns a Context in the application.
     *
     * @return a Context
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Returns the application object.
     *
     * @return the running application.
     */
    public static BudgetApplication getInstance() {
        return instance;
    }

    /**
     * Returns the scheduler that alarms and the app's clock go through.
     *
     * @return the alarm scheduler.
     */
    public static AlarmScheduler getAlarmScheduler() {
        return BudgetApplication.getInstance().alarmScheduler;
    }

    /**
     * Returns the generator of device GUIDs.
     *
     * @return the GUID generator.
     */
    public static GuidGenerator getGuidGenerator() {
        return BudgetApplication.getInstance().guidGenerator;
    }

    /**
     * Returns a cloud storage BudgetLister.
     *
     * @return a cloud storage BudgetLister.
     */
    public static BudgetLister getCloudStorage() {
        return BudgetApplication.getInstance().cloudStorage;
    }

    /**
     * Returns the session state for cloud notifications.
     *
     * @return the session state for cloud notifications.
     */
    public CloudNotifier getSessionState() {
        return sessionState;
    }

    /**
     * Returns the StoreHelper.
     *
     * @return the StoreHelper.
     */
    public StoreHelper getFormatters() {
        return formatters;
    }

    /**
     * Returns the currency formatter.
     *
     * @return the currency formatter.
     */
    public com.fenmerio.ynab.core.app.CurrencyFormatter getCurrencyFormatter() {
        // A new formatter is built on every call for whichever budget is current at that moment.
        return getFormatters().createCurrencyFormat(BudgetManager.INSTANCE.getCurrentBudget());
    }

    /**
     * Attempt to open a budget.  If the budget is already opened, that instance is returned.
     * Otherwise, the budget is created from a factory method and returned.
     *
     * @param factory a BudgetFactory to produce the right budget type.
     * @param budgetId the name of the budget
     * @param <T> any implementation of BudgetBase
     * @return an already opened or newly opened budget.
     */
    @SuppressWarnings("unchecked")
    public <T extends BudgetBase> T openBudget(BudgetBase.BudgetFactory<T> factory, String budgetId) {
        // Lookup and creation happen under one lock, so concurrent callers asking for the same id
        // get a single instance.
        synchronized (openBudgets) {
            BudgetBase budget = openBudgets.get(budgetId);
            if (budget == null) {
                // The map key is the returned budget's id, which differs from budgetId if
                // registerBudget renamed it.
                budget = registerBudget(factory, factory.create(appContext, budgetId));
            }
            return (T) budget;
        }
    }

    /**
     * Register a BudgetBase object.  If its id no longer matches its name and type, the
     * budget database is renamed and the budget is reopened under the new id.
     *
     * @param factory a BudgetFactory to reopen the budget under its new id.
     * @param budget a BudgetBase instance.
     * @param <T> any implementation of BudgetBase
     * @return the budget instance.
     */
    @SuppressWarnings("unchecked")
    public <T extends BudgetBase> T registerBudget(BudgetBase.BudgetFactory<T> factory, T budget) {
        synchronized (openBudgets) {
            // Registering an id twice throws rather than replacing the open instance.
            if (openBudgets.containsKey(budget.getBudgetId())) {
                throw new IllegalStateException("Budget is already in openBudgets");
            }

            // The expected id is rebuilt from display name and type. A mismatch means the name or
            // type changed since the database file was named.
            String newId = BudgetBase.makeBudgetId(budget.getDisplayName(), budget.getTypeName());
            String origName = budget.getBudgetId();
            if (!origName.equals(newId)) {
                Logger.debug("Renaming budget database from '" + origName + "' to '" + newId + "'");
                // The database is closed before its file is moved, and it is then reopened from
                // the factory under newId.
                budget.close();

                File oldFile = appContext.getDatabasePath(origName);
                File newFile = appContext.getDatabasePath(newId);
                oldFile.renameTo(newFile);

                budget = factory.create(appContext, newId);
            }

            openBudgets.put(budget.getBudgetId(), budget);
            return budget;
        }
    }

    /**
     * Returns if a budget is in the list of open budgets.
     *
     * @param budgetKey the name of the budget to examine.
     * @return true if the budget is open, false otherwise.
     *
     */
    public boolean isBudgetOpen(String budgetKey) {
        synchronized (openBudgets) {
            return openBudgets.containsKey(budgetKey);
        }
    }

    /**
     * Returns the launch intent for the application.
     *
     * @return the launch intent for the application.
     */
    abstract public Intent getLaunchIntent();

    /**
     * Returns the intent that imports the current budget in full again.
     *
     * @return the full import intent.
     */
    abstract public Intent getFullImportIntent(boolean readOnly);

    /**
     * Returns a sync intent.
     *
     * @return a sync intent.
     */
    abstract public Intent getSyncIntent();

    abstract public boolean isDropboxLinked();

    abstract public boolean isFakeAuth();

    abstract public String getFakeAuthKey();

    @Override
    public void onCreate() {
        // appContext and instance come first because everything below, including
        // scheduleMonthlyRollover, reaches them through the static getters.
        super.onCreate();
        appContext = this;
        instance = this;

        formatters = new StoreHelper();
        sessionState = new CloudNotifier();

        String fakeAuthKey = getFakeAuthKey();
        CloudBackend cloudAccount;
        // A non-null fake auth key selects the offset scheduler and the fake cloud account. Null
        // selects the real clock and the Dropbox account.
        if (fakeAuthKey != null) {
            alarmScheduler = new OffsetAlarmScheduler(fakeAuthKey);
            cloudAccount = new FakeCloudAccount(this);
        } else {
            alarmScheduler = new NowAlarmScheduler();
            cloudAccount = new DropboxCloudAccount();
        }
        guidGenerator = new DeviceIdGenerator();
        cloudStorage = new BudgetLister(cloudAccount);
        scheduleMonthlyRollover();
    }

}
