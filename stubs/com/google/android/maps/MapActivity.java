/*
 * Stand-in for Google Maps v1 (not served by any registry): the activity that hosts a MapView.
 */
package com.google.android.maps;

import android.app.Activity;

public class MapActivity extends Activity {
}
