package com.fenmerio.ynab.app.ui;

import android.support.v4.a.k;
import android.support.v4.a.y;
import android.support.v4.b.e;

public class FragmentHelper {

	/**
	 * Tries f.o() first, then f.k(). It throws if neither is a handlerClass instance, so callers
	 * never get null.
	 */
	public static <T> T findHandler(k f, Class<T> handlerClass) {
		Object handler = f.o();
		if (!handlerClass.isInstance(handler)) {
			handler = f.k();
			if (!handlerClass.isInstance(handler)) {
				throw new IllegalStateException("No handler found for fragment " + f + " with  " + handlerClass);
			}
			
		}
		return (T) handler;
	}
	
	/**
	 * Any existing loader for id gets x() before a new one is registered with f as callbacks.
	 */
	public static <T extends k & y.a_2> void restartLoader(T f, int id) {
		e loader = f.u().a(id);
		if (loader != null) loader.x();
		f.u().a(id, null, (y.a_2) f);
	}
}
