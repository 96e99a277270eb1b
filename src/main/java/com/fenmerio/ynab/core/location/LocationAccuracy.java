/*
 * Turns a location's reported accuracy into a search radius of 500 plus twice the accuracy, so an
 * accuracy of 20 gives 540; a location without accuracy throws.
 */
package com.fenmerio.ynab.core.location;

import android.location.Location;

public class LocationAccuracy {

    public static final int accuracyRadius(Location l) {
        if (!l.hasAccuracy()) {
            throw new RuntimeException("We need accuracy!");
        }

        return (int)(500f + (2f * l.getAccuracy()));
    }

}
