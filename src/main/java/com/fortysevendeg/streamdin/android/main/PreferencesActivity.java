package com.fortysevendeg.streamdin.android.main;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings: the update interval and the entry that opens AboutActivity.
 */
public class PreferencesActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
