/*
 * Callback with one method that takes no arguments and returns nothing.
 */
package com.fenmerio.ynab.app;

public interface DoneListener {

    void onDone();

}
