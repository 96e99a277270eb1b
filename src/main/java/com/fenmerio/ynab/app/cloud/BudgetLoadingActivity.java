/*
 * Shows a loading view while a retained BudgetLoadFragment loads the budget from the intent's
 * "budget" extra, then continues the navigation sequence on success or puts a failure view in the
 * same container. The load fragment reports back through onLoadComplete and onLoadFailed. The
 * activity also implements NoBudgetsListener's onTryAgain and onGetHelp, and onGetHelp acts on the
 * exception that onLoadFailed stored.
 */
package com.fenmerio.ynab.app.cloud;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenmerio.ynab.app.cloud.budgetpicker.BudgetErrorFragment;
import com.fenmerio.ynab.app.cloud.budgetpicker.BudgetPickerActivity;
import com.fenmerio.ynab.app.cloud.budgetpicker.NoBudgetsListener;
import com.fenmerio.ynab.app.market.R;
import com.fenmerio.ynab.app.navigation.NavigationSequence;
import com.fenmerio.ynab.core.backend.BudgetFile;
import com.fenmerio.ynab.core.cloud.BooleanFlagStore;
import com.fenmerio.ynab.core.cloud.CloudErrorMappings;
import com.fenmerio.ynab.core.util.SupportMailer;
import com.fenmerio.ynab.core.util.Logger;

/*
 * This class will receive a budget to load as an Extra along with the intent. It will pass that budget
 * through the import process and when complete it will navigate on through the navigation sequence.
 */
public class BudgetLoadingActivity extends FragmentActivity implements BudgetLoadFragment.LoadListener, NoBudgetsListener {
	
	/**
	 * Set only by onLoadFailed and read by onGetHelp; it is held only in memory and is not written
	 * to the saved state.
	 */
	private Exception loadError;
	private BudgetLoadFragment loadFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_budget_loading);
		
		BudgetFile budget = getIntent().getExtras().getParcelable("budget");
		getActionBar().setTitle(budget.getDisplayName());
		
		FragmentManager fm = getSupportFragmentManager();
		// Only on a fresh start: after recreation the fragment manager restores whichever view
		// fragment was in the container, and adding another would stack a second one.
		if (savedInstanceState == null) {
			fm.beginTransaction().add(R.id.container, new LoadingFragment()).commit();
		}
		
		// The lookup by tag lets a recreated activity reuse the retained fragment and its running
		// load instead of starting a second load. The intent extras become its arguments because
		// it reads the same "budget" key.
		loadFragment = (BudgetLoadFragment)fm.findFragmentByTag("load");
		if (loadFragment == null) {
			loadFragment = new BudgetLoadFragment();
			loadFragment.setArguments(getIntent().getExtras());
			fm.beginTransaction().add(loadFragment, "load").commit();
		}
	}
	
	@Override
	public void onLoadComplete(String budgetId) {
		Logger.info("Budget load completed! Yay!");
		
		// fromIntent rebuilds the sequence class named in this intent, or AppNavigator when none
		// is named, and navigate moves on from this activity's registered step.
		NavigationSequence sequence = NavigationSequence.fromIntent(this);
		sequence.navigate(null, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	@Override
	public void onLoadFailed(String budgetId, Exception exception) {
		Logger.warn("Budget load failed! Boo!");
		loadError = exception;
		
		LoadFailedFragment loadFail = new LoadFailedFragment();		
		// Replaces the loading view in the same container, also after the state was saved.
		getSupportFragmentManager().beginTransaction().replace(R.id.container, loadFail).commitAllowingStateLoss();
	}
	
	@Override
	public void onTryAgain() {
		// Goes back to the budget picker and finishes this activity, so Back does not return to
		// the failed load.
		Intent intent = new Intent(this, BudgetPickerActivity.class);
		startActivity(intent);		
		finish();
	}
	
	@Override
	public void onGetHelp() {
		// A true flag mails an error report; otherwise the help page opens.
		BooleanFlagStore.BooleanFlagEntry match = CloudErrorMappings.buildSendErrorReportCases().findCase(loadError);
		
		if (match.flag) {
			SupportMailer.sendErrorReport(this, loadError);
		} else {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.help_uri))));
		}
	}
	
	/**
	 * Failure view that onLoadFailed puts in R.id.container; its behaviour beyond the layout comes
	 * from BudgetErrorFragment.
	 */
	public static class LoadFailedFragment extends BudgetErrorFragment {
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_budget_load_failed, container, false);
		}
	}
	
	/**
	 * Progress view that onCreate adds on a fresh start; onLoadFailed replaces it.
	 */
	public static class LoadingFragment extends Fragment {
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_budget_loading, container, false);
		}
	}
}
