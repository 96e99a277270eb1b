package com.fenmerio.ynab.core.backend;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.fenmerio.ynab.core.app.BudgetApplication;
import com.fenmerio.ynab.core.app.UnsyncedNotifier;
import com.fenmerio.ynab.core.cloud.SyncVersionStore;
import com.fenmerio.ynab.core.database.BudgetDatabase;
import com.fenmerio.ynab.core.database.CategoryTable;
import com.fenmerio.ynab.core.database.CurrencyFormatter;
import com.fenmerio.ynab.core.database.KeyValueTable;
import com.fenmerio.ynab.core.util.Logger;
import com.fenmerio.ynab.core.util.TextUtils2;

import java.util.Locale;

/**
 * Base class that abstracts away differences between cloud-backed and local
 * budgets. Stores references to helper classes common to all budget types.
 * <p>
 * Caches budget totals, avoiding re-reading from persistent storage where
 * possible.
 */
public abstract class BudgetBase {
    /**
     * Type able to instantiate a new budget by name.
     *
     * @param <T> type of budget
     */
    public interface BudgetFactory<T extends BudgetBase> {
        /**
         * Creates a new instance of the budget with the specified name.
         *
         * @param context    Android context
         * @param budgetName name of budget to open
         * @return newly-created budget base
         */
        T create(Context context, String budgetName);
    }

    /**
     * Budget database.
     */
    private final BudgetDatabase budgetData;

    /**
     * Locale preferences.
     */
    private final LocalePrefs localeSettings;

    /**
     * Cached totals.
     */
    private BudgetSummary budgetSummary;

    /**
     * Database version sync information.
     */
    private final SyncVersionStore cloudSync;

    /**
     * Budget ID.
     */
    private final String budgetId;

    /**
     * An ID is valid only when splitting on '#' gives exactly two parts, the form makeBudgetId
     * builds. String.split drops trailing empty parts, so an ID ending in '#' yields one part and
     * fails, while one starting with '#' passes with an empty name.
     */
    public static boolean isValidBudgetId(String budgetId) {
        // Base64-encoded name + '#' + key
        return budgetId.split("#").length == 2;
    }

    /**
     * Reverses the name encoding of makeBudgetId. It logs and returns null for an ID that does not
     * split into exactly two parts.
     */
    public static String getBudgetNameFromId(String budgetId) {
        String[] components = budgetId.split("#");
        if (components.length != 2) {
            Logger.error("Couldn't extract budget name from ID '" + budgetId + "'");
            return null;
        }

        // These flags must stay in step with makeBudgetId's encoding (URL-safe, no padding, no
        // wrap).
        return TextUtils2.fromUtf8Bytes(Base64.decode(components[0], Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE));
    }

    /**
     * Returns the part after '#', or null when the ID does not have exactly two parts.
     */
    public static String getBudgetKey(String budgetId) {
        String[] components = budgetId.split("#");
        if (components.length != 2) {
            Logger.error("Invalid budget ID");
            return null;
        }

        return components[1];
    }

    protected BudgetBase(Context context, String budgetId) {
        if (budgetId == null) {
            throw new IllegalArgumentException("budgetId is null");
        }
        this.budgetId = budgetId;

        this.budgetData = new BudgetDatabase(budgetId);
        this.cloudSync = new SyncVersionStore(budgetData);
        this.localeSettings = new LocalePrefs(budgetData);
        // getCurrencyLocale returns null until a currency locale is stored. The summary needs a
        // formatter, so it stays null until setCurrencyLocale creates it, and getBudgetSummary
        // callers must allow for null.
        if (getCurrencyLocale() != null) {
            this.budgetSummary = new BudgetSummary(createCurrencyFormatter(), budgetData);
        }

        // Convert existing data to the cloud-aware format
        if (budgetData.isUpgraded()) {
            // This runs before the migration, repair and rollover steps below, so all of them see
            // the upgraded data.
            upgradeToCloudAware();
        }

        // Migrate state from shared preferences to database storage
        migratePrefs(context);

        // SplitRepair receives this object before any subclass constructor has run. Fields
        // declared here are set, but subclass fields are not.
        SplitRepair repair = new SplitRepair();
        repair.fixCorruptedSplits(this);

        MonthlyRolloverHandler rolloverHandler = new MonthlyRolloverHandler();
        rolloverHandler.performRollover(context, budgetData);
    }

    public void close() {
        Logger.verbose("Closing database '" + getBudgetId() + "'");
        // This closes only the database handle and does not call onClose.
        getDatabase().close();
    }

    /**
     * Example: name "Home" with key "k1" gives "SG9tZQ#k1". The UTF-8 bytes are Base64-encoded
     * with the URL-safe alphabet and "==" padding dropped; that alphabet has no '#', so the name
     * part can never add a separator.
     */
    public static String makeBudgetId(String budgetName, String budgetKey) {
        return Base64.encodeToString(TextUtils2.toUtf8Bytes(budgetName), Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE) + "#" + budgetKey;
    }

    /**
     * Called when an instance of the budget is opened.
     */
    public abstract void onOpen(Context context);

    /**
     * Gets the budget's display name.
     *
     * @return budget's display name
     */
    public abstract String getDisplayName();

    /**
     * Called when the budget instance is closed.
     */
    public abstract void onClose(Context context);

    /**
     * Gets the name displayed for this budget's type.
     *
     * @return short string describing the budget type
     */
    public abstract String getTypeName();

    /**
     * Creates an object that can format amounts in the budget's currency.
     *
     * @return new instance of currency formatter
     */
    public CurrencyFormatter createCurrencyFormatter() {
        // Built from the current currency locale, which may be null if none is stored. The
        // constructor calls this only once the locale is non-null.
        return new CurrencyFormatter(getCurrencyLocale());
    }

    /**
     * Checks whether the budget is backed by a cloud provider.
     *
     * @return true if backed by cloud provider, false if local
     */
    public abstract boolean isCloudBacked();

    /**
     * Gets version information used for syncing changes with a cloud store.
     *
     * @return instance of cloud sync version information
     */
    public SyncVersionStore getCloudSync() {
        return cloudSync;
    }

    /**
     * Gets the established currency locale. The currency locale is used to
     * format monetary amounts like balances.
     *
     * @return currency locale
     */
    public Locale getCurrencyLocale() {
        return localeSettings.getCurrencyLocale();
    }

    /**
     * Gets the established date locale. The date locale is used to format human-
     * readable date display.
     *
     * @return date locale
     */
    public Locale getDateLocale() {
        return localeSettings.getDateLocale();
    }

    public SQLiteDatabase getDatabase() {
        return budgetData.getDatabase();
    }

    public BudgetDatabase getBudgetData() {
        return budgetData;
    }

    public String getBudgetId() {
        return budgetId;
    }

    public BudgetSummary getBudgetSummary() {
        return budgetSummary;
    }

    /**
     * Gets the timestamp of the last successful cloud-sync.
     *
     * @return last-sync timestamp
     */
    public long getSyncTimestamp() {
        // Returns 0 when no sync has ever been recorded.
        return KeyValueTable.forSession(getBudgetData()).getLongOrDefault("syncTimestamp", 0L);
    }

    /**
     * Migrates shared preferences state to database storage.
     *
     * @param context application context
     */
    private void migratePrefs(Context context) {
        // Moves these keys from app-wide shared preferences into this budget's database. Copied
        // keys are removed from shared preferences, so whichever budget opens first receives the
        // values.
        PrefsMigrator.migrateKeys(AppPrefs.INSTANCE.getPrefs(), getBudgetData(), new String[]{
                "syncTimestamp",
                "lastRolloverTimestamp"
        });
    }

    /**
     * Sets this as the current budget opened by the user.
     *
     * @param context application context
     */
    public void setActive(Context context) {
        // The context parameter is not used; the application context is passed instead.
        UnsyncedNotifier.INSTANCE.setBudget(BudgetApplication.getAppContext(), this);
    }

    /**
     * Upgrades existing data to be cloud-aware.
     */
    private void upgradeToCloudAware() {
        Logger.info("Upgrading existing data to cloud-aware");
        // The device version reset and default categories commit together; if either throws,
        // neither is kept.
        budgetData.getDatabase().beginTransaction();
        try {
            cloudSync.setDeviceVersion("Z", 0);

            CategoryTable.getInstance().createDefaultCategories(budgetData);

            budgetData.getDatabase().setTransactionSuccessful();
        } finally {
            budgetData.getDatabase().endTransaction();
        }

        // This is reached only after a successful commit, because any exception inside the
        // transaction leaves through the finally block.
        SyncModePrefs.INSTANCE.setSyncMode(1);
    }

    /**
     * Sets the currency locale. Sets the in-memory locale and persists it to
     * storage.
     *
     * @param currencyLocale currency locale
     */
    void setCurrencyLocale(Locale currencyLocale) {
        // The first currency locale creates the summary that the constructor skipped. Later
        // changes swap the formatter and recompute the totals.
        localeSettings.setCurrencyLocale(currencyLocale);
        if (budgetSummary == null) {
            budgetSummary = new BudgetSummary(createCurrencyFormatter(), budgetData);
        } else {
            budgetSummary.updateFormatter(createCurrencyFormatter(), budgetData);
        }
    }

    /**
     * Sets the date locale. Sets the in-memory locale and persists it to
     * storage.
     *
     * @param dateLocale date locale
     */
    void setDateLocale(Locale dateLocale) {
        localeSettings.setDateLocale(dateLocale);
    }

    /**
     * Records that the budget was just synced.
     */
    public void syncNow() {
        // Written under the same key that getSyncTimestamp reads and that migratePrefs moves.
        KeyValueTable.forSession(getBudgetData()).putLong("syncTimestamp", BudgetApplication.getAlarmScheduler().getCurrentMillis());
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    /**
     * Enters any due scheduled transactions on a background thread.
     */
    public void runScheduledTxnsAsync() {
        // Runs on a new thread that nobody waits on. Errors thrown there never reach the caller,
        // and the thread keeps this budget reachable until it finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                new ScheduledTxnCreator(BudgetBase.this).createDueTransactions(BudgetApplication.getAppContext());
            }
        }).start();
    }
}
