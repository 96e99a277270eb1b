/*
 * Runs a budget import off the main thread. It opens the "Wi-Fi" budget and feeds the stream if
 * set, otherwise the reader, through BackendImporter. Payees, account balances and category
 * balances are then rebuilt inside the same database transaction. Whether the import succeeds or
 * fails, the transaction is ended, change listeners are notified and the sync status is recorded.
 * Back on the UI thread, the result is sent as a local broadcast on a shared intent that carries
 * the budget id and any exception.
 */
package com.fenmerio.ynab.core.sync;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.fenmerio.ynab.core.backend.BackendImporter;
import com.fenmerio.ynab.core.backend.SyncModePrefs;
import com.fenmerio.ynab.core.database.AccountTable;
import com.fenmerio.ynab.core.database.BudgetDatabase;
import com.fenmerio.ynab.core.database.CategoryTable;
import com.fenmerio.ynab.core.database.PayeeTable;
import com.fenmerio.ynab.core.util.Logger;

import java.io.InputStream;
import java.io.Reader;

class ImportTask extends AsyncTask<Void, Float, Boolean> {

    private final String logTag = "Ledgerly " + this.getClass().getSimpleName();

    private final Context context;
    /**
     * Filled from both threads: runImport adds the budget id and exception extras in the
     * background, and notifyResult adds the action and result afterwards on the UI thread.
     */
    private final Intent intent = new Intent();
    private final BackendImporter.ImportType importType;
    private Reader reader;
    private InputStream stream;

    private ImportTask(Context context, BackendImporter.ImportType importType)
    {
        this.context = context;
        this.importType = importType;
    }

    ImportTask(Context context, Reader reader, BackendImporter.ImportType importType)
    {
        this(context, importType);
        this.reader = reader;
    }


    protected Boolean runImport(Void... voids) {

        boolean success = false;

        WifiBudget dbo = WifiBudget.openWifiBudget("Wi-Fi", context);
        intent.putExtra("com.fenmerio.ynab.intent.extra.BUDGET_ID", dbo.getBudgetId());
        BudgetDatabase db = dbo.getBudgetData();
        BackendImporter importer = new BackendImporter(context, importType, 1, "Z");

        // Begun before the try so that the endTransaction call in finally always has a matching
        // begin.
        db.getDatabase().beginTransaction();

        try
        {
            if (stream != null)
                importer.importStream(dbo, stream);
            else
                importer.importData(dbo, reader);

            // Derived data is rebuilt inside the transaction, so a failure rolls it back together
            // with the imported rows.
            PayeeTable.createPayeesForAccounts(db, dbo.getCloudSync());
            AccountTable.getInstance().updateAccountBalances(db.getDatabase());
            CategoryTable.getInstance().updateAllBalances(db);
            // Reached only when every step above succeeded; otherwise endTransaction discards all
            // changes.
            db.getDatabase().setTransactionSuccessful();
            success = true;
        }
        catch (Exception e) {
            Logger.error("Failure: " + e);
            e.printStackTrace();
            com.b.a.a_2.a(e);
            intent.putExtra("com.fenmerio.ynab.intent.extra.EXCEPTION", e);
        }
        finally
        {
            db.getDatabase().endTransaction();
            db.notifyChanged();
            // A success sets status 1, which also starts an immediate sync of the budget.
            SyncStatus.instance.updateSyncStatus(success, dbo);
        }

        return success;
    }


    @Override
    protected Boolean doInBackground(Void... voids) {
        return runImport(voids);
    }

    protected void notifyResult(Boolean success)
    {
        // On success, sync mode becomes 1 and notification id 1 is cancelled; the broadcast below
        // is sent either way.
        if (success) {
            SyncModePrefs.INSTANCE.setSyncMode(1);
            ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
        }

        intent.setAction("com.fenmerio.ynab.intent.action.WIFI_BUDGET_IMPORTED");
        intent.putExtra("com.fenmerio.ynab.intent.extra.BACKGROUND_OP_RESULT", success);
        android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        notifyResult(success);
    }
}
