/*
 * A headless fragment, retained across configuration changes, that gets a location fix and then
 * loads the payee locations near it for the host activity. The first budget callback creates the
 * LocationHelper and asks for a best location. locationListener accepts a fix only with a reported
 * accuracy of at most 250m; it stores the fix, reports it, and restarts loader 0. onCreateLoader
 * builds a nearby query around that fix, and onLoadFinished ranks the rows with
 * NearbyPlaces.findNearest before handing them to the host. onStop cancels the location request
 * and onStart asks again.
 */
package com.fenmerio.ynab.app.edit;

import android.app.Activity;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenmerio.ynab.app.ui.FragmentHelper;
import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.backend.BudgetManager;
import com.fenmerio.ynab.core.database.PayeeLocationsTable;
import com.fenmerio.ynab.core.location.LocationHelper;
import com.fenmerio.ynab.core.location.LocationAccuracy;
import com.fenmerio.ynab.core.location.NearbyPlaces;
import com.fenmerio.ynab.core.util.Logger;

import java.util.Arrays;

public class NearbyPayeesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private BudgetBase budget;
    private NearbyPayeesListener listener;
    private NearbyPlaces.NearbyPlace[] nearbyPayees;
    private LocationHelper locationTracker;
    private Location lastLocation;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement NearbyPayeesListener, because the cast throws
        // ClassCastException otherwise.
        listener = (NearbyPayeesListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Being retained keeps the tracker, fix and results across activity recreation, and
        // onAttach rebinds the listener to the new activity.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning null means this fragment never has a view.
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Asks again for the fix that onStop cancelled.
        if (locationTracker != null) {
            locationTracker.requestBestLocation(locationListener);
        }
        BudgetManager.INSTANCE.addBudgetListener(budgetListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        BudgetManager.INSTANCE.removeBudgetListener(budgetListener);

        if (locationTracker != null) {
            locationTracker.cancelBestLocationRequest(locationListener);
            // Clearing is done in onStop after cancelling, so it happens every time the fragment
            // stops.
            locationTracker.clearLastGoodLocation(lastLocation);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // In the code here the loader is restarted only from accept, after lastLocation is set, so
        // the fix is non-null at this point. The search radius is derived from that fix's
        // accuracy.
        int accuracy = LocationAccuracy.accuracyRadius(lastLocation);
        String query = PayeeLocationsTable.buildNearbyQuery(
                lastLocation.getLatitude(),
                lastLocation.getLongitude(),
                accuracy);
        // The query runs against the current budget's database with no selection arguments, since
        // its values are already built into the query string.
        return new com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader(
                getActivity(),
                budget.getDatabase(),
                query,
                null);
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
        // Ranking uses the fix held at the moment the load finishes, which can be newer than the
        // one the query was built from.
        nearbyPayees = NearbyPlaces.findNearest(lastLocation, data);
        Logger.verbose("Payees by distance:");
        Logger.verbose(Arrays.toString(nearbyPayees));
        runNow(new Runnable() {
            @Override
            public void run() {
                // Delivery is skipped once onDetach() has cleared the listener.
                if (listener != null) {
                    listener.onNearbyPayeesLoaded(nearbyPayees);
                }
            }
        });
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
    }

    private LocationHelper.BestLocationCallback locationListener = new LocationHelper.BestLocationCallback() {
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

                // Each accepted fix restarts loader 0, so the nearby list is queried again around
                // the newest location.
                FragmentHelper.restartLoader(NearbyPayeesFragment.this, 0);
            }

            // The return value tells the helper whether this fix was taken.
            return accepted;
        }
    };

    private BudgetManager.BudgetListener budgetListener = new BudgetManager.BudgetListener() {
        @Override
        public void onBudgetChanged(BudgetBase budget) {
            NearbyPayeesFragment.this.budget = budget;
            // The tracker is created, and updates requested, only on the first budget load; later
            // loads just replace the budget, and onStart asks again after a stop.
            if (locationTracker == null) {
                locationTracker = LocationHelper.getInstance(getActivity());
                locationTracker.start(getActivity());
                locationTracker.requestBestLocation(locationListener);
            }
        }
    };

    /**
     * The runnable runs at once on the calling thread, with no switch to another thread.
     */
    private void runNow(Runnable toRun) {
        toRun.run();
    }
}
