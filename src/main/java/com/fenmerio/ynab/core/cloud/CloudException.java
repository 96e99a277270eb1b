/*
 * The checked exception base for this package's cloud errors, carrying only a message.
 */
package com.fenmerio.ynab.core.cloud;

public class CloudException extends Exception {
    public CloudException(String message) {
        super(message);
    }
}
