package com.fenmerio.ynab.app.ui;

import android.content.Context;

public class ScreenUtils {

	/**
	 * @return the screen height in pixels
	 */
	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
