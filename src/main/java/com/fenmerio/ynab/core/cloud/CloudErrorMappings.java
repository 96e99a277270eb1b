package com.fenmerio.ynab.core.cloud;

import com.dropbox.core.e_2;
import com.fenmerio.ynab.core.R;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

/**
 * Defines static exception handling cases
 */
public class CloudErrorMappings {
    /**
     * Get the default mappings for exceptions that may be thrown during diff sync.
     */
    public static IntValueStore buildDiffSyncErrorMessages() {
        // Maps exception types to message string resources, from specific types down to Exception
        // as the last, catch-all entry.
        return new IntValueStore()
                .addEntry(com.dropbox.core.t.class, R.string.cloud_diff_sync_dropbox_io_exception)
                .addEntry(com.dropbox.core.android.c.class, R.string.cloud_diff_sync_dropbox_error)
                .addEntry(com.dropbox.core.x.class, R.string.cloud_diff_sync_dropbox_server_exception_gen)
                .addEntry(com.dropbox.core.r.class, R.string.cloud_diff_sync_dropbox_unlinked_exception)
                .addEntry(com.dropbox.core.i.class, R.string.cloud_diff_sync_dropbox_error)
                .addEntry(Exception.class, R.string.cloud_diff_sync_error);
    }

    /**
     * Get the default retry flags for exceptions thrown by Dropbox.
     */
    public static BooleanFlagStore buildDropboxRetryCases() {
        // Per-type retry flags, with Exception as the last, catch-all entry.
        return new BooleanFlagStore()
                .addEntry(com.dropbox.core.t.class, false)
                .addEntry(com.dropbox.core.android.c.class, false)
                .addEntry(e_2.class, true)
                .addEntry(com.dropbox.core.i.class, true)
                .addEntry(Exception.class, true); // catch-all
    }

    /**
     * Get the default retry flags for network-level exceptions.
     */
    public static RemoteBugReporter buildNetworkRetryCases() {
        // Per-type flags for network-level errors, with Exception as the last, catch-all entry.
        return new RemoteBugReporter()
                .addEntry(SocketTimeoutException.class, false)
                .addEntry(SocketException.class, false)
                .addEntry(SSLException.class, false)
                .addEntry(CloudInconsistencyException.class, false)
                .addEntry(e_2.class, true)
                .addEntry(com.dropbox.core.i.class, false)
                .addEntry(Exception.class, true);
    }
}
