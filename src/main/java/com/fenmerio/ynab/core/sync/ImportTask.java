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
    private final Intent intent = new Intent();
    private final BackendImporter.ImportType listener;
    private Reader reader;
    private InputStream stream;

    private ImportTask(Context context, BackendImporter.ImportType listener)
    {
        this.context = context;
        this.listener = listener;
    }

    ImportTask(Context context, Reader reader, BackendImporter.ImportType listener)
    {
        this(context, listener);
        this.reader = reader;
    }


    protected Boolean runImport(Void... voids) {

        boolean success = false;

        DatabaseOpener dbo = DatabaseOpener.get("Wi-Fi", context);
        intent.putExtra("com.fenmerio.ynab.intent.extra.BUDGET_ID", dbo.getBudgetId());
        BudgetDatabase db = dbo.getDatabase();
        BackendImporter importer = new BackendImporter(context, listener, 1, "Z");

        db.getSqlDatabase().beginTransaction();

        try
        {
            if (stream != null)
                importer.importBudget(dbo, stream);
            else
                importer.importBudget(dbo, reader);

            PayeeTable.cleanUp(db, dbo.getBudgetInfo());
            AccountTable.getInstance().cleanUp(db.getSqlDatabase());
            CategoryTable.getInstance().cleanUp(db);
            db.getSqlDatabase().setTransactionSuccessful();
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
            db.getSqlDatabase().endTransaction();
            db.close();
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
        if (success) {
            SyncModePrefs.INSTANCE.setSyncMode(1);
            ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
        }

        intent.setAction("com.fenmerio.ynab.intent.action.WIFI_BUDGET_IMPORTED");
        intent.putExtra("com.fenmerio.ynab.intent.extra.BACKGROUND_OP_RESULT", success);
        android.support.v4.b.f.a(context).a(intent);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        notifyResult(success);
    }
}
