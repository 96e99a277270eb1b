package com.fenmerio.ynab.app.edit;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.a.k;
import android.support.v4.a.y;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenmerio.ynab.app.ui.FragmentHelper;
import com.fenmerio.ynab.core.backend.Budget;
import com.fenmerio.ynab.core.backend.BudgetManager;
import com.fenmerio.ynab.core.database.PayeeLocationsTable;
import com.fenmerio.ynab.core.location.LocationTracker;
import com.fenmerio.ynab.core.location.LocationUtils;
import com.fenmerio.ynab.core.location.NearbyPayees;
import com.fenmerio.ynab.core.util.Logger;

import java.util.Arrays;

/**
 * Returns no view. It finds payees near the current location and reports them, with the location
 * itself, to the activity.
 */
public class NearbyPayeesFragment extends k implements y.a_2<Cursor> {

    private Budget budget;
    private NearbyPayeesListener listener;
    private NearbyPayees.NearbyPayee[] nearbyPayees;
    private LocationTracker locationTracker;
    private Location lastLocation;

    @Override
    public void a(Activity activity) {
        super.a(activity);
        // The host activity must implement NearbyPayeesListener, or this cast throws.
        listener = (NearbyPayeesListener) activity;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        d(true);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void e() {
        super.e();
        BudgetManager.INSTANCE.addBudgetListener(budgetListener);
    }

    @Override
    public void f() {
        super.f();
        BudgetManager.INSTANCE.removeBudgetListener(budgetListener);

        locationTracker.stopUpdates(locationListener);
        locationTracker.saveLocation(lastLocation);
    }

    @Override
    public void d() {
        super.d();
        this.listener = null;
    }

    @Override
    public android.support.v4.b.e<Cursor> a(int id, Bundle args) {
        // The search radius comes from the last accepted location's accuracy. The loader is
        // restarted only after a location is accepted, so lastLocation is set here.
        int accuracy = LocationUtils.accuracyRadius(lastLocation);
        String query = PayeeLocationsTable.buildNearbyQuery(
                lastLocation.getLatitude(),
                lastLocation.getLongitude(),
                accuracy);
        return new com.a.a.a.a.b_2(
                k(),
                budget.getDatabase(),
                query,
                null);
    }

    @Override
    public void a(android.support.v4.b.e<Cursor> loader, Cursor data) {
        // Ranks the loaded rows by distance from the same location the query used.
        nearbyPayees = NearbyPayees.findNearest(lastLocation, data);
        Logger.verbose("Payees by distance:");
        Logger.verbose(Arrays.toString(nearbyPayees));
        runNow(new Runnable() {
            @Override
            public void run() {
                // Delivery is skipped once d() has cleared the listener.
                if (listener != null) {
                    listener.onNearbyPayeesLoaded(nearbyPayees);
                }
            }
        });
    }

    @Override
    public void a(android.support.v4.b.e<Cursor> loader) {
    }

    private LocationTracker.LocationCallback locationListener = new LocationTracker.LocationCallback() {
        @Override
        public boolean accept(Location location) {
            boolean accepted = false;

            // Ignore locations with no reported accuracy or an accuracy worse than 250m.
            if (location.hasAccuracy() &&
                    !(location.getAccuracy() > 250)) {
                lastLocation = location;
                accepted = true;

                locationTracker.setLastGoodLocation(location);

                runNow(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onLocationReady(lastLocation);
                        }
                    }
                });

                // Every accepted fix restarts loader 0, so nearby payees are queried again around
                // the newest location.
                FragmentHelper.restartLoader(NearbyPayeesFragment.this, 0);
            }

            return accepted;
        }
    };

    private BudgetManager.Listener budgetListener = new BudgetManager.Listener() {
        @Override
        public void onBudgetLoaded(Budget budget) {
            NearbyPayeesFragment.this.budget = budget;
            // The tracker is created, and updates requested, only on the first budget load; later
            // loads just replace the budget.
            if (locationTracker == null) {
                locationTracker = LocationTracker.getInstance((Context) k());
                locationTracker.requestBestLocation(locationListener);
            }
        }
    };

    /**
     * Runs the task at once on the calling thread.
     */
    private void runNow(Runnable toRun) {
        toRun.run();
    }
}
