/*
 * Runs a raw SQL query and reads the first column of the first row as a Long, Integer or String,
 * closing the cursor on every path. The value is null both when there are no rows and when the
 * value is SQL NULL. The OrDefault variants turn that null into the caller's default, and the
 * session variants pass the query to BudgetDatabase.getDatabase().
 */
package com.fenmerio.ynab.core.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class QueryHelper {
  public static Long queryLongFromSession(BudgetDatabase session, String query, String[] params) {
    return queryLong(session.getDatabase(), query, params);
  }

  public static Long queryLong(SQLiteDatabase db, String query, String[] params) {
    Cursor cursor = null;

    try {
      cursor = db.rawQuery(query, params);

      // Only the first row is read; any later rows are ignored.
      if (cursor.moveToFirst() && !cursor.isNull(0))
        return cursor.getLong(0);
      else
        return null;
    } finally {
      // The cursor stays null if rawQuery throws, so the check keeps the finally block from
      // failing and hiding that exception.
      if (cursor != null)
        cursor.close();
    }
  }

  public static Integer queryInteger(BudgetDatabase session, String query, String[] params) {
    Cursor cursor = null;

    try {
      cursor = session.getDatabase().rawQuery(query, params);

      if (cursor.moveToFirst() && !cursor.isNull(0))
        return cursor.getInt(0);
      else
        return null;
    } finally {
      if (cursor != null)
        cursor.close();
    }
  }

  public static int queryIntOrDefault(BudgetDatabase session, String query, String[] params, int def) {
    Integer result = queryInteger(session, query, params);
    // The default is used both for an empty result and for a NULL value, so callers cannot tell
    // these apart.
    return result != null ? result : def;
  }

  public static long queryLongOrDefault(BudgetDatabase session, String query, String[] params, long def) {
    Long result = queryLongFromSession(session, query, params);
    return result != null ? result : def;
  }

  public static String queryString(BudgetDatabase session, String query, String[] params) {
    Cursor cursor = null;

    try {
      cursor = session.getDatabase().rawQuery(query, params);

      if (cursor.moveToFirst() && !cursor.isNull(0))
        return cursor.getString(0);
      else
        return null;
    } finally {
      if (cursor != null)
        cursor.close();
    }
  }
}
