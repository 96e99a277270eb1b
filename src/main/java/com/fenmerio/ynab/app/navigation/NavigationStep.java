/*
 * Describes one move in a NavigationSequence: the target is either fixed in a StepTarget or asked
 * from a StepProvider each time navigate runs. The step also holds whether the current activity is
 * finished afterwards and which animations to use.
 */
package com.fenmerio.ynab.app.navigation;

import android.app.Activity;

public class NavigationStep {
	
	public static interface StepProvider {
		public StepTarget getTarget();
	}
	
	public static class StepTarget {
		Class<? extends Activity> activityClass;

		public StepTarget(Class<? extends Activity> clazz) {
			this.activityClass = clazz;
		}
	}
	
	// Either provide a StepProvider to delegate to or a target Activity to go to.
	StepProvider provider = null;
	StepTarget target = null;
	
	boolean finishAfter = false;
	
	int enterAnim = 0;
	int exitAnim = 0;
	
	public NavigationStep(StepProvider provider, boolean finishAfter) {
		this.provider = provider;
		this.finishAfter = finishAfter;
	}
	
	NavigationStep(StepTarget target) {
		this.target = target;
	}
	
	StepTarget resolveTarget() {
		// The provider takes priority when set; with neither set the result is null.
		return provider != null ? provider.getTarget() : target;
	}
	
	public static NavigationStep forActivity(Class<? extends Activity> targetClass) {
		return new NavigationStep(new StepTarget(targetClass));
	}
	
	/**
	 * Returns this so it can be chained after forActivity.
	 */
	public NavigationStep finishAfterNavigate() {
		this.finishAfter = true;
		return this;
	}
	
}
