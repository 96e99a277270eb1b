/*
 * Holds one transaction's editable fields in a single Bundle keyed by field name, so saveState and
 * restoreState carry the whole edit across an Android state save by moving that one Bundle. The
 * amount is stored as an absolute value plus a type flag, and the signed-amount methods convert
 * between that pair and a positive or negative long. Subclasses supply the transfer account, which
 * affectsBalances combines with each account's on-budget flag.
 */
package com.fenmerio.ynab.core.app.transaction;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.fenmerio.ynab.core.database.AccountTable;
import com.fenmerio.ynab.core.database.BudgetDatabase;

public abstract class Transaction {

    /**
     * Backing store for every field; ids read as -1 and strings as null when their key was never
     * written.
     */
    protected final Bundle state = new Bundle();

    Transaction() {
        // Stores an amount of 0 without writing a type, so a new transaction reports type 1 until
        // a nonzero amount or setType changes it.
        setSignedAmount(0);
    }

    /**
     * Export state to the bundle
     */
    public void saveState(Bundle outState) {
        outState.putBundle("txnState", state);
    }

    /**
     * Import state from the bundle
     */
    public void restoreState(Bundle savedInstanceState) {
        // Cleared first so keys from the current edit do not survive when the saved bundle lacks
        // them; with no saved entry the state ends up empty.
        state.clear();
        if (savedInstanceState != null && savedInstanceState.containsKey("txnState")) {
            state.putAll(savedInstanceState.getBundle("txnState"));
        }
    }

    public long getAccountId() {
        return state.getLong("accountId", -1);
    }

    public void setAccountId(long accountId) {
        state.putLong("accountId", accountId);
    }

    public long getCategoryId() {
        return state.getLong("categoryId", -1);
    }

    public void setCategoryId(long categoryId) {
        state.putLong("categoryId", categoryId);
    }

    public long getTxnId() {
        return state.getLong("txnId", -1);
    }

    void setTxnId(long txnId) {
        state.putLong("txnId", txnId);
    }

    public String getGuid() {
        return state.getString("guid");
    }

    public void setGuid(String guid) {
        state.putString("guid", guid);
    }

    /**
     * @return the amount; positive or negative
     */
    public long getSignedAmount() {
        long amt = getAbsAmount();
        // Type 1 negates: absolute 500 with type 1 returns -500, with type 0 returns 500.
        return getType() == 1 ? -amt : amt;
    }

    public long getAbsAmount() {
        return state.getLong("amount");
    }

    /**
     * set the amount; type is updated as needed
     */
    public void setSignedAmount(long amt) {
        // Zero carries no sign, so the previous type is kept; -500 stores type 1 and amount 500.
        if (amt != 0) {
            setType(amt > 0 ? 0 : 1);
        }
        setAbsAmount(Math.abs(amt));
    }

    /**
     * set the absolute amount; the type is left untouched
     */
    public void setAbsAmount(long amt) {
        state.putLong("amount", amt);
    }

    public String getMemo() {
        return state.getString("memo");
    }

    public void setMemo(String memo) {
        state.putString("memo", memo);
    }

    public long getParentId() {
        return state.getLong("parentId", -1);
    }

    public void setParentId(long parentId) {
        state.putLong("parentId", parentId);
    }

    // type 0 = positive amount, type 1 = negative amount
    public int getType() {
        // A missing type reads as 1, the negative side.
        return state.getInt("type", 1);
    }

    public void setType(int type) {
        state.putInt("type", type);
    }

    public void toggleType() {
        if (getType() == 1) {
            setType(0);
        } else {
            setType(1);
        }
    }

    public abstract long getTransferAccountId(BudgetDatabase session);

    /**
     * @return true if this txn affects on budget account balances
     */
    public boolean affectsBalances(BudgetDatabase session) {

        SQLiteDatabase db = session.getDatabase();

        long accountId = getAccountId();
        long transferAccountId = getTransferAccountId(session);

        // No account counts as affecting balances; an off-budget account does only when it
        // transfers to an on-budget account; an on-budget account does unless the transfer stays
        // between on-budget accounts.
        if (accountId == -1) {
            return true;
        } else if (!AccountTable.getInstance().isOnBudget(db, accountId)) {
            return transferAccountId != -1 && AccountTable.getInstance().isOnBudget(db, transferAccountId);
        } else {
            return transferAccountId == -1 || !AccountTable.getInstance().isOnBudget(db, transferAccountId);
        }
    }

    public void setOtherSideGuid(String guid) {
        state.putString("otherSideGuid", guid);
    }

    public String getOtherSideGuid() {
        return state.getString("otherSideGuid");
    }

}
