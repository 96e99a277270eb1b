/*
 * Base receiver that waits on the local broadcast bus for the result of a background operation
 * identified by an action string and hands it to a ResultListener. start registers before calling
 * onStart, so a result broadcast sent as soon as the operation begins is not missed. Each result
 * intent must carry a success flag, and a failure must also carry a serialized exception;
 * subclasses turn a success intent into a typed value through parseResult.
 */
package com.fenmerio.ynab.core.backend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public abstract class BackgroundOpReceiver<ResultType> extends BroadcastReceiver {

    private final String action;
    private ResultListener<ResultType> listener;

    public BackgroundOpReceiver(ResultListener<ResultType> listener, String action) {
        this.listener = listener;
        this.action = action;
    }

    public void start(Context context) {
        register(context);
        onStart(context);
    }

    protected abstract void onStart(Context context);

    public void register(Context context) {
        // With no listener the receiver is never registered, so no result is delivered or checked.
        if (listener != null) {
            LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(action));
        }
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // result?
        if (!intent.hasExtra("com.fenmerio.ynab.intent.extra.BACKGROUND_OP_RESULT")) {
            // A missing flag is treated as a programming error, not as a failed operation.
            throw new IllegalStateException("We should not be receiving an intent without a success flag:" + action);
        }
        boolean success = intent.getBooleanExtra("com.fenmerio.ynab.intent.extra.BACKGROUND_OP_RESULT", false);

        // budget id
        String budgetId = intent.getStringExtra("com.fenmerio.ynab.intent.extra.BUDGET_ID");

        if (success) {
            // success data was sent back?
            ResultType data = parseResult(intent);

            // success, acknowledge
            if (listener != null) {
                listener.onSuccess(data, budgetId);
            }
        } else {
            // failure, send exception back
            if (!intent.hasExtra("com.fenmerio.ynab.intent.extra.EXCEPTION")) {
                throw new IllegalStateException("We should not be receiving a fail intent without an exception:" + action + ":" + getClass().getName());
            }
            Exception e = (Exception) intent.getSerializableExtra("com.fenmerio.ynab.intent.extra.EXCEPTION");
            if (listener != null) {
                listener.onFailure(e, budgetId);
            }
        }
    }

    public abstract ResultType parseResult(Intent intent);
}
