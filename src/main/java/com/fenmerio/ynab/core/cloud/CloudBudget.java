/*
 * Connects a local budget to its folder in cloud storage and finds the files needed to rebuild or
 * update it. openBudget reads Budget.ymeta from a chosen folder and saves the folder, device ID
 * and data folder to the budget's key-value table. restoreBudget later reads those three values
 * back and checks that the cloud still agrees. Once either has run, loadFullDataStream picks a
 * device's Budget.yfull and listDiffFiles gathers every device's .ydiff files.
 */
package com.fenmerio.ynab.core.cloud;

import android.content.Context;

import com.fenmerio.ynab.core.database.KeyValueTable;
import com.fenmerio.ynab.core.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CloudBudget {
    private final com.google.gson.Gson gson;
    private final DeviceMetadata device;
    private final String tag = "YNAB " + getClass().getSimpleName();
    private String budgetName;
    private CloudFileStore storage;
    private Context context;
    private File dataFolder;
    private File budgetFolder;
    private File devicesFolder;
    private DropboxBudget ynabBudget;

    /**
     * loadBudgetMetadata must run first because it sets storage, context, dataFolder and
     * devicesFolder, which the DeviceMetadata constructor reads.
     */
    private CloudBudget(Context context, BudgetLister model, File budgetFolder, DropboxBudget budget) throws com.dropbox.core.DbxException, CloudException, IOException {
        gson = new com.google.gson.Gson();
        this.ynabBudget = budget;

        loadBudgetMetadata(context, model, budgetFolder, budget);

        device = new DeviceMetadata(this.context, storage, dataFolder, devicesFolder);


        Logger.debug("Saving budget folder: " + this.budgetFolder.getPath());
        Logger.debug("Saving device id: " + device.getShortDeviceId());
        Logger.debug("Saving data folder: "+ dataFolder.getName());

        // These three keys are the ones readSetting reads in the restoring constructor, so their
        // names must stay identical in both places.
        KeyValueTable table = KeyValueTable.forSession(budget.getBudgetData());
        table.putString("budgetFolder", this.budgetFolder.getPath());
        table.putString("deviceId", device.getShortDeviceId());
        table.putString("dataFolder", dataFolder.getName());
    }

    private CloudBudget(Context context, BudgetLister model, DropboxBudget budget) throws com.dropbox.core.DbxException, CloudException, IOException {
        gson = new com.google.gson.Gson();
        this.ynabBudget = budget;

        // ynabBudget is assigned before this because readSetting reads the key-value table through
        // it. Any missing key aborts with CloudException.
        String budgetFolder = readSetting("budgetFolder");
        String deviceId = readSetting("deviceId");
        String dataFolder = readSetting("dataFolder");

        loadBudgetMetadata(context, model, new File(budgetFolder), budget);

        Logger.debug("Data folder specified in cloud: "+this.dataFolder.getName());
        // A saved data folder name that differs from the one now in Budget.ymeta means the cloud
        // budget was reorganised, so the restore is refused rather than mixing data.
        if (!dataFolder.equals(this.dataFolder.getName()))
            throw new CloudInconsistencyException("Data folder has changed");

        device = new DeviceMetadata(storage, this.dataFolder, devicesFolder, deviceId);
        if (!deviceId.equals(device.getShortDeviceId()))
            throw new CloudInconsistencyException("Device ID inconsistent, was " + deviceId
                    + " but read back " + device.getShortDeviceId());

        // The version this device last published must equal what its device file in the cloud
        // records for its own ID, for example 12 and 12. A mismatch throws.
        int knownVersion = budget.getCloudSync().getLastPublishedKnowledge();
        int foundVersion = device.getKnowledge().getVersion(device.getShortDeviceId());
        if (knownVersion != foundVersion)
            throw new CloudInconsistencyException("Device knowledge inconsistent, exported " + knownVersion
                + " but read back " + foundVersion);
    }

    /**
     * Each .ydevice file becomes one DeviceMetadata. A file that fails to parse is logged and
     * skipped, so one bad file never stops the listing.
     */
    private List<DeviceMetadata> listDevices() throws com.dropbox.core.DbxException {
        List<File> files = storage.listFiles(devicesFolder, ".ydevice");
        List<DeviceMetadata> devices = new ArrayList<>();
        for (File f : files) {
            try {
                devices.add(new DeviceMetadata(storage, this.dataFolder, f));
            }
            catch (Exception e) {
                Logger.error("Failed to parse device '"+f.getName()+"', ignoring");
                e.printStackTrace();
            }
        }
        return devices;
    }

    /**
     * Returns null when no device qualifies. The first pass looks only at devices that have
     * knowledge in a full budget file. A device replaces the current best if its last fully known
     * data version compares higher or its full-file knowledge dominates the best one's.
     */
    private DeviceMetadata findDeviceWithFullKnowledge() throws com.dropbox.core.DbxException {
        List<DeviceMetadata> items = listDevices();

        DeviceMetadata best = null;

        for (DeviceMetadata d : items) {
            if (d.getKnowledgeInFullBudgetFile() == null) {
                continue;
            }
            if (best == null ||
                    d.getLastDataVersionFullyKnown().compareWith(best.getLastDataVersionFullyKnown()) > 0 ||
                    d.getKnowledgeInFullBudgetFile().dominates(best.getKnowledgeInFullBudgetFile())) {
                best = d;
            }
        }
        // This fallback runs only when no device had full-file knowledge. It picks among devices
        // reporting full knowledge, compared by their overall knowledge instead.
        if (best == null) {
            for (DeviceMetadata d : items) {
                if (d.hasFullKnowledge()) {
                    if (best == null ||
                            d.getLastDataVersionFullyKnown().compareWith(best.getLastDataVersionFullyKnown()) > 0 ||
                            d.getKnowledge().dominates(best.getKnowledge())) {
                        best = d;
                    }
                }
            }
        }
        return best;
    }

    private void loadBudgetMetadata(Context context, BudgetLister model, File budgetFolder, DropboxBudget ynabBudget) throws com.dropbox.core.DbxException, CloudException, IOException {
        this.storage = model.getClient();
        this.context = context;

        String budgetJson = storage.readText(new File(budgetFolder, "Budget.ymeta"));
        BudgetMetadata meta = gson.fromJson(budgetJson, BudgetMetadata.class);
        // Format versions from 2.0 to 3.0 inclusive are accepted. For example, 1.5 throws
        // CloudException, 3.1 throws CloudVersionTooNewException, and 2.0 or 3.0 pass.
        if (meta.formatVersion < 2.0)
            throw new CloudException("Budget.ymeta formatVersion "+meta.formatVersion + " too old");
        if (meta.formatVersion > 3.0)
            throw new CloudVersionTooNewException("Budget.ymeta formatVersion "+meta.formatVersion + " too new");
        this.budgetName = toBudgetName(budgetFolder.getName());
        Logger.info("Budget name: "+ budgetName);

        this.budgetFolder = budgetFolder;
        // The data folder is relative to the budget folder, and device files sit in its Devices
        // subfolder.
        this.dataFolder = new File(this.budgetFolder, meta.relativeDataFolderName);
        this.devicesFolder = new File(dataFolder, "Devices");
    }

    private String readSetting(String name) throws CloudException {
        String value = KeyValueTable.forSession(ynabBudget.getBudgetData()).getString(name);
        if (value == null) throw new CloudException(name+" in database is null");
        Logger.debug(name+" from db: " + value);
        return value;
    }

    /**
     * Used for a first connection to a budget folder, and writes the settings that restoreBudget
     * later needs.
     */
    public static CloudBudget openBudget(final Context context, final BudgetLister model, final File budgetFolder, DropboxBudget budget) throws com.dropbox.core.DbxException, CloudException, IOException {
        return new CloudBudget(context, model, budgetFolder, budget);
    }

    /**
     * Needs openBudget to have stored budgetFolder, deviceId and dataFolder for this budget
     * earlier. It throws CloudInconsistencyException if the cloud no longer matches them.
     */
    public static CloudBudget restoreBudget(final Context context, BudgetLister model, DropboxBudget budget) throws com.dropbox.core.DbxException, CloudException, IOException {
        return new CloudBudget(context, model, budget);
    }

    public InputStream loadFullDataStream() throws com.dropbox.core.DbxException, CloudException, FileNotFoundException {
        DeviceMetadata device = null;
        // Any failure while searching is printed and treated as finding no device, so callers see
        // the single CloudException below.
        try {
            device = this.findDeviceWithFullKnowledge();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        if (device == null) {
            throw new CloudException("No device found with full knowledge");
        }

        File file = new File(device.getDeviceFolder(), "Budget.yfull");
        Logger.debug("Loading full data file: "+file);
        // The stream is returned open, and the caller is responsible for closing it.
        InputStream stream = storage.openInputStream(file);
        return stream;
    }

    public List<File> listDiffFiles() throws com.dropbox.core.DbxException {

        List<DeviceMetadata> devices = listDevices();
        List<File> diffFiles = new ArrayList<>();
        for (DeviceMetadata d : devices) {
            try {
                // A folder-listing error from the Dropbox SDK is skipped without logging, and
                // other failures are logged. Either way the remaining devices are still scanned.
                List<File> files = storage.listFiles(d.getDeviceFolder(), ".ydiff");
                diffFiles.addAll(files);
            } catch (com.dropbox.core.v2.files.ListFolderErrorException e) {
                // ignored
            } catch (Exception e) {
                Logger.error("Couldn't find diffs for device " + d.getShortDeviceId(), e);
            }
        }
        return diffFiles;
    }

    public DeviceMetadata getDevice() {
        return this.device;
    }

    public String getDataFolderName() {
        return this.dataFolder.getName();
    }

    public static String toBudgetName(String folderName) {
        // Removes a tilde, any eight characters and ".ynab4", then any remaining ".ynab4". For
        // example, "Home~ABCDEFGH.ynab4" becomes "Home" and "Home.ynab4" also becomes "Home".
        return folderName.replaceAll("~........\\.ynab4", "").replaceAll("\\.ynab4", "");
    }

    public static String budgetNameFromPath(String dropboxPath) {
        // With no slash, lastIndexOf gives -1, the increment makes it 0 and the whole string is
        // used. "/budgets/Home~ABCDEFGH.ynab4" yields "Home".
        int index = dropboxPath.lastIndexOf("/");
        index++;
        String shortName = dropboxPath.substring(index);
        return toBudgetName(shortName);
    }


    /**
     * Gson fills these fields by matching the JSON keys in Budget.ymeta.
     */
    static class BudgetMetadata {
        String relativeDataFolderName;
        Double formatVersion;
    }
}
