/*
 * Callbacks NearbyPayeesFragment sends its host: an accepted location fix, then payees ranked by
 * distance.
 */
package com.fenmerio.ynab.app.edit;

import android.location.Location;

import com.fenmerio.ynab.core.location.NearbyPlaces;

public interface NearbyPayeesListener {
    void onNearbyPayeesLoaded(NearbyPlaces.NearbyPlace[] nearbyPayees);
    void onLocationReady(Location location);
}
