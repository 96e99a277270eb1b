/*
 * Holds one split line of a transaction in the inherited state bundle, loads it from a database
 * row, and parcels it so that TransactionWithSplits can save and restore its splits. loadSplit
 * queries by id and hands the first row to loadFromCursor. ensureSplitEditToken gives each split a
 * random key, which TransactionWithSplits uses to index its split map.
 */
package com.fenmerio.ynab.core.app.transaction;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenmerio.ynab.core.database.BudgetDatabase;
import com.fenmerio.ynab.core.database.Table;
import com.fenmerio.ynab.core.util.Logger;

import java.util.UUID;

public class Split extends Transaction implements Parcelable {

    public static final Parcelable.Creator<Split> CREATOR
            = new Parcelable.Creator<Split>() {
        @Override
        public Split createFromParcel(Parcel in) {
            return new Split(in);
        }

        @Override
        public Split[] newArray(int size) {
            return new Split[size];
        }
    };

    /**
     * Clears the state before reading, so only the parcelled keys remain; this mirrors
     * writeToParcel, which writes the whole state.
     */
    private Split(Parcel source) {
        state.clear();
        state.readFromParcel(source);
    }

    public Split() {
    }

    /**
     * Column indices follow the SELECT in loadSplit: 0 id, 1 transfer account, 2 category, 3
     * amount, 4 memo, 5 parent, 6 account. Null transfer, category and account ids become -1.
     * Positive amounts get type 0 and zero or negative amounts get type 1, so an amount of -2500
     * yields type 1 with a signed amount of -2500.
     */
    private void loadFromCursor(Cursor cursor) {
        setTxnId(cursor.getLong(0));
        setTransferAccountId((!cursor.isNull(1)) ? cursor.getLong(1) : -1);
        setCategoryId((!cursor.isNull(2)) ? cursor.getLong(2) : -1);
        setAccountId(!cursor.isNull(6) ? cursor.getLong(6) : -1);
        long amount = cursor.getLong(3);
        setType(amount > 0 ? 0 : 1);
        setSignedAmount(amount);
        setMemo(cursor.getString(4));
        setParentId(cursor.getLong(5));
    }

    void logSplit() {
        Logger.verbose(toString());
    }

    @Override
    public String toString() {
        return "Split\n"
                + "edit token:        " + getSplitEditToken() + '\n'
                + "transferAccountId: " + getTransferAccountId(null) + '\n'
                + "catId:             " + getCategoryId() + '\n'
                + "txnId:             " + getTxnId() + '\n'
                + "parentId:          " + getParentId() + '\n'
                + "amount:            " + getAbsAmount() + '\n'
                + "memo:              " + getMemo() + '\n'
                + "type:              " + getType();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Ignores db and returns the id stored by setTransferAccountId, or -1 when none is set.
     */
    @Override
    public long getTransferAccountId(BudgetDatabase db) {
        return state.getLong("transferAccountId", -1);
    }

    public void setTransferAccountId(long transferAccountId) {
        state.putLong("transferAccountId", transferAccountId);
    }

    public String getSplitEditToken() {
        return state.getString("splitEditToken");
    }

    /**
     * Keeps any existing token, so calling this more than once never changes the split's map key.
     */
    void ensureSplitEditToken() {
        if (!state.containsKey("splitEditToken")) {
            state.putString("splitEditToken", UUID.randomUUID().toString());
        }
    }

    /**
     * The id is bound as a parameter, and only the table name is concatenated. When no row
     * matches, the split keeps whatever state it already had.
     */
    public void loadSplit(BudgetDatabase db, Table table, long txnId) {
        String sql = "SELECT DISTINCT   t._id AS _id, " +
                "  t.targAccountId, " +
                "  t.categoryId, " +
                "  t.amount, " +
                "  t.memo, " +
                "  t.parentId, " +
                "  t.accountId " +
                "FROM " + table.getTableName() + " t " +
                "WHERE t._id = ?";

        // Load details
        Cursor splitCursor = db.getDatabase().rawQuery(sql,
                new String[]{Long.toString(txnId)});

        try {
            if (splitCursor.moveToFirst()) {
                loadFromCursor(splitCursor);
            }
        } finally {
            splitCursor.close();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        state.writeToParcel(dest, flags);
    }
}
