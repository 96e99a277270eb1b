/*
 * Runs one SaveTransactionTask at a time to save or delete a transaction, and hands its result to
 * the attached activity as a TxnSaveListener. setRetainInstance keeps the instance across activity
 * recreation, so a running task and its handler outlive the activity. Results come back through
 * handler, and handleResult delivers them only while the fragment is resumed and has a listener;
 * otherwise it keeps a copy, which onResume delivers. After each result the backend is closed on
 * success, and the task and backend are cleared so the next request can start.
 */
package com.fenmerio.ynab.app.edit;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenmerio.ynab.core.app.transaction.SaveTransactionTask;
import com.fenmerio.ynab.core.app.transaction.TransactionUtils;
import com.fenmerio.ynab.core.app.transaction.TransactionWithSplits;
import com.fenmerio.ynab.core.backend.BudgetBase;
import com.fenmerio.ynab.core.util.Logger;

public class TxnSaveFragment extends android.support.v4.app.Fragment {
    /**
     * Application context, used for the task and for backend.onClose; it outlives any one activity
     * across the retained instance.
     */
    private Context appContext;
    private TxnSaveListener listener;
    private SaveTransactionTask saveTask;
    private TransactionWithSplits transaction;
    private BudgetBase backend;
    private boolean resumed;
    /**
     * Copy of a result that arrived while not ready; only the latest one is kept.
     */
    private Message pendingMessage;

    /**
     * Ready means resumed and attached to a listener; onPause or onDetach makes this false.
     */
    private boolean isReady() {
        return resumed && listener != null;
    }

    /**
     * When not ready, the result is copied because the Message is recycled after dispatch. Only
     * the latest one is kept, and onResume() delivers it.
     */
    private void handleResult(Message message) {
        if (!isReady()) {
            pendingMessage = new Message();
            pendingMessage.copyFrom(message);
            return;
        }
        SaveTransactionTask.SaveResult result = (SaveTransactionTask.SaveResult) message.obj;
        // A failed result reaches only onSaveError; a successful one reaches onSaveFinished with
        // the whole result.
        if (!result.success) {
            listener.onSaveError(result.errorMessage);
        } else {
            switch (message.what) {
                case 0:
                    break;

                default:
                    if (TransactionUtils.isPersisted(transaction)) {
                        break;
                    }
                    break;
            }
            listener.onSaveFinished(result);
        }
        // Cleared after delivery so onResume does not deliver the same result twice.
        pendingMessage = null;
    }

    /**
     * The Handler is built with the fragment, so it uses the Looper of the thread that constructs
     * it and handles results on that thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleResult(msg);
            // Runs after handleResult even when delivery was deferred; the backend is closed only
            // after a success.
            if (((SaveTransactionTask.SaveResult) msg.obj).success) {
                backend.onClose(appContext);
            }
            // Clearing the task lets the next save or delete start, whether this one succeeded or
            // failed.
            backend = null;
            saveTask = null;
        }
    };

    public void saveTransaction(BudgetBase backend, TransactionWithSplits tws, Location deviceLocation) {
        // One request at a time: a save or delete while a task is set is logged and dropped.
        if (saveTask == null) {
            this.backend = backend;
            transaction = tws;
            // A save passes mode 1 and the device location; deleteTransaction passes 0 and no
            // location.
            saveTask = new SaveTransactionTask(
                    appContext,
                    tws,
                    1,
                    handler,
                    deviceLocation,
                    backend);
            saveTask.execute();
        } else {
            Logger.debug("Ignoring save request, already in progress");
        }
    }

    public void deleteTransaction(BudgetBase backend, TransactionWithSplits tws) {
        if (saveTask == null) {
            this.backend = backend;
            transaction = tws;
            saveTask = new SaveTransactionTask(
                    appContext,
                    tws,
                    0,
                    handler,
                    null,
                    backend);
            saveTask.execute();
        } else {
            Logger.debug("Ignoring delete request, already in progress");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity must implement TxnSaveListener, or this cast throws ClassCastException.
        listener = (TxnSaveListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across activity recreation, so the task and handler stay with this instance
        // while onAttach and onDetach swap the listener.
        setRetainInstance(true);
        Activity activity = getActivity();
        appContext = activity.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No view: the fragment only holds the save state.
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        if (pendingMessage != null) {
            // Delivers a result that arrived while the fragment was paused or detached.
            handleResult(pendingMessage);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Without a listener, results wait in pendingMessage until one attaches and onResume() runs.
        listener = null;
    }
}
