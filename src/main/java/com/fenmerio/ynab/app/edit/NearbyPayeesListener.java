package com.fenmerio.ynab.app.edit;

import android.location.Location;

import com.fenmerio.ynab.core.location.NearbyPayees;

/**
 * Each accepted location is reported before the payee lookup is restarted for it, so
 * onLocationReady precedes the matching onNearbyPayeesLoaded.
 */
public interface NearbyPayeesListener {
    void onNearbyPayeesLoaded(NearbyPayees.NearbyPayee[] nearbyPayees);
    void onLocationReady(Location location);
}
