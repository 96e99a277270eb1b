/*
 * Marks one payee location as deleted in the background. It finds the row id by guid, then writes
 * a record flagged deleted and unsynced, stamped with the cloud store's next device version, all
 * inside one SQLite transaction. The constructor captures the sync store and the database from the
 * budget up front, so the background work uses only those.
 */
package com.fenmerio.ynab.app.edit;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.cloud.SyncVersionStore;
import com.fenmerio.ynab.core.database.BudgetDatabase;
import com.fenmerio.ynab.core.database.PayeeLocation;
import com.fenmerio.ynab.core.database.PayeeLocationsTable;

public class DeletePayeeLocationTask extends AsyncTask<Void, Void, Void> {

    private final String payeeLocationGuid;
    private final SyncVersionStore cloud;
    private final BudgetDatabase budgetDatabase;

    public DeletePayeeLocationTask(BudgetBase budget, String payeeLocationGuid) {
        this.payeeLocationGuid = payeeLocationGuid;
        this.cloud = budget.getCloudSync();
        this.budgetDatabase = budget.getBudgetData();
    }

    @Override
    protected Void doInBackground(Void... params) {
        SQLiteDatabase db = budgetDatabase.getDatabase();
        db.beginTransaction();
        try {
            long id = PayeeLocationsTable.getInstance()
                    .findIdByGuid(budgetDatabase.getDatabase(), payeeLocationGuid);
            // Any id that is zero or negative counts as not found. The exception leaves through
            // the finally block without marking success, so the transaction rolls back.
            if (id <= 0) {
                throw new IllegalStateException("Can't delete payee location " +
                        payeeLocationGuid + " (not found)");
            }
            PayeeLocation payeeLocation = new PayeeLocation();
            payeeLocation.setDeleted(true);
            payeeLocation.setSynced(false);
            // The version is taken inside the transaction, so a rollback leaves no row carrying
            // it.
            payeeLocation.setVersion(cloud.nextDeviceVersionId());

            payeeLocation.update(budgetDatabase, id);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // This is reached only when no exception was thrown, after endTransaction has committed,
        // so observers see the committed deletion.
        budgetDatabase.notifyChanged();

        return null;
    }
}
