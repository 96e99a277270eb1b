/*
 * Maps each activity class to the NavigationStep that leads out of it; subclasses fill the map
 * through register. fromIntent or create builds a sequence by reflection and binds it to the
 * current activity. navigate then looks up that activity's step and starts its target. It also
 * writes the sequence class name into the new intent, so the next activity's fromIntent rebuilds
 * the same sequence.
 */
package com.fenmerio.ynab.app.navigation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenmerio.ynab.app.AppNavigator;

import java.util.HashMap;
import java.util.Map;

public abstract class NavigationSequence {

	private Activity activity;
	/**
	 * Keyed by exact runtime class, so a subclass of a registered activity has no step of its own.
	 */
	private final Map<Class<? extends Activity>, NavigationStep> steps = new HashMap<Class<? extends Activity>, NavigationStep>();
	
	protected void register(Class<? extends Activity> activityClass, NavigationStep step) {
		steps.put(activityClass, step);
	}
	
	public static NavigationSequence fromIntent(Activity activity) {
		try {
			String className = activity.getIntent().getStringExtra("NavigationSequenceType");
			if (className == null) {
				className = AppNavigator.class.getName();
			}

			@SuppressWarnings("unchecked")
			NavigationSequence seq = ((Class<? extends NavigationSequence>) Class.forName(className)).newInstance();
			
			seq.activity = activity;
			return seq;		
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static NavigationSequence create(Activity activity, Class<? extends NavigationSequence> clazz) {
		try {
			NavigationSequence seq = clazz.newInstance();
			seq.activity = activity;
			return seq;		
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public void navigate(Bundle extras, int intentFlags) {
		Class<? extends Activity> thisClass = activity.getClass();
		NavigationStep step = steps.get(thisClass);
		if (step == null) {
			throw new IllegalArgumentException("Unknown activity " + activity);
		}
		
		NavigationStep.StepTarget target = step.resolveTarget();		
		Intent intent = new Intent();
		if (extras != null) {
			intent.putExtras(extras);
		}
		intent.setFlags(intentFlags);
		// This extra is what fromIntent reads in the next activity to continue the same sequence.
		intent.putExtra("NavigationSequenceType", this.getClass().getName());
		intent.setClass(activity, target.activityClass);
		
		activity.startActivity(intent);
		
		if (step.finishAfter) {
			activity.finish();
		}
		
		// Both values zero means the default transition is kept.
		if (step.enterAnim != 0 || step.exitAnim != 0) {
			activity.overridePendingTransition(step.enterAnim, step.exitAnim);
		}
	}
	
	public void navigateDefault() {
		// No extras and no intent flags.
		navigate(null, 0);
	}
}
