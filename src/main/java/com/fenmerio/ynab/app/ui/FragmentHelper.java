package com.fenmerio.ynab.app.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

public class FragmentHelper {

	/**
	 * Tries f.getParentFragment() first, then f.getActivity(). It throws if neither is a handlerClass instance, so callers
	 * never get null.
	 */
	public static <T> T findHandler(Fragment f, Class<T> handlerClass) {
		Object handler = f.getParentFragment();
		if (!handlerClass.isInstance(handler)) {
			handler = f.getActivity();
			if (!handlerClass.isInstance(handler)) {
				throw new IllegalStateException("No handler found for fragment " + f + " with  " + handlerClass);
			}
			
		}
		return (T) handler;
	}
	
	/**
	 * Any existing loader for id gets onContentChanged() before a new one is registered with f as callbacks.
	 */
	public static <T extends Fragment & LoaderManager.LoaderCallbacks> void restartLoader(T f, int id) {
		Loader loader = f.getLoaderManager().getLoader(id);
		if (loader != null) loader.onContentChanged();
		f.getLoaderManager().initLoader(id, null, f);
	}
}
