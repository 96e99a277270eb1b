/*
 * A CloudException that CloudBudget throws when restored settings disagree with the cloud.
 */
package com.fenmerio.ynab.core.cloud;

public class CloudInconsistencyException extends CloudException {
    public CloudInconsistencyException(String message) {
        super(message);
    }
}
