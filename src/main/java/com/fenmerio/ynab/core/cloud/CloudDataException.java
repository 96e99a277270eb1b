/*
 * A CloudException subclass that only passes its message on.
 */
package com.fenmerio.ynab.core.cloud;

public class CloudDataException extends CloudException {
    public CloudDataException(String message) {
        super(message);
    }
}
