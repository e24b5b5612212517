package com.fortysevendeg.streamdin.android.main;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.MapActivity;

/**
 * Base of the map screens: each visible screen runs one analytics session.
 */
public class BaseMapActivity extends MapActivity {

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key_api));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
