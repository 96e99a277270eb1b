package com.fenmerio.ynab.app.edit;

import com.fenmerio.ynab.app.ItemChosenListener;

/**
 * Callback for the category chooser fragment.
 */
public interface CategoryChooserListener extends ItemChosenListener {
    /**
     * Called when the user picks the split action instead of a single category.
     */
    public void onSplit();
}
