/*
 * Runs background cloud work one intent at a time on the IntentService worker thread. The work is
 * listing cloud budgets, a full import into a new or existing local database, and a two-way diff
 * sync of an open budget. onHandleIntent picks the handler by action. Handlers record failures of
 * their main work as an exception extra in the returned result intent, which is then broadcast
 * locally. After an import, applyCloudBudget recomputes local derived data and publishes this
 * device's knowledge. prepareSync then clears the read-only levels that setReadOnlyOnError sets on
 * failure, and creates any due scheduled transactions.
 */
package com.fenmerio.ynab.core.cloud;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.dropbox.core.DbxApiException;
import com.fenmerio.ynab.core.app.BudgetApplication;
import com.fenmerio.ynab.core.backend.BackendImporter;
import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.backend.BudgetFile;
import com.fenmerio.ynab.core.backend.DiffExporter;
import com.fenmerio.ynab.core.backend.DiffImporter;
import com.fenmerio.ynab.core.backend.ScheduledTxnCreator;
import com.fenmerio.ynab.core.backend.SyncModePrefs;
import com.fenmerio.ynab.core.database.AccountTable;
import com.fenmerio.ynab.core.database.BudgetDatabase;
import com.fenmerio.ynab.core.database.CategoryTable;
import com.fenmerio.ynab.core.database.PayeeTable;
import com.fenmerio.ynab.core.util.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * Intent service for background sync/import operations.
 * <p/>
 * operations:
 * - get list of budgets from cloud
 * - import new budget from cloud
 * - sync open budget to cloud
 *
 */
public class SyncService extends IntentService {

    public SyncService() {
        super("SyncService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    // Updates local derived data, then publishes this device's knowledge and data versions
    private void applyCloudBudget(Context appContext, CloudBudget cloudBudget, DropboxBudget drpBudget) throws IOException, com.dropbox.core.DbxException {

        BudgetDatabase budgetData = drpBudget.getBudgetData();
        SyncVersionStore ynabSync = drpBudget.getCloudSync();

        // Payees, account balances, category balances and syncNow commit together or not at all.
        // notifyChanged runs only after the commit, so listeners see the finished state.
        budgetData.getDatabase().beginTransaction();
        try {

            PayeeTable.createPayeesForAccounts(budgetData, ynabSync);

            AccountTable.getInstance().updateAccountBalances(budgetData.getDatabase());

            CategoryTable.getInstance().updateAllBalances(budgetData);

            drpBudget.syncNow();

            budgetData.getDatabase().setTransactionSuccessful();
        }
        finally {
            budgetData.getDatabase().endTransaction();
        }

        budgetData.notifyChanged();

        Knowledge knowledge = VersionVectorStore.loadVersionVector(budgetData);

        DeviceMetadata myDevice = cloudBudget.getDevice();
        myDevice.setKnowledge(knowledge);
        myDevice.setHighestDataVersionImported(new VersionNumber(ynabSync.getCounter("highestImportedVersion")));
        myDevice.setLastDataVersionFullyKnown(new VersionNumber(ynabSync.getCounter("currentDataVersion")));
        // The device metadata is saved to cloud storage before the last published version is
        // recorded locally. If this save throws, that local record keeps its old value.
        myDevice.save(BudgetApplication.getCloudStorage().getClient());

        budgetData.getDatabase().beginTransaction();
        try {

            // Stores only this device's own entry, looked up by its short id. getVersion gives 0
            // if the id is absent.
            ynabSync.setLastPublishedKnowledge(knowledge.getVersion(myDevice.getShortDeviceId()));
            budgetData.getDatabase().setTransactionSuccessful();
        }
        finally {
            budgetData.getDatabase().endTransaction();
        }

    }

    /**
     * Clears read-only levels 2 and 4, resets the displayed status and marks the sync status
     * dirty, all in one transaction, then runs syncIfNeeded outside it. It runs after every
     * successful import, so a good sync lifts the levels a failed one set.
     */
    private void prepareSync(DropboxBudget drpBudget)  {

        SQLiteDatabase db = drpBudget.getDatabase();
        db.beginTransaction();
        try {
            // The same flags (2 and 4) are cleared on every call, whatever was set before.
            drpBudget.getEditModeManager().removeReadOnlyFlag(2 | 4);
            drpBudget.getSyncStatus().clearDisplayStatus();
            drpBudget.getSyncStatus().markDirty();
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        syncIfNeeded(drpBudget);

    }


    /**
     * Takes the cloud budget path from the intent's data URI, which must be an absolute file URI
     * for File(URI) to accept it. A path that isDropboxBudgetFile rejects goes into a fresh
     * temporary database, registered with the application only on success. Any other path goes
     * into the existing local budget. The full data file is imported in one transaction, followed
     * by diffs, derived data and publishing, each outside it.
     */
    private Intent handleFullImport(Intent intent) {
        Intent result = new Intent();
        long startTime = System.currentTimeMillis();
        Context appContext = getApplicationContext();

        DropboxBudget targetBudget = null;
        boolean useTemporaryBudget = false;
        final File cloudBudgetFile;
        boolean success = false;
        InputStream jsonStream = null;
        final CloudBudget cloudBudget;
        long timeBefore = 0L;

        try {

            cloudBudgetFile = new File(new URI(intent.getDataString()));
            Logger.info("Full import of cloud budget: " + cloudBudgetFile);

            useTemporaryBudget = !DropboxBudget.isDropboxBudgetFile(cloudBudgetFile);
            if (useTemporaryBudget) {

                // use temporary database
                String bookId = BudgetBase.makeBudgetId(CloudBudget.budgetNameFromPath(cloudBudgetFile.getPath()), "temp");
                // Deleting any earlier database with this id keeps leftovers from a failed import
                // out of the new one.
                deleteDatabase(bookId);
                targetBudget = new DropboxBudget(this, bookId);

            }
            else {

                // import into current budget
                targetBudget = DropboxBudget.fromFile(cloudBudgetFile);
            }

            SQLiteDatabase db = targetBudget.getDatabase();
            db.beginTransaction();
            try {

                cloudBudget = CloudBudget.openBudget(
                        appContext, BudgetApplication.getCloudStorage(),
                        cloudBudgetFile,
                        targetBudget
                );
                long registrationEndTime = System.currentTimeMillis();
                Logger.info("Device registration took " + ((registrationEndTime - startTime)/1000.0) + " seconds");

                DeviceMetadata myDevice = cloudBudget.getDevice();
                String myShortDeviceId = myDevice.getShortDeviceId();

                // import it locally
                jsonStream = cloudBudget.loadFullDataStream();
                // With no data stream, the transaction is never marked successful, so nothing
                // written in it is kept.
                if (jsonStream != null) {

                    new BackendImporter(this, BackendImporter.ImportType.TYPE_JSON_YNAB_4, 2, myShortDeviceId)
                            .importStream(
                                    targetBudget,
                                    jsonStream
                            );

                    timeBefore = System.currentTimeMillis();

                    Logger.info("Full import took " + ((timeBefore - registrationEndTime)/1000.0) + " seconds");

                    SyncModePrefs.INSTANCE.setSyncMode(2);

                    // Only commit once all of the data has been imported
                    db.setTransactionSuccessful();
                }
            }
            finally {
                // Runs even when the import throws and closes the stream after the transaction
                // ends. closeQuietly tolerates a null stream.
                db.endTransaction();
                closeQuietly(jsonStream);
            }

            // Import the diffs made after the full data file, outside of the full import transaction
            DiffImporter.ImportResult diffImportResult = new DiffImporter().importDiffs(appContext, targetBudget, cloudBudget);
            long timeAfter = System.currentTimeMillis();

            Logger.info("Diff import took " + ((timeAfter-timeBefore)/1000.0) + " seconds");
            Logger.info(diffImportResult.importedCount + " diff files imported");

            applyCloudBudget(appContext, cloudBudget, targetBudget);

            // Prepare for the next sync
            prepareSync(targetBudget);

            success = true;
        }
        catch (Exception ex) {
            // Any failure from parsing the URI through prepareSync lands here. success stays
            // false, so a temporary budget is not registered.
            result.putExtra(
                    "com.fenmerio.ynab.intent.extra.EXCEPTION", ex
            );
        }

        if (success && useTemporaryBudget) {

            // The registered instance replaces the local reference, so the result carries the
            // registered budget's id.
            targetBudget = BudgetApplication.getInstance().registerBudget(new DropboxBudget.DropboxBudgetFactory(), targetBudget);
        }

        long timeAfter = System.currentTimeMillis();

        Logger.info("OVERALL import took " + ((timeAfter - startTime)/1000.0) + " seconds \n");

        reportException(result);
        result.setAction("com.fenmerio.ynab.RESULT_IMPORT_FULL");
        result.putExtra("com.fenmerio.ynab.intent.extra.BACKGROUND_OP_RESULT", success);
        // targetBudget is still null only when the failure came before a database was chosen, such
        // as a malformed URI.
        if (targetBudget != null) {
            result.putExtra("com.fenmerio.ynab.intent.extra.BUDGET_ID", targetBudget.getBudgetId());
        }
        return result;
    }

    /**
     * Records the exception in the result, lets the sync status react to it, then marks the budget
     * read-only if the error type calls for it.
     */
    private void reportSyncFailure(Exception ex, Intent result, DropboxBudget budget) {
        result.putExtra("com.fenmerio.ynab.intent.extra.EXCEPTION", ex);

        Logger.debug("sync failed:" + ex.getMessage());
        CloudSyncStatus status = budget.getSyncStatus();
        status.handleSyncError(getApplicationContext(), ex);

        setReadOnlyOnError(ex, budget);
    }

    private void syncIfNeeded(DropboxBudget drpBudget) {

        ScheduledTxnCreator creator = new ScheduledTxnCreator(drpBudget);
        // This is the number of due scheduled transactions created now. Zero means there is
        // nothing new to send.
        int createdCount = creator.createDueTransactions(this);
        if (createdCount > 0) {

            // Exports only when something was created. exportDiff reports a failure by its return
            // value, not by throwing.
            exportDiff(drpBudget);
        }

    }

    /**
     * Exports local changes first and imports remote diffs only if the export succeeded, so an
     * export failure leaves remote diffs for a later run. A null id is thrown, not reported in the
     * result. NUM_DIFFS_IMPORTED is set only when the import step ran, and completeSync is told
     * whether a broken diff chain was skipped.
     */
    private Intent handleSyncDiffs(String bookId) {

        boolean success = false;

        if (bookId == null) {
            throw new IllegalArgumentException("No budget supplied to diff sync operation");
        }

        final DropboxBudget budget = DropboxBudget.openBudget(bookId);

        Logger.info("Syncing diffs for budget " + bookId);

        budget.getSyncStatus().beginSync(getApplicationContext());

        Intent result = new Intent();
        result.setAction("com.fenmerio.ynab.RESULT_SYNC");
        result.putExtra("com.fenmerio.ynab.intent.extra.BUDGET_ID", budget.getBudgetId());

        Exception exportException = exportDiff(budget);
        if (exportException != null) {

            reportSyncFailure(exportException, result, budget);
        }
        else {

            SyncOutcome importResult = importDiffs(budget);
            Exception importException = importResult.exception;

            result.putExtra("com.fenmerio.ynab.intent.extra.NUM_DIFFS_IMPORTED", importResult.numDiffs);

            if (importException != null) {

                reportSyncFailure(importException, result, budget);
            }
            else {

                success = true;

                budget.getSyncStatus().completeSync(getApplicationContext(), budget, importResult.skippedDiffs);
            }
        }

        reportException(result);
        result.putExtra("com.fenmerio.ynab.intent.extra.BACKGROUND_OP_RESULT", success);

        return result;

    }

    /**
     * Only these two exception types change state, each adding its own level as a read-only
     * flag. Every other error leaves the version tracker untouched.
     */
    private void setReadOnlyOnError(Exception ex, DropboxBudget book) {

        Integer errorLevel = null;

        // DbxApiException is tested first and gives level 4. CloudInconsistencyException gives
        // level 2. prepareSync clears both levels.
        if (ex instanceof DbxApiException) {

            Logger.warn("data has moved/disappeared, or something equally terminal. Setting budget to READ ONLY");
            errorLevel = 4;
        }
        else if (CloudInconsistencyException.class.isInstance(ex)) {

            Logger.warn("data has changed, or something equally terminal. Setting budget to READ ONLY");
            errorLevel = 2;
        }

        if (errorLevel != null) {

            SQLiteDatabase db = book.getDatabase();
            db.beginTransaction();
            try {
                EditModeManager vt = book.getEditModeManager();
                vt.addReadOnlyFlag(errorLevel);
                db.setTransactionSuccessful();
            }
            finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Every handler's result passes through here, so any exception stored under the EXCEPTION
     * extra goes to the remote bug report cases that CloudErrorMappings builds on each call.
     */
    private void reportException(final Intent response) {

        if (response.hasExtra("com.fenmerio.ynab.intent.extra.EXCEPTION")) {

            final Exception ex = (Exception)response.getSerializableExtra("com.fenmerio.ynab.intent.extra.EXCEPTION");
            CloudErrorMappings.buildRemoteBugReportCases().reportRemoteBug(this, ex);
        }
    }


    /**
     * Restores the cloud view of an existing budget and imports pending diffs. It always runs
     * prepareSync, but runs applyCloudBudget only when at least one diff was imported. Any
     * exception is returned in the outcome. The count is set only after every step succeeds, so it
     * is 0 whenever an exception is reported, though skippedDiffs may already be set.
     */
    private SyncOutcome importDiffs(final DropboxBudget budget) {

        Exception importEx = null;
        DiffImporter.ImportResult diffImportResult = null;
        boolean skippedDiffs = false;
        int importCount = 0;

        try {
            final Context appContext = getApplicationContext();
            CloudBudget cloudBudget = CloudBudget.restoreBudget(appContext, BudgetApplication.getCloudStorage(), budget);
            diffImportResult = new DiffImporter().importDiffs(
                    appContext,
                    budget,
                    cloudBudget
            );
            skippedDiffs = diffImportResult.brokenChainFound;

            prepareSync(budget);

            if (diffImportResult.importedCount > 0) {

                applyCloudBudget(appContext, cloudBudget, budget);
            }

            importCount = diffImportResult.importedCount;

        }
        catch (Exception ex) {

            importEx = ex;

        }

        return new SyncOutcome(importEx, skippedDiffs, importCount);
    }

    /**
     * Holds the result of importDiffs: the caught exception or null, whether a broken diff chain
     * was found, and the imported diff count.
     */
    private class SyncOutcome {

        public final Exception exception;
        public final boolean skippedDiffs;
        final int numDiffs;

        private SyncOutcome(Exception ex, boolean _skippedDiffs, int _numDiffs) {
            exception = ex;
            skippedDiffs = _skippedDiffs;
            numDiffs = _numDiffs;
        }
    }

    /**
     * Returns the exception instead of throwing, or null on success, so callers branch on the
     * return value.
     */
    private Exception exportDiff(final DropboxBudget budget) {

        try {

            final Context appContext = getApplicationContext();
            DiffExporter diffExporter = new DiffExporter(budget);
            diffExporter.exportDiff(appContext);

            return null;

        }
        catch (Exception ex) {

            return ex;
        }

    }

    /**
     * An InvalidAccessTokenException from listBudgets is stored like any other error.
     * onHandleIntent then unlinks instead of broadcasting.
     */
    private Intent handleGetBudgets() {

        boolean success = false;
        Intent result = new Intent("com.fenmerio.ynab.RESULT_GET_BUDGETS");

        try {
            BudgetFile[] folders = BudgetApplication.getCloudStorage().listBudgets();
            result.putExtra("budgetList", folders);
            success = true;
        }
        catch (Exception ex) {

            result.putExtra(
                    "com.fenmerio.ynab.intent.extra.EXCEPTION",
                    ex
            );
        }

        reportException(result);

        result.putExtra(
                "com.fenmerio.ynab.intent.extra.BACKGROUND_OP_RESULT", success
        );

        return result;
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // Gets data from the incoming Intent
        final String action = workIntent.getAction();
        // A BUDGET_ID extra on the intent itself takes precedence. Otherwise it is read from an
        // intent nested under EXTRA_INTENT, and it may still end up null.
        String bookHandle = workIntent.getStringExtra("com.fenmerio.ynab.intent.extra.BUDGET_ID");

        Intent result = null;
        if (bookHandle == null) {

            Logger.warn("No budget id found - looking in original intent instead");
            Intent origIntent = workIntent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (origIntent != null) {

                bookHandle = origIntent.getStringExtra("com.fenmerio.ynab.intent.extra.BUDGET_ID");
            }

        }

        // Only the sync handler uses bookHandle. An unknown action yields no result, so nothing is
        // broadcast.
        if (action.equals("com.fenmerio.ynab.IMPORT_FULL")) {

            result = handleFullImport(workIntent);

        }
        else if (action.equals("com.fenmerio.ynab.SYNC")) {

            result = handleSyncDiffs(bookHandle);

        }
        else if (action.equals("com.fenmerio.ynab.GET_BUDGETS")) {

            result = handleGetBudgets();
        }

        else {

            Logger.warn("Unknown action:" + workIntent.getAction() + " (is this an old alarm hanging around?)");
        }

        if (result != null) {

            Logger.debug("Sending result with action " + result.getAction());

            // getSerializableExtra returns null when no exception was stored. The instanceof test
            // is then false, so the result is broadcast.
            Exception caughtException = (Exception)result.getSerializableExtra("com.fenmerio.ynab.intent.extra.EXCEPTION");
            if (caughtException instanceof com.dropbox.core.InvalidAccessTokenException) {

                // Dropbox account unlinked: hand over to the cloud backend instead of sending the result
                BudgetApplication.getCloudStorage().getProvider().unlink(getApplicationContext());
            }
            else {

                // Send the result back to indicate the service is done.
                android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(result);
            }

        }
    }

    /**
     * Closes only a non-null stream and swallows any close error, so cleanup in a finally block
     * can't replace an earlier exception.
     */
    private void closeQuietly(Closeable c) {

        try {

            if (c != null) {
                c.close();
            }

        }
        catch (Exception ex) {

            // do nothing
        }
    }

}
