/*
 * Manages this device's sync counters in the counters table of the budget database: its device ID,
 * its local version, the last synced version and the last published knowledge. Every version
 * change goes through saveVersion, which writes the counter and upserts the device's row in the
 * version vector table, so the two stay equal. setDeviceVersion must store the device ID before
 * saving the version, because the vector row is looked up by the stored ID.
 */
package com.fenmerio.ynab.core.cloud;

import com.fenmerio.ynab.core.database.BudgetDatabase;
import com.fenmerio.ynab.core.database.CounterTable;
import com.fenmerio.ynab.core.database.QueryHelper;
import com.fenmerio.ynab.core.database.ValueRecord;
import com.fenmerio.ynab.core.database.VersionValues;
import com.fenmerio.ynab.core.database.VersionVectorTable;
import com.fenmerio.ynab.core.util.Logger;

import java.util.Locale;
import java.util.UUID;

public class SyncVersionStore {
    private final BudgetDatabase database;

    public SyncVersionStore(BudgetDatabase database) {
        this.database = database;
    }

    private String getDeviceId() {
        return QueryHelper.queryString(database, "SELECT value FROM counters WHERE name = ?",
                new String[] { "deviceId" });
    }

    /**
     * For example, with version 7 stored, this saves and returns 8.
     */
    private int nextVersion() {
        int nextVersion = getVersion() + 1;
        saveVersion(nextVersion);
        return nextVersion;
    }

    public void setStringCounter(String counterName, String value) {
        // findOrCreateByName returns the row for the name, creating it first if it is absent, so
        // the update always has a target.
        long versionId = CounterTable.getInstance().findOrCreateByName(database, counterName);

        ValueRecord version = new ValueRecord();
        version.setValue(value);
        version.update(database, versionId);
    }

    private void setDeviceIdCounter(String deviceId) {
        setStringCounter("deviceId", deviceId);
    }

    private void saveVersion(int newVersion) {
        long versionId = CounterTable.getInstance().findOrCreateByName(database, "version");

        ValueRecord version = new ValueRecord();
        version.setValue(newVersion);
        version.update(database, versionId);

        // UPSERT: If version for current device is present in the version vector table
        // update it; Otherwise insert new row
        String deviceId = getDeviceId();
        VersionValues values = new VersionValues();
        values.setVersion(newVersion);

        long id = VersionVectorTable.getInstance().findIdByName(database.getDatabase(), deviceId);
        // An ID above zero means a row already exists for this device; otherwise a new named row
        // is inserted.
        if (id > 0) {
            Logger.debug("Updating stored version vector for device " + deviceId + " to " + newVersion);
            values.update(database, id);
        } else {
            values.setName(deviceId);
            values.insert(database);
        }
    }

    public String getSyncId() {
        // Built from the last synced version, not the local one, giving for example "<id>-5" even
        // when the local version is 8.
        return getDeviceId() + "-" + getLastSyncedVersion();
    }

    public int getLastSyncedVersion() {
        return QueryHelper.queryInteger(database, "SELECT value FROM counters WHERE name = ?",
                new String[]{"lastSyncedVersion"});
    }

    public int getLastPublishedKnowledge() {
        Integer lastPublishedKnowledge = QueryHelper.queryInteger(database, "SELECT value FROM counters WHERE name = ?",
                new String[]{"lastPublishedKnowledge"});

        // With no published knowledge stored yet, the last synced version is used instead.
        if (lastPublishedKnowledge == null) {

            lastPublishedKnowledge = QueryHelper.queryInteger(database, "SELECT value FROM counters WHERE name = ?",
                    new String[]{"lastSyncedVersion"});

            Logger.verbose("No published knowledge, falling back on last synced version of " + lastPublishedKnowledge);
        }

        return lastPublishedKnowledge;
    }

    public int getVersion() {
        // An absent counter reads as 0, so the first nextVersion yields 1.
        return QueryHelper.queryIntOrDefault(database, "SELECT value FROM counters WHERE name = ?",
                new String[]{"version"}, 0);
    }

    public void setDeviceVersion(String deviceId, int version) {
        // Order matters here, because saveVersion reads the device ID counter to find the vector
        // row.
        setDeviceIdCounter(deviceId);
        saveVersion(version);
        setLastSyncedVersion(version);
        setLastPublishedKnowledge(version);
    }

    public String generateDeviceId() {
        // The ID is random and not stored; callers save it through setDeviceVersion.
        return UUID.randomUUID().toString().toUpperCase(Locale.US);
    }

    public String nextDeviceVersionId() {
        // Each call consumes a version, so two calls yield consecutive IDs such as "<id>-8" and
        // "<id>-9".
        return getDeviceId() + "-" + nextVersion();
    }

    public void setLastSyncedVersion(int lastSyncedVersion) {
        long versionId = CounterTable.getInstance().findOrCreateByName(database, "lastSyncedVersion");

        ValueRecord version = new ValueRecord();
        version.setValue(lastSyncedVersion);
        version.update(database, versionId);
    }

    public void setLastPublishedKnowledge(int lastPublishedKnowledge) {
        long versionId = CounterTable.getInstance().findOrCreateByName(database, "lastPublishedKnowledge");

        ValueRecord version = new ValueRecord();
        version.setValue(lastPublishedKnowledge);
        version.update(database, versionId);
    }

    public void importVersion(String recoveredDeviceId) {
        int recoveredVersion = VersionVectorStore.loadVersionVector(database).getVersion(recoveredDeviceId);
        // Only a higher recovered version is adopted, so importing never moves the local counters
        // backward. When it is adopted, the recovered ID becomes this device's ID.
        if (recoveredVersion > getVersion()) {
            Logger.verbose("Imported version " + recoveredVersion + " is greater than current version " + getVersion());
            setDeviceVersion(recoveredDeviceId, recoveredVersion);
        }
    }

    public String getCounter(String name) {
        return QueryHelper.queryString(this.database, "SELECT value FROM counters WHERE name = ?", new String[] { name });
    }
}
