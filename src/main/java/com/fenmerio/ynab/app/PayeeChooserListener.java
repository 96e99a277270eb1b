package com.fenmerio.ynab.app;

import com.fenmerio.ynab.core.location.NearbyPlaces.NearbyPlace;

/**
 * Receives the payee chosen in the payee chooser, or a nearby payee the user removed from it.
 */
public interface PayeeChooserListener {

    public void onNearbyPayeeRemoved(NearbyPlace place);

    public void onPayeeChosen(String payeeName);

}
