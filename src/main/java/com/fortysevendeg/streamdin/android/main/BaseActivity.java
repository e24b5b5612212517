package com.fortysevendeg.streamdin.android.main;

import android.app.Activity;

import com.flurry.android.FlurryAgent;

/**
 * Base of the app's plain screens: each visible screen runs one analytics session.
 */
public class BaseActivity extends Activity {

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
