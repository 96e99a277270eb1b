package com.fenmerio.ynab.core.cloud;

import android.content.Intent;

import com.fenmerio.ynab.core.backend.ResultListener;

public class DiffSyncResultHandler extends BroadcastSyncRequest {

    public DiffSyncResultHandler(ResultListener<Integer> listener) {
        super(listener, "com.fenmerio.ynab.SYNC", "com.fenmerio.ynab.RESULT_SYNC");
    }

    @Override
    public Object parseResult(Intent intent) {
        return readNumDiffs(intent);
    }

    /**
     * A missing extra reads as 0, so the listener sees nothing imported.
     */
    public Integer readNumDiffs(Intent intent) {
        return intent.getIntExtra("com.fenmerio.ynab.intent.extra.NUM_DIFFS_IMPORTED", 0);
    }
}
