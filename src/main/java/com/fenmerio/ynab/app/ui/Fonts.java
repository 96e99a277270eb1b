/*
 * Both typefaces are loaded from assets once, on first use of the class, so the application
 * context must exist by then.
 */
package com.fenmerio.ynab.app.ui;

import android.graphics.Typeface;

import com.fenmerio.ynab.core.app.BudgetApplication;

public class Fonts {
	public static final Typeface robotoLight = Typeface.createFromAsset(
			BudgetApplication.getAppContext().getAssets(), "fonts/Roboto-Light.ttf");
	
	public static final Typeface robotoThin = Typeface.createFromAsset(
			BudgetApplication.getAppContext().getAssets(), "fonts/Roboto-Thin.ttf");

}
