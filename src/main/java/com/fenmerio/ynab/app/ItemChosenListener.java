/*
 * Callback that receives the chosen item's id, its name and an optional split.
 */
package com.fenmerio.ynab.app;

import com.fenmerio.ynab.core.app.transaction.Split;

public interface ItemChosenListener {
    void onItemChosen(long id, String name, Split entry);
}
