/*
 * Builds the list of budget folders offered for a cloud account. listBudgets first reads
 * ".ynabSettings.yroot" through a Gson instance whose File adapter roots every path string at "/",
 * and keeps the known budgets that the storage reports as existing. It then asks the storage for
 * ".ynab4" folders in the settings' default folder, in "/" and in "/YNAB". Each candidate is keyed
 * by its lower-cased path. The first one seen for a key is kept, and the result comes back sorted
 * by that key. Storage is reached through the CloudBackend given to the constructor, via
 * provider.getStorage() on each getClient call.
 */
package com.fenmerio.ynab.core.cloud;

import com.fenmerio.ynab.core.backend.BudgetFile;
import com.fenmerio.ynab.core.util.Logger;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class BudgetLister {

    private final CloudBackend provider;
    /**
     * Set up once in the constructor. Its File and VersionNumber adapters are what let
     * BudgetSettings be read from JSON.
     */
    private final com.google.gson.Gson gson;

    public static class FileDeserializer implements com.google.gson.JsonDeserializer {

        @Override
        public Object deserialize(com.google.gson.JsonElement json, Type typeOfT, com.google.gson.JsonDeserializationContext context) {
            return parseFile(json, typeOfT, context);
        }

        /**
         * Expects a JSON string: "Budgets/Home.ynab4" becomes the File "/Budgets/Home.ynab4". A
         * non-primitive element makes getAsJsonPrimitive throw, and listBudgets catches that as a
         * general error.
         */
        public File parseFile(com.google.gson.JsonElement json, Type typeOfT, com.google.gson.JsonDeserializationContext context) {

            return new File("/", json.getAsJsonPrimitive().getAsString());
        }

    }

    public BudgetLister(final CloudBackend provider) {
        this.provider = provider;
        gson = new com.google.gson.GsonBuilder()
                .registerTypeAdapter(File.class, new BudgetLister.FileDeserializer())
                .registerTypeAdapter(VersionNumber.class, new VersionNumber.VersionNumberDeserializer())
                .create();
    }

    public CloudFileStore getClient() {

        return provider.getStorage();
    }

    public CloudBackend getProvider() {
        return provider;
    }

    /**
     * Only com.dropbox.core.InvalidAccessTokenException propagates. Any other error just drops that
     * source, so the result may be empty but is never null.
     */
    public BudgetFile[] listBudgets() throws com.dropbox.core.InvalidAccessTokenException {

        // Maps each lower-cased path to the first BudgetFile found for it. The TreeSet holds the
        // same keys. Its add returns false for a key already present, which decides which entry
        // wins, and its ordering later sets the output order.
        Map<String, BudgetFile> pathsByLcKey = new HashMap<>();
        Set<String> keysInOrder = new TreeSet<>();
        ArrayList<BudgetFile> allBudgets = new ArrayList<>();

        // Query the "yroot" file for a list of budgets and their paths
        List<File> pathList = new ArrayList<File>();
        try {

            File yrootPath = new File(".ynabSettings.yroot");
            String settingsContent = getClient().readText(yrootPath);
            BudgetSettings settings = gson.fromJson(settingsContent, BudgetSettings.class);

            if (settings.relativeKnownBudgets != null) {
                Logger.info("relativeKnownBudgets: " + Arrays.toString(settings.relativeKnownBudgets));
                for (File budgetPath : settings.relativeKnownBudgets) {

                    // Add the budget only if the storage knows about it
                    BudgetFile folderInfo = getClient().getFileInfo(budgetPath);
                    // Entries the storage can't find are logged and left out, so a stale settings
                    // entry never reaches the list.
                    if (folderInfo != null) {

                        // A fixed locale makes "/YNAB/Home.ynab4" and "/ynab/home.ynab4" the same
                        // key on any device. This loop runs before the folder scan, so a known
                        // budget beats a scanned one with the same key.
                        String lowerKey = budgetPath.getPath().toLowerCase(Locale.US);
                        boolean newBudget = keysInOrder.add(lowerKey);
                        if (newBudget) {

                            pathsByLcKey.put(lowerKey, folderInfo);
                        }
                    }
                    else {

                        Logger.warn("Skipping non-existent budget: " + budgetPath.getPath());
                    }
                }
            }

            // also search the default budgets folder
            pathList.add(settings.relativeDefaultBudgetsFolder);

        }
        catch (com.dropbox.core.InvalidAccessTokenException unlink) {

            // propagate specific exceptions so they can be handled
            Logger.error("Dropbox account unlinked", unlink);
            throw unlink;
        }
        catch (Exception ex) {

            // Any other failure, such as a missing or unparsable settings file, is only logged.
            // The default folder is then not added, because that step comes after the loop, so the
            // scan covers just the two fixed locations.
            Logger.error("Error reading budget list from yroot file", ex);
        }

        // Also search fixed locations
        pathList.add(new File("/"));
        // These two are scanned on every call, after any folder taken from the settings file.
        pathList.add(new File("/", "YNAB"));

        // Look through our list of folders
        // filtering for budgets only
        for (File folder : pathList) {

            try {
                Logger.info("Looking in folder: " + folder);

                List<BudgetFile> budgets = getClient().listFolders(
                        folder,
                        ".ynab4"
                );
                Logger.info("Budgets in folder: " + budgets);

                for (BudgetFile budget : budgets) {

                    String lowerKey = budget.getFile().getPath().toLowerCase(Locale.US);
                    boolean newBudget = keysInOrder.add(lowerKey);
                    if (newBudget) {

                        pathsByLcKey.put(lowerKey, budget);
                    }
                }

            }
            catch (com.dropbox.core.InvalidAccessTokenException unlink) {

                // propagate specific exceptions so they can be handled
                Logger.error("Dropbox account unlinked", unlink);
                throw unlink;
            }
            catch (Exception ex) {

                // A failure in one folder skips only that folder, and the loop goes on with the
                // rest.
                Logger.error("Error looking for budgets", ex);
            }

        }

        // collect the budgets in key order
        for (String filePath : keysInOrder) {

            allBudgets.add(pathsByLcKey.get(filePath));
        }

        BudgetFile[] budgetsArray = allBudgets.toArray(new BudgetFile[allBudgets.size()]);
        Logger.info("allBudgets: " + Arrays.toString(budgetsArray));
        return budgetsArray;

    }

    /**
     * Gson target for the settings file. Field names must match the JSON keys, and both File
     * fields go through FileDeserializer.
     */
    private class BudgetSettings {

        private VersionNumber formatVersion;

        private File relativeDefaultBudgetsFolder;
        private File relativeKnownBudgets[];
    }

}
