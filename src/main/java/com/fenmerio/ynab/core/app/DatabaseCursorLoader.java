package com.fenmerio.ynab.core.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fenmerio.ynab.core.database.BudgetDatabase;
import com.fenmerio.ynab.core.util.Logger;

import java.util.Observable;
import java.util.Observer;

/**
 * A cursor loader that also reloads whenever the BudgetDatabase notifies its observers.
 */
public class DatabaseCursorLoader extends com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader {

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Observer dataObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // Notifications can arrive on any thread, so onContentChanged() is posted to the main looper. Updates
            // are dropped while isReset() returns true.
            if (!isReset()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onContentChanged();
                    }
                });
            } else {
                Logger.error("Loader is reset - ignoring database update");
            }
        }
    };

    private final BudgetDatabase database;

    public DatabaseCursorLoader(Context context, BudgetDatabase database, String selection, String[] selectionArgs) {
        super(context, database.getDatabase(), selection, selectionArgs);
        this.database = database;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // The observer is added here and removed in onReset(), each after the superclass call, so every
        // registration has a matching removal.
        database.addObserver(dataObserver);
    }

    @Override
    protected void onReset() {
        super.onReset();
        database.removeObserver(dataObserver);
    }
}
