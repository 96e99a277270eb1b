package com.fenmerio.ynab.core.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.fenmerio.ynab.core.backend.AppPrefs;
import com.fenmerio.ynab.core.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Tracks the best known location from the network and GPS providers and hands it to waiting callbacks.
 */
public class LocationHelper {
    static public interface BestLocationCallback {
        // returns if the location is good enough, and therefore, should stop listening for updates
        public boolean accept(final Location location);
    }

    private static LocationHelper instance;

    private List<BestLocationCallback> pendingCallbacks = new ArrayList<BestLocationCallback>();
    /**
     * Activities that called start. Updates keep running until the last one is removed or
     * stopUpdates gets null.
     */
    private Set<Activity> activities = new HashSet<Activity>();

    private LocationFinder locationFinder;

    private Location bestLocation;

    private Location lastGoodLocation;
    private LocationManager locationManager;

    private void initialize() {

    }

    /**
     * Keeps the application context rather than the caller's, so the shared instance never holds
     * on to an activity.
     */
    public static LocationHelper getInstance(final Context context) {
        if (instance == null) {
            instance = new LocationHelper(context.getApplicationContext());
        }
        return instance;
    }

    private boolean started = false;

    private Context appContext;

    private LocationHelper(Context applicationContext) {
        initialize();
        appContext = applicationContext;
        locationFinder = new LocationFinder(applicationContext);
        locationManager = (LocationManager)applicationContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Converts a distance in meters to a really rough approximation of degrees latitude/longitude.
     *
     * do not use for anything precise.
     */
    public static double toDegrees(final int approximateMetersAccuracyFromGoogleMaps) {
        // Uses 112000 m per degree, so 560 m gives 0.005 degrees. Longitude degrees shrink away
        // from the equator.
        return approximateMetersAccuracyFromGoogleMaps / 112000f;
    }

    /**
     * A null activity stops both providers even when other activities are still registered.
     */
    public void stopUpdates(final Activity activity) {
        if (activity != null) {
            activities.remove(activity);
        }
        if (activity == null || activities.isEmpty()) {
            locationManager.removeUpdates(networkListener);
            locationManager.removeUpdates(gpsListener);
            started = false;
        }
    }

    /**
     * Providers missing on the device are skipped. Zero time and distance ask for every update.
     */
    private void requestProviderUpdates(final String provider, final LocationListener listener) {
        if (locationManager.getAllProviders().contains(provider)) {
            locationManager.requestLocationUpdates(
                    provider,
                    0,
                    0,
                    listener);
        }
    }

    public void start(final Activity activity) {
        // The activity is recorded before the early returns, so a later stopUpdates still removes
        // it even when GPS is off or updates already run.
        activities.add(activity);
        if (started) {
            return;
        }
        // With the useGps preference off nothing is requested and started stays false.
        if (!AppPrefs.INSTANCE.getPrefs().getBoolean("useGps", false)) {
            return;
        }

        started = true;

        locationFinder = new LocationFinder(appContext);
        // Seeds bestLocation before updates arrive. requestBestLocation checks it for null.
        bestLocation = locationFinder.getLastKnownLocation(
                2000, 2 * 60 * 1000L);
        requestProviderUpdates(LocationManager.NETWORK_PROVIDER, networkListener);
        requestProviderUpdates(LocationManager.GPS_PROVIDER, gpsListener);
    }

    private LocationListener networkListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            handleLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            handleLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Accuracy known and at most 2000 m, and the fix at most two minutes old. Callers must rule
     * out a null bestLocation first.
     */
    private boolean isUsable() {
        return bestLocation.hasAccuracy() &&
                !(bestLocation.getAccuracy() > 2000f) &&
                // best location is reasonably new (within two minutes)
                System.currentTimeMillis() - bestLocation.getTime() <= 2 * 60 * 1000;
    }

    /**
     * Stricter than isUsable: under 50 m and under 30 seconds old. Reaching it stops all updates.
     */
    private boolean isExcellent() {
        return
                bestLocation.hasAccuracy() &&
                // best location is <50m
                bestLocation.getAccuracy() < 50f &&
                // best location is reasonably new (within 30 seconds)
                System.currentTimeMillis() - bestLocation.getTime() < 30 * 1000;
    }

    /**
     * A usable best fix is offered right away. The callback is queued only when none is usable or
     * it declines, and then it is offered every later improvement.
     */
    public void requestBestLocation(final BestLocationCallback callback) {
        if (!started) {
            Logger.warn("should not be attempting to get the best location when the LocationHelper is not started!");
        }
        // The null check must come first, because isUsable dereferences bestLocation.
        if (bestLocation == null || !isUsable() || !callback.accept(bestLocation)) {
            pendingCallbacks.add(callback);
        }
    }

    // remembers a location that is refined by later, nearby updates
    public void setLastGoodLocation(final Location l) {
        lastGoodLocation = l;
    }

    public void clearLastGoodLocation(final Location clearThis) {
        // Compares identity, so a newer setLastGoodLocation is not undone by clearing an older
        // object.
        if (lastGoodLocation == clearThis) {
            lastGoodLocation = null;
        }
    }

    public void cancelBestLocationRequest(final BestLocationCallback callback) {
        if (pendingCallbacks.size() > 0) {
            pendingCallbacks.remove(callback);
        }
    }

    // decides whether "one" should replace "other"; preferNewer allows newer fixes to win on equal footing
    protected boolean isBetterLocation(final Location one, final Location other, final boolean preferNewer) {
        // With nothing to compare against, any fix wins.
        if (other == null) {
            return true;
        }

        long timeDelta = one.getTime() - other.getTime();

        // is it newer by more than two minutes?
        boolean muchNewer = timeDelta > 2 * 60 * 1000;

        // is it older by more than two minutes?
        boolean muchOlder = timeDelta < -2 * 60 * 1000;

        // is it newer
        boolean newer = timeDelta > 0;

        // A fix more than two minutes newer always wins, whatever its accuracy.
        if (!muchNewer) {
            // much older, so we definitely don't want it.
            if (muchOlder) {
                return false;
            }
            else {
                // The cast truncates: 20.9 m against 20.1 m gives 0, which counts as neither more
                // nor less accurate.
                int deltaAccuracy = (int) (one.getAccuracy() - other.getAccuracy());

                // is it less accurate?
                boolean lessAccurate = deltaAccuracy > 0;

                // is it more accurate?
                boolean moreAccurate = deltaAccuracy < 0;

                // is it less accurate by more than 200m?
                boolean significantlyLessAccurate = deltaAccuracy > 200;

                // is it from the same provider?
                boolean sameProvider = stringsEqual(one.getProvider(), other.getProvider());

                // more accurate?
                if (moreAccurate) {
                    return true;
                }
                else if (newer) {
                    // With preferNewer false, only strictly better accuracy wins. Newer but equal
                    // fixes lose.
                    if (preferNewer) {
                        // newer and not less accurate, or newer from the same provider
                        // and not significantly less accurate.
                        return !lessAccurate || !significantlyLessAccurate && sameProvider;
                    }
                }
                return false;
            }
        }
        return true;
    }

    private boolean stringsEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public void handleLocation(Location location) {
        // Replaces the best fix and offers it to each pending callback, dropping those that
        // accept. Once it is excellent, updates stop.
        if (isBetterLocation(location, bestLocation, true)) {
            bestLocation = location;
            if (!pendingCallbacks.isEmpty()) {
                // Removal goes through the iterator so the list can shrink while it is walked.
                Iterator<BestLocationCallback> iter = pendingCallbacks.iterator();
                while (iter.hasNext()) {
                    BestLocationCallback callback = iter.next();
                    if (callback.accept(bestLocation)) {
                        iter.remove();
                    }
                }
            }
            if (isExcellent()) {
                stopUpdates(null);
            }
        }

        // Refines lastGoodLocation in place only within two minutes of it. Anyone holding that
        // object sees the new values.
        if (lastGoodLocation != null &&
                location.getTime() - lastGoodLocation.getTime() < 2 * 60 * 1000L && isBetterLocation(location, lastGoodLocation, false) &&
                isNearby(lastGoodLocation, location)) {
            // Only accuracy, position and time are copied. The provider stays as it was.
            lastGoodLocation.setAccuracy(location.getAccuracy());
            lastGoodLocation.setLatitude(location.getLatitude());
            lastGoodLocation.setLongitude(location.getLongitude());
            lastGoodLocation.setTime(location.getTime());
        }
    }

    private boolean isNearby(final Location l1, final Location l2) {
        if (l2.hasAccuracy() && l2.hasAccuracy()) {
            //latitude     1° = 110.574 km
            //longitude     1° = 111.320*cos(latitude) km
            float latDistance = (float) (Math.abs(l1.getLatitude() - l2.getLatitude()) * 112000);
            float lonDistance = (float) (Math.abs(l1.getLongitude() - l2.getLongitude()) * 112000);
            return lonDistance < l1.getAccuracy() / 2f && latDistance < l2.getAccuracy() / 2f;
        }
        return false;
    }

}
