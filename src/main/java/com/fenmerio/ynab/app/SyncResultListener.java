package com.fenmerio.ynab.app;

import com.fenmerio.ynab.core.location.NearbyPlaces.NearbyPlace;

/**
 * Receives either a nearby place result or an error message.
 */
public interface SyncResultListener {

    public void onResultReceived(NearbyPlace place);

    public void onErrorReceived(String msg);

}
