/*
 * Tracks whether a sync started here is still running and reports it to the host activity, which
 * must implement SyncListener. The instance is retained, so the flag survives rotation. startSync
 * sets the flag and triggers a sync. A local broadcast with action com.fenmerio.ynab.RESULT_SYNC
 * clears it and tells the listener if one is attached. notifyListener lets a reattached activity
 * ask for the current state.
 */
package com.fenmerio.ynab.app.cloud;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.fenmerio.ynab.core.cloud.DropboxBudget;
import com.fenmerio.ynab.core.cloud.SyncScheduler;

public class SyncResultFragment extends Fragment {
	
	public static interface SyncListener {
		void onSyncResult(boolean syncInProgress);
	}
	
	private SyncListener listener;
	private boolean syncInProgress = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.listener = (SyncListener)activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRetainInstance(true);
		
		syncInProgress = false;
		
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		// Registered here and unregistered in onDestroy(). The two must stay paired.
		localBroadcastManager.registerReceiver(resultReceiver, new IntentFilter("com.fenmerio.ynab.RESULT_SYNC"));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resultReceiver);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		this.listener = null;
	}
	
	public void startSync(Context context, DropboxBudget budget) {
		syncInProgress = true;
		SyncScheduler.triggerSync(context, budget, SyncScheduler.SyncMode.ALWAYS);
	}
	
	/**
	 * There is no null check here, unlike the receiver, so this must only be called while the
	 * fragment is attached.
	 */
	public void notifyListener() {
		this.listener.onSyncResult(syncInProgress);
	}
	
	private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any broadcast with this action clears the flag, whichever budget's sync it concerns.
			syncInProgress = false;
			if (listener != null) {
				listener.onSyncResult(syncInProgress);
			}
		}		
	};
}
