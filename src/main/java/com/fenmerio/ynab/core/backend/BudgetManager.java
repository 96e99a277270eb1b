/*
 * Process-wide holder of the currently open budget: it opens budget databases by id, remembers the
 * last one in preferences and tells listeners whenever the current budget, its data or the app
 * preferences change. restoreLastBudget is the expected first step; until it marks the manager
 * restored, new listeners get no immediate callback and deferred ones are queued. Listener
 * notifications are posted to the main thread, while lock guards the current budget and
 * restoreLock the listener lists and restored flag. Import and sync results reach it through
 * listeners wired in the constructor.
 */
package com.fenmerio.ynab.core.backend;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.fenmerio.ynab.core.app.BudgetApplication;
import com.fenmerio.ynab.core.cloud.DiffSyncResultHandler;
import com.fenmerio.ynab.core.cloud.DropboxBudget;
import com.fenmerio.ynab.core.cloud.ImportFullRequest;
import com.fenmerio.ynab.core.cloud.SyncScheduler;
import com.fenmerio.ynab.core.util.Logger;
import com.fenmerio.ynab.core.sync.WifiBudget;
import com.fenmerio.ynab.core.sync.WifiBudgetLoader;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public enum BudgetManager {
    INSTANCE;

    /**
     * Kept in a field because SharedPreferences holds its change listeners only weakly; any
     * preference change re-notifies with the current budget.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
            notifyBudgetChanged(getCurrentBudget());
        }
    };

    /**
     * Guards currentBudget; restoreLock is taken inside it or alone, never the other way round, so
     * both are acquired in the same order everywhere.
     */
    private final Object lock = new Object();
    private BudgetBase currentBudget = null;

    private final Object restoreLock = new Object();
    private boolean restored = false;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface BudgetListener {
        void onBudgetChanged(BudgetBase budget);
    }

    /**
     * Listeners waiting for the first notification after they registered; each is called once and
     * then dropped.
     */
    private final List<BudgetListener> deferredListeners = new ArrayList<BudgetListener>();
    private final List<BudgetListener> budgetListeners = new ArrayList<BudgetListener>();

    private BudgetManager() {
        ImportResultListener importListener = new ImportResultListener();
        // The import and Wi-Fi load receivers share one listener, so either kind of completed
        // import makes that budget current; sync results only reschedule the next sync.
        new ImportFullRequest(importListener, null).register(BudgetApplication.getAppContext());
        new WifiBudgetLoader(importListener, null, null).register(BudgetApplication.getAppContext());
        new DiffSyncResultHandler(new SyncResultListener()).register(BudgetApplication.getAppContext());

        AppPrefs.INSTANCE.getPrefs().registerOnSharedPreferenceChangeListener(prefsListener);
    }

    private BudgetBase openBudget(String budgetId, Context context) {
        Logger.info("Opening budget with ID: " + budgetId);
        BudgetBase budget;
        String key = BudgetBase.getBudgetKey(budgetId);
        // The key derived from the id picks the storage; any other key or none falls through to
        // the checks below.
        if (key != null) {
            if (key.equals("dropbox")) {
                return DropboxBudget.openBudget(budgetId);
            }
            if (key.equals("wifi")) {
                return WifiBudget.open(budgetId);
            }
        }
        // legacy database - check to see what the proper setting is
        if (budgetId.equals("YNAB.db")) {
            switch (SyncModePrefs.INSTANCE.getSyncMode()) {
                case 1: // wifi
                    budget = WifiBudget.open(budgetId);
                    break;
                case 2: // dropbox
                    budget = DropboxBudget.openBudget(budgetId);
                    break;
                default:
                    Logger.warn("Sync mode unknown - assuming wifi");
                    budget = WifiBudget.open(budgetId);
                    break;
            }

        } else {
            // Any other id without a known key is opened as a Dropbox budget.
            budget = DropboxBudget.openBudget(budgetId);
        }
        return budget;
    }

    public List<BudgetFile> listBudgets(String budgetKey) {

        File[] files = listBudgetFiles(budgetKey);

        List<BudgetFile> budgets = new ArrayList<BudgetFile>(files.length);
        for (File file : files) {
            Logger.debug("Local budget " + file);
            budgets.add(BudgetFile.ofLocalFile(file));
        }
        return budgets;
    }

    private class SyncResultListener implements ResultListener<Integer> {
        @Override
        public void onSuccess(Integer result, String budgetId) {
            scheduleSync();
        }

        @Override
        public void onFailure(Exception e, String budgetId) {
            scheduleSync();
        }
    }

    private class ImportResultListener implements ResultListener<Void> {
        @Override
        public void onSuccess(Void result, String budgetId) {
            Logger.debug("Noticed full import of budget '" + budgetId + "'");
            BudgetBase budget = openBudget(budgetId, BudgetApplication.getAppContext());
            setCurrentBudget(budget);
        }

        @Override
        public void onFailure(Exception e, String budgetId) {
            Logger.debug("Noticed full import failure of budget '" + budgetId + "'");
        }
    }

    private File[] listBudgetFiles(final String budgetKey) {
        // Any name works for getDatabasePath; only its parent, the database directory, is used.
        File dbDir = BudgetApplication.getAppContext().getDatabasePath("test").getParentFile();
        File[] files = dbDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Journal files beside each database are skipped, as are names that are not valid
                // budget ids; with a key given, only ids whose key equals it pass, and a null key
                // lists every valid id.
                return !name.endsWith("-journal")
                        && BudgetBase.isValidBudgetId(name)
                        && (budgetKey == null
                        || BudgetBase.getBudgetKey(name).equals(budgetKey));
            }

        });
        // listFiles returns null when the directory cannot be read, so callers always get an
        // array.
        if (files == null) {
            files = new File[0];
        }
        return files;

    }

    public BudgetBase loadBudget(Context context, File file) {
        synchronized (lock) {
            // The file name is the budget id, so a File built from a bare id, as restoreLastBudget
            // does, works too.
            BudgetBase budget = openBudget(file.getName(), context);
            setCurrentBudget(budget);
            return budget;
        }
    }

    /**
     * Reloads the last used budget (or the legacy database) and marks the manager as restored.
     */
    public void restoreLastBudget(Context context) {
        synchronized (lock) {
            String lastBudget = AppPrefs.INSTANCE.getPrefs().getString("lastBudget", null);
            // A stored lastBudget wins; the legacy YNAB.db is only tried when none was stored.
            if (lastBudget == null) {
                // fall back to the legacy database if it exists
                if (context.getDatabasePath("YNAB.db").exists()) {
                    Logger.debug("Legacy database was previously loaded");
                    lastBudget = "YNAB.db";
                }
            } else {
                Logger.debug("Budget '" + lastBudget + "' was previously loaded");
            }

            if (lastBudget != null) {
                loadBudget(context, new File(lastBudget));
            } else {
                Logger.debug("No budget previously loaded");
            }

            // Set after loading so listeners that registered earlier are still waiting for the
            // notification below.
            synchronized (restoreLock) {
                restored = true;
            }

            // Sent even when nothing was loaded, so waiting listeners get their first callback
            // with null.
            notifyBudgetChanged(currentBudget);
        }
    }

    public BudgetBase getCurrentBudget() {
        synchronized (lock) {
            return currentBudget;
        }
    }

    /**
     * Makes the given budget current, remembers it as the last budget and notifies listeners.
     */
    private void setCurrentBudget(BudgetBase budget) {
        synchronized (lock) {
            // commit writes synchronously, so the stored choice is on disk before the switch
            // continues.
            AppPrefs.INSTANCE.getPrefs().edit().putString("lastBudget", budget.getBudgetId()).commit();
            // The observer moves from the old budget's data to the new one, so only the current
            // budget's changes trigger notifications.
            if (currentBudget != null) {
                currentBudget.getBudgetData().removeObserver(budgetObserver);
            }
            currentBudget = budget;

            currentBudget.setActive(BudgetApplication.getAppContext());
            currentBudget.getBudgetData().addObserver(budgetObserver);

            Intent intent = new Intent("com.fenmerio.ynab.intent.action.BUDGET_SWITCHED");
            intent.putExtra("com.fenmerio.ynab.intent.extra.BUDGET_ID", currentBudget.getBudgetId());
            LocalBroadcastManager.getInstance(BudgetApplication.getAppContext()).sendBroadcast(intent);

            notifyBudgetChanged(budget);

            scheduleSync();
        }
    }

    private Observer budgetObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            notifyBudgetChanged(getCurrentBudget());
        }
    };

    private void scheduleSync() {
        // schedule a dropbox sync
        if (BudgetApplication.getInstance().isDropboxLinked()) {
            synchronized (lock) {
                if (currentBudget instanceof DropboxBudget) {
                    Logger.verbose("Scheduling next cloud sync");
                    long intervalInMillis = BudgetApplication.getInstance().isFakeAuth() ?
                            1000 * 60 // test every 1m
                            : 1000 * 60 * 60 * 3; // sync every 3h
                    SyncScheduler.scheduleSync(BudgetApplication.getAppContext(), (DropboxBudget) currentBudget, intervalInMillis);
                } else {
                    Logger.verbose("Didn't schedule sync (current budget not a cloud budget)");
                    SyncScheduler.cancelScheduledSync(BudgetApplication.getAppContext());
                }
            }
        }
    }

    private void notifyBudgetChanged(final BudgetBase budget) {
        // Listeners are always called on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // Copies taken under restoreLock, so listeners may add or remove listeners
                    // meanwhile.
                    List<BudgetListener> deferred;
                    List<BudgetListener> listeners;
                    synchronized (restoreLock) {
                        // The deferred queue is emptied by whichever notification runs first,
                        // including one posted before restore.
                        deferred = new ArrayList<BudgetListener>(deferredListeners);
                        deferredListeners.clear();
                        listeners = new ArrayList<BudgetListener>(budgetListeners);
                    }
                    for (BudgetListener listener : deferred) {
                        listener.onBudgetChanged(budget);
                    }

                    for (BudgetListener listener : listeners) {
                        listener.onBudgetChanged(budget);
                    }
                }
            }
        });
    }

    /**
     * Immediately gets callback with the current budget.
     */
    private void notifyListener(BudgetListener listener) {
        // Null means the caller suppressed the immediate callback; unlike notifyBudgetChanged this
        // runs on the caller's thread.
        if (listener != null) {
            synchronized (lock) {
                listener.onBudgetChanged(getCurrentBudget());
            }
        }
    }

    /**
     * @param listener notified once: immediately, or after the last budget was restored
     */
    public void addDeferredListener(BudgetListener listener) {
        synchronized (restoreLock) {
            // Before restore the listener is queued and the immediate call suppressed; after
            // restore it is called once now and not kept.
            if (!restored) {
                deferredListeners.add(listener);
                listener = null;
            }
        }

        notifyListener(listener);
    }

    public void addBudgetListener(BudgetListener listener) {
        synchronized (restoreLock) {
            // Kept for every later notification; duplicates are allowed and each copy is called.
            budgetListeners.add(listener);
            // Before restore its first callback comes from the restore notification instead.
            if (!restored) {
                Logger.verbose("Not restored, adding listener to queue");
                listener = null;
            }
        }

        notifyListener(listener);
    }

    public void removeBudgetListener(BudgetListener listener) {
        synchronized (restoreLock) {
            // Removes one registered copy; a listener still queued as deferred is not affected.
            budgetListeners.remove(listener);
        }
    }

}
