/*
 * Asks the sync service to do a full import of the budget at a given cloud path, expecting no
 * result value back.
 */
package com.fenmerio.ynab.core.cloud;

import android.content.Intent;
import android.net.Uri;

import com.fenmerio.ynab.core.backend.ResultListener;

import java.io.File;

public class ImportFullRequest extends BroadcastSyncRequest {
    public ImportFullRequest(ResultListener listener, String dropboxPath) {
        super(listener,
                "com.fenmerio.ynab.IMPORT_FULL",
                Uri.fromFile(new File(dropboxPath == null ? "dummy" : dropboxPath)),
                null,
                "com.fenmerio.ynab.RESULT_IMPORT_FULL");
    }

    @Override
    public Void parseResult(Intent intent) {
        return null;
    }
}
