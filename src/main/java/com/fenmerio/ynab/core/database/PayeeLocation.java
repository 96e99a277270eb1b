/*
 * Syncable row for the payee locations table, tying a latitude and longitude pair to a payee by
 * its guid rather than by row id.
 */
package com.fenmerio.ynab.core.database;

public class PayeeLocation extends SyncableRecord {
	public PayeeLocation() {
		super(PayeeLocationsTable.getInstance());
	}
	
	public void setLat(double lat) {
		values.put("lat", lat);
	}
	
	public void setLng(double lng) {
		values.put("lng", lng);
	}
	
	public void setPayeeGuid(String payeeGuid) {
		values.put("payeeGuid", payeeGuid);
	}
}
