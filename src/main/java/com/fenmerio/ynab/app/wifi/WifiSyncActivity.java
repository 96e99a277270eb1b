/*
 * Shows the device's Wi-Fi IP address and the sync passcode so a desktop can send a budget to the
 * phone, then reacts to the outcome of the sync. A headless SyncFragment, found again by its tag
 * after recreation, supplies the passcode. As the SyncListener, this activity shows a blocking
 * progress dialog on onSyncRequested. On onSyncResult it closes the dialog, records success and
 * jumps to OverviewActivity. A connectivity receiver, active between onStart and onStop, refreshes
 * the displayed address whenever the network changes.
 */
package com.fenmerio.ynab.app.wifi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.format.Formatter;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmerio.ynab.app.OverviewActivity;
import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.app.ui.Fonts;
import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.backend.BudgetManager;
import com.fenmerio.ynab.core.cloud.DropboxBudget;
import com.fenmerio.ynab.core.util.Logger;
import com.fenmerio.ynab.core.sync.WifiBudget;
import com.fenmerio.ynab.core.sync.SyncFragment;
import com.fenmerio.ynab.core.sync.SyncListener;

public class WifiSyncActivity extends FragmentActivity implements SyncListener {
    private SyncFragment syncFragment;
    private TextView passcodeView;
    private TextView ipAddressView;
    private ProgressDialog progressDialog;
    /**
     * Set only by onSyncResult. It decides whether Back shows the "not loaded" toast.
     */
    private boolean importSucceeded;
    /**
     * Never reset, so the missing-address alert appears at most once per activity instance, even
     * though network changes can call updateIpAddress many times.
     */
    private boolean ipAlertShown;

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateIpAddress();
        }
    };

    /**
     * Only warns when no successful import happened. With no current budget, or a DropboxBudget
     * still current, the toast says which case applies; any other budget type gets no toast.
     */
    private void warnIfBudgetNotLoaded() {
        if (!importSucceeded) {
            BudgetBase budget = BudgetManager.INSTANCE.getCurrentBudget();
            if (budget == null) {
                Toast.makeText(this, "Wi-Fi budget not loaded", Toast.LENGTH_LONG).show();
            } else if (budget instanceof DropboxBudget) {
                Toast.makeText(this, "Wi-Fi budget not loaded - previous Cloud budget still active", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void updateIpAddress() {
        String ipAddress = null;
        String password = null;

        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // Any failure while reading the network state, such as a missing network info object,
            // lands in the catch and leaves both values null. That falls through to the dash
            // display below.
            if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                WifiManager wifiManager = (WifiManager) getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                if (wifiManager.isWifiEnabled()) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    ipAddress = Formatter.formatIpAddress(wifiInfo.getIpAddress());
                    // The passcode is read only when Wi-Fi is connected and enabled. The two
                    // values are therefore either both set or both null, and the null check below
                    // covers both.
                    password = syncFragment.getPassword();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Shows dashes rather than stale values. Example: Wi-Fi drops, the receiver fires, and
        // both fields change to "-", with the alert only if it was never shown before.
        if (ipAddress == null || password == null) {
            ipAddress = "-";
            password = "-";
            if (!ipAlertShown) {
                new AlertDialog.Builder(this)
                        .setTitle("IP address not found")
                        .setMessage("Make sure that Wi-Fi is enabled")
                        .setPositiveButton("OK", null).show();
                ipAlertShown = true;
            }
        }

        ipAddressView.setText(ipAddress);
        passcodeView.setText(password);
    }

    private void showProgress() {
        // The null check keeps repeated sync requests from stacking several dialogs; the dialog
        // cannot be cancelled by the user.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setTitle("Syncing");
            progressDialog.setMessage("Data received. Processing...");
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Setting the field to null lets a later showProgress create a new dialog and makes
            // repeated hides harmless.
            progressDialog = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_sync);

        passcodeView = (TextView) findViewById(R.id.wifi_passcode);
        passcodeView.setTypeface(Fonts.robotoLight);

        ipAddressView = (TextView) findViewById(R.id.wifi_ip_address);
        ipAddressView.setTypeface(Fonts.robotoLight);

        TextView wifiInstructions = (TextView) findViewById(R.id.wifi_instructions);
        wifiInstructions.setTypeface(Fonts.robotoLight);
        wifiInstructions.setText(Html.fromHtml(getString(R.string.wifi_sync_blurb)));

        // The progress dialog is not kept across recreation.
        progressDialog = null;

        FragmentManager fm = getSupportFragmentManager();
        // Looking the fragment up by tag reuses the instance still held by the fragment manager
        // after recreation, so the passcode source is not created twice.
        syncFragment = (SyncFragment) fm.findFragmentByTag("syncFragment");
        if (syncFragment == null) {
            syncFragment = new SyncFragment();
            fm.beginTransaction().add(syncFragment, "syncFragment").commit();
        }

        // A recreated activity starts as "not imported" until a new result arrives.
        importSucceeded = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshes immediately so the screen is filled before the first connectivity broadcast
        // arrives.
        updateIpAddress();
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onStop() {
        super.onStop();
        hideProgress();
        // Pairs with registerReceiver in onStart; the progress dialog is also dropped whenever the
        // activity stops.
        unregisterReceiver(networkReceiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default Back handling has started finishing the activity; the toast needs
        // only a context, so it still shows.
        warnIfBudgetNotLoaded();
    }

    @Override
    public void onSyncRequested() {
        showProgress();
    }

    @Override
    public void onSyncResult(boolean success, WifiBudget opener) {
        Logger.debug("onPostImport: " + (success ? "success" : "failure"));

        hideProgress();
        Toast.makeText(this, success ? "Import Succeeded!" : "Import Failed", Toast.LENGTH_LONG).show();
        // Recorded, but this method finishes the activity below, so the flag only matters if Back
        // is handled before that.
        importSucceeded = success;

        Intent intent = new Intent(this, OverviewActivity.class);
        // CLEAR_TOP removes any activities above an existing OverviewActivity in the task, so the
        // user lands on the overview whatever the sync result.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        // Called after finish() so this activity's exit animation (slide out the top while the
        // next screen holds) replaces the default transition.
        overridePendingTransition(R.anim.hold_behind, R.anim.slide_out_top);
    }
}
