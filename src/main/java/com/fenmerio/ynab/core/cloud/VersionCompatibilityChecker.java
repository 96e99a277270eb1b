/*
 * Checks a format version string against a minimum and maximum, and rejects versions that are too
 * old or have a different major number.
 */
package com.fenmerio.ynab.core.cloud;

import com.fenmerio.ynab.core.util.Logger;

/** VersionCompatibilityChecker checks incoming version numbers against supported versions */
public class VersionCompatibilityChecker {
    private final String formatName;
    private final VersionNumber minVersion;
    private final VersionNumber maxVersion;

    public VersionCompatibilityChecker(String minVersion, String maxVersion, String formatName) {
        this.minVersion = new VersionNumber(minVersion);
        this.maxVersion = new VersionNumber(maxVersion);
        this.formatName = formatName;
    }

    public void checkVersion(String versionString) throws CloudSyncException {
        checkVersion(new VersionNumber(versionString));
    }

    public void checkVersion(VersionNumber version) throws CloudSyncException {
        // Checks run in this order. With a minimum of 1.0 and a maximum of 1.4, version 0.9 is too
        // old, 2.0 is too new because of its major number, 1.5 only logs a warning, and 1.2 passes
        // silently.
        if (version.compareWith(minVersion) < 0) {
            throw new CloudSyncException("JSON version " + version + " too old");
        } else if (!version.isSameMajor(maxVersion)) {
            throw new CloudSyncException("JSON version " + version + " too new");
        } else if (version.compareWith(maxVersion) > 0) {
            Logger.warn("Incoming version " + version + ", we only know up to " + maxVersion + ", some data may be ignored!");
        }

    }
}
