package com.fenmerio.ynab.core.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Finds the best last known location of all providers.
 */
public class LocationFinder {

    private final LocationManager locationManager;

    public LocationFinder(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * @return the most accurate last known fix within the given accuracy and age, or null
     */
    public Location getLastKnownLocation(int maxAccuracyMeters, long maxAgeMillis) {
        Location best = null;
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location == null || !location.hasAccuracy() || location.getAccuracy() > maxAccuracyMeters
                    || System.currentTimeMillis() - location.getTime() > maxAgeMillis) {
                continue;
            }
            if (best == null || location.getAccuracy() < best.getAccuracy()) {
                best = location;
            }
        }
        return best;
    }
}
