/*
 * Runs a Wi-Fi budget import and receives its result. onStart launches an ImportTask with the
 * reader and import type given at construction, and the receiver is tied to the
 * WIFI_BUDGET_IMPORTED action, whose result is parsed to null for the listener.
 */
package com.fenmerio.ynab.core.sync;

import android.content.Context;
import android.content.Intent;

import com.fenmerio.ynab.core.backend.BackendImporter;
import com.fenmerio.ynab.core.backend.BackgroundOpReceiver;
import com.fenmerio.ynab.core.backend.ResultListener;

import java.io.Reader;

public class WifiBudgetLoader extends BackgroundOpReceiver<Void> {
    private BackendImporter.ImportType importType;
    private Reader reader;

    @Override
    public Void parseResult(Intent intent) {
        return parseImportResult(intent);
    }

    public WifiBudgetLoader(ResultListener<Void> resultListener,
                            Reader reader, BackendImporter.ImportType importType) {
        // The action string passed to the base class names the broadcast this receiver is tied to.
        super(resultListener, "com.fenmerio.ynab.intent.action.WIFI_BUDGET_IMPORTED");
        this.importType = importType;
        this.reader = reader;
    }

    public Void parseImportResult(Intent intent) {
        // The import carries no data back, so the result is always null.
        return null;
    }

    @Override
    protected void onStart(Context context) {
        // The reader and import type from construction are handed to the task, and execute starts
        // it.
        ImportTask importTask = new ImportTask(context, reader, importType);
        importTask.execute();
    }
}
