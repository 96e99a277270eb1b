/*
 * Holds a transaction being edited together with its current splits and the splits removed during
 * editing. It loads from either the transaction or the scheduled-transaction tables and saves to a
 * Bundle. Scalar fields live in the inherited state bundle, current splits in a map keyed by each
 * split's edit token, and removed splits in a separate list. loadTransaction and loadFromDb read
 * the main row through readFromCursor and then call loadSplits. saveState and restoreState carry
 * both split collections, which lets copy build a new instance from a Bundle. Months are stored
 * zero-based, and getDisplayMonth and setDisplayMonth convert to and from 1 to 12.
 */
package com.fenmerio.ynab.core.app.transaction;

import android.database.Cursor;
import android.os.Bundle;

import com.fenmerio.ynab.core.app.BudgetApplication;
import com.fenmerio.ynab.core.database.AccountTable;
import com.fenmerio.ynab.core.database.BudgetDatabase;
import com.fenmerio.ynab.core.database.ScheduledTxnTable;
import com.fenmerio.ynab.core.database.Table;
import com.fenmerio.ynab.core.database.TransferHelper;
import com.fenmerio.ynab.core.database.TxnTable;
import com.fenmerio.ynab.core.util.Logger;
import hirondelle.date4j.DateTime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class TransactionWithSplits extends Transaction implements Serializable {

    /**
     * Splits taken out by removeSplit or markSplitsDeleted. They survive saveState and
     * restoreState and are exposed through getDeletedSplits.
     */
    private final ArrayList<Split> deletedSplits = new ArrayList<>();
    /**
     * Keyed by split edit token; the LinkedHashMap keeps splits in the order they were added or
     * loaded.
     */
    private final Map<String, Split> splits;

    /**
     * Starts dated at the alarm scheduler's current date; readFromCursor later replaces that date
     * when a row is loaded.
     */
    public TransactionWithSplits() {
        splits = new LinkedHashMap<>();

        DateTime date = BudgetApplication.getAlarmScheduler().getCurrentDate();
        setYear(date.getYear());
        setDisplayMonth(date.getMonth());
        setDay(date.getDay());
    }

    /**
     * Goes through saveState and the Bundle constructor, so the new instance gets the scalar state
     * and both split collections.
     */
    public static TransactionWithSplits copy(TransactionWithSplits sourceTxn) {
        Bundle toBundle = new Bundle();
        sourceTxn.saveState(toBundle);
        return new TransactionWithSplits(toBundle);
    }

    /**
     * Reads a row of scheduledTxnTable and its splits from ScheduledTxnTable. The parent, child
     * and transfer joins still point at txnTable. If no row matches, the result keeps the current
     * date and has no splits.
     */
    public static TransactionWithSplits loadFromDb(
            BudgetDatabase db, long txnId)
    {
        TransactionWithSplits result = new TransactionWithSplits();
        // Load base txn
        // Load any sub-txns
        Cursor txnCursor = db.getDatabase().rawQuery(
                "SELECT DISTINCT " +
                "  t._id AS _id, " +
                "  t.amount, " +
                "  t.date, " +
                "  t.memo, " +
                "  t.synced, " +
                "  CASE WHEN t.parentId IS NOT NULL THEN parent.flag ELSE t.flag END, " +
                "  t.cleared, " +
                "  t.accountId, " +
                "  t.categoryId, " +
                "  t.checkNo, " +
                "  t.parentId, " +
                "  payeeTable.name AS payeeName, " +
                "  otherSide.categoryId, " +
                "  (children.parentId IS NOT NULL) AS isParent, " +
                "  (t.parentId IS NOT NULL) AS isChild, " +
                "  targAccountTable.name AS targAccountName, " +
                "  t.accepted, " +
                "  t.dateEnteredFromSchedule " +
                " FROM  scheduledTxnTable t " +
                "  LEFT JOIN payeeTable                         ON t.payeeId            = payeeTable._id " +
                "  LEFT JOIN accountTable AS targAccountTable   ON t.targAccountId      = targAccountTable._id " +
                "  LEFT JOIN accountTable                       ON t.accountId          = accountTable._id " +
                "  LEFT JOIN txnTable parent                    ON t.parentId           = parent._id " +
                "  LEFT JOIN txnTable children                  ON children.parentId    = t._id " +
                "                                              AND children.deleted     = 0 " +
                " LEFT JOIN txnTable otherSide                 ON t.transferGuid       = otherSide.guid " +
                "  LEFT JOIN categoryTable                      ON t.categoryId         = categoryTable._id " +
                " WHERE t._id = ?",

                new String[] {Long.toString(txnId)}
                );

        try {
            if (txnCursor.moveToFirst()) {
                result.readFromCursor(txnCursor);
                result.loadSplits(db, ScheduledTxnTable.getInstance(), txnId);
            }
        } finally {
            txnCursor.close();
        }

        // Removing txnId from the transaction, and txnId and parentId from every split, leaves a
        // result that no longer refers to the scheduled rows it came from.
        result.state.remove("txnId");
        for (Split split : result.getSplits()) {
            split.state.remove("txnId");
            split.state.remove("parentId");
        }

        return result;
    }

    /**
     * Runs the default constructor first, so the split map exists and a date is set before
     * restoreState applies the saved state.
     */
    public TransactionWithSplits(Bundle bundle) {
        this();

        restoreState(bundle);
    }

    /**
     * Logs every scalar field at verbose level, then each split through Split.logSplit.
     */
    public void dump() {
        Logger.verbose("txn");
        Logger.verbose("  guid:      " + getGuid());
        Logger.verbose("  date:      " + getYear() + "-" + getDisplayMonth() + "-" + getDay());
        Logger.verbose("  accountId: " + getAccountId());
        Logger.verbose("  catId:     " + getCategoryId());
        Logger.verbose("  txnId:     " + getTxnId());
        Logger.verbose("  parentId:  " + getParentId());
        Logger.verbose("  payee:     " + getPayee());
        Logger.verbose("  amount:    " + getAbsAmount());
        Logger.verbose("  memo:      " + getMemo());
        Logger.verbose("  checkNo:   " + getCheckNo());
        Logger.verbose("  type:      " + getType());
        Logger.verbose("  cleared:   " + getCleared());
        Logger.verbose("  synced:    " + isSynced());
        Logger.verbose("  accepted:  " + isAccepted());
        Logger.verbose("  dateEnteredFromSchedule:  " + getDateEnteredFromSchedule());
        Logger.verbose("  flagId:    " + getFlagId());

        for (Split s : splits.values()) {
            s.logSplit();
        }

    }

    /**
     * Column indices match the SELECT in loadTransaction and loadFromDb: 0 id, 1 amount, 2 date, 3
     * memo, 4 synced, 5 flag (the parent's flag for a child row), 6 cleared, 7 account, 8
     * category, 9 check number, 10 parent, 11 payee name, 12 other side's category, 16 accepted,
     * 17 date entered from schedule. Clearing the state first matters because
     * dateEnteredFromSchedule is written only when non-null, so a value from an earlier load would
     * otherwise remain. Splits are not touched here.
     */
    public void readFromCursor(Cursor cursor) {
        state.clear();
        // Load base info
        setTxnId(cursor.getLong(0));
        // date4j gives months 1 to 12, which setDisplayMonth turns into the zero-based stored
        // month, so month 3 is stored as 2.
        String date = cursor.getString(2);
        DateTime calendar = new DateTime(date);
        setYear(calendar.getYear());
        setDisplayMonth(calendar.getMonth());
        setDay(calendar.getDay());

        setAccountId(cursor.getLong(7));

        // Default the category to the category field from the cursor, if possible
        if (cursor.isNull(8) && !cursor.isNull(12)) {
            setCategoryId(cursor.getLong(12));
        } else {
            setCategoryId(cursor.getLong(8));
        }
        setFlagId(cursor.getInt(5));
        setCleared(cursor.getInt(6));
        setSynced(cursor.getInt(4) == 1);
        setAccepted(cursor.getInt(16) == 1);
        String dateEnteredFromSchedule = cursor.getString(17);
        if (dateEnteredFromSchedule != null) {
            setDateEnteredFromSchedule(new DateTime(dateEnteredFromSchedule));
        }
        setSignedAmount(cursor.getLong(1));
        setMemo(cursor.getString(3));
        setCheckNo(cursor.getString(9));

        setPayee(cursor.getString(11));
        setParentId(cursor.getLong(10));
    }

    /**
     * Clears the current splits, fetches the ids of non-deleted child rows, and loads each one
     * with its own query through Split.loadSplit on the same table. Each loaded split gets a fresh
     * random edit token, because loadSplit does not set one.
     */
    public void loadSplits(BudgetDatabase db, Table table, long txnId) {
        splits.clear();

        String sql = "SELECT _id " +
                "FROM " + table.getTableName() + " " +
                "WHERE parentId = ? AND deleted=0";

        // Load any sub-splits
        Cursor splitCursor = db.getDatabase().rawQuery(sql, new String[] {Long.toString(txnId)});

        try {
            while (splitCursor.moveToNext()) {
                Split split = new Split();
                split.loadSplit(db, table, splitCursor.getLong(0));
                split.ensureSplitEditToken();
                splits.put(split.getSplitEditToken(), split);
            }
        } finally {
            splitCursor.close();
        }
    }

    /**
     * Moves every current split into deletedSplits, leaving the transaction with no splits.
     */
    public void markSplitsDeleted() {
        deletedSplits.addAll(splits.values());
        splits.clear();
    }

    /**
     * Looks the split up by its edit token, so a split that was never added to this transaction
     * makes this throw IllegalStateException. The argument itself is what gets recorded as
     * deleted.
     */
    public void removeSplit(Split split) {
        Split removed = splits.remove(split.getSplitEditToken());
        if (removed != null) {
            deletedSplits.add(split);
        } else {
            throw new IllegalStateException("Trying to delete unknown split");
        }
    }

    public String getCheckNo() {
        return state.getString("checkNo");
    }

    public int getCleared() {
        return state.getInt("cleared", 0);
    }

    public boolean isAccepted() {
        return state.getBoolean("accepted", false);
    }

    public void setAccepted(boolean accepted) {
        state.putBoolean("accepted", accepted);
    }

    /**
     * Stored as text in YYYY-MM-DD form and parsed back by getDateEnteredFromSchedule, which
     * returns null when nothing was stored.
     */
    public void setDateEnteredFromSchedule(DateTime dateEnteredFromSchedule) {
        state.putString("dateEnteredFromSchedule", dateEnteredFromSchedule.format("YYYY-MM-DD"));
    }

    public DateTime getDateEnteredFromSchedule() {
        DateTime result = null;
        String storedDate = state.getString("dateEnteredFromSchedule");
        if (storedDate != null) {
            result = new DateTime(storedDate);
        }
        return result;
    }

    public boolean isSynced() {
        return state.getBoolean("synced", false);
    }

    private void setSynced(boolean synced) {
        state.putBoolean("synced", synced);
    }

    public int getDay() {
        return state.getInt("day", 0);
    }

    public Collection<Split> getDeletedSplits() {
        return deletedSplits;
    }

    public int getFlagId() {
        return state.getInt("flagId", 0);
    }

    public int getMonth() {
        return state.getInt("month", 0);
    }

    public int getDisplayMonth() {
        return getMonth() + 1;
    }

    public String getPayee() {
        return state.getString("payee");
    }

    /**
     * Signed amount minus the signed sum of the splits. For example, an amount of -10000 with
     * splits of -6000 and -3000 leaves -1000 unallocated. A transaction without splits has its
     * whole amount unallocated.
     */
    public long getUnallocatedAmount() {
        return getSignedAmount() - getSplitsSum();
    }

    public long getSplitsSum() {
        long splitsSum = 0;
        for (Split split : getSplits()) {
            splitsSum += split.getSignedAmount();
        }
        return splitsSum;
    }

    public int getSplitCount() {
        return splits.size();
    }

    /**
     * Returns the map's live values view, so callers see later additions and removals.
     */
    public Collection<Split> getSplits() {
        return splits.values();
    }

    public int getYear() {
        return state.getInt("year", 0);
    }

    /**
     * Adding a split whose token is already in the map replaces the existing entry.
     */
    public void addSplit(Split split) {
        split.ensureSplitEditToken();
        splits.put(split.getSplitEditToken(), split);
    }

    /**
     * Restored splits are keyed by the tokens they carry and added to the map the constructor
     * created; deleted splits are appended to the list.
     */
    @Override
    public void restoreState(Bundle bundle) {
        super.restoreState(bundle);
        if (bundle.containsKey("subTxns")) {
            ArrayList<Split> subTxns
                    = bundle.getParcelableArrayList("subTxns");

            for (Split split : subTxns) {
                splits.put(split.getSplitEditToken(), split);
            }
        }

        if (bundle.containsKey("deletedSubTxns")) {
            ArrayList<Split> deletedSubTxns
                    = bundle.getParcelableArrayList("deletedSubTxns");

            for (Split split : deletedSubTxns) {
                deletedSplits.add(split);
            }
        }
    }

    /**
     * Selects the same columns as loadFromDb but reads from txnTable, with splits from TxnTable.
     * When the id matches no row, the current state and splits are left as they were.
     */
    public void loadTransaction(BudgetDatabase db, long txnId) {
        Cursor txnCursor = db.getDatabase().rawQuery(
                "SELECT DISTINCT " +
                "  t._id AS _id, " +
                "  t.amount, " +
                "  t.date, " +
                "  t.memo, " +
                "  t.synced, " +
                "  CASE WHEN t.parentId IS NOT NULL THEN parent.flag ELSE t.flag END, " +
                "  t.cleared, " +
                "  t.accountId, " +
                "  t.categoryId, " +
                "  t.checkNo, " +
                "  t.parentId, " +
                "  payeeTable.name AS payeeName, " +
                "  otherSide.categoryId, " +
                "  (children.parentId IS NOT NULL) AS isParent, " +
                "  (t.parentId IS NOT NULL) AS isChild, " +
                "  targAccountTable.name AS targAccountName, " +
                "  t.accepted, " +
                "  t.dateEnteredFromSchedule " +
                " FROM  txnTable t " +
                "  LEFT JOIN payeeTable                         ON t.payeeId            = payeeTable._id " +
                "  LEFT JOIN accountTable AS targAccountTable   ON t.targAccountId      = targAccountTable._id " +
                "  LEFT JOIN accountTable                       ON t.accountId          = accountTable._id " +
                "  LEFT JOIN txnTable parent                    ON t.parentId           = parent._id " +
                "  LEFT JOIN txnTable children                  ON children.parentId    = t._id " +
                "                                              AND children.deleted     = 0 " +
                " LEFT JOIN txnTable otherSide                 ON t.transferGuid       = otherSide.guid " +
                "  LEFT JOIN categoryTable                      ON t.categoryId         = categoryTable._id " +
                " WHERE t._id = ?",

                new String[] {Long.toString(txnId)}
                );

        try {
            if (txnCursor.moveToFirst()) {
                readFromCursor(txnCursor);
                loadSplits(db, TxnTable.getInstance(), txnId);
            }
        } finally {
            txnCursor.close();
        }
    }


    /**
     * For a split row (parentId above 0), the parent is loaded next. readFromCursor clears the
     * state and loadSplits replaces the splits, so the object ends up holding the parent
     * transaction with all its splits rather than the child.
     */
    public void loadWithParent(BudgetDatabase db, long txnId) {
        loadTransaction(db, txnId);
        long parentId = getParentId();
        if (parentId > 0) {
            loadTransaction(db, parentId);
        }
    }

    /**
     * The split values are copied into a new ArrayList, while deletedSplits is stored as the same
     * list instance. The keys match those read by restoreState.
     */
    @Override
    public void saveState(Bundle bundle) {
        super.saveState(bundle);
        ArrayList<Split> subTxns
                = new ArrayList<>(splits.values());
        ArrayList<Split> deletedSubTxns
                = deletedSplits;

        bundle.putParcelableArrayList("subTxns", subTxns);
        bundle.putParcelableArrayList("deletedSubTxns", deletedSubTxns);
    }

    public void setCheckNo(String checkNo) {
        state.putString("checkNo", checkNo);
    }

    public void setCleared(int cleared) {
        state.putInt("cleared", cleared);
    }

    public void setDay(int v) {
        state.putInt("day", v);
    }

    public void setFlagId(int flagId) {
        state.putInt("flagId", flagId);
    }

    public void setMonth(int v) {
        state.putInt("month", v);
    }

    public void setDisplayMonth(int v) {
        setMonth(v - 1);
    }

    public void setPayee(String payee) {
        state.putString("payee", payee);
    }

    public void setYear(int v) {
        state.putInt("year", v);
    }

    /**
     * Derives the transfer account from the payee rather than from stored state.
     * TransferHelper.stripPrefix turns the payee into an account name, which is then looked up
     * among active accounts. A null from stripPrefix gives -1.
     */
    @Override
    public long getTransferAccountId(BudgetDatabase db) {
        String transferAcct = TransferHelper.stripPrefix(getPayee());
        return (transferAcct != null) ?
                AccountTable.getInstance().findActiveIdByName(
                        db.getDatabase(), transferAcct) : -1;
    }

    /**
     * Starts at -1, with all bits set. A cleared value of 2 replaces that with 678. A split row
     * (parentId above 0) is then masked with 0x40f, so an uncleared split gets 0x40f (1039) and a
     * split with cleared 2 gets 678 & 0x40f = 6.
     */
    public int getEditableFields() {
        int editableFields = -1;
        if (getCleared() == 2) {
            editableFields = 678;
        }

        if (getParentId() > 0) {
            editableFields &= 0x40f;
        }

        return editableFields;
    }

    public boolean hasSplits() {
        return getSplitCount() > 0;
    }
}
