/*
 * Registers this device in a shared cloud devices folder and holds its record. The main
 * constructor reads every ".ydevice" file through the loading constructor and reuses the record
 * whose GUID matches this device. Otherwise it claims the next free short ID by creating a new
 * file, retrying whenever the store renames the file because of a clash. The record lives as Gson
 * JSON in DeviceFileData, and setters change it only in memory until save writes it back to the
 * same file.
 */
package com.fenmerio.ynab.core.cloud;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dropbox.core.DbxException;
import com.fenmerio.ynab.core.app.BudgetApplication;
import com.fenmerio.ynab.core.util.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents the metadata of a device, wrapping its ".ydevice" file in the cloud.
 */
public class DeviceMetadata {

    /**
     * Field names become the JSON keys exactly as written, including YNABVersion. With
     * serializeNulls, unset fields such as knowledgeInFullBudgetFile are written as null.
     */
    private class DeviceFileData {
        private final String deviceType;
        private final VersionNumber formatVersion;
        private final String friendlyName;
        private final String YNABVersion;
        private final Boolean hasFullKnowledge;
        private VersionNumber highestDataVersionImported;
        private final String deviceGUID;
        private String shortDeviceId;
        private Knowledge knowledge;
        private Knowledge knowledgeInFullBudgetFile;
        private VersionNumber lastDataVersionFullyKnown;

        /**
         * New records always start without full knowledge and with format 1.2. The registering
         * constructor fills in the short ID and the knowledge.
         */
        DeviceFileData(String guid, String versionName) {
            deviceGUID = guid;
            deviceType = "Android";
            formatVersion = new VersionNumber("1.2");
            friendlyName = Build.MODEL;
            hasFullKnowledge = false;
            YNABVersion = "Android build " + versionName;
        }

        /**
         * Only the GUID and the short ID are checked, because device matching and ID allocation
         * depend on them.
         */
        private void validate() throws CloudException {
            if (deviceGUID == null)
                throw new CloudException("Invalid device file, deviceGUID is null");
            if (shortDeviceId == null)
                throw new CloudException("Invalid device file, shortDeviceId is null");
        }
    }

    private static final VersionCompatibilityChecker supportedFormatVersions =
            new VersionCompatibilityChecker("1.1", "1.2", "Device");

    private final DeviceFileData deviceData;
    private final File deviceDirectory;
    private final File deviceFile;

    /**
     * A separate serializer and deserializer are registered for each custom type, so Gson uses
     * them in both directions.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Knowledge.class, new Knowledge.KnowledgeSerializer())
            .registerTypeAdapter(Knowledge.class, new Knowledge.KnowledgeDeserializer())
            .registerTypeAdapter(VersionNumber.class, new VersionNumber.VersionNumberSerializer())
            .registerTypeAdapter(VersionNumber.class, new VersionNumber.VersionNumberDeserializer())
            .setPrettyPrinting()
            .serializeNulls()
            .create();

    DeviceMetadata(Context context, CloudFileStore fileStore, File dataFolder, File devicesFolder) throws IOException, CloudException, DbxException {
        Logger.debug("Creating new device metadata");

        String guid = DeviceGuid.getOrCreateGuid(context, BudgetApplication.getGuidGenerator());

        List<File> deviceFiles = fileStore.listFiles(devicesFolder, ".ydevice");

        List<String> takenShortIds = new ArrayList<>();
        DeviceFileData metadata = null;
        File deviceFile = null;
        // A device file that fails to parse, to validate or to pass the version check is skipped,
        // and its short ID is then not counted as taken.
        for (File fileToCheck : deviceFiles) {

            try {
                DeviceMetadata existingDevice = new DeviceMetadata(fileStore, dataFolder, fileToCheck);
                if (!existingDevice.getDeviceGuid().equals(guid)) {
                    takenShortIds.add(existingDevice.getShortDeviceId());
                } else {
                    Logger.info("Previously registered as device " + existingDevice.getShortDeviceId()
                                + ", knowledge " + existingDevice.getKnowledge());
                    // Reusing the stored record keeps the short ID and knowledge this device
                    // already published.
                    metadata = existingDevice.deviceData;
                    deviceFile = fileToCheck;
                    break;
                }
            } catch (Exception expected) {
                // device files that can't be read are skipped
            }
        }

        if (metadata == null) {
            metadata = new DeviceFileData(guid, getAppVersion(context));
            boolean validWrite = false;
            String mostRecentShortId = null;
            if (!takenShortIds.isEmpty()) {
                // The last element after sorting with Knowledge.KeyLengthComparator becomes the
                // base for the next ID.
                Collections.sort(takenShortIds, new Knowledge.KeyLengthComparator());
                mostRecentShortId = takenShortIds.get(takenShortIds.size() - 1);
            }

            // Each pass tries the ID after the previous attempt, for example C then D, until the
            // store keeps the exact file name.
            while (!validWrite) {
                String shortId = incrementShortDeviceId(mostRecentShortId);
                mostRecentShortId = shortId;
                File newFile = new File(devicesFolder, shortId + ".ydevice");
                metadata.shortDeviceId = shortId;
                // A new device starts with knowledge 0 under its own short ID.
                metadata.knowledge = new Knowledge(shortId, 0);

                File result = fileStore.createFile(newFile, gson.toJson(metadata));
                // A different returned name means another device already holds this ID. The
                // renamed copy is deleted and the loop moves on.
                if (result.getName().equals(newFile.getName())) {
                    Logger.info("Device file '" + newFile.getName() + "' created OK");
                    deviceFile = newFile;
                    validWrite = true;
                } else {
                    Logger.debug("Dropbox renamed file '" + newFile.getName()
                            + "' to '" + result.getName() + "' due to clash");
                    fileStore.deleteFile(result);
                }
            }
        }

        // The device folder is named after the device GUID.
        this.deviceDirectory = new File(dataFolder, metadata.deviceGUID);
        this.deviceFile = deviceFile;
        this.deviceData = metadata;

        init();
    }

    /**
     * Loads an existing device file and checks that its format version is supported.
     */
    DeviceMetadata(CloudFileStore fileStore, File dataFolder, File deviceFile) throws DbxException, CloudException, IOException {
        // Parsing comes before validation, so a malformed file fails here and an incomplete one
        // fails in validate.
        this.deviceData = gson.fromJson(fileStore.readText(deviceFile), DeviceFileData.class);
        deviceData.validate();

        supportedFormatVersions.checkVersion(deviceData.formatVersion);

        this.deviceDirectory = new File(dataFolder, deviceData.deviceGUID);
        this.deviceFile = deviceFile;

        init();
    }

    DeviceMetadata(CloudFileStore fileStore, File dataFolder, File devicesFolder, String shortId)
            throws DbxException, CloudException, IOException {
        // The short ID maps to the file name; for example, B opens B.ydevice.
        this(fileStore, dataFolder, new File(devicesFolder, shortId + ".ydevice"));
    }

    private String getAppVersion(Context context) {
        // Falls back to "unknown" when the package cannot be found.
        String versionName = "unknown";

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // keep the default version name
        }

        return versionName;
    }

    private void init() {
    }

    private String incrementShortDeviceId(String existingId) {
        // Null or empty means no IDs are taken yet, so allocation starts at A.
        if (existingId == null || existingId.length() == 0)
            return "A";
        else {
            String prefix = existingId.substring(0, existingId.length() - 1);
            int lastCharVal = existingId.charAt(existingId.length() - 1);
            String newSuffix;
            // Only the last character changes: B gives C, Z gives AA, and AZ gives AAA because the
            // prefix is kept.
            if (lastCharVal == 'Z')
                newSuffix = "AA";
            else {
                char suffix = (char) (lastCharVal + 1);
                newSuffix = String.valueOf(suffix);
            }
            return prefix + newSuffix;
        }
    }

    /**
     * Whether this device file claims full knowledge.
     * @return boolean
     */
    boolean hasFullKnowledge() {
        // New records always store false here; loaded records return whatever the file holds.
        return deviceData.hasFullKnowledge;
    }

    Knowledge getKnowledge() {
        return deviceData.knowledge;
    }

    Knowledge getKnowledgeInFullBudgetFile() {
        return deviceData.knowledgeInFullBudgetFile;
    }

    public void setKnowledge(Knowledge knowledge) {
        deviceData.knowledge = knowledge;
    }

    public String getShortDeviceId() {
        return deviceData.shortDeviceId;
    }

    public String getDeviceGuid() {
        return deviceData.deviceGUID;
    }

    public void setHighestDataVersionImported(VersionNumber dataVersion) {
        deviceData.highestDataVersionImported = dataVersion;
    }

    public VersionNumber getLastDataVersionFullyKnown() {
        return deviceData.lastDataVersionFullyKnown;
    }

    public void setLastDataVersionFullyKnown(VersionNumber dataVersion) {
        deviceData.lastDataVersionFullyKnown = dataVersion;
    }

    public File getDeviceFolder() {
        return deviceDirectory;
    }

    public void save(CloudFileStore cloudFileStore) throws IOException, DbxException {
        // Overwrites the device file with the whole in-memory record, including any setter changes
        // made since loading.
        cloudFileStore.writeText(deviceFile, gson.toJson(deviceData));
    }
}
