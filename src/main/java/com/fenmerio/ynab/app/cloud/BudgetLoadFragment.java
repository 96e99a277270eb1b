package com.fenmerio.ynab.app.cloud;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenmerio.ynab.core.backend.BudgetFile;
import com.fenmerio.ynab.core.backend.BudgetManager;
import com.fenmerio.ynab.core.backend.ResultListener;
import com.fenmerio.ynab.core.cloud.ImportFullRequest;

import java.io.File;

/*
 * This fragment receives a budget file and loads it, notifying the attached activity
 * on completion or failure.
 * 
 * This fragment retains its instance, so its state and processing survive rotation.
 */
public class BudgetLoadFragment extends Fragment {
	
	/*
	 * Interface to notify the attached activity that the work is done.
	 */
	public interface LoadListener  {
		void onLoadComplete(String budgetId);
		void onLoadFailed(String budgetId, Exception ex);
	}
	
	private LoadListener listener;

	private ImportFullRequest loader;
	private Context appContext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		
		// The application context is kept because the request outlives any one activity, and onDestroy()
		// needs it to stop the request.
		appContext = getActivity().getApplicationContext();
		
		BudgetFile budget = getArguments().getParcelable("budget");
		if (budget == null) throw new IllegalArgumentException("No budget supplied to BudgetLoadFragment");
		
		// Local files load on a background task. Other files go through ImportFullRequest by path.
		if (budget.getLocationType() == BudgetFile.BudgetLocationType.LOCAL) {
			new LocalLoadTask().execute(budget.getFile());
		} else {
			loader = new ImportFullRequest(new LoadCallback(), budget.getFile().getPath());
			loader.start(appContext);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// loader stays null for local loads, so only remote imports are stopped here. A running
		// LocalLoadTask is not cancelled.
		if (loader != null) {
			loader.unregister(appContext);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// No UI, because the fragment is added by tag without a container.
		return null;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The attaching activity must implement LoadListener, or this throws ClassCastException.
		listener = (LoadListener)activity;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that results arriving while detached are dropped rather than sent to a dead
		// activity. Such a result is lost.
		listener = null;
	}
	
	private class LoadCallback implements ResultListener<Void> {
		@Override
		public void onSuccess(Void object, String budgetId) {
			if (listener != null) {
				listener.onLoadComplete(budgetId);
			}
		}
		
		@Override 
		public void onFailure(Exception ex, String budgetId) {
			if (listener != null) {
				listener.onLoadFailed(budgetId, ex);
			}
		}		
	}
	
	// Loads a local budget file off the main thread.
	private class LocalLoadTask extends AsyncTask<File, Integer, String> {
		private Exception error;

		protected String doInBackground(File... files) {
			File file = files[0];
			try {
				return loadFile(file);
			} catch (Exception e) {
				error = e;
				return file.getName();
			}
		}

		@Override
		protected void onPostExecute(String budgetId) {
			if (error == null) {
				notifyLoaded(budgetId);
			} else if (listener != null) {
				listener.onLoadFailed(budgetId, error);
			}
		}

		protected String loadFile(File file) {
			// Runs on the background thread, with the application context kept at create.
			return BudgetManager.INSTANCE.loadBudget(appContext, file).getBudgetId();
		}

		protected void notifyLoaded(String budgetId) {
			// Runs on the main thread. A null listener drops the result.
			super.onPostExecute(budgetId);
			if (listener != null) {
				listener.onLoadComplete(budgetId);
			}
		}
	}
}
