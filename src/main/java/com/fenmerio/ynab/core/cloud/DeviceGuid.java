/*
 * Returns a per-installation identifier stored under "guid" in the private "cloudPrefs"
 * preferences, creating it with the supplied generator on first use.
 */
package com.fenmerio.ynab.core.cloud;

import android.content.Context;
import android.content.SharedPreferences;

public class DeviceGuid {

    static String getOrCreateGuid(final Context appContext, final GuidGenerator newGuidGenerator) throws CloudException {

        // look up current GUID
        SharedPreferences sp = appContext.getSharedPreferences(
                "cloudPrefs", Context.MODE_PRIVATE);

        String guid = sp.getString("guid", null);
        if (guid == null) {

            guid = newGuidGenerator.generate(appContext);

            // and save it
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("guid", guid);
            // commit writes synchronously and reports failure. Throwing here means a GUID that was
            // not saved is never returned.
            if (!editor.commit()) {

                throw new CloudException("Failed to write GUID");
            }
        }
        return guid;
    }
}
