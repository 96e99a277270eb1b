/*
 * Keeps the combined budget list across activity recreation. A retained fragment with no view
 * merges the local list from BudgetListLoader with the remote list from GetBudgetsRequest. Local
 * and remote budgets whose display names match without regard to case are paired: the remote one
 * becomes the local entry's remote source. Remote budgets with no match are listed after all local
 * ones. Each arrival from either side rebuilds allBudgets and pushes it to the attached
 * BudgetListListener, with a ready flag that is true only once both sides have reported.
 */
package com.fenmerio.ynab.app.cloud.budgetpicker;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;

import com.fenmerio.ynab.core.app.BudgetApplication;
import com.fenmerio.ynab.core.backend.BudgetFile;
import com.fenmerio.ynab.core.backend.ResultListener;
import com.fenmerio.ynab.core.cloud.GetBudgetsRequest;
import com.fenmerio.ynab.core.util.Logger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The {@link Fragment} that handles the loading and management of budgets.
 */
public class BudgetListDataFragment extends Fragment implements
        LoaderManager.LoaderCallbacks {

    /**
     * Null between onDetach and the next onAttach; mergeBudgets checks this before notifying.
     */
    private BudgetListListener dataFragmentListener;

    /**
     * Compares names without regard to case, so "Home" and "home" share one map key and the later
     * put replaces the earlier value.
     */
    private Comparator<String> nameComparator = new Comparator<String>() {
        @Override
        public int compare(String lhs, String rhs) {
            return compareIgnoreCase(lhs, rhs);
        }

        public int compareIgnoreCase(String lhs, String rhs) {
            return lhs.compareToIgnoreCase(rhs);
        }
    };

    /**
     * Local budgets by display name; each may carry its matching remote budget as its remote
     * source.
     */
    private SortedMap<String, BudgetFile> localBudgets = new TreeMap<String, BudgetFile>(nameComparator);
    /**
     * Remote budgets with no local match yet. An entry leaves this map when a local budget of the
     * same name arrives.
     */
    private SortedMap<String, BudgetFile> remoteBudgets = new TreeMap<String, BudgetFile>(nameComparator);
    /**
     * Rebuilt in place rather than replaced, so the same list object is handed to the listener on
     * every change.
     */
    private ArrayList<BudgetFile> allBudgets = new ArrayList<BudgetFile>();

    /**
     * loaded tracks the local loader and remoteFetched the remote request; isReady needs both.
     */
    private boolean loaded = false;
    private boolean remoteFetched = false;
    private final GetBudgetsRequest budgetFetcher;

    public BudgetListDataFragment() {
        // The callback is an inner class, so remote results write straight into this fragment's
        // maps.
        budgetFetcher = new GetBudgetsRequest(new BudgetSourceCallback());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        dataFragmentListener = (BudgetListListener) activity;
        // Sends the current list at once, so an activity recreated after a configuration change
        // gets the retained data. ready may already be true at this point.
        dataFragmentListener.onBudgetsChanged(allBudgets, isReady());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so the maps and the running remote request survive activity recreation, and
        // this onCreate does not run again on rotation.
        setRetainInstance(true);

        getLoaderManager().initLoader(0, null, this);

        budgetFetcher.start(BudgetApplication.getAppContext());

        loaded = false;
        remoteFetched = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters with the same application context that start used.
        budgetFetcher.unregister(BudgetApplication.getAppContext());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        dataFragmentListener = null;
    }

    @Override
    public Loader<List<BudgetFile>> onCreateLoader(int id, Bundle args) {
        return new BudgetListLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onLoaderResult(loader, (List<BudgetFile>) data);
    }

    /**
     * Example: "Home" was local and paired with remote "Home". If the new delivery lacks it,
     * remote "Home" goes back into remoteBudgets and shows as a remote-only row.
     */
    public void onLoaderResult(Loader<List<BudgetFile>> loader, List<BudgetFile> budgetFiles) {
        loaded = true;
        // The delivery is the whole local list: earlier local entries go, and their remote
        // sources wait in remoteBudgets again.
        for (BudgetFile localBudget : localBudgets.values()) {
            if (localBudget.getRemoteSource() != null) {
                remoteBudgets.put(localBudget.getDisplayName(), localBudget.getRemoteSource());
            }
        }
        localBudgets.clear();
        mergeBudgets(budgetFiles.toArray(new BudgetFile[0]));
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Only the local loader restarts here. Remote data that was already merged stays in place
     * until the next remote list arrives.
     */
    void reload() {
        loaded = false;
        // Starts a fresh local load; its result replaces the whole local list in onLoaderResult.
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Reloads both sides and clears remoteFetched, so isReady stays false until the new remote
     * list arrives.
     */
    void refresh() {
        reload();

        remoteFetched = false;
        budgetFetcher.start(BudgetApplication.getAppContext());
    }

    boolean isReady() {
        return loaded && remoteFetched;
    }

    /**
     * Example: local "home" is already held and remote "Home" arrives. The comparator matches the
     * two names, so the remote becomes home's source instead of a separate row.
     */
    private void mergeBudgets(BudgetFile[] newBudgets) {
        for (BudgetFile newBudget : newBudgets) {
            if (newBudget.getLocationType() == BudgetFile.BudgetLocationType.LOCAL) {
                BudgetFile remoteBudget;

                // A local entry already held under this name passes its remote source on to the
                // new entry that replaces it.
                remoteBudget = localBudgets.get(newBudget.getDisplayName());
                if (remoteBudget != null) {
                    remoteBudget = remoteBudget.getRemoteSource();
                } else {
                    remoteBudget = remoteBudgets.remove(newBudget.getDisplayName());
                }

                localBudgets.put(newBudget.getDisplayName(), newBudget);
                // Null when no remote match exists, which clears any source the new object
                // carried.
                newBudget.setRemoteSource(remoteBudget);
            } else {
                if (localBudgets.containsKey(newBudget.getDisplayName())) {
                    BudgetFile localBudget = localBudgets.get(newBudget.getDisplayName());
                    localBudget.setRemoteSource(newBudget);
                } else {
                    remoteBudgets.put(newBudget.getDisplayName(), newBudget);
                }
            }
        }

        // Local rows come first in name order, then remote-only rows in name order.
        allBudgets.clear();
        allBudgets.addAll(localBudgets.values());
        allBudgets.addAll(remoteBudgets.values());

        if (dataFragmentListener != null) {
            Logger.debug("Sending budget list to activity");
            dataFragmentListener.onBudgetsChanged(allBudgets, isReady());
        }
    }

    private class BudgetSourceCallback implements ResultListener<BudgetFile[]> {
        @Override
        public void onSuccess(BudgetFile[] budgets, String budgetId) {
            // Set before merging, so this delivery's notification already reports ready when the
            // local list has loaded.
            remoteFetched = true;
            // The whole remote list replaces the earlier one.
            remoteBudgets.clear();
            // Clears old pairings, so a budget missing from the new remote list no longer hangs on
            // a local entry.
            for (BudgetFile localBudget : localBudgets.values()) {
                localBudget.setRemoteSource(null);
            }
            mergeBudgets(budgets);
        }

        @Override
        public void onFailure(Exception e, String budgetId) {
            // On failure remoteFetched stays false. isReady therefore stays false, and the
            // listener gets no new call from this path.
            Logger.warn("Get budgets failed");
        }
    }

    /**
     * The hosting activity implements this; onAttach casts to it.
     */
    interface BudgetListListener {
        void onBudgetsChanged(ArrayList<BudgetFile> budgets, boolean ready);
    }
}
