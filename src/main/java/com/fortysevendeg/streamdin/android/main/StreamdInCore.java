/*
 * Base class for device-specific UI variants: it holds the owning activity and a map-mode flag,
 * and declares the hooks the activity calls for setup, the search bar, the loading indicator, list
 * animations and the options menu.
 */
package com.fortysevendeg.streamdin.android.main;

import android.view.Menu;
import android.view.MenuItem;

public abstract class StreamdInCore {
	protected StreamdInActivity activity;
	/**
	 * Starts true; StreamdInMobile flips it to switch between the traffic view and the satellite
	 * view.
	 */
	protected boolean mapTraffic = true;
	
	public StreamdInCore(StreamdInActivity activity) {
		super();
		this.activity = activity;
	}
	
	abstract void onCreate();
	
	abstract boolean isShowingSearch();
	
	abstract void hideSearch();
	
	abstract void resetTitleLogin();
	
	abstract void showLoading();
	
	abstract void hideLoading();
	
	abstract void startAnimationOpenListView();
	
	abstract void startAnimationCloseListView();
	
	abstract void finishAnimationCloseListView();
	
	abstract void prepareAnimations();
	
	abstract boolean onCreateOptionsMenu(Menu menu);
	
	abstract boolean onMenuItemSelected(int featureId, MenuItem item);
		
}
