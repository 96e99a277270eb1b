/*
 * Shows the budgets in a pull-to-refresh list. The host activity pushes lists in through
 * showBudgets, and taps and pull gestures go back to it through BudgetSelectionListener. The
 * adapter marks the current budget and shows modified times relative to a reference time. Both are
 * updated on resume and whenever a BUDGET_SWITCHED local broadcast arrives. The refresh spinner
 * stays on until a list marked ready arrives, and while no activity is attached a listener that
 * does nothing takes the callbacks.
 */
package com.fenmerio.ynab.app.cloud.budgetpicker;

import android.app.Activity;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.core.app.BudgetApplication;
import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.backend.BudgetFile;
import com.fenmerio.ynab.core.backend.BudgetManager;
import com.fenmerio.ynab.core.util.Logger;

import java.util.ArrayList;

public class BudgetPickerFragment extends ListFragment {
    private BudgetListAdapter adapter;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Registered in onAttach and unregistered in onDetach, so it only fires while attached.
     */
    private BroadcastReceiver budgetSwitchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateAdapter();
        }
    };
    /**
     * Starts true so the spinner shows from the first layout until a ready list arrives.
     */
    private boolean refreshing = true;
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Reads the listener at call time, so after detach a pull reaches the listener that
            // does nothing.
            selectionListener.onRefreshRequested();
        }
    };
    /**
     * Shared listener with empty methods, used before attach and after detach so callers never
     * need a null check.
     */
    private static BudgetSelectionListener NO_OP_LISTENER = new BudgetSelectionListener() {
        @Override
        public void onRefreshRequested() {
        }

        @Override
        public void onBudgetSelected(BudgetFile budget) {
        }
    };
    private BudgetSelectionListener selectionListener = NO_OP_LISTENER;

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(
                R.id.pull_to_refresh);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setColorSchemeResources(R.color.adam_list_section_heading_text);

        // Applies the current flag once the view exists; earlier showBudgets calls only set
        // refreshing, since refreshLayout was still null.
        showRefreshIndicator();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException when the host does not implement BudgetSelectionListener.
        selectionListener = (BudgetSelectionListener) activity;

        final LocalBroadcastManager broadcastManager =
                LocalBroadcastManager.getInstance(BudgetApplication.getAppContext());
        // Registered and later unregistered through the application context, so both calls reach
        // the same LocalBroadcastManager.
        broadcastManager.registerReceiver(budgetSwitchReceiver,
                new IntentFilter("com.fenmerio.ynab.intent.action.BUDGET_SWITCHED"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate; showBudgets and updateAdapter use it without a null check.
        adapter = new BudgetListAdapter(getActivity());
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_budget_picker, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The selected mark and relative times may be stale after the screen was away.
        updateAdapter();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        LocalBroadcastManager broadcastManager =
                LocalBroadcastManager.getInstance(BudgetApplication.getAppContext());
        broadcastManager.unregisterReceiver(budgetSwitchReceiver);

        selectionListener = NO_OP_LISTENER;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        // The list's adapter is BudgetListAdapter, so the item at a position is a BudgetFile.
        BudgetFile item = (BudgetFile) listView.getItemAtPosition(position);
        Logger.info("Clicked on: " + item);

        selectionListener.onBudgetSelected(item);
    }

    private void updateAdapter() {
        BudgetBase currentBudget = BudgetManager.INSTANCE.getCurrentBudget();
        // With no current budget, the previous selected name is kept, not cleared.
        if (currentBudget != null) {
            adapter.setSelectedName(currentBudget.getDisplayName());
        }
        // Moves the base time forward so labels like "5 minutes ago" are worked out again on the
        // next bind.
        adapter.setReferenceTime(System.currentTimeMillis());
        adapter.notifyDataSetChanged();
    }

    private void showRefreshIndicator() {
        if (refreshLayout != null) {
            // The spinner is set 500 ms later and reads refreshing only then, so when several
            // calls come close together the latest flag wins.
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(refreshing);
                }
            }, 500);
        }
    }

    public void showBudgets(ArrayList<BudgetFile> budgets, boolean ready) {
        // Spinner stays on until both the local and the remote list have reported.
        this.refreshing = !ready;

        showRefreshIndicator();

        // The adapter keeps the caller's list object itself.
        adapter.setBudgets(budgets);
        adapter.notifyDataSetChanged();
    }

    /**
     * Rows are bound on demand from the current budgets list, selected name and reference time;
     * setters change state and callers then call notifyDataSetChanged.
     */
    private class BudgetListAdapter extends BaseAdapter {
        private ArrayList<BudgetFile> budgets;
        /**
         * Matched by equals against each row's name, so case must agree; while null it matches no
         * row.
         */
        private String selectedName;

        /**
         * Held fixed between updates, so rows bound at different moments use the same "now".
         */
        private long referenceTime;
        private final Context context;

        public BudgetListAdapter(Context context) {
            this.budgets = new ArrayList<BudgetFile>();
            this.selectedName = null;
            this.context = context;

            referenceTime = System.currentTimeMillis();
        }

        void setBudgets(ArrayList<BudgetFile> budgets) {
            this.budgets = budgets;
        }

        void setSelectedName(String selectedName) {
            this.selectedName = selectedName;
        }

        void setReferenceTime(long referenceTime) {
            this.referenceTime = referenceTime;
        }

        @Override
        public int getCount() {
            return budgets.size();
        }

        @Override
        public Object getItem(int position) {
            return budgets.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; rows are told apart by position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep the previous row's visibilities, so bindItem sets each one on
            // every bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.budget_picker_item,
                        parent, false);
            }

            bindItem(position, convertView);
            return convertView;
        }

        private void bindItem(int position, View itemView) {
            BudgetFile budgetFile = (BudgetFile) getItem(position);

            if (budgetFile != null) {
                TextView nameView = (TextView) itemView.findViewById(R.id.name);
                if (nameView != null) {
                    nameView.setText(budgetFile.getDisplayName());
                }

                ImageView remoteIcon = (ImageView) itemView.findViewById(R.id.location_remote);
                ImageView cachedIcon = (ImageView) itemView.findViewById(R.id.location_cached);
                // Any type other than REMOTE shows the cached icon.
                if (budgetFile.getLocationType() == BudgetFile.BudgetLocationType.REMOTE) {
                    cachedIcon.setVisibility(View.INVISIBLE);
                    remoteIcon.setVisibility(View.VISIBLE);
                } else {
                    cachedIcon.setVisibility(View.VISIBLE);
                    remoteIcon.setVisibility(View.INVISIBLE);
                }

                TextView modified = (TextView) itemView.findViewById(R.id.modified);
                long lastModified = budgetFile.getLastModified();
                if (modified != null) {
                    // Only local files show a modified time. It is relative to referenceTime with
                    // one-minute granularity, so seconds are never shown.
                    if (budgetFile.getLocationType() == BudgetFile.BudgetLocationType.LOCAL) {
                        // Example: with referenceTime at 10:30 and lastModified at 10:25, this
                        // shows "last modified 5 minutes ago".
                        modified.setText(String.format("last modified %s",
                                DateUtils.getRelativeTimeSpanString(lastModified, referenceTime,
                                        DateUtils.MINUTE_IN_MILLIS)));
                        modified.setVisibility(View.VISIBLE);
                    } else {
                        modified.setVisibility(View.GONE);
                    }
                }

                TextView selected = (TextView) itemView.findViewById(R.id.selected);
                if (selected != null) {
                    // Only the row whose name equals the current budget's name shows the selected
                    // mark.
                    if (budgetFile.getDisplayName().equals(selectedName)) {
                        selected.setVisibility(View.VISIBLE);
                    } else {
                        selected.setVisibility(View.INVISIBLE);
                    }
                }

                Button resync = (Button) itemView.findViewById(R.id.resync);
                // Hidden on every row here.
                resync.setVisibility(View.GONE);
            }
        }
    }

    /**
     * <p/>A callback interface that all activities containing this fragment must implement. This
     * mechanism allows activities to be notified of item selections.</p>
     */
    public interface BudgetSelectionListener {
        /**
         * Called when the user pulls the list down.
         */
        public void onRefreshRequested();

        public void onBudgetSelected(BudgetFile budget);
    }
}
