/*
 * Loads budget data in JSON form into the SQLite budget database, either from a full document
 * through parse or from a diff document through importDiffBudget. parse walks the top-level object
 * one key at a time and sends each known section to an importer that streams the array elements
 * with Gson; unknown keys are skipped. importDiffBudget reads the whole document, checks its start
 * knowledge against the stored version vector, merges the end knowledge, then asks
 * ConflictResolver about each item before dispatching it by entityType. Both paths share reusable
 * writer objects that are cleared before each record, and the currentDiff field, which is null
 * during a full parse so that sub-transactions are not filtered. Both paths end by converting
 * every imported amount.
 */
package com.fenmerio.ynab.core.backend;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.fenmerio.ynab.core.cloud.CloudException;
import com.fenmerio.ynab.core.cloud.Knowledge;
import com.fenmerio.ynab.core.cloud.SyncVersionStore;
import com.fenmerio.ynab.core.cloud.VersionCompatibilityChecker;
import com.fenmerio.ynab.core.cloud.VersionNumber;
import com.fenmerio.ynab.core.cloud.VersionVectorStore;
import com.fenmerio.ynab.core.database.AccountTable;
import com.fenmerio.ynab.core.database.AccountValues;
import com.fenmerio.ynab.core.database.PayeeValues;
import com.fenmerio.ynab.core.database.BudgetDatabase;
import com.fenmerio.ynab.core.database.CategoryTable;
import com.fenmerio.ynab.core.database.ImportedAmountMigration;
import com.fenmerio.ynab.core.database.MasterCategoryTable;
import com.fenmerio.ynab.core.database.MonthlyBudgetTable;
import com.fenmerio.ynab.core.database.MonthlyBudgetValues;
import com.fenmerio.ynab.core.database.MasterCategoryValues;
import com.fenmerio.ynab.core.database.PayeeLocation;
import com.fenmerio.ynab.core.database.PayeeLocationsTable;
import com.fenmerio.ynab.core.database.PayeeTable;
import com.fenmerio.ynab.core.database.RecordBase;
import com.fenmerio.ynab.core.database.ScheduledTxnTable;
import com.fenmerio.ynab.core.database.ScheduledTxnValues;
import com.fenmerio.ynab.core.database.SyncableRecord;
import com.fenmerio.ynab.core.database.Table;
import com.fenmerio.ynab.core.database.TransactionValues;
import com.fenmerio.ynab.core.database.TxnTable;
import com.fenmerio.ynab.core.util.Logger;

import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Imports the JSON YNAB4 budget file into SQLite */
public class BudgetImporter implements ContentParser {
    /**
     * Includes the runtime simple class name and is handed to the version checker for its
     * messages.
     */
    private final String logTag = "YNAB " + getClass().getSimpleName();
    /**
     * Accepts data versions from "4.0" to "4.2". In parse the check runs only when the
     * fileMetaData key is reached, so any sections that come before that key in the stream have
     * already been written.
     */
    private final VersionCompatibilityChecker versionChecker =
            new VersionCompatibilityChecker("4.0", "4.2", logTag);
    private final BudgetBase budgetSession;
    private final BudgetDatabase budgetDatabase;
    private final Gson gson;

    /**
     * One instance of each writer serves every record of its kind; each import method calls
     * clear() first so fields from the previous entity do not carry over.
     */
    private final MasterCategoryValues masterCategoryWriter = new MasterCategoryValues();
    private final AccountValues accountWriter = new AccountValues();
    private final MonthlyBudgetValues monthlyBudgetWriter = new MonthlyBudgetValues();
    private final CategoryTable.CategoryValues categoryWriter = new CategoryTable.CategoryValues();
    private final TransactionValues transactionWriter = new TransactionValues();
    private final ScheduledTxnValues scheduledTransactionWriter = new ScheduledTxnValues();

    private final PayeeValues payeeWriter = new PayeeValues();
    private final PayeeLocation locationWriter = new PayeeLocation();

    /**
     * Decides, for a single incoming synced entity, whether it should overwrite the stored row
     * with the same guid, by comparing version knowledge from both sides.
     */
    private static class ConflictResolver {
        private final String logTag = "YNAB " + getClass().getSimpleName();
        private final BudgetDatabase database;

        private ConflictResolver(BudgetDatabase database) {
            this.database = database;
        }

        /**
         * Returns null for any entityType that is not in tablesByEntityType, and importDiffBudget
         * treats that as a non-database item.
         */
        private Table tableFor(SyncEntity entity) {
            return tablesByEntityType.get(entity.entityType);
        }

        /**
         * Reads the stored row by guid. If there is no row, or its version is null, the entity is
         * imported. Otherwise, if our made-with knowledge dominates the incoming version, the
         * entity is skipped. If the incoming made-with knowledge dominates our version, it is
         * imported. If neither dominates, it is a conflict: an entity resolved on both sides is
         * settled by its data-version key, and any other conflict is skipped. These tests are
         * checked in that order.
         */
        private boolean shouldImport(DiffKnowledge diff, SyncEntity entity, Table table) throws CloudException {
            SQLiteDatabase db = database.getDatabase();
            Cursor cursor = db.rawQuery("SELECT _id,version,madeWithKnowledge,resolvedConflict FROM " + table.getTableName() + " WHERE guid =?",
                    new String[]{entity.entityId});
            // Stays -1 when no row matches, but it is only used in the branch that needs a stored
            // version, and that branch means a row was found.
            long id = -1;
            Knowledge ourVersion = null, ourMadeWith = null;
            String ourDataVersion = null;
            boolean isOurResolution = false;

            try {
                if (cursor.moveToFirst()) {
                    id = cursor.getLong(0);
                    if (!cursor.isNull(1)) {
                        ourVersion = new Knowledge(cursor.getString(1));
                        // Keeps the part of the version before the first "-": "X-5" gives "X".
                        // This key is the tie-breaker for resolved-conflict clashes.
                        ourDataVersion = cursor.getString(1).split("-")[0];
                    }
                    if (!cursor.isNull(2)) {
                        ourMadeWith = new Knowledge(cursor.getString(2));
                    }
                    if (!cursor.isNull(3)) {
                        // The resolvedConflict column is an integer, and only the value 1 counts
                        // as true.
                        isOurResolution = cursor.getInt(3) == 1;
                    }
                }
            } finally {
                cursor.close();
            }

            boolean result = false;

            if (ourVersion != null) {
                Logger.verbose("Entity " + entity.entityId + " already known with version " + ourVersion +
                        ", incoming version " + entity.entityVersion);
                // Records whether ourMadeWith came from the diff rather than from the row, so that
                // a conflict can store it on the row afterwards.
                boolean ourMadeWithFabricated = false;

                if (ourMadeWith == null) {
                    // A row without made-with knowledge falls back to the version vector loaded
                    // when the diff started.
                    ourMadeWith = diff.currentKnowledge;
                    ourMadeWithFabricated = true;
                    Logger.verbose("Fabricated made-with knowledge: " + ourMadeWith);
                } else {
                    Logger.verbose("Existing made-with knowledge: " + ourMadeWith);
                }

                Knowledge incomingVersion = new Knowledge(entity.entityVersion);
                // An incoming entity without made-with knowledge is taken to know everything up to
                // the diff's end knowledge.
                Knowledge incomingMadeWith = (entity.madeWithKnowledge != null) ? new Knowledge(entity.madeWithKnowledge) : diff.endKnowledge;

                if (ourMadeWith.dominates(incomingVersion)) {
                    Logger.verbose("We already know incoming version (no conflict) - ignoring");
                } else if (incomingMadeWith.dominates(ourVersion)) {
                    Logger.verbose("Incoming entity already knows about our version (no conflict) - importing");
                    result = true;
                } else {
                    Logger.warn("Neither version dominates (CONFLICT) - ignoring");

                    // Only when our row and the incoming entity are both marked as resolved
                    // conflicts does a data-version comparison pick a winner; every other conflict
                    // returns false.
                    if (isOurResolution && Boolean.TRUE.equals(entity.isResolvedConflict)) {
                        Logger.verbose("Resolved conflict clash");

                        String incomingDataVersion = entity.entityVersion.split("-")[0];

                        // Our row is kept only when its key compares strictly lower; equal keys
                        // let the incoming entity win.
                        if (new Knowledge.KeyLengthComparator().compareKeys(ourDataVersion, incomingDataVersion) < 0) {
                            Logger.verbose("Ours wins");
                            result = false;
                        } else {
                            Logger.verbose("Incoming wins");
                            result = true;
                        }
                    } else if (ourMadeWithFabricated) {
                        // We need to make ourMadeWith real, but not import the entity
                        Logger.verbose("Storing made-with knowledge for this entity");
                        // Writes only the fabricated made-with knowledge onto the existing row by
                        // id, so later diffs compare against a stored value; the entity itself is
                        // still not imported.
                        SyncableRecord writer = new SyncableRecord(table);
                        writer.setMadeWithKnowledge(ourMadeWith.toString());
                        writer.update(database, id);
                    }
                }
            } else {
                Logger.verbose("Entity " + entity.entityId + " not already known (no conflict) - importing");
                result = true;
            }

            return result;
        }
    }

    /**
     * FULL is used by parse and DIFF by importDiffBudget; it only changes how payee locations are
     * saved.
     */
    private enum ImportMode {
        FULL,
        DIFF,
    }

    private final ConflictResolver conflictResolver;
    /**
     * Null during parse. Set by importDiffBudget, it stays set after that method returns, until
     * the next parse call resets it.
     */
    private DiffKnowledge currentDiff;

    /**
     * Every write goes to the session's budget database, which the conflict resolver also uses.
     */
    public BudgetImporter(Context context, BudgetBase budgetSession) {
        this.budgetSession = budgetSession;
        this.budgetDatabase = budgetSession.getBudgetData();
        gson = new Gson();
        conflictResolver = new ConflictResolver(budgetDatabase);
    }

    /**
     * Splits the trimmed string on "_". "en_US" gives Locale("en","US"). Three parts put the last
     * one in the country position and the middle one in the variant position, so "a_b_c" gives
     * Locale("a","c","b"). Any other count, such as "en" alone, throws IllegalArgumentException,
     * and a null string fails at trim.
     */
    private Locale parseLocale(String localeString) {
        String[] parts = localeString.trim().split("_");

        if (parts.length == 2) {
            return new Locale(parts[0], parts[1]);
        } else if (parts.length == 3) {
            return new Locale(parts[0], parts[2], parts[1]);
        } else {
            throw new IllegalArgumentException("Invalid locale format: " + localeString);
        }
    }

    /**
     * Upserts by guid: findOrCreateByGuid returns the row id for the guid just set by
     * applySyncFields, and update writes the fields into that row. hidden and onBudget are
     * unboxed, so a JSON entity that lacks them throws NullPointerException.
     */
    private void importAccount(SyncEntity entity) {
        this.accountWriter.clear();
        applySyncFields(entity, this.accountWriter);
        this.accountWriter.setName(entity.accountName);
        this.accountWriter.setStartDate(entity.startDate);
        this.accountWriter.setHidden(entity.hidden.booleanValue());
        this.accountWriter.setOnBudget(entity.onBudget.booleanValue());
        this.accountWriter.setSequence(entity.sortableIndex);
        long id = AccountTable.getInstance().findOrCreateByGuid(this.budgetDatabase, this.accountWriter.getGuid());
        this.accountWriter.update(this.budgetDatabase, id);
    }

    /**
     * Each gson.fromJson call consumes exactly one array element from the stream, so the whole
     * array is never held in memory.
     */
    private void importAccounts(JsonReader reader) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            importAccount(this.gson.fromJson(reader, SyncEntity.class));
        }
        reader.endArray();
    }

    /**
     * The master category row is written first, and its nested sub-categories are imported after
     * it; a null subCategories array is treated as empty.
     */
    private void importMasterCategory(SyncEntity entity) {
        this.masterCategoryWriter.clear();
        applySyncFields(entity, this.masterCategoryWriter);
        this.masterCategoryWriter.setName(entity.name);
        this.masterCategoryWriter.setSequence(entity.sortableIndex);
        long id = MasterCategoryTable.getInstance().findOrCreateByGuid(this.budgetDatabase, this.masterCategoryWriter.getGuid());
        this.masterCategoryWriter.update(this.budgetDatabase, id);
        for (SyncEntity sub : orEmptyArray(entity.subCategories)) {
            importCategory(sub);
        }
    }

    private void importMasterCategories(JsonReader reader) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            importMasterCategory(this.gson.fromJson(reader, SyncEntity.class));
        }
        reader.endArray();
    }

    /**
     * Used on the diff path, where locale settings arrive as a budgetMetaData item rather than as
     * a top-level JSON key.
     */
    private void applyBudgetMetaData(SyncEntity root) {
        Locale dateLocale = parseLocale(root.dateLocale);
        if (dateLocale != null) {
            budgetSession.setDateLocale(dateLocale);
            Logger.debug("Date locale: " + dateLocale);
        }
        Locale currencyLocale = parseLocale(root.currencyLocale);
        if (currencyLocale != null) {
            budgetSession.setCurrencyLocale(currencyLocale);
            Logger.debug("Currency locale: " + currencyLocale);
        }
    }

    /**
     * Full-import counterpart of applyBudgetMetaData: it binds the budgetMetaData object to
     * LocaleSettings and applies both locales in the same way.
     */
    private void importBudgetMetaData(JsonReader reader) {
        LocaleSettings settings = this.gson.fromJson(reader, LocaleSettings.class);

        Locale dateLocale = parseLocale(settings.dateLocale);
        if (dateLocale != null) {
            budgetSession.setDateLocale(dateLocale);
            Logger.debug("Date locale: " + dateLocale);
        }
        Locale currencyLocale = parseLocale(settings.currencyLocale);
        if (currencyLocale != null) {
            budgetSession.setCurrencyLocale(currencyLocale);
            Logger.debug("Currency locale: " + currencyLocale);
        }
    }

    /**
     * The data version is checked before it is recorded. A full import stores the file's knowledge
     * with storeVersionVector, whereas a diff merges its end knowledge into what is stored.
     */
    private void importFileMetaData(JsonReader reader) throws CloudException {
        FileMetaData fileMetaData = this.gson.fromJson(reader, FileMetaData.class);
        this.versionChecker.checkVersion(fileMetaData.budgetDataVersion);
        recordDataVersion(this.budgetDatabase, fileMetaData.budgetDataVersion);
        VersionVectorStore.storeVersionVector(this.budgetDatabase, new Knowledge(fileMetaData.currentKnowledge));
    }

    /**
     * In a full document each monthly budget carries its category budgets inline. Each one is
     * written with insert rather than findOrCreateByGuid plus update, and takes its date from the
     * enclosing month.
     */
    private void importMonthlyCategoryBudgets(SyncEntity entity) {
        if (entity.monthlySubCategoryBudgets != null) {
            for (SyncEntity sub : entity.monthlySubCategoryBudgets) {
                this.monthlyBudgetWriter.clear();
                applySyncFields(sub, this.monthlyBudgetWriter);
                this.monthlyBudgetWriter.setCategoryByGuid(budgetDatabase, sub.categoryId);
                this.monthlyBudgetWriter.setImportedAmount(sub.budgeted);
                this.monthlyBudgetWriter.setOverspendHandling(sub.overspendingHandling);
                this.monthlyBudgetWriter.setDate(entity.month);
                this.monthlyBudgetWriter.insert(budgetDatabase);
            }
        }
    }

    private void importMonthlyBudgets(JsonReader reader) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            importMonthlyCategoryBudgets(this.gson.fromJson(reader, SyncEntity.class));
        }
        reader.endArray();
    }

    /**
     * Diff-path version of a single category budget. Its date comes from the parent id with "MB/"
     * removed and "-01" added, so "MB/yyyy-MM" becomes "yyyy-MM-01".
     */
    private void importMonthlyCategoryBudget(SyncEntity entity) {
        this.monthlyBudgetWriter.clear();
        applySyncFields(entity, this.monthlyBudgetWriter);
        this.monthlyBudgetWriter.setCategoryByGuid(this.budgetDatabase, entity.categoryId);
        this.monthlyBudgetWriter.setImportedAmount(entity.budgeted);
        this.monthlyBudgetWriter.setOverspendHandling(entity.overspendingHandling);
        this.monthlyBudgetWriter.setDate(entity.parentMonthlyBudgetId.replace("MB/", "") + "-01");
        // Despite its name, this holds the row id of the monthly category budget that update
        // writes to.
        long monthId = MonthlyBudgetTable.getInstance().findOrCreateByGuid(this.budgetDatabase, this.monthlyBudgetWriter.getGuid());
        this.monthlyBudgetWriter.update(this.budgetDatabase, monthId);
    }

    /**
     * Payee locations are imported after the payee row and use the same mode, so a full import
     * inserts them and a diff upserts them.
     */
    private void importPayee(SyncEntity entity, ImportMode importMode) {
        this.payeeWriter.clear();
        applySyncFields(entity, this.payeeWriter);
        this.payeeWriter.setName(entity.name);
        this.payeeWriter.setActive(entity.enabled);
        long id = PayeeTable.getInstance().findOrCreateByGuid(this.budgetDatabase, this.payeeWriter.getGuid());
        this.payeeWriter.update(this.budgetDatabase, id);
        if (entity.locations != null && entity.locations.length > 0) {
            for (SyncEntity sub : entity.locations) {
                importLocation(sub, importMode);
            }
        }
    }

    private void importPayees(JsonReader reader, ImportMode importMode) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            importPayee(this.gson.fromJson(reader, SyncEntity.class), importMode);
        }
        reader.endArray();
    }

    /**
     * The master category is linked by its guid, and sortableIndex is passed as text for the
     * writer to turn into a sequence.
     */
    private void importCategory(SyncEntity entity) {
        this.categoryWriter.clear();
        applySyncFields(entity, this.categoryWriter);
        this.categoryWriter.setName(entity.name);
        this.categoryWriter.setMasterCategoryGuid(this.budgetDatabase, entity.masterCategoryId);
        this.categoryWriter.setSequenceFromString(entity.sortableIndex);
        long id = CategoryTable.getInstance().findOrCreateByGuid(this.budgetDatabase, this.categoryWriter.getGuid());
        this.categoryWriter.update(this.budgetDatabase, id);
    }

    /**
     * Shared by transactions and scheduled transactions; the table argument picks where the rows
     * go. The parent row is upserted first, then its existing child rows are deleted, and then
     * each sub-transaction is written as a child that inherits the parent's account, payee, date
     * and cleared state.
     */
    private void writeTransaction(SyncEntity entity, TransactionValues writer, Table table) throws CloudException {
        applySyncFields(entity, writer);
        writer.setAccountFromGuid(this.budgetDatabase, entity.accountId);
        writer.setCategoryFromGuid(this.budgetDatabase, entity.categoryId);
        writer.setTargetAccountFromGuid(this.budgetDatabase, entity.targetAccountId);
        writer.setTransferGuid(entity.transferTransactionId);
        writer.setPayeeFromGuid(this.budgetDatabase, entity.payeeId);
        writer.setClearedFromName(entity.cleared);
        writer.setMemo(entity.memo);
        writer.setDate(entity.date);
        writer.setCheckNo(entity.checkNumber);
        writer.setFlagFromName(entity.flag);
        writer.setImportedAmount(entity.amount);
        writer.setDateEnteredFromSchedule(entity.dateEnteredFromSchedule);
        writer.setAccepted(entity.accepted);
        writer.setSynced(true);
        long id = table.findOrCreateByGuid(this.budgetDatabase, writer.getGuid());
        writer.update(this.budgetDatabase, id);
        // These values are read back before the writer is cleared for the sub-transactions,
        // because clear() discards them.
        long payeeId = writer.getPayeeId();
        long accountId = writer.getAccountId();
        String date = writer.getDate();
        int cleared = writer.getCleared();
        // Removes every row whose parentId is this parent, so that sub-transactions missing from
        // the incoming entity disappear. Because this runs before the shouldImport checks below, a
        // sub-transaction that was stored under this parent is no longer found there and is
        // imported as unknown.
        this.budgetDatabase.getDatabase().delete(table.getTableName(), "parentId=?", new String[]{Long.toString(id)});
        if (entity.subTransactions != null) {
            for (SyncEntity subEntity : entity.subTransactions) {
                // During a full parse currentDiff is null, so every sub-transaction is written
                // without a conflict check.
                if (this.currentDiff == null || this.conflictResolver.shouldImport(this.currentDiff, subEntity, table)) {
                    writer.clear();
                    applySyncFields(subEntity, writer);
                    writer.setAccountFromGuid(this.budgetDatabase, subEntity.accountId);
                    writer.setCategoryFromGuid(this.budgetDatabase, subEntity.categoryId);
                    writer.setTargetAccountFromGuid(this.budgetDatabase, subEntity.targetAccountId);
                    writer.setTransferGuid(subEntity.transferTransactionId);
                    writer.setMemo(subEntity.memo);
                    writer.setImportedAmount(subEntity.amount);
                    // The parent's row id and the values captured above are set here, after the
                    // sub-transaction's own fields.
                    writer.setParentId(id);
                    writer.setAccountId(accountId);
                    writer.setPayeeId(payeeId);
                    writer.setDate(date);
                    writer.setCleared(cleared);
                    writer.setSynced(true);
                    long subId = table.findOrCreateByGuid(this.budgetDatabase, writer.getGuid());
                    writer.update(this.budgetDatabase, subId);
                }
            }
        }
    }

    private void importTransaction(SyncEntity entity) throws CloudException {
        this.transactionWriter.clear();
        writeTransaction(entity, this.transactionWriter, TxnTable.getInstance());
    }

    private void importTransactions(JsonReader reader) throws CloudException, IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            importTransaction(this.gson.fromJson(reader, SyncEntity.class));
        }
        reader.endArray();
    }

    /**
     * The schedule fields are set before writeTransaction, which fills the parent record without
     * clearing the writer first.
     */
    private void importScheduledTransaction(SyncEntity entity) throws CloudException {
        this.scheduledTransactionWriter.clear();
        this.scheduledTransactionWriter.setFrequency(entity.frequency);
        this.scheduledTransactionWriter.setTwiceAMonthStartDay(entity.twiceAMonthStartDay);
        writeTransaction(entity, this.scheduledTransactionWriter, ScheduledTxnTable.getInstance());
    }

    private void importScheduledTransactions(JsonReader reader) throws CloudException, IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            importScheduledTransaction(this.gson.fromJson(reader, SyncEntity.class));
        }
        reader.endArray();
    }

    /**
     * Sets the sync columns every record shares. isTombstone is only applied when the JSON has it,
     * so if it is absent the deleted state is left as clear() set it.
     */
    private void applySyncFields(SyncEntity sync, SyncableRecord writer) {
        writer.setGuid(sync.entityId);
        writer.setVersion(sync.entityVersion);
        writer.setResolvedConflict(sync.isResolvedConflict);
        writer.setMadeWithKnowledge(sync.madeWithKnowledge);

        if (sync.isTombstone != null) {
            writer.setDeleted(sync.isTombstone);
        }
    }

    /**
     * Full import: top-level keys may come in any order, and the value of each unrecognised key is
     * skipped whole.
     */
    @Override
    public void parse(Reader input) throws CloudException, IOException {
        JsonReader reader = new JsonReader(input);

        Logger.debug("Parsing JSON stream");

        // Reset so that a diff imported earlier does not make writeTransaction filter
        // sub-transactions during a full import.
        currentDiff = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String itemType = reader.nextName();

            if (itemType.equals("budgetMetaData")) {
                importBudgetMetaData(reader);
            } else if (itemType.equals("fileMetaData")) {
                importFileMetaData(reader);
            } else if (itemType.equals("masterCategories")) {
                importMasterCategories(reader);
            } else if (itemType.equals("accounts")) {
                importAccounts(reader);
            } else if (itemType.equals("monthlyBudgets")) {
                importMonthlyBudgets(reader);
            } else if (itemType.equals("payees")) {
                importPayees(reader, ImportMode.FULL);
            } else if (itemType.equals("transactions")) {
                importTransactions(reader);
            } else if (itemType.equals("scheduledTransactions")) {
                importScheduledTransactions(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        // Runs once after all sections, converting the amounts stored through setImportedAmount.
        ImportedAmountMigration.convertAllImportedAmounts(budgetSession);
    }

    /**
     * Unlike parse, this binds the whole document to BudgetDocument in memory at once. The data
     * version is checked and recorded before the knowledge range is examined.
     */
    public void importDiffBudget(Reader input) throws CloudException {
        BudgetDocument budgetDocument = this.gson.fromJson(input, BudgetDocument.class);

        this.versionChecker.checkVersion(budgetDocument.dataVersion);
        recordDataVersion(this.budgetDatabase, budgetDocument.dataVersion);

        this.currentDiff = new DiffKnowledge();
        this.currentDiff.startKnowledge = new Knowledge(budgetDocument.startVersion);
        this.currentDiff.endKnowledge = new Knowledge(budgetDocument.endVersion);
        this.currentDiff.currentKnowledge = VersionVectorStore.loadVersionVector(this.budgetDatabase);

        Logger.debug("Parsing diff file <" + currentDiff.startKnowledge + "> .. <" + currentDiff.endKnowledge + ">");
        // Precondition: the stored knowledge must dominate the diff's start knowledge. Otherwise
        // IllegalStateException is thrown before the vector is merged or any item is written.
        if (!currentDiff.currentKnowledge.dominates(currentDiff.startKnowledge)) {
            throw new IllegalStateException("We don't dominate diff start knowledge (" + currentDiff.startKnowledge + ")");
        }

        // Merged before the items are processed. shouldImport still uses
        // currentDiff.currentKnowledge, which was loaded before this merge.
        VersionVectorStore.mergeVersionVector(this.budgetDatabase, currentDiff.endKnowledge);

        for (SyncEntity entity : budgetDocument.items) {
            // A top-level subTransaction item maps to the transaction table and so passes through
            // shouldImport, but it matches no branch below and is logged and skipped.
            Table table = this.conflictResolver.tableFor(entity);
            if (table != null) {
                // shouldImport can write made-with knowledge to an existing row even when it
                // returns false.
                if (this.conflictResolver.shouldImport(this.currentDiff, entity, table)) {
                    if (entity.entityType.equals("masterCategory")) {
                        importMasterCategory(entity);
                    } else if (entity.entityType.equals("category")) {
                        importCategory(entity);
                    } else if (entity.entityType.equals("transaction")) {
                        importTransaction(entity);
                    } else if (entity.entityType.equals("scheduledTransaction")) {
                        importScheduledTransaction(entity);
                    } else if (entity.entityType.equals("payee")) {
                        importPayee(entity, ImportMode.DIFF);
                    } else if (entity.entityType.equals("account")) {
                        importAccount(entity);
                    } else if (entity.entityType.equals("monthlyCategoryBudget")) {
                        importMonthlyCategoryBudget(entity);
                    } else if (entity.entityType.equals("location")) {
                        importLocation(entity, ImportMode.DIFF);
                    } else {
                        Logger.warn("Skipping database entity type: " + entity.entityType);
                    }
                }
            } else {
                // Among the types with no table, only budgetMetaData is applied, and only its
                // locales are used.
                if (entity.entityType.equals("budgetMetaData")) {
                    applyBudgetMetaData(entity);
                } else {
                    Logger.warn("Skipping non-database entity type: " + entity.entityType);
                }
            }
        }

        ImportedAmountMigration.convertAllImportedAmounts(budgetSession);
    }

    private void importLocation(SyncEntity entity, ImportMode importMode) {
        locationWriter.clear();
        applySyncFields(entity, locationWriter);

        locationWriter.setLat(entity.latitude);
        locationWriter.setLng(entity.longitude);
        locationWriter.setPayeeGuid(entity.parentPayeeId);
        locationWriter.setSynced(true);

        // A diff may update a location that is already stored, while a full import only inserts.
        switch (importMode) {
            case DIFF:
                locationWriter.save(budgetDatabase, RecordBase.SaveMode.UPDATE_OR_INSERT);
                break;
            case FULL:
                locationWriter.save(budgetDatabase, RecordBase.SaveMode.INSERT_ONLY);
                break;
        }
    }

    /**
     * Gson fills these fields by matching their names to the JSON keys.
     */
    private class LocaleSettings {
        private String dateLocale;
        private String currencyLocale;
    }

    private static SyncEntity[] orEmptyArray(SyncEntity[] input) {
        return (input != null) ? input : new SyncEntity[0];
    }

    /**
     * Keeps highestImportedVersion as the largest data version seen: it is written when none is
     * stored or when the stored value compares below the imported one. For example, a stored "4.1"
     * is replaced by "4.2" but kept when "4.0" is imported. currentDataVersion is always set to
     * "4.2", the checker's upper bound, whatever was imported.
     */
    private void recordDataVersion(BudgetDatabase database, String dataVersion) {
        VersionNumber importedVersion = new VersionNumber(dataVersion);
        SyncVersionStore cloudStore = this.budgetSession.getCloudSync();

        String highestDataVersion = cloudStore.getCounter("highestImportedVersion");

        if (highestDataVersion == null || new VersionNumber(highestDataVersion).compareWith(importedVersion) < 0) {
            cloudStore.setStringCounter("highestImportedVersion", dataVersion);
        }
        cloudStore.setStringCounter("currentDataVersion", "4.2");
    }

    private class FileMetaData {
        private String budgetDataVersion;
        private String currentKnowledge;
    }

    /**
     * Unmodifiable and built once in the static block. "transaction" and "subTransaction" both map
     * to the transaction table.
     */
    static final Map<String, Table> tablesByEntityType;

    static {
        Map<String, Table> tables = new HashMap<>();

        tables.put("account", AccountTable.getInstance());
        tables.put("payee", PayeeTable.getInstance());
        tables.put("transaction", TxnTable.getInstance());
        tables.put("scheduledTransaction", ScheduledTxnTable.getInstance());
        tables.put("subTransaction", TxnTable.getInstance());
        tables.put("masterCategory", MasterCategoryTable.getInstance());
        tables.put("category", CategoryTable.getInstance());
        tables.put("monthlyCategoryBudget", MonthlyBudgetTable.getInstance());
        tables.put("location", PayeeLocationsTable.getInstance());

        tablesByEntityType = Collections.unmodifiableMap(tables);
    }

    /**
     * Holds the diff's start and end knowledge and the stored version vector loaded before the
     * merge; shouldImport reads currentKnowledge and endKnowledge.
     */
    private static class DiffKnowledge {
        private Knowledge startKnowledge;
        private Knowledge endKnowledge;
        private Knowledge currentKnowledge;
    }

    /**
     * Gson binding for a diff document; only startVersion, endVersion, dataVersion and items are
     * read here.
     */
    static class BudgetDocument {
        String budgetDataGUID;
        String deviceGUID;
        String shortDeviceId;
        String publishTime;

        String formatVersion;

        String startVersion;
        String endVersion;
        String dataVersion;

        SyncEntity[] items;
    }

    /**
     * One flat type holds the fields of every entity kind, and fields missing from the JSON stay
     * null. Boolean and Integer are boxed so an absent value can be told apart from false or 0.
     */
    static class SyncEntity {
        String currencyLocale;
        String dateLocale;

        String entityId;
        String entityType;
        String entityVersion;
        String transferTransactionId;
        String accountId;
        String amount;
        String memo;
        String cleared;
        String date;
        Boolean accepted;
        Boolean isTombstone;
        Boolean isResolvedConflict;
        String madeWithKnowledge;
        String payeeId;
        String targetAccountId;
        String categoryId;
        /**
         * Nested entities of the same type, handled through writeTransaction and each checked with
         * shouldImport during a diff.
         */
        SyncEntity[] subTransactions;
        String parentTransactionId;
        String frequency;
        Integer twiceAMonthStartDay;
        String dateEnteredFromSchedule;
        String checkNumber;
        String flag;

        String name;
        SyncEntity[] subCategories;

        String startDate;
        Boolean hidden;
        Boolean onBudget;

        String month;
        SyncEntity[] monthlySubCategoryBudgets;
        String budgeted;
        String overspendingHandling;

        // MonthlyCategoryBudget
        String parentMonthlyBudgetId;

        // Payee
        Boolean enabled;
        SyncEntity[] locations;

        // Location
        String parentPayeeId;
        Double latitude;
        Double longitude;

        /**
         * Kept as text: accounts pass it straight to setSequence, while master categories use
         * setSequence and categories use setSequenceFromString.
         */
        String sortableIndex;
        String masterCategoryId;
        String accountName;
    }

}
