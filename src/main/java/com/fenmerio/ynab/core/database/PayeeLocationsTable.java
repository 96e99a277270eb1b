/*
 * Stores latitude and longitude points linked to payees by payee guid, and builds the SQL that
 * finds located payees near a point. insertLocation looks up the payee's guid through
 * PayeeTable.getPayeeGuid, then inserts the point with a fresh device version and guid from the
 * SyncVersionStore. buildNearbyQuery joins this table to the payee table on payeeGuid. For a
 * positive radius it adds a latitude/longitude box from buildBoundingClause, which splits the
 * longitude test when the box crosses the ±180 line. The rows carry the same sync columns
 * (deleted, guid, version, synced) as the payee and transaction tables.
 */
package com.fenmerio.ynab.core.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.fenmerio.ynab.core.cloud.SyncVersionStore;
import com.fenmerio.ynab.core.location.LocationHelper;
import com.fenmerio.ynab.core.util.Logger;

import java.util.Locale;

public class PayeeLocationsTable extends NamedTable {
  /**
   * Created on the first getInstance call and reused afterwards.
   */
  private static PayeeLocationsTable instance;

  public static PayeeLocationsTable getInstance() {
    if (instance == null) {
      instance = new PayeeLocationsTable();
    }

    return instance;
  }

  @Override
  public String getTableName() {
    return "payeeLocationsTable";
  }

  @Override
  protected String getCreateSql() {
    return getTableName() + " ( " //
        + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " //

        + "deleted INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0, " //
        + "resolvedConflict INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0, " //
        + "guid TEXT UNIQUE NOT NULL, " //
        + "version TEXT NOT NULL, " //
        + "madeWithKnowledge TEXT, " //
        + "synced INTEGER NOT NULL, " //

        + "payeeGuid TEXT NOT NULL, " //
        + "lat REAL NOT NULL, " //
        + "lng REAL NOT NULL" + ");";
  }

  /**
   * A null or empty name returns without inserting. getPayeeGuid throws a RuntimeException unless
   * exactly one non-deleted payee has this name, so the payee must exist before a location is
   * recorded. The id returned by db.insert is only logged, not returned.
   */
  public static void insertLocation(SQLiteDatabase db, SyncVersionStore versionStore, String payeeName, double lat, double lng, boolean synced) {
    if (TextUtils.isEmpty(payeeName))
      return;

    String payeeGuid = PayeeTable.getPayeeGuid(db, payeeName);
    ContentValues values = new ContentValues();

    values.put("lat", lat);
    values.put("lng", lng);
    values.put("payeeGuid", payeeGuid);

    // Each call takes the next device version and a new device id from the store, so every
    // inserted row gets its own guid.
    values.put("version", versionStore.nextDeviceVersionId());
    values.put("guid", versionStore.generateDeviceId());

    values.put("synced", synced ? 1 : 0);

    long id = db.insert(getInstance().getTableName(), null, values);
    Logger.debug(id + " new location inserted name:" + payeeName + " lat:" + lat + " lng:" + lng);
  }

  /**
   * With nearbyRadius <= 0 no box is added, so every non-deleted location of a non-deleted payee is
   * returned. The box clause ends in "AND " and has to come before the last condition. Rows are
   * DISTINCT.
   */
  public static String buildNearbyQuery(double lat, double lng, int nearbyRadius) {
    String whereClause = "payeeTable.deleted = 0 AND " //
        + "payeeLocationsTable.deleted = 0 AND " //
        + (nearbyRadius > 0 ? buildBoundingClause(lat, lng, nearbyRadius) : "") //
        + "payeeGuid IS NOT NULL ";

    String table = getInstance().getTableName() + " INNER JOIN " //
        + PayeeTable.getInstance().getTableName() + " ON " //
        + getInstance().getTableName() + ".payeeGuid = " //
        + PayeeTable.getInstance().getTableName() + ".guid";

    // The first argument makes this SELECT DISTINCT; no grouping, ordering or limit is passed, so
    // row order is left to SQLite.
    return SQLiteQueryBuilder.buildQueryString(true, //
        table, //
        PayeeLocationColumns.columns, //
        whereClause, null, null, null, null);
  }

  private static String buildBoundingClause(double lat, double lng, int nearbyRadius) {
    StringBuilder sb = new StringBuilder();

    // The converted radius is halved and applied on each side, so the box's full width and height
    // equal the converted radius, with the same degree range used for latitude and longitude.
    double range = LocationHelper.toDegrees(nearbyRadius) / 2;
    double south = lat - range;
    double north = lat + range;

    // Example: lng 179 and range 2 give west 177 and east 2 + (179 - 360) = -179, so the clause
    // matches lng > 177 OR lng < -179.
    if ((lng + range) > 180) {// this is crossing the eastern dateline
      double west = lng - range;
      double east = range + (lng - 360);
      sb.append(String.format(Locale.US, "lat > %f AND lat < %f AND (lng > %f OR lng < %f) AND ", //
          south, //
          north, //
          west, //
          east));

    } else if ((lng - range) < -180) {// this is crossing the western dateline
      // Example: lng -179 and range 2 give west 360 - 179 - 2 = 179 and east -177, so the clause
      // matches lng > 179 OR lng < -177.
      double west = 360 + lng - range;
      double east = lng + range;
      sb.append(String.format(Locale.US, "lat > %f AND lat < %f AND (lng > %f OR lng < %f) AND ", //
          south, //
          north, //
          west, //
          east));
    } else {
      double west = lng - range;
      double east = lng + range;
      // No crossing, so all four bounds are ANDed; the trailing "AND " lets the caller append its
      // final condition.
      sb.append(String.format(Locale.US, "lat > %f AND lat < %f AND lng > %f AND lng < %f AND ", //
          south, //
          north, //
          west, //
          east));
    }

    return sb.toString();
  }

  public interface PayeeLocationColumns {
    /**
     * Only the payee table has name, and only the location table has lat, lng and payeeGuid, so
     * those columns can stay unqualified; both tables have guid, so it must carry the table
     * prefix.
     */
    public static final String[] columns = new String[] { "name", "lat", "lng", "payeeGuid", "payeeLocationsTable.guid" };
  }

  @Override
  public long findOrCreateByGuid(BudgetDatabase currentSession, String guid) {
    // This table does not support lookup-or-create by guid; every call throws.
    throw new RuntimeException("phase out use of this method as bad - see FB Case 44902 - dont need for this table");
  }
}
