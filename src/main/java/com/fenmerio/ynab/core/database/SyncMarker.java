/*
 * Soft-deletes a row of any table by setting deleted, clearing synced and assigning a new device
 * version. The row stays in place so sync sees the deletion.
 */
package com.fenmerio.ynab.core.database;

import com.fenmerio.ynab.core.cloud.SyncVersionStore;

public class SyncMarker {
  public static void markDeleted(BudgetDatabase session, Table table, long rowId, SyncVersionStore versionStore) {
    SyncableRecord rec = new SyncableRecord(table);
    
    rec.setDeleted(true);
    rec.setSynced(false);
    rec.setVersion(versionStore.nextDeviceVersionId());
    
    rec.update(session, rowId);
  }
}
