/*
 * Decides whether a budget's locally stored data-version counters let it continue without
 * re-registering, by comparing them with the version this code supports. Every check also records
 * that supported version in the budget's sync store.
 */
package com.fenmerio.ynab.core.cloud;

import android.util.Log;

import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.util.Logger;

public class DataVersionChecker {

    private final String logTag = "Budgetly " + this.getClass().getSimpleName();

    /**
     * Returns true only when both counters exist and it is not the case that both the supported
     * and the highest imported version compare above the last fully known one. For example, if
     * compareWith ranks "4.2" above "4.1", then "4.1" fully known with "4.2" imported gives false.
     * currentDataVersion is overwritten with "4.2" afterwards, so a repeat call with the same
     * imported version returns true.
     */
    public boolean isDataVersionSupported(BudgetBase budget) {

        boolean retval = false;

        SyncVersionStore cloudSync = budget.getCloudSync();
        String lastFullyKnownDataVersionString = cloudSync.getCounter("currentDataVersion");
        String lastHighestImportedVersionString = cloudSync.getCounter("highestImportedVersion");

        VersionNumber supportedDataVersion = new VersionNumber("4.2");
        if (lastFullyKnownDataVersionString != null && lastHighestImportedVersionString != null) {

            VersionNumber lastFullyKnownDataVersion = new VersionNumber(lastFullyKnownDataVersionString);
            VersionNumber lastHighestImportedVersion = new VersionNumber(lastHighestImportedVersionString);

            Logger.verbose("Current supported version: " + supportedDataVersion);
            Logger.verbose("Last fully supported: " + lastFullyKnownDataVersionString);
            Logger.verbose("Highest imported: " + lastHighestImportedVersionString);

            // A re-registration is needed if both the supported version and the highest
            // imported version are newer than the last fully known data version.

            if (supportedDataVersion.compareWith(lastFullyKnownDataVersion) > 0 &&
                    lastHighestImportedVersion.compareWith(lastFullyKnownDataVersion) > 0) {

                Log.w(logTag, "Version check: need to re-register due to missed data");
            }
            else {

                retval = true;
                Log.v(logTag, "Data version support up-to-date");
            }
        }
        else {

            Log.v(logTag, "Data version records not found");
        }

        // Mark the currently supported data version
        cloudSync.setStringCounter("currentDataVersion", supportedDataVersion.toString());

        return retval;
    }
}
