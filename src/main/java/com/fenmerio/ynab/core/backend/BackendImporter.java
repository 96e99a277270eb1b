/*
 * Replaces a budget's local data with the contents of an imported export, parsed as XML or JSON
 * according to the chosen import type. importData runs inside the caller's database transaction:
 * it saves payee locations from the current tables, wipes everything except key-value data, seeds
 * default categories, runs the matching parser, records the sync version for syncKey, then
 * re-inserts the saved locations against payees found by name. The resolved import type is stored
 * in app preferences so the next import can decide whether to carry locations over. importStream
 * decodes a byte stream as UTF-8 and hands it to importData.
 */
package com.fenmerio.ynab.core.backend;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenmerio.ynab.core.cloud.CloudException;
import com.fenmerio.ynab.core.database.BudgetDatabase;
import com.fenmerio.ynab.core.database.CategoryTable;
import com.fenmerio.ynab.core.database.PayeeTable;
import com.fenmerio.ynab.core.util.Logger;
import com.fenmerio.ynab.core.util.TextUtils2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class BackendImporter {
    private final Context context;
    private final ImportType importType;
    private final String syncKey;
    private final int syncMode;

    public enum ImportType {
        TYPE_XML_YNAB_3,
        TYPE_JSON_YNAB_4
    }

    public BackendImporter(final Context context, final ImportType importType, final int syncMode, final String syncKey) {
        this.context = context;
        this.importType = importType;
        this.syncKey = syncKey;
        this.syncMode = syncMode;
    }

    /**
     * Maps sync mode and import type to the number stored as lastImportType: mode 2 gives 0
     * whatever the type, and mode 1 gives 1 for JSON and 2 for XML, so syncMode 1 with
     * TYPE_XML_YNAB_3 yields 2. Any other mode throws, and because importData calls this before
     * the reset, a bad mode fails before any data is removed.
     */
    private int resolveImportType(final int syncMode, final ImportType importType) {
        final int type;

        if (syncMode == 2) {
            type = 0;
        } else if (syncMode == 1) {
            if (importType != ImportType.TYPE_JSON_YNAB_4) {
                type = 2;
            } else {
                type = 1;
            }
        } else {
            throw new IllegalStateException("Importing with unknown sync mode");
        }

        return type;
    }

    /**
     * Keeps a payee location in memory across the reset, keyed by payee name rather than GUID so
     * it can be matched to the payees the parser creates.
     */
    private class PayeeLocation {
        private final String name;
        private final double latitude;
        private final double longitude;

        public PayeeLocation(final String name, final double latitude, final double longitude) {
            this.name = name;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    /**
     * The inner join means payees without a location contribute nothing, and a payee with several
     * locations yields one entry for each.
     */
    private List<PayeeLocation> loadPayeeLocations(final SQLiteDatabase db) {
        final List<PayeeLocation> payeeLocations = new ArrayList<>();
        final String locationQuery = "SELECT name, lat, lng FROM payeeTable INNER JOIN payeeLocationsTable ON payeeTable.guid = payeeLocationsTable.payeeGuid";
        final Cursor payeeLocationCursor = db.rawQuery(locationQuery, null);
        while (payeeLocationCursor.moveToNext()) {
            final PayeeLocation payeeLocation = new PayeeLocation(payeeLocationCursor.getString(0), payeeLocationCursor.getDouble(1), payeeLocationCursor.getDouble(2));
            payeeLocations.add(payeeLocation);
            Logger.verbose("Saving payee location: " + payeeLocationCursor.getString(0) + "," + payeeLocationCursor.getDouble(1) + "," + payeeLocationCursor.getDouble(2));
        }
        payeeLocationCursor.close();
        return payeeLocations;
    }

    /**
     * Each saved location is matched to a payee by name in the newly parsed data. On a match, a
     * new unsynced location row is inserted with a device-generated GUID and the next device
     * version id. Locations whose payee no longer exists are dropped.
     */
    private static final void applyPayeeLocations(final BudgetBase budgetBase, final List<PayeeLocation> payeeLocations) {
        for (final PayeeLocation payeeLocation : payeeLocations) {
            Logger.verbose("Fixing up payee: '" + payeeLocation.name + "'");
            final String guid = PayeeTable.findPayeeGuid(budgetBase.getDatabase(), payeeLocation.name);
            if (guid != null) {
                Logger.verbose("Payee GUID found:" + guid);
                final com.fenmerio.ynab.core.database.PayeeLocation location = new com.fenmerio.ynab.core.database.PayeeLocation();
                location.setLat(payeeLocation.latitude);
                location.setLng(payeeLocation.longitude);
                location.setPayeeGuid(guid);
                location.setSynced(false);
                location.setGuid(budgetBase.getCloudSync().generateDeviceId());
                location.setVersion(budgetBase.getCloudSync().nextDeviceVersionId());
                location.insert(budgetBase.getBudgetData());
            } else {
                Logger.verbose("No GUID for payee");
            }
        }
    }

    public void importData(final BudgetBase budgetBase, final Reader input) throws CloudException, IOException, ParserConfigurationException, SAXException {
        final BudgetDatabase target = budgetBase.getBudgetData();
        // The reset and every insert below rely on running inside the caller's transaction.
        target.checkInTransaction();
        // -1 means no import has been recorded yet.
        final int lastImportType = AppPrefs.INSTANCE.getPrefs().getInt("lastImportType", -1);
        final int newImportType = resolveImportType(syncMode, this.importType);

        Logger.debug("Old import type: " + lastImportType);
        Logger.debug("New import type: " + newImportType);

        List<PayeeLocation> payeeLocations = null;
        // Locations are read before resetAllExceptKeyValue and reapplied after parsing. They are
        // skipped only when the last stored type was 0; a first import (-1) still reads them.
        if (lastImportType != 0) {
            payeeLocations = loadPayeeLocations(target.getDatabase());
        }

        target.resetAllExceptKeyValue();

        final ContentParser parser;

        // The parser is chosen from the import type alone; sync mode only affects the stored type
        // number.
        switch (this.importType) {
            case TYPE_XML_YNAB_3:
                parser = new BudgetXmlImporter(context, budgetBase);
                break;
            case TYPE_JSON_YNAB_4:
                parser = new BudgetImporter(context, budgetBase);
                break;
            default:
                throw new IllegalStateException("Unknown parser type");
        }

        // Default categories and parsed data are written between setDeviceVersion and importVersion for
        // syncKey.
        budgetBase.getCloudSync().setDeviceVersion(syncKey, 0);

        CategoryTable.getInstance().createDefaultCategories(target);

        // Run the parser
        parser.parse(input);

        // Runs only after parsing has finished without throwing.
        budgetBase.getCloudSync().importVersion(syncKey);

        // Null when the previous import type was 0, in which case no locations are restored.
        if (payeeLocations != null) {
            applyPayeeLocations(budgetBase, payeeLocations);
        }

        // Reached only when every step succeeded, so an exception leaves the previous stored type
        // unchanged.
        AppPrefs.INSTANCE.setInt("lastImportType", newImportType);
    }

    public void importStream(final BudgetBase budgetBase, final InputStream input) throws CloudException, IOException, ParserConfigurationException, SAXException {
        // Bytes are decoded as UTF-8 and buffered before parsing, whichever parser is used.
        importData(budgetBase, new BufferedReader(new InputStreamReader(input, TextUtils2.UTF8)));
    }
}
