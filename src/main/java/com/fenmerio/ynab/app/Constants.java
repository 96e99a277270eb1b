/*
 * Holds one shared constant, a default value that is null.
 */
package com.fenmerio.ynab.app;

public final class Constants {

    public static final String DEFAULT_VALUE = null;
}
