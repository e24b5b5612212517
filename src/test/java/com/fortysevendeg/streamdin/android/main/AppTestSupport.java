package com.fortysevendeg.streamdin.android.main;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.fortysevendeg.streamdin.android.widgets.HorizontalPaginationView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.twitter.TwitterStandIn;

/**
 * Helpers shared by the tests: the Twitter stand-in, sign-in through it, location fixes, waiting
 * for background work and touches.
 */
public class AppTestSupport {

	public static TwitterStandIn twitter() throws Exception {
		return TwitterStandIn.start();
	}

	/**
	 * Runs the main looper until the condition holds, letting background tasks finish meanwhile.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("condition not reached in time");
	}

	/**
	 * The sign-in page of the stand-in signs the user in and redirects to the app's callback; this
	 * returns that redirect.
	 */
	public static String signInAt(String authorizeUrl, String screenName) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(authorizeUrl + "&screen_name=" + screenName).openConnection();
		c.setInstanceFollowRedirects(false);
		String location = c.getHeaderField("Location");
		c.disconnect();
		return location;
	}

	/**
	 * Stores an account for the user, through the app's own authorization calls.
	 */
	public static void signIn(String screenName) throws Exception {
		twitter();
		StreamdInApplication app = (StreamdInApplication) RuntimeEnvironment.getApplication();
		String callback = signInAt(app.getAuthenticationTwitterURL(), screenName);
		app.finalizeTwitterOAuthentication(Uri.parse(callback), false);
	}

	public static void fix(double lat, double lng) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		loc.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(loc);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void touch(View view, int action, float x, float y, long downTime) {
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * Drags across the view in three moves 10 ms apart, fast enough to end in a fling.
	 */
	public static void swipe(View view, int fromX, int toX) {
		long down = SystemClock.uptimeMillis();
		for (int step = 0; step <= 3; step++) {
			int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			touch(view, action, fromX + (toX - fromX) * step / 3, 20, down);
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
		}
	}

	/**
	 * Lets the pager's scroll run out, computing its frames as drawing would.
	 */
	public static void settle(HorizontalPaginationView pages) {
		for (int frame = 0; frame < 40; frame++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(50));
			pages.computeScroll();
		}
	}

	public static void tap(View view, float x, float y) {
		long down = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, x, y, down);
		touch(view, MotionEvent.ACTION_UP, x, y, down);
	}
}
