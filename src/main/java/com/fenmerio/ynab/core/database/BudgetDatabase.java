/*
 * Owns one SQLite budget database: it opens the file writable through a nested SQLiteOpenHelper,
 * builds or migrates every table and index listed in its arrays, and offers transaction wrappers
 * and change broadcasting to observers. The two arrays drive creation, reset and upgrade alike, so
 * a table added to them is created on first open and migrated on the next upgrade. During upgrade
 * each table is renamed, recreated and refilled with the columns both schemas share, all inside
 * one transaction. checkInTransaction lets other code insist on an already open transaction.
 */
package com.fenmerio.ynab.core.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.fenmerio.ynab.core.app.BudgetApplication;
import com.fenmerio.ynab.core.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

public class BudgetDatabase {
	/**
	 * Creation, reset and migration walk this array front to back; KeyValueTable is the only entry
	 * obtained with this instance as its argument.
	 */
	private final Table[] tables = new Table[] { 
			TxnTable.getInstance(), 
			ScheduledTxnTable.getInstance(), 
			AccountTable.getInstance(), 
			PayeeTable.getInstance(), 
			CategoryTable.getInstance(), 
			MasterCategoryTable.getInstance(), 
			MonthlyBudgetTable.getInstance(), 
			VersionVectorTable.getInstance(),
			CounterTable.getInstance(),
			PayeeLocationsTable.getInstance(),
			KeyValueTable.forSession(this)
		};
	
	private final IndexDefinition[] indexes = new IndexDefinition[] {
			TxnListIndex.getInstance()
	};
	
	private final SQLiteDatabase database;
	private final OpenHelper helper;
	private final ChangeNotifier changes = new ChangeNotifier();
	/**
	 * Becomes true only when onUpgrade crosses from below version 100 to 100 or above; it is never
	 * reset.
	 */
	private boolean upgraded = false;
	
	public BudgetDatabase(String path) {
		helper = new OpenHelper(BudgetApplication.getAppContext(), path);
		// Field initializers run before this body, so tables and indexes are filled before
		// getWritableDatabase runs onCreate for a new file or onUpgrade for one stored below
		// version 141.
		database = helper.getWritableDatabase();
	}
	
	public synchronized boolean isUpgraded() {
		return upgraded;
	}
	
	public void resetAllExceptKeyValue() {
		// keyValue survives: resetDatabase does not drop it, and createTables recreates it only if
		// it no longer exists.
		List<String> exclusion = new ArrayList<String>();
		exclusion.add("keyValue");
		helper.resetDatabase(database, exclusion);
	}
	
	public SQLiteDatabase getDatabase() {
		return database;
	}
	
	public void addObserver(Observer observer) {
		changes.addObserver(observer);
	}
	
	/**
	 * Remove change observer.
	 * @param observer Observer to remove
	 */
	public void removeObserver(Observer observer) {
		changes.deleteObserver(observer);
	}
	
	/**
	 * Post database change notification.
	 */
	public void notifyChanged() {
		changes.broadcast();
	}
	
	public void checkInTransaction() {
		if (!getDatabase().inTransaction()) {
			throw new IllegalStateException("Database transaction not open");
		}
	}
	
	public void runInTransaction(Runnable r) {
		getDatabase().beginTransaction();
		try {
			r.run();
			// Reached only if r returns normally; an exception skips it, so endTransaction rolls
			// back and the exception propagates.
			getDatabase().setTransactionSuccessful();
		} finally {
			getDatabase().endTransaction();
		}
	}

	public <T> T callInTransaction(Callable<T> callable) {
		getDatabase().beginTransaction();
		try {
			T result = callable.call();
			getDatabase().setTransactionSuccessful();
			return result;
		} catch (Exception e) {
			// Catching Exception wraps unchecked exceptions too, so callers always get a
			// RuntimeException whose cause is the original; the transaction rolls back because
			// setTransactionSuccessful was skipped.
			throw new RuntimeException(e);
		} finally {
			getDatabase().endTransaction();
		}
	}
	
	private class ChangeNotifier extends Observable {
		public void broadcast() {
			// Without setChanged, Observable.notifyObservers does nothing; each observer receives
			// this BudgetDatabase as the update argument.
			setChanged();
			notifyObservers(BudgetDatabase.this);
		}
	}
	
	private class OpenHelper extends SQLiteOpenHelper {
		private boolean resetting;

		public OpenHelper(Context context, String path) {
			// A file stored at a lower schema version than 141 goes through onUpgrade when opened.
			super(context, path, null, 141);
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			createTables(database, null);
		}
		
		private void createTables(SQLiteDatabase database, List<String> exclusion) {
			try {
				for (Table table : tables) {
					// With no exclusion list every table is created; an excluded table is created
					// only when it no longer exists, leaving kept data untouched.
					if (exclusion == null || !exclusion.contains(table.getTableName()) || !tableExists(table.getTableName())) {
						table.createTable(database);
					}
				}
				
				for (IndexDefinition index : indexes) {
					index.create(database);
				}
			} catch (SQLException e) {
				Logger.error("Database creation failed: " + e);
				// Drops all tables, keyValue included, and rebuilds them once before rethrowing the
				// original error.
				if (!resetting) {
					// The flag stops recursion: resetDatabase calls back into createTables, and a
					// failure there skips a second reset and just rethrows.
					resetting = true;
					try {
						resetDatabase(database, null);
					} catch (SQLException rebuildError) {
						// The original error is rethrown below.
					} finally {
						resetting = false;
					}
				}
				throw e;
			}
		}

		@Override
		public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Logger.info("Upgrading DB from version " + oldVersion + " to " + newVersion);
			db.beginTransaction();
			
			try {
				// Guid columns are added only when crossing version 100, before the generic
				// migration below copies them along with the other shared columns.
				if (oldVersion < 100 && newVersion >= 100) {
					TxnTable.getInstance().addGuidColumns(db);
					upgraded = true;
				}
				
				for (Table table : tables) {
					migrateTable(db, table);
				}
				
				for (IndexDefinition index : indexes) {
					rebuildIndex(db, index);
				}
				
				dropViews(db);
				
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			
			Logger.debug("Upgrade complete");
		}
		
		private List<String> getColumnNames(SQLiteDatabase database, String table) {
			List<String> columns = new ArrayList<String>(); 
			String sql = "PRAGMA table_info(" + table + ");";
			
			Cursor cursor = null;
			try {
				cursor = database.rawQuery(sql, null);
				int nameIndex = cursor.getColumnIndexOrThrow("name");
				while (cursor.moveToNext()) {
					columns.add(cursor.getString(nameIndex));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			
			return columns;
		}
		
		private void migrateTable(SQLiteDatabase database, Table table) {
			String name = table.getTableName();
			String tmpTableName = "temp_" + name;
			
			// Creating first makes sure a table that did not exist in the old schema is present
			// before it is renamed and refilled.
			table.createTable(database);
			
			// Only migrate columns present in both old and new tables
			
			List<String> oldCols = getColumnNames(database, name);
			
			// Old rows stay under temp_<name> while the second createTable builds the current
			// schema under the original name.
			database.execSQL("ALTER TABLE " + name + " RENAME TO " + tmpTableName);
			table.createTable(database);
			
			List<String> newCols = getColumnNames(database, name);
			
			List<String> intersection = oldCols;
			// intersection is the oldCols list itself, narrowed in place and kept in old-column
			// order. Example: old (_id, name, foo) and new (_id, name, bar) copy only _id and
			// name.
			intersection.retainAll(newCols);
			
			String migrationCols = TextUtils.join(",", intersection);
			// The same list names source and target columns, so values land in same-named columns
			// and new columns get their default or NULL.
			String sql = String.format("INSERT INTO %s (%s) SELECT %s from %s", name, migrationCols, migrationCols, tmpTableName);
			Logger.verbose(sql);
			database.execSQL(sql);

			database.execSQL("DROP TABLE IF EXISTS " + tmpTableName);
			
			
		}
		
		private void dropViews(SQLiteDatabase database) {
			database.execSQL("DROP VIEW IF EXISTS txnDisplayTable");
			database.execSQL("DROP VIEW IF EXISTS catDisplayTable");
		}
		
		private void rebuildIndex(SQLiteDatabase database, IndexDefinition index) {
			database.execSQL("DROP INDEX IF EXISTS " + index.indexName());
			index.create(database);
		}
		
		private boolean tableExists(String table) {
			// Only reached with an exclusion list, which comes through resetAllExceptKeyValue
			// after construction, when the outer database field is already assigned.
			Cursor c = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[] { table });
			boolean exists = c != null && c.getCount() > 0;
			
			c.close();
			
			return exists;
		}
		
		/**
		 * Drop and recreate all tables not in the exclusion list, along with the indexes.
		 * @param database Database to reset
		 */
		void resetDatabase(SQLiteDatabase database, List<String> exclusion) {
			for (Table table : tables) {
				if (exclusion == null || !exclusion.contains(table.getTableName()))
				database.execSQL("DROP TABLE IF EXISTS " + table.getTableName());
			}
			
			// Indexes are all dropped regardless of the exclusion list, then createTables
			// recreates every index.
			for (IndexDefinition index : indexes) {
				database.execSQL("DROP INDEX IF EXISTS " + index.indexName());
			}
			
			createTables(database, exclusion);
		}
	}
}
