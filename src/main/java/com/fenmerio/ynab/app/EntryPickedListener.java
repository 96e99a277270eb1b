/*
 * Callback that receives an action code, an entry id and a name.
 */
package com.fenmerio.ynab.app;

public interface EntryPickedListener {

    void onEntryPicked(int action, long id, String name);

}
