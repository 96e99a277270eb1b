/*
 * A CloudException that CloudBudget throws when Budget.ymeta's format version is above 3.0.
 */
package com.fenmerio.ynab.core.cloud;

public class CloudVersionTooNewException extends CloudException {
    public CloudVersionTooNewException(String message) {
        super(message);
    }
}
