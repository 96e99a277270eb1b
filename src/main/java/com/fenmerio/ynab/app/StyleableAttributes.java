/*
 * Keypad fragment attribute array built in code, with constants giving each attribute's index
 * within it, for reading the values obtained for those attributes.
 */
package com.fenmerio.ynab.app;

import com.fenmerio.ynab.app.market.R;

public final class StyleableAttributes {
    public static final class KeypadFragmentStyleable {
        public static final int[] KeypadFragmentArguments = {
                R.attr.submitButtonLayout, R.attr.maxLength
        };

        public static final int KeypadFragmentArguments_submitButtonLayout = 0;

        public static final int KeypadFragmentArguments_maxLength = 1;
    }
}
