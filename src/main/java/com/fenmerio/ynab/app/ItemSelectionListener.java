/*
 * Callback for a chosen item, giving its id, name and split.
 */
package com.fenmerio.ynab.app;

import com.fenmerio.ynab.core.app.transaction.Split;

public interface ItemSelectionListener {

    public void onItemSelected( long itemId, String name, Split split );
}
