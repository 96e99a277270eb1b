/*
 * Starts the sync service with an explicit intent built from a fixed action, an optional URI and
 * an optional budget ID extra. Subclasses supply the action names and parse the reply, and the
 * result action name goes to BackgroundOpReceiver.
 */
package com.fenmerio.ynab.core.cloud;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.fenmerio.ynab.core.backend.BackgroundOpReceiver;
import com.fenmerio.ynab.core.backend.ResultListener;
import com.fenmerio.ynab.core.util.Logger;

public abstract class BroadcastSyncRequest<T> extends BackgroundOpReceiver<T> {
    private final String action;
    private final Bundle extras = new Bundle();
    private final Uri uri;

    public BroadcastSyncRequest(ResultListener<T> listener, String action, String result) {
        this(listener, action, null, null, result);
    }
    /**
     * The budget ID is the only extra ever placed in the bundle, and only when a budget is given.
     * The short constructor passes null for both URI and budget.
     */
    public BroadcastSyncRequest(ResultListener<T> listener, String action, Uri uri,
                                DropboxBudget budget, String result)
    {
        super(listener, result);
        this.action = action;
        this.uri = uri;
        if (budget != null)
            this.extras.putString("com.fenmerio.ynab.intent.extra.BUDGET_ID",
                budget.getBudgetId());
    }

    @Override
    protected void onStart(Context context) {
        // This intent names SyncService directly, so the action only picks what the service does,
        // not which component receives the intent.
        Intent intent = new Intent(action, uri, context, SyncService.class);
        intent.putExtras(extras);
        Logger.info("Sending sync intent: "+intent+"\n extras: "+intent.getExtras());
        context.startService(intent);
    }
}
