/*
 * Headless retained fragment that runs a SyncServer for the "Wi-Fi" budget and turns uploads into
 * imports. The server posts message 2112 with a Reader to ImportHandler, which starts a
 * WifiBudgetLoader unless the fragment is being removed. While a loader is active, further uploads
 * are refused. ImportCallback reports the result to the attached activity and then clears the
 * loader so the next upload is accepted. The server runs from onCreate to onDestroy, and retaining
 * the instance keeps it alive across activity recreation.
 */
package com.fenmerio.ynab.core.sync;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenmerio.ynab.core.device.DeviceIdentity;
import com.fenmerio.ynab.core.app.BudgetApplication;
import com.fenmerio.ynab.core.backend.BackendImporter;
import com.fenmerio.ynab.core.backend.ResultListener;
import com.fenmerio.ynab.core.util.Logger;

import java.io.IOException;
import java.io.Reader;
import java.security.SecureRandom;
import java.util.Random;

public class SyncFragment extends Fragment {

    /**
     * Created with the fragment, so it handles messages on the thread that constructed it. An arg1
     * of 1001 selects JSON YNAB 4, and any other value selects XML YNAB 3.
     */
    private class ImportHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2112: {
                    Reader reader = (Reader) msg.obj;
                    if (isRemoving()) {
                        Logger.warn("Fragment being removed, abandoning sync");
                        // Nothing takes ownership of the reader here, so it is closed before the
                        // message is dropped.
                        try { reader.close(); } catch (IOException ex) {}
                        return;
                    }
                    startImport(reader, msg.arg1 == 1001 ? BackendImporter.ImportType.TYPE_JSON_YNAB_4 : BackendImporter.ImportType.TYPE_XML_YNAB_3);
                }
            }
        }
    }

    private class ImportCallback implements ResultListener<Void> {

        /**
         * Between onDetach and onAttach the listener is null, so the result is lost. The importer
         * is still cleared so that later uploads are not refused.
         */
        private void notifyFinished(boolean success)
        {
            if (listener != null)
                listener.onSyncResult(success, syncTarget);
            importer = null;
        }

        @Override
        public void onSuccess(Void aVoid, String message) {
            notifyFinished(true);
        }

        @Override
        public void onFailure(Exception e, String message) {
            notifyFinished(false);
        }
    }

    /**
     * Static, so it is generated once per process and stays the same across fragment instances.
     */
    private static String password;
    private Context context;
    private SyncServer server;
    private final Handler handler = new ImportHandler();
    private WifiBudget syncTarget;
    private WifiBudgetLoader importer;
    private SyncListener listener;

    private String generatePassword() {
        // Pick the characters from a cryptographically strong random source

        Random random = new SecureRandom();

        // The set has 57 characters: 25 lowercase without 'l', 24 uppercase without 'I' and 'O',
        // and the digits 2 to 9. Four of them give 57^4 = 10,556,001 possible passwords.
        final String legalChars = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        char[] pwordChars = new char[4];

        for (int i = 0; i < pwordChars.length; ++i)
            pwordChars[i] = legalChars.charAt(random.nextInt(legalChars.length()));

        return new String(pwordChars);
    }


    private void startServer() {
        // The guard stops a second server from being started on a repeated onCreate.
        if (server == null) {
            Logger.debug("Starting sync server");
            server = new SyncServer(password, handler, syncTarget.getExportSource());
            server.start();
        }
        else
            Logger.debug("Tried to start server but it's already active");

    }


    private void stopServer() {
        if (server != null) {
            Logger.debug("Stopping sync server");
            server.stop();
            // Cleared so that a later startServer can create a new server.
            server = null;
        }
    }

    private void startImport(Reader reader, BackendImporter.ImportType type) {
        // A non-null importer means an import is still running, so the new reader is closed
        // unused.
        if (importer == null) {
            importer = new WifiBudgetLoader(new ImportCallback(), reader, type);
            // The application context keeps the loader independent of the activity's lifetime.
            importer.start(BudgetApplication.getAppContext());
            if (listener != null)
                listener.onSyncRequested();
        }
        else {
            Logger.warn("Data import already active, ignoring new request");
            try {reader.close();} catch (IOException ex) {}
        }
    }


    public String getPassword() {
        return password;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, onCreate and onDestroy run once, and the server and
        // loader survive configuration changes.
        setRetainInstance(true);
        context = getActivity().getApplicationContext();
        if (password == null)
            password = generatePassword();
        syncTarget = WifiBudget.openWifiBudget("Wi-Fi", context);
        startServer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopServer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null; //Not a UI fragment
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement SyncListener.
        listener = (SyncListener)activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After recreation, this tells the new activity that an import started earlier is still
        // running.
        if (importer != null) //Import in progress
            listener.onSyncRequested();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a late import result never reaches a detached activity.
        listener = null;
    }
}
