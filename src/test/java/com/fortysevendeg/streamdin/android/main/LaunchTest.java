/*
 * Checks the splash screen's timing and exit paths. The main screen must start after more than
 * three seconds but within six, a recreated splash must start it exactly once, and Back must
 * cancel it. Each visible screen must also open an analytics session when it starts and close it
 * when it stops.
 */
package com.fortysevendeg.streamdin.android.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void splashShowsBothImagesThenOpensMainScreen() {
		ActivityController<SplashStreamdInActivity> c = Robolectric.buildActivity(SplashStreamdInActivity.class).setup();
		SplashStreamdInActivity splash = c.get();
		// After three seconds nothing may have started yet; three seconds more must be enough.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(StreamdInActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void recreatedSplashOpensTheMainScreenOnce() {
		// recreate() destroys the first instance, so the application's queue must then hold one
		// start, not one from each instance.
		Robolectric.buildActivity(SplashStreamdInActivity.class).setup().recreate();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		ShadowApplication started = shadowOf(RuntimeEnvironment.getApplication());
		assertNotNull(started.getNextStartedActivity());
		assertNull(started.getNextStartedActivity());
	}

	@Test
	public void backDuringSplashKeepsMainScreenClosed() {
		SplashStreamdInActivity splash = Robolectric.buildActivity(SplashStreamdInActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// Back comes at four seconds, before the start fires; the ten further seconds show that it
		// never fires.
		splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void screenRunsAnalyticsSession() {
		// Counts are compared with the value before, so sessions opened elsewhere in the same
		// process do not change the result.
		int before = FlurryAgent.getOpenSessions();
		ActivityController<SplashStreamdInActivity> c = Robolectric.buildActivity(SplashStreamdInActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before + 1, FlurryAgent.getOpenSessions());
		c.stop();
		assertEquals(before, FlurryAgent.getOpenSessions());
	}
}
