/*
 * Marks cloud errors raised during sync; it carries only a message.
 */
package com.fenmerio.ynab.core.cloud;

public class CloudSyncException extends CloudException {
    public CloudSyncException(String message) {
        super(message);
    }
}
