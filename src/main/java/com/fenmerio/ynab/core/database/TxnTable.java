/*
 * Defines the transaction table plus a guid-to-id lookup, a query for a payee's most recent memo,
 * and an upgrade step. addGuidColumns adds guid, version and transferGuid columns to an existing
 * table. It then gives each row a generated guid and passes rows that have a transferKey to
 * TransferPairer.
 */
package com.fenmerio.ynab.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

public class TxnTable extends Table {
  private static TxnTable instance;

  private TxnTable() {}

  public static TxnTable getInstance() {
    if (instance == null)
      instance = new TxnTable();

    return instance;
  }

  @Override
  public String getTableName() {
    return "txnTable";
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

        + " date TEXT, " //
        + "accountId INTEGER, " //
        + "payeeId INTEGER, " //
        + "memo TEXT, " //
        + "amount INTEGER, " //
        + "importedAmount TEXT, " //
        + "categoryId INTEGER, " //
        + "parentId INTEGER, " //
        + "flag INTEGER, " //

        + "checkNo TEXT, " //
        + "cleared INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0, " //
        + "synced INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1, " //
        + "accepted INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 1, " //
        + "transferGuid TEXT, " //
        + "targAccountId INTEGER, " //
        + "dateEnteredFromSchedule TEXT" //
        + ");";
  }

  /**
   * Returns -1 when the guid is null or empty, or when no row has it.
   */
  public long findIdByOptionalGuid(SQLiteDatabase db, String guid) {
    if (!TextUtils.isEmpty(guid)) {
      Long id = QueryHelper.queryLong(db, "SELECT _id FROM " + TxnTable.getInstance().getTableName() + " WHERE guid = ?", new String[] {guid});
      if (id != null)
        return id;
    }
    return -1;
  }

  /**
   * The SQL has one placeholder, the payee name. The newest row by date wins, and _id breaks ties
   * on the same date. Deleted rows are not filtered out. name and date stay unqualified because
   * only the payee table has name and only the transaction table has date.
   */
  public String buildLastMemoQuery(String payeeName) {
    String _idstr = TxnTable.getInstance().getTableName() + "._id";
    String txnTable = TxnTable.getInstance().getTableName();
    return "SELECT memo FROM " + txnTable //
        + " JOIN " + PayeeTable.getInstance().getTableName() //
        + " ON " + txnTable + ".payeeId = " //
        + PayeeTable.getInstance().getTableName() + "._id WHERE name = ?"
        + " ORDER BY date DESC, " + _idstr + " DESC LIMIT 1";
  }

  /**
   * The old table must still have a transferKey column, since the loop reads it. The ALTER
   * statements run first so writeTo has guid and transferGuid columns to fill.
   */
  void addGuidColumns(SQLiteDatabase db) {
    String tableName = TxnTable.getInstance().getTableName();
    db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN guid TEXT");
    db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN version TEXT");
    db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN transferGuid TEXT");

    TransferPairer pairer = new TransferPairer(db);
    TransactionValues values = new TransactionValues();
    Cursor cursor = null;

    int keyId = 1;

    try {
      cursor = db.rawQuery("SELECT _id, transferKey FROM " + tableName, null);
      while (cursor.moveToNext()) {
        long id = cursor.getLong(0);
        values.clear();
        // Guids run upgradeTxnTable1, upgradeTxnTable2 and so on, in cursor order. clear() resets
        // values first, so nothing from the previous row is written again.
        values.setGuid("upgradeTxnTable" + (keyId++));

        if (!cursor.isNull(1)) {
          // The transfer key is passed as a string, and the pairer may set more fields on values
          // before they are written.
          pairer.pairTransfer(values.getGuid(), Integer.toString(cursor.getInt(1)), values);
        }

        values.writeTo(db, id);
      }
    } finally {
      if (cursor != null)
        cursor.close();
    }
  }
}
