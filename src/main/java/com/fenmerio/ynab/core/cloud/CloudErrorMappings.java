package com.fenmerio.ynab.core.cloud;

import com.dropbox.core.DbxApiException;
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
                .addEntry(com.dropbox.core.NetworkIOException.class, R.string.cloud_diff_sync_dropbox_io_exception)
                .addEntry(com.dropbox.core.android.DropboxParseException.class, R.string.cloud_diff_sync_dropbox_error)
                .addEntry(com.dropbox.core.ServerException.class, R.string.cloud_diff_sync_dropbox_server_exception_gen)
                .addEntry(com.dropbox.core.InvalidAccessTokenException.class, R.string.cloud_diff_sync_dropbox_unlinked_exception)
                .addEntry(com.dropbox.core.DbxException.class, R.string.cloud_diff_sync_dropbox_error)
                .addEntry(Exception.class, R.string.cloud_diff_sync_error);
    }

    /**
     * Per-type flags for Dropbox errors: true sends an error report with the stack trace.
     */
    public static BooleanFlagStore buildSendErrorReportCases() {
        // Exception is the last, catch-all entry.
        return new BooleanFlagStore()
                .addEntry(com.dropbox.core.NetworkIOException.class, false)
                .addEntry(com.dropbox.core.android.DropboxParseException.class, false)
                .addEntry(DbxApiException.class, true)
                .addEntry(com.dropbox.core.DbxException.class, true)
                .addEntry(Exception.class, true); // catch-all
    }

    /**
     * Per-type flags for network-level errors: true pushes a remote bug report.
     */
    public static RemoteBugReporter buildRemoteBugReportCases() {
        // Per-type flags for network-level errors, with Exception as the last, catch-all entry.
        return new RemoteBugReporter()
                .addEntry(SocketTimeoutException.class, false)
                .addEntry(SocketException.class, false)
                .addEntry(SSLException.class, false)
                .addEntry(CloudInconsistencyException.class, false)
                .addEntry(DbxApiException.class, true)
                .addEntry(com.dropbox.core.DbxException.class, false)
                .addEntry(Exception.class, true);
    }
}
