/*
 * Defines the payee table and the name-based lookups used by locations and transfers.
 * findPayeeGuid and getPayeeGuid both map a name to a guid, but the first ignores the deleted flag
 * and returns null on no match, while the second counts only non-deleted rows and throws unless
 * exactly one matches. buildSearchQuery assembles SQL text plus bind arguments for a name-prefix
 * search. createPayeesForAccounts uses getOrCreatePayee so each non-deleted account has a payee
 * named with the transfer prefix.
 */
package com.fenmerio.ynab.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.fenmerio.ynab.core.cloud.SyncVersionStore;

import java.util.ArrayList;
import java.util.List;

public class PayeeTable extends ActiveNamedTable {
  private static PayeeTable instance;

  private PayeeTable() {}

  public static PayeeTable getInstance() {
    if (instance == null) {
      instance = new PayeeTable();
    }

    return instance;
  }

  @Override
  public String getTableName() {
    return "payeeTable";
  }

  @Override
  protected String getCreateSql() {
    return getTableName() + " ( " //
        + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " //
        + "deleted INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0, " //
        + "resolvedConflict INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0, " //
        + "guid TEXT UNIQUE, " //
        + "version TEXT, " //
        + "madeWithKnowledge TEXT, " //
        + "synced INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1, " //
        + "name TEXT, " //
        + "active INTEGER" + ");";
  }

  public static String findPayeeGuid(SQLiteDatabase db, String payeeName) {
    Cursor cursor = db.query(getInstance().getTableName(), //
        new String[] {"guid"}, //
        "name = ?", new String[] {payeeName}, null, null, null);

    try {
      if (cursor.getCount() == 0)
        return null;

      // If several rows share the name, the query has no ORDER BY, so which guid comes first is up
      // to SQLite.
      cursor.moveToFirst();
      return cursor.getString(0);
    } finally {
      cursor.close();
    }
  }

  public static String getPayeeGuid(SQLiteDatabase db, String payeeName) {
    Cursor cursor = db.query(getInstance().getTableName(), //
        new String[] {"guid"}, //
        "name = ? AND deleted = 0", new String[] {payeeName}, null, null, null);

    try {
      if (cursor.getCount() == 0)
        throw new RuntimeException("Payee '" + payeeName + "' not found");
      if (cursor.getCount() > 1)
        throw new RuntimeException("Payee '" + payeeName + "' has multiple matches");

      cursor.moveToFirst();
      return cursor.getString(0);
    } finally {
      cursor.close();
    }
  }

  /**
   * Example: search " Gro" and exclude "Rent" yield "... AND name LIKE ? AND name != ? ORDER BY
   * ..." with args {"Gro%", "Rent"}; the list must be filled in placeholder order. The search text
   * is trimmed but the excluded name is not. isTransfer is 1 for names starting with
   * TransferHelper.PREFIX, so transfer payees sort first, then by name ignoring case. distance and
   * locationGuid are always NULL here.
   */
  public static ArgsHolder buildSearchQuery(CharSequence search, CharSequence exclude) {
    ArgsHolder args = new ArgsHolder();
    args.text = "SELECT _id, name, guid, " //
        + "name LIKE '" + TransferHelper.PREFIX + "%' AS isTransfer, " //
        + " NULL AS distance,  NULL AS locationGuid FROM " + getInstance().getTableName() //
        + " WHERE active = 1 AND deleted = 0";

    List<String> argsList = new ArrayList<String>();
    if (!TextUtils.isEmpty(search)) {
      args.text += " AND name LIKE ?";
      argsList.add(search.toString().trim() + "%");
    }

    if (!TextUtils.isEmpty(exclude)) {
      args.text += " AND name != ?";
      argsList.add(exclude.toString());
    }

    args.args = argsList.toArray(new String[0]);
    // An empty list becomes null so rawQuery gets no arguments when the text has no placeholders.
    if (args.args.length == 0)
      args.args = null;

    args.text += " ORDER BY isTransfer DESC, name COLLATE NOCASE";

    return args;
  }

  public static void createPayeesForAccounts(BudgetDatabase currentSession, SyncVersionStore versionStore) {
    // Runs before any payee is created, so every insert below happens under the caller's
    // transaction.
    currentSession.checkInTransaction();

    Cursor accountsCursor = currentSession.getDatabase().rawQuery("SELECT name FROM accountTable WHERE deleted = 0", null);
    try {
      while(accountsCursor.moveToNext()) {
        // Each account yields the payee name TransferHelper.withPrefix(account name).
        String accountTransferPayeeName = TransferHelper.withPrefix(accountsCursor.getString(0));
        getOrCreatePayee(currentSession, versionStore, accountTransferPayeeName);
      }
    } finally {
      accountsCursor.close();
    }

  }

  /**
   * Returns the id of the active payee with this name, or inserts one and returns the new id. A
   * lookup result of zero or less counts as not found. A new payee is marked active, unsynced, and
   * given a new device version and guid.
   */
  public static long getOrCreatePayee(BudgetDatabase currentSession, SyncVersionStore versionStore, String payeeName) {
    long payeeId = PayeeTable.getInstance().findActiveIdByName(currentSession.getDatabase(), payeeName);
    if (payeeId <= 0) {
      // no payee with this name yet: create an active, unsynced one
      PayeeValues payee = new PayeeValues();
      payee.setName(payeeName);
      payee.setActive("true");
      payee.setVersion(versionStore.nextDeviceVersionId());
      payee.setGuid(versionStore.generateDeviceId());
      payee.setSynced(false);
      payeeId = payee.insert(currentSession);
    }
    return payeeId;
  }

}
