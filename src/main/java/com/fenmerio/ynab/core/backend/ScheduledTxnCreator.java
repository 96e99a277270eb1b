package com.fenmerio.ynab.core.backend;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenmerio.ynab.core.app.BudgetApplication;
import com.fenmerio.ynab.core.app.transaction.TransactionWithSplits;
import com.fenmerio.ynab.core.database.BudgetDatabase;
import com.fenmerio.ynab.core.database.CategoryTable;
import com.fenmerio.ynab.core.database.ScheduledTxnTable;
import com.fenmerio.ynab.core.database.ScheduledTxnValues;
import com.fenmerio.ynab.core.database.SyncMarker;
import com.fenmerio.ynab.core.database.TxnTable;
import com.fenmerio.ynab.core.util.Logger;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper class for creating scheduled transactions that are due. Also moves
 * ahead their due date to the next pending occurrence.
 */
public class ScheduledTxnCreator {
    private final BudgetBase budget;
    private final BudgetDatabase budgetData;

    /**
     * Creates an instance of the scheduled transaction creator.
     *
     * @param budget database interface
     */
    public ScheduledTxnCreator(BudgetBase budget) {
        this.budget = budget;
        this.budgetData = budget.getBudgetData();
    }

    /**
     * Creates any transactions that are now due and saves them to the
     * transaction table. Updates the next transaction day for recurring
     * transactions. Sends out a database notification if any were due.
     *
     * @param context current application context
     * @return number of transactions due for entry
     */
    public int createDueTransactions(Context context) {
        // Read once, so every schedule in this run is compared against the same day.
        DateTime today = BudgetApplication.getAlarmScheduler().getCurrentDate();

        List<TransactionWithSplits> txns = new ArrayList<>();
        List<Long> scheduledTxnIds = new ArrayList<>();
        Map<Long, DateTime> nextDates = new HashMap<>();

        // Only top-level scheduled rows are read. buildTransaction loads each row by id, and child
        // rows are not iterated on their own.
        Cursor c = budgetData.getDatabase().rawQuery("SELECT _id, guid, date, frequency, twiceAMonthStartDay FROM scheduledTxnTable WHERE deleted=0 AND parentId IS NULL", null);
        try {
            while (c.moveToNext()) {
                long scheduledTxnId = c.getLong(0);
                String guid = c.getString(1);
                String dateStr = c.getString(2);
                String freq = c.getString(3);
                int twiceAMonthStartDay = c.getInt(4);

                DateTime date = new DateTime(dateStr);

                // Create one-time entries that are now due
                if (freq.equals("Once")) {
                    if (date.lteq(today)) {
                        if (!isAlreadyEntered(guid, date)) {
                            txns.add(buildTransaction(scheduledTxnId, guid, date));
                            scheduledTxnIds.add(scheduledTxnId);
                        }
                    }
                    continue;
                }

                // Create recurring txns that are now due
                boolean dueNow = false;
                // Catches up on every missed occurrence. Each pass enters one occurrence and
                // advances date by the frequency until date.lteq(today) no longer holds.
                while (date.lteq(today)) {
                    // An occurrence that was already entered is skipped, but the date still
                    // advances; without that, the loop would test the same date forever.
                    if (isAlreadyEntered(guid, date)) {
                        date = ScheduledTxnTable.applyFrequency(date, freq, twiceAMonthStartDay);
                        continue;
                    }

                    txns.add(buildTransaction(scheduledTxnId, guid, date));

                    // Move to next occurrence
                    date = ScheduledTxnTable.applyFrequency(date, freq, twiceAMonthStartDay);

                    // Mark for saving the next occurrence date
                    dueNow = true;
                }
                // A new date is saved only for schedules that produced at least one new entry. If
                // every due occurrence was already entered, the stored date is left as it is.
                if (dueNow) {
                    nextDates.put(scheduledTxnId, date);
                }
            }
        } finally {
            c.close();
        }

        // Stays null if saving throws a validation error, and the category balance update is then
        // skipped.
        Set<Long> affectedCategoryIds = null;

        if (txns.size() > 0) {
            Logger.verbose("Scheduled transactions due for entry:");
            TransactionSaver saver = new TransactionSaver(context, txns, 1, null, budget);

            SQLiteDatabase db = budgetData.getDatabase();
            // Saving entries, marking one-time schedules and moving recurring dates commit
            // together. A failure therefore leaves all schedules unchanged, and the next run tries
            // them again.
            db.beginTransaction();

            try {
                affectedCategoryIds = saver.save();
                markProcessed(scheduledTxnIds);
                insertScheduledDates(nextDates);

                db.setTransactionSuccessful();
            } catch (TransactionSaver.ValidationException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }

            if (affectedCategoryIds != null) {
                // Runs after the transaction has ended and covers only the ids the save returned.
                CategoryTable.getInstance().updateBalances(budgetData, affectedCategoryIds);
            }
            budgetData.notifyChanged();
        } else {
            Logger.verbose("No scheduled transactions currently due");
        }

        // Counts the entries built, even when saving failed.
        return txns.size();
    }

    /**
     * Returns true if the specified transaction has already been saved to the
     * transaction table, false otherwise. Checks against its GUID (scheduled
     * txn's GUID + scheduled date) to avoid creating duplicate scheduled
     * transactions.
     *
     * @param scheduledGuid GUID of scheduled transaction
     * @param scheduleDate  date scheduled transaction should be run on
     * @return true if already entered, false if not entered
     */
    private boolean isAlreadyEntered(String scheduledGuid, DateTime scheduleDate) {
        // Matches by GUID prefix, so this entry key also finds the split key and transfer key that
        // buildTransaction assigns, both of which start with it.
        String key = makeEntryKey(scheduledGuid, scheduleDate);
        SQLiteDatabase db = budgetData.getDatabase();
        long id = TxnTable.getInstance().findIdByGuidPrefix(db, key);
        boolean enteredAlready = (id > 0);
        if (enteredAlready) {
            Logger.warn("Skipping scheduled transaction " + scheduledGuid + ", already entered for " + scheduleDate);
        }
        return enteredAlready;
    }

    /**
     * Returns a string precisely specifying a scheduled transaction and date.
     * Function of scheduled transaction and date.
     *
     * @param scheduledGuid GUID of scheduled transaction
     * @param scheduleDate  scheduled transaction due date
     * @return transaction entry key
     */
    private String makeEntryKey(String scheduledGuid, DateTime scheduleDate) {
        // The key is the scheduled GUID, then '_', then the date rendered by format("YYYY-MM-DD").
        // insertScheduledDates uses the same rendering.
        return scheduledGuid + "_" + scheduleDate.format("YYYY-MM-DD");
    }

    /**
     * Returns a string specifying a scheduled split's main transaction and date.
     * Function of scheduled transaction and date.
     *
     * @param scheduledGuid GUID of scheduled transaction
     * @param scheduleDate  scheduled transaction due date
     * @return split transaction entry key
     */
    private String makeSplitKey(String scheduledGuid, DateTime scheduleDate) {
        return makeEntryKey(scheduledGuid, scheduleDate) + "_0";
    }

    /**
     * Returns a string specifying a scheduled transfer's main transaction and
     * date. Function of scheduled transaction and date.
     *
     * @param scheduledGuid GUID of scheduled transaction
     * @param scheduleDate  scheduled transaction due date
     * @return transfer transaction entry key
     */
    private String makeTransferKey(String scheduledGuid, DateTime scheduleDate) {
        // Example: for entry key g_D, the split key is g_D_0 and the transfer key is g_D_0_T_0.
        return makeSplitKey(scheduledGuid, scheduleDate) + "_T_0";
    }

    /**
     * Builds a new entry transaction. Copies values from the original
     * scheduled transaction.
     *
     * @param id            scheduled transaction ID
     * @param guid          scheduled transaction GUID
     * @param txnDueDate    date transactions should be due on
     * @return new transaction entry values populated with scheduled transaction value
     */
    private TransactionWithSplits buildTransaction(long id, String guid, DateTime txnDueDate) {
        // Every field not overwritten below is carried over from the scheduled row with this id.
        TransactionWithSplits transaction = TransactionWithSplits.loadFromDb(budgetData, id);

        transaction.setYear(txnDueDate.getYear().intValue());
        transaction.setDisplayMonth(txnDueDate.getMonth().intValue());
        transaction.setDay(txnDueDate.getDay().intValue());

        // The GUID encodes both the schedule and the due date, and isAlreadyEntered later matches
        // it by prefix to prevent duplicates.
        transaction.setGuid(makeSplitKey(guid, txnDueDate));
        transaction.setOtherSideGuid(makeTransferKey(guid, txnDueDate));

        // New entries start out not accepted.
        transaction.setAccepted(false);
        // Records the day of the run, not the due day, so a caught-up occurrence keeps both dates.
        transaction.setDateEnteredFromSchedule(BudgetApplication.getAlarmScheduler().getCurrentDate());

        return transaction;
    }

    /**
     * Marks the specified scheduled transactions for sync.
     *
     * @param scheduledTxnIds  list of IDs of scheduled transactions to mark
     */
    private void markProcessed(List<Long> scheduledTxnIds) {
        for (Long id : scheduledTxnIds) {
            // Only one-time schedules reach this loop. Recurring ones are flagged instead by the
            // unsynced update in insertScheduledDates.
            SyncMarker.markDeleted(budgetData, ScheduledTxnTable.getInstance(), id, budget.getCloudSync());
        }
    }

    /**
     * Moves scheduled transactions to the next occurrence by saving their next occurrence date.
     *
     * @param nextDates next date to be scheduled by each transaction ID
     */
    private void insertScheduledDates(Map<Long, DateTime> nextDates) {
        for (Map.Entry<Long, DateTime> nextDatePair : nextDates.entrySet()) {
            ScheduledTxnValues values = new ScheduledTxnValues();
            long id = nextDatePair.getKey();

            // Uses the same date rendering as makeEntryKey.
            values.setDate(nextDatePair.getValue().format("YYYY-MM-DD"));
            values.setSynced(false);
            // Each update takes a fresh device version and is marked unsynced, so the moved date
            // is picked up by sync.
            values.setVersion(budget.getCloudSync().nextDeviceVersionId());

            values.update(budgetData, id);
        }
    }


}
