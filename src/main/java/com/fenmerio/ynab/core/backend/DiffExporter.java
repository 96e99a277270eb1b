/*
 * Collects every locally changed budget row (synced = 0) from the payee, transaction, scheduled
 * transaction and payee location tables, turns each into a SyncEntity, and publishes them as one
 * pretty-printed JSON .ydiff file in this device's cloud folder. The private read helpers map
 * nullable cursor columns to Java values, the load methods run the queries and assemble entities,
 * and the nested serializer picks which fields each entity type writes. exportDiff drives
 * everything: it snapshots changes and version data in one database transaction, uploads the file
 * and device metadata, and only then, in a second transaction, records the synced version and sets
 * the rows' synced flags.
 */
package com.fenmerio.ynab.core.backend;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.fenmerio.ynab.core.app.BudgetApplication;
import com.fenmerio.ynab.core.backend.BudgetImporter.BudgetDocument;
import com.fenmerio.ynab.core.backend.BudgetImporter.SyncEntity;
import com.fenmerio.ynab.core.cloud.CloudBudget;
import com.fenmerio.ynab.core.cloud.CloudException;
import com.fenmerio.ynab.core.cloud.CloudFileStore;
import com.fenmerio.ynab.core.cloud.BudgetLister;
import com.fenmerio.ynab.core.cloud.DeviceMetadata;
import com.fenmerio.ynab.core.cloud.DropboxBudget;
import com.fenmerio.ynab.core.cloud.Knowledge;
import com.fenmerio.ynab.core.cloud.SyncVersionStore;
import com.fenmerio.ynab.core.cloud.VersionVectorStore;
import com.fenmerio.ynab.core.database.BudgetDatabase;
import com.fenmerio.ynab.core.database.ClearedStatus;
import com.fenmerio.ynab.core.util.Clock;
import com.fenmerio.ynab.core.util.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DiffExporter {
    /**
     * Supplies the budget database, the sync version store and the currency formatter used for
     * amounts; set once in the constructor.
     */
    private final DropboxBudget session;

    /**
     * A NULL column yields 0.0 rather than null, so location latitude and longitude are always
     * exported as numbers.
     */
    private double readDouble(Cursor aCursor, int anIndex) {
        double retVal = 0.0;
        if (!aCursor.isNull(anIndex)) {
            retVal = aCursor.getDouble(anIndex);
        }
        return retVal;
    }

    /**
     * Amounts are stored as integer units and rendered as text through the session's currency
     * formatter; a NULL column is formatted as 0 units, so amount is never null in the output.
     */
    private String readAmount(Cursor aCursor, int anIndex) {
        long units = 0;
        if (!aCursor.isNull(anIndex)) {
            units = aCursor.getLong(anIndex);
        }
        return session.createCurrencyFormatter().fromUnits(units).toString();
    }

    private String readString(Cursor aCursor, int anIndex) {
        String retVal = null;
        if (!aCursor.isNull(anIndex)) {
            retVal = aCursor.getString(anIndex);
        }
        return retVal;
    }

    /**
     * Returns null for a NULL column, so the JSON can carry null; otherwise any nonzero value is
     * true, e.g. 1 or 2 gives true and 0 gives false.
     */
    private Boolean readBoolean(Cursor aCursor, int anIndex) {
        Boolean retVal = null;
        if (!aCursor.isNull(anIndex)) {
            retVal = !(aCursor.getInt(anIndex) == 0);
        }
        return retVal;
    }

    private Integer readInteger(Cursor aCursor, int anIndex) {
        Integer retVal = null;
        if (!aCursor.isNull(anIndex)) {
            retVal = aCursor.getInt(anIndex);
        }
        return retVal;
    }

    /**
     * A NULL column defaults to "Uncleared"; otherwise the stored integer code is translated
     * through ClearedStatus.statusToName.
     */
    private String readClearedStatus(Cursor aCursor, int anIndex) {
        String retVal = "Uncleared";
        if (!aCursor.isNull(anIndex)) {
            retVal = ClearedStatus.statusToName.get(aCursor.getInt(anIndex));
        }
        return retVal;
    }

    /**
     * Maps stored codes 1 to 6 to color names, e.g. 3 gives "Yellow"; NULL, 0 or any other code
     * leaves null, which is still written to the JSON as a null flag.
     */
    private String readFlagColor(Cursor aCursor, int anIndex) {
        String retVal = null;
        if (!aCursor.isNull(anIndex)) {
            switch (aCursor.getInt(anIndex)) {
                case 1:
                    retVal = "Red";
                    break;
                case 2:
                    retVal = "Blue";
                    break;
                case 3:
                    retVal = "Yellow";
                    break;
                case 4:
                    retVal = "Green";
                    break;
                case 5:
                    retVal = "Purple";
                    break;
                case 6:
                    retVal = "Orange";
                    break;
            }
        }
        return retVal;
    }

    /**
     * Loads all children of one split transaction from the given table, txnTable or
     * scheduledTxnTable, without filtering on their synced flag, so an exported parent always
     * carries its full set of subtransactions.
     */
    private ArrayList<SyncEntity> loadSubTransactions(BudgetDatabase aDatabase, String aTable,
                                                      long parentId) {
        ArrayList<SyncEntity> transactions = new ArrayList<>();
        // The self-join on parentTxnTable turns the child's numeric parentId into the parent's
        // guid, and the other two joins do the same for category and target account; the column
        // positions must match the indexes read below.
        String query =
                "SELECT DISTINCT " +
                        "  t.guid, " +
                        "  t.amount, " +
                        "  t.memo, " +
                        "  parentTxnTable.guid, " +
                        " categoryTable.guid AS categoryGuid, " +
                        "  t.version, " +
                        "  t.deleted, " +
                        "  t.transferGuid, " +
                        "  targAccountTable.guid AS targAccountGuid " +
                        "FROM " + aTable + " t " +
                        "  LEFT JOIN " + aTable + " AS parentTxnTable " +
                        "  ON t.parentId " +
                        "  = parentTxnTable._id " +
                        "  LEFT JOIN categoryTable " +
                        "               ON t.categoryId " +
                        "= categoryTable._id " +
                        "  LEFT JOIN accountTable AS targAccountTable " +
                        "  ON t.targAccountId " +
                        "= targAccountTable._id " +
                        "WHERE " +
                        "  t.parentId = ?";
        // The parent id is passed as a bind argument, while the table name has to be concatenated
        // into the SQL because SQLite cannot bind identifiers.
        Cursor cursor = aDatabase.getDatabase().rawQuery(query, new String[]{Long.toString(parentId)});
        try {
            while (cursor.moveToNext()) {
                SyncEntity transaction = new SyncEntity();
                transaction.entityId = readString(cursor, 0);
                transaction.entityType = "subTransaction";
                transaction.amount = readAmount(cursor, 1);
                transaction.memo = readString(cursor, 2);
                transaction.parentTransactionId = readString(cursor, 3);
                transaction.categoryId = readString(cursor, 4);
                transaction.entityVersion = readString(cursor, 5);
                transaction.isTombstone = readBoolean(cursor, 6);
                transaction.transferTransactionId = readString(cursor, 7);
                transaction.targetAccountId = readString(cursor, 8);
                transactions.add(transaction);
            }
        } finally {
            cursor.close();
        }
        return transactions;
    }

    /**
     * Column indexes assume the 18-column layout shared by the transaction queries in this class,
     * with scheduled queries appending two more at 18 and 19; index 14, parentId, is not read
     * here.
     */
    private SyncEntity readTransaction(Cursor aCursor, BudgetDatabase aDatabase, String aTable) {
        // Index 15 is this row's own _id, which becomes the parentId filter when its
        // subtransactions are loaded.
        long parentTxnId = aCursor.getLong(15);
        SyncEntity transaction = new SyncEntity();
        transaction.entityType = "transaction";
        transaction.accountId = readString(aCursor, 0);
        transaction.amount = readAmount(aCursor, 1);
        transaction.categoryId = readString(aCursor, 2);
        transaction.checkNumber = readString(aCursor, 3);
        transaction.cleared = readClearedStatus(aCursor, 4);
        transaction.date = readString(aCursor, 5);
        transaction.entityId = readString(aCursor, 6);
        transaction.entityVersion = readString(aCursor, 7);
        transaction.flag = readFlagColor(aCursor, 8);
        transaction.memo = readString(aCursor, 9);
        transaction.payeeId = readString(aCursor, 10);
        transaction.transferTransactionId = readString(aCursor, 11);
        transaction.targetAccountId = readString(aCursor, 12);
        transaction.isTombstone = readBoolean(aCursor, 13);
        transaction.accepted = readBoolean(aCursor, 16);
        transaction.dateEnteredFromSchedule = readString(aCursor, 17);
        // Each call runs one extra query, so mapping N transactions issues N subtransaction
        // queries.
        transaction.subTransactions = loadSubTransactions(aDatabase, aTable, parentTxnId)
                .toArray(new SyncEntity[0]);
        return transaction;
    }

    /**
     * Results are keyed by guid, so a parent that is itself unsynced and also has changed
     * children, or that has several changed children, is exported only once; the returned order
     * follows the HashMap, not the table.
     */
    private Collection<SyncEntity> loadUnsyncedTransactions(BudgetDatabase aDatabase) {
        Map<String, SyncEntity> result = new HashMap<>();
        // This column order defines the indexes readTransaction uses; adding or moving a column
        // means updating those indexes as well.
        Cursor cursor = aDatabase.getDatabase().rawQuery(
                "SELECT DISTINCT " +
                        "  accountTable.guid AS accountGuid, " +
                        "  t.amount, " +
                        "  categoryTable.guid AS categoryGuid, " +
                        "  t.checkNo, " +
                        "  t.cleared, " +
                        "  t.date, " +
                        "  t.guid, " +
                        "  t.version, " +
                        "  t.flag, " +
                        "  t.memo, " +
                        "  payeeTable.guid AS payeeGuid, " +
                        "  t.transferGuid, " +
                        "  targAccountTable.guid AS targAccountGuid, " +
                        "  t.deleted, " +
                        "  t.parentId, " +
                        "  t._id, " +
                        "  t.accepted, " +
                        "  t.dateEnteredFromSchedule " +
                        "FROM txnTable t " +
                        "  LEFT JOIN accountTable " +
                        "                       ON t.accountId " +
                        "                      = accountTable._id " +
                        "  LEFT JOIN payeeTable " +
                        "                         ON t.payeeId " +
                        "                        = payeeTable._id " +
                        "  LEFT JOIN accountTable AS targAccountTable " +
                        "  ON t.targAccountId " +
                        "                  = targAccountTable._id " +
                        "  LEFT JOIN categoryTable " +
                        "                      ON t.categoryId " +
                        "                     = categoryTable._id " +
                        "WHERE t.synced = 0", null);
        try {
            while (cursor.moveToNext()) {
                // Index 14 is parentId; a positive value marks the row as a subtransaction rather
                // than a top-level transaction.
                long parentId = cursor.getLong(14);
                if (parentId > 0) {
                    // A changed subtransaction is exported through its parent transaction
                    Cursor parentCursor = aDatabase.getDatabase().rawQuery(
                            "SELECT DISTINCT " +
                                    "  accountTable.guid AS accountGuid, " +
                                    "  t.amount, " +
                                    "  categoryTable.guid AS categoryGuid, " +
                                    "  t.checkNo, " +
                                    "  t.cleared, " +
                                    "  t.date, " +
                                    "  t.guid, " +
                                    "  t.version, " +
                                    "  t.flag, " +
                                    "  t.memo, " +
                                    "  payeeTable.guid AS payeeGuid, " +
                                    "  t.transferGuid, " +
                                    "  targAccountTable.guid AS targAccountGuid, " +
                                    "  t.deleted, " +
                                    "  t.parentId, " +
                                    "  t._id, " +
                                    "  t.accepted, " +
                                    "  t.dateEnteredFromSchedule " +
                                    "FROM txnTable t " +
                                    "  LEFT JOIN accountTable " +
                                    "                       ON t.accountId " +
                                    "                      = accountTable._id " +
                                    "  LEFT JOIN payeeTable " +
                                    "                         ON t.payeeId " +
                                    "                        = payeeTable._id " +
                                    "  LEFT JOIN accountTable AS targAccountTable " +
                                    "  ON t.targAccountId " +
                                    "                  = targAccountTable._id " +
                                    "  LEFT JOIN categoryTable " +
                                    "                      ON t.categoryId " +
                                    "                     = categoryTable._id " +
                                    "WHERE t._id = ?", new String[]{Long.toString(parentId)});
                    try {
                        // If the parent row is missing, the changed child is only logged; it is
                        // not part of doc.items or of any exported split, so markSynced leaves it
                        // unsynced.
                        if (parentCursor.moveToFirst()) {
                            // The parent is read with the same column layout, so readTransaction
                            // also reloads all of its subtransactions, including the changed one.
                            SyncEntity parentEntity = readTransaction(parentCursor, aDatabase, "txnTable");
                            result.put(parentEntity.entityId, parentEntity);
                        } else {
                            Logger.error("Parent transaction not found");
                        }
                    } finally {
                        parentCursor.close();
                    }
                } else {
                    SyncEntity entity = readTransaction(cursor, aDatabase, "txnTable");
                    result.put(entity.entityId, entity);
                }
            }
        } finally {
            cursor.close();
        }
        return result.values();
    }

    /**
     * Reuses the transaction mapping, so subtransactions are read from scheduledTxnTable, then
     * relabels the type and adds the two schedule-only columns at indexes 18 and 19.
     */
    private SyncEntity readScheduledTransaction(Cursor aCursor, BudgetDatabase aDatabase) {
        SyncEntity transaction = readTransaction(aCursor, aDatabase, "scheduledTxnTable");
        transaction.entityType = "scheduledTransaction";
        transaction.twiceAMonthStartDay = readInteger(aCursor, 18);
        transaction.frequency = readString(aCursor, 19);
        return transaction;
    }

    /**
     * Uses the same guid-keyed de-duplication as transactions, but parentId is not inspected here,
     * so each unsynced row becomes its own top-level scheduled transaction.
     */
    private Collection<SyncEntity> loadUnsyncedScheduledTransactions(BudgetDatabase aDatabase) {
        Map<String, SyncEntity> result = new HashMap<>();
        Cursor cursor = aDatabase.getDatabase().rawQuery(
                "SELECT DISTINCT " +
                        "  accountTable.guid AS accountGuid, " +
                        "  t.amount, " +
                        "  categoryTable.guid AS categoryGuid, " +
                        "  t.checkNo, " +
                        "  t.cleared, " +
                        "  t.date, " +
                        "  t.guid, " +
                        "  t.version, " +
                        "  t.flag, " +
                        "  t.memo, " +
                        "  payeeTable.guid AS payeeGuid, " +
                        "  t.transferGuid, " +
                        "  targAccountTable.guid AS targAccountGuid, " +
                        "  t.deleted, " +
                        "  t.parentId, " +
                        "  t._id, " +
                        "  t.accepted, " +
                        "  t.dateEnteredFromSchedule, " +
                        "  t.twiceAMonthStartDay, " +
                        " t.frequency " +
                        "FROM scheduledTxnTable t " +
                        "  LEFT JOIN accountTable " +
                        "                       ON t.accountId " +
                        "                      = accountTable._id " +
                        "  LEFT JOIN payeeTable " +
                        "                         ON t.payeeId " +
                        "                        = payeeTable._id " +
                        "  LEFT JOIN accountTable AS targAccountTable " +
                        "  ON t.targAccountId " +
                        "                  = targAccountTable._id " +
                        "  LEFT JOIN categoryTable " +
                        "                      ON t.categoryId " +
                        "                     = categoryTable._id " +
                        "WHERE t.synced = 0", null);
        try {
            while (cursor.moveToNext()) {
                SyncEntity entity = readScheduledTransaction(cursor, aDatabase);
                result.put(entity.entityId, entity);
            }
        } finally {
            cursor.close();
        }
        return result.values();
    }

    private ArrayList<SyncEntity> loadUnsyncedLocations(BudgetDatabase aDatabase) {
        ArrayList<SyncEntity> list = new ArrayList<>();
        // Builds a SELECT DISTINCT over payeeLocationsTable; unlike the other loaders, the payee
        // guid and madeWithKnowledge are read straight from the table without a join.
        String sql = SQLiteQueryBuilder.buildQueryString(true,
                "payeeLocationsTable",
                new String[]{"guid", "version", "deleted",
                        "lat", "lng", "madeWithKnowledge", "payeeGuid"},
                "synced = 0", null, null, null, null);
        Cursor cursor = aDatabase.getDatabase().rawQuery(sql, null);
        while (cursor.moveToNext()) {
            SyncEntity entity = new SyncEntity();
            entity.entityId = readString(cursor, 0);
            entity.entityVersion = readString(cursor, 1);
            entity.isTombstone = readBoolean(cursor, 2);
            entity.latitude = readDouble(cursor, 3);
            entity.longitude = readDouble(cursor, 4);
            entity.madeWithKnowledge = readString(cursor, 5);
            entity.parentPayeeId = readString(cursor, 6);
            entity.entityType = "location";
            list.add(entity);
        }
        cursor.close();
        return list;
    }

    //  Unsynced payees
    private ArrayList<SyncEntity> loadUnsyncedPayees(BudgetDatabase aDatabase) {
        Cursor cursor = null;
        ArrayList<SyncEntity> list = new ArrayList<>();
        try {
            cursor = aDatabase.getDatabase().rawQuery(
                    "SELECT DISTINCT " +
                            "  p.name, " +
                            "  p.version, " +
                            "  p.guid " +
                            "FROM " +
                            "  payeeTable p " +
                            "WHERE " +
                            "  p.synced = 0", null);

            while (cursor.moveToNext()) {
                SyncEntity payee = new SyncEntity();
                payee.name = readString(cursor, 0);
                payee.entityVersion = readString(cursor, 1);
                payee.entityId = readString(cursor, 2);
                // Only name, version and guid come from the row; every exported payee is sent with
                // no target account and enabled set to true.
                payee.targetAccountId = null;
                payee.enabled = true;
                payee.entityType = "payee";
                list.add(payee);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    // Find all unsynced entities
    private SyncEntity[] loadAllChanges(BudgetDatabase aDatabase) {
        // Items appear in the diff in this order: payees, then transactions, scheduled
        // transactions and locations.
        ArrayList<SyncEntity> changes = loadUnsyncedPayees(aDatabase);
        changes.addAll(loadUnsyncedTransactions(aDatabase));
        changes.addAll(loadUnsyncedScheduledTransactions(aDatabase));
        changes.addAll(loadUnsyncedLocations(aDatabase));
        return changes.toArray(new SyncEntity[0]);
    }

    /**
     * Sets synced = 1 by guid in the table registered for each entity's type in
     * BudgetImporter.tablesByEntityType; subtransactions are updated in their parent's table,
     * since their own type is never looked up.
     */
    private void markSynced(BudgetDatabase aDatabase, SyncEntity[] anEntities) {
        SQLiteDatabase db = aDatabase.getDatabase();
        ContentValues cv = new ContentValues();
        cv.put("synced", 1);
        for (SyncEntity e : anEntities) {
            String table = BudgetImporter.tablesByEntityType.get(e.entityType).getTableName();
            db.update(table, cv, "guid = ?", new String[]{e.entityId});
            if (e.subTransactions != null) {
                for (SyncEntity t : e.subTransactions) {
                    db.update(table, cv, "guid = ?", new String[]{t.entityId});
                }
            }
        }
    }

    public DiffExporter(DropboxBudget aSession) {
        session = aSession;
    }

    /**
     * Throws IllegalStateException, before anything is uploaded, when the version store's current
     * version disagrees with this device's entry in the stored version vector.
     */
    public void exportDiff(Context aContext) throws com.dropbox.core.DbxException, CloudException, IOException {
        Logger.debug("Diff export");
        BudgetLister cloudStorage = BudgetApplication.getCloudStorage();
        BudgetDocument doc = new BudgetDocument();
        SyncVersionStore versionStore = session.getCloudSync();
        BudgetDatabase budgetDatabase = session.getBudgetData();
        // Reading the changes, the current version and the knowledge vector inside one transaction
        // makes the item list and the version numbers describe the same database state.
        budgetDatabase.getDatabase().beginTransaction();
        int version;
        Knowledge knowledge;
        try {
            doc.items = loadAllChanges(budgetDatabase);
            version = versionStore.getVersion();
            knowledge = VersionVectorStore.loadVersionVector(budgetDatabase);
            Logger.debug("Current version " + version + ", System knowledge <" + knowledge + ">");
            Logger.debug("Last synced version " + versionStore.getSyncId());
            budgetDatabase.getDatabase().setTransactionSuccessful();
        } finally {
            budgetDatabase.getDatabase().endTransaction();
        }

        // With no changed rows nothing is uploaded and no version is advanced.
        if (doc.items.length > 0) {
            CloudBudget cloudBudget = CloudBudget.restoreBudget(aContext, cloudStorage, session);
            DeviceMetadata device = cloudBudget.getDevice();
            // Cross-checks the device's own version against its slot in the knowledge vector; for
            // example, a current version of 12 with a vector entry of 11 for this device aborts
            // the export.
            int oursFromKnowledge = knowledge.getVersion(device.getShortDeviceId());
            if (version != oursFromKnowledge) {
                throw new IllegalStateException("Current version " + version + ", version from system knowledge " + oursFromKnowledge);
            }
            // publishTime is a human-readable long date and time in the default locale, taken from
            // the alarm scheduler's clock.
            doc.publishTime = DateFormat.getDateTimeInstance(
                    DateFormat.LONG,
                    DateFormat.LONG).format(Clock.toDate(BudgetApplication.getAlarmScheduler().getCurrentMillis()));
            doc.dataVersion = "4.2";
            doc.shortDeviceId = device.getShortDeviceId();
            doc.deviceGUID = device.getDeviceGuid();
            doc.budgetDataGUID = cloudBudget.getDataFolderName();
            // endVersion is rendered to text before putVersion is called on the same Knowledge
            // object, so it fixes the vector as loaded; startVersion is that vector with this
            // device's entry set to the last synced version, i.e. what a reader must already hold
            // to apply this diff.
            doc.endVersion = knowledge.toString();
            doc.startVersion = knowledge.
                    putVersion(device.getShortDeviceId(),
                            versionStore.getLastSyncedVersion()).
                    toString();
            // serializeNulls keeps null fields in the JSON, and every SyncEntity in the document
            // goes through EntityJsonSerializer.
            String jsonText = new GsonBuilder().serializeNulls().setPrettyPrinting().registerTypeAdapter(BudgetImporter.SyncEntity.class, new EntityJsonSerializer()).create()
                    .toJson(doc);

            // The name is the start vector, an underscore, then "<shortDeviceId>-<current
            // version>", e.g. device "A" at version 12 gives "A-12"; DiffImporter splits the
            // stripped name on the underscore and expects exactly two parts, and it parses each
            // half as knowledge.
            String fileName = doc.startVersion + "_" + device.getShortDeviceId() + "-" + versionStore.getVersion() + ".ydiff";
            // The device metadata gets the knowledge but is saved to cloud storage only after the
            // diff file has been written.
            device.setKnowledge(knowledge);
            Logger.verbose("Exported JSON data: " + jsonText);
            CloudFileStore fileStore = BudgetApplication.getCloudStorage().getClient();
            fileStore.writeText(new File(device.getDeviceFolder(), fileName), jsonText);
            device.save(fileStore);

            // This bookkeeping runs only after the file and metadata writes have returned; if
            // either throws, lastSyncedVersion and the synced flags are unchanged and the same
            // rows are exported again next time.
            budgetDatabase.getDatabase().beginTransaction();
            try {
                // Both values are set to the version captured in the first transaction, not
                // re-read from versionStore.
                versionStore.setLastSyncedVersion(version);
                // Both values take the version captured before the upload, even though the version
                // store is read again for the file name in between.
                versionStore.setLastPublishedKnowledge(version);
                Logger.debug("Exported device knowledge " + version);
                markSynced(budgetDatabase, doc.items);
                budgetDatabase.getDatabase().setTransactionSuccessful();
            } finally {
                budgetDatabase.getDatabase().endTransaction();
            }
            budgetDatabase.notifyChanged();
        } else {
            Logger.debug("Nothing to export");
        }
    }

    /**
     * Writes only the fields that matter for each entity type instead of reflecting over all
     * SyncEntity fields, so fields belonging to other entity types never appear.
     */
    private class EntityJsonSerializer implements JsonSerializer<SyncEntity> {
        @Override
        public JsonElement serialize(SyncEntity src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject object = new JsonObject();
            object.addProperty("entityId", src.entityId);
            object.addProperty("entityType", src.entityType);
            object.addProperty("entityVersion", src.entityVersion);
            object.addProperty("madeWithKnowledge", src.madeWithKnowledge);

            // Transactions and scheduled transactions share the core set; accepted and
            // dateEnteredFromSchedule are written only for plain transactions, and the schedule
            // fields only for scheduled ones.
            if (src.entityType.equals("transaction") || src.entityType.equals("scheduledTransaction")) {
                object.addProperty("accountId", src.accountId);
                object.addProperty("amount", src.amount);
                object.addProperty("categoryId", src.categoryId);
                object.addProperty("checkNumber", src.checkNumber);
                object.addProperty("cleared", src.cleared);
                object.addProperty("date", src.date);
                object.addProperty("flag", src.flag);
                object.addProperty("isTombstone", src.isTombstone);
                object.addProperty("memo", src.memo);
                object.addProperty("payeeId", src.payeeId);
                object.addProperty("targetAccountId", src.targetAccountId);
                object.addProperty("transferTransactionId", src.transferTransactionId);
                if (src.entityType.equals("transaction")) {
                    object.addProperty("accepted", src.accepted);
                    object.addProperty("dateEnteredFromSchedule", src.dateEnteredFromSchedule);
                }
                if (src.entityType.equals("scheduledTransaction")) {
                    object.addProperty("twiceAMonthStartDay", src.twiceAMonthStartDay);
                    object.addProperty("frequency", src.frequency);
                }
                // Subtransactions are built by hand with a fixed subset of fields; an empty or
                // null split list is left out entirely rather than written as an empty array.
                if (src.subTransactions != null && src.subTransactions.length > 0) {
                    JsonArray subTransactions = new JsonArray();
                    for (SyncEntity t : src.subTransactions) {
                        JsonObject subTran = new JsonObject();
                        subTran.addProperty("entityId", t.entityId);
                        subTran.addProperty("entityType", t.entityType);
                        subTran.addProperty("entityVersion", t.entityVersion);
                        subTran.addProperty("madeWithKnowledge", t.madeWithKnowledge);
                        subTran.addProperty("amount", t.amount);
                        subTran.addProperty("categoryId", t.categoryId);
                        subTran.addProperty("isTombstone", t.isTombstone);
                        subTran.addProperty("memo", t.memo);
                        subTran.addProperty("parentTransactionId", t.parentTransactionId);
                        subTran.addProperty("targetAccountId", t.targetAccountId);
                        subTran.addProperty("transferTransactionId", t.transferTransactionId);
                        subTransactions.add(subTran);
                    }
                    object.add("subTransactions", subTransactions);
                }
            } else if (src.entityType.equals("payee")) {
                object.addProperty("name", src.name);
                object.addProperty("enabled", src.enabled);
            } else if (src.entityType.equals("location")) {
                object.addProperty("isTombstone", src.isTombstone);
                object.addProperty("latitude", src.latitude);
                object.addProperty("longitude", src.longitude);
                object.addProperty("parentPayeeId", src.parentPayeeId);
            }
            return object;
        }
    }
}
