/*
 * Static helpers that hide or toggle the soft keyboard for an activity.
 */
package com.fenmerio.ynab.app.ui;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {
	
	public static void hideKeyboard(Activity activity) {
		InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Without a focused view there is no window token to hide from, so nothing happens.
		if (activity.getCurrentFocus() != null) {
			manager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		}
	}
	
	public static void toggleKeyboard(Activity activity) {
		InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Shows the keyboard with SHOW_FORCED when it is hidden, and hides it with
		// HIDE_IMPLICIT_ONLY when it is shown.
		manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
}
