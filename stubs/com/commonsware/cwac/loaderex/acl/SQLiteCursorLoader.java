package com.commonsware.cwac.loaderex.acl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Stand-in for the acl SQLiteCursorLoader of CommonsWare's loaderex library, which no served
 * package provides. It is written from its callers (DatabaseCursorLoader, SummaryFragment,
 * NearbyPayeesFragment), under the name they use: a loader that runs one raw query on a given
 * SQLiteDatabase off the main thread and hands the cursor to the loader callbacks.
 */
public class SQLiteCursorLoader extends AsyncTaskLoader<Cursor> {
    private final SQLiteDatabase db;
    private final String rawQuery;
    private final String[] args;
    private Cursor lastCursor;

    public SQLiteCursorLoader(Context context, SQLiteDatabase db, String rawQuery, String[] args) {
        super(context);
        this.db = db;
        this.rawQuery = rawQuery;
        this.args = args;
    }

    /**
     * Runs on a worker thread. getCount() fills the cursor window here, so the main thread does
     * not do the query work.
     */
    @Override
    public Cursor loadInBackground() {
        Cursor cursor = db.rawQuery(rawQuery, args);
        if (cursor != null) {
            cursor.getCount();
        }
        return cursor;
    }

    /**
     * A cursor that arrives after a reset is closed at once. Otherwise the new cursor is handed
     * on, and the one it replaces is closed afterwards.
     */
    @Override
    public void deliverResult(Cursor cursor) {
        if (isReset()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        Cursor oldCursor = lastCursor;
        lastCursor = cursor;

        if (isStarted()) {
            super.deliverResult(cursor);
        }

        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    /**
     * Delivers the cached cursor at once, and queries again when the content changed while the
     * loader was stopped or when nothing is cached yet.
     */
    @Override
    protected void onStartLoading() {
        if (lastCursor != null) {
            deliverResult(lastCursor);
        }
        if (takeContentChanged() || lastCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();

        if (lastCursor != null && !lastCursor.isClosed()) {
            lastCursor.close();
        }
        lastCursor = null;
    }
}
