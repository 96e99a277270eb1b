/*
 * Base activity for screens with pull-to-refresh sync of the budget. onCreate makes sure one
 * SyncResultFragment is registered under the tag "cloudSyncFragment", reusing one the fragment
 * manager already has. A pull syncs through that fragment when backend is a DropboxBudget and
 * otherwise opens the Wi-Fi sync screen. The fragment reports back through onSyncResult, which
 * updates the refresh indicator. Subclasses must set backend and provide a layout with
 * R.id.pull_to_refresh before onStart runs.
 */
package com.fenmerio.ynab.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;

import com.fenmerio.ynab.app.cloud.SyncResultFragment;
import com.fenmerio.ynab.app.cloud.SyncResultFragment.SyncListener;
import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.app.wifi.WifiSyncActivity;
import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.cloud.DropboxBudget;

public abstract class CloudSyncActivity extends FragmentActivity implements SyncListener {

    protected BudgetBase backend;
    private SyncResultFragment cloudSyncFragment;

    private SyncResultFragment findCloudSyncFragment() {
        return (SyncResultFragment) getSupportFragmentManager().findFragmentByTag("cloudSyncFragment");
    }

    protected void openWifiSync() {
        startActivity(new Intent(this, WifiSyncActivity.class));
        // The new screen slides in from the top while this one holds still.
        overridePendingTransition(R.anim.slide_in_top, R.anim.hold);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        // The tag is checked first, so a fragment already registered under that tag is reused
        // instead of adding a second one.
        cloudSyncFragment = (SyncResultFragment) fm.findFragmentByTag("cloudSyncFragment");
        if (cloudSyncFragment == null) {
            cloudSyncFragment = new SyncResultFragment();
            fm.beginTransaction().add(cloudSyncFragment, "cloudSyncFragment").commit();
        }
    }

    protected SwipeRefreshLayout refreshLayout;

    @Override
    protected void onStart() {
        super.onStart();
        // This runs in onStart, so the content view must already be set, and it must contain a
        // SwipeRefreshLayout with this id.
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.pull_to_refresh);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setColorSchemeResources(R.color.adam_list_section_heading_text);
        findCloudSyncFragment().notifyListener();
    }

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // The instanceof check picks the path, so a null backend also leads to Wi-Fi sync.
            if (backend instanceof DropboxBudget) {
                findCloudSyncFragment().startSync(CloudSyncActivity.this, (DropboxBudget) backend);
            } else {
                openWifiSync();
            }
        }
    };

    @Override
    public void onSyncResult(final boolean refreshing) {
        // The indicator change is applied 500 ms later on the layout's message queue. Each call
        // posts its own runnable, so states take effect in the order the calls arrive.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(refreshing);
            }
        }, 500);
    }

}
