/*
 * Drives the main map screen under Robolectric as a signed-in user. Each test builds the activity,
 * gives it a location fix, and then acts through taps, drags and button clicks. Before asserting,
 * it waits on the map's pin overlays or current tweets, either by idling the main looper or by
 * polling with waitFor. The static helpers pins, pinWith, tapPin and mainAtSol read and tap pin
 * overlays and bring the screen to a known state of two pins holding four tweets.
 * PlacesAndSettingsTest reuses these helpers.
 */
package com.fortysevendeg.streamdin.android.main;

import static com.fortysevendeg.streamdin.android.main.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fortysevendeg.streamdin.android.map.PoiItemizedOverlay;
import com.fortysevendeg.streamdin.android.map.StreamdInMapView;
import com.fortysevendeg.streamdin.android.utils.Utils;
import com.fortysevendeg.streamdin.android.widgets.HorizontalPaginationView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
	/**
	 * Set in setUp after signIn, so tests can change the filters and read the first-run state on
	 * the running application.
	 */
	private StreamdInApplication app;

	@Before
	public void setUp() throws Exception {
		// Signing in before any activity is built means the main screen starts with a stored
		// account. SignInTest shows that without one the main screen starts
		// AuthorizationTwitterActivity.
		signIn("luis_sol");
		app = (StreamdInApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Keeps only the PoiItemizedOverlay entries, in overlay order, and skips other overlay types.
	 * The result is a new list, so callers can inspect it without touching the map's overlays.
	 */
	static List<PoiItemizedOverlay> pins(StreamdInMapView map) {
		List<PoiItemizedOverlay> pins = new ArrayList<PoiItemizedOverlay>();
		for (Overlay o : map.getOverlays()) {
			if (o instanceof PoiItemizedOverlay) {
				pins.add((PoiItemizedOverlay) o);
			}
		}
		return pins;
	}

	/**
	 * Returns the first pin in overlay order whose id list has exactly the given size, or null
	 * when none matches. Later pins of the same size are never returned.
	 */
	static PoiItemizedOverlay pinWith(StreamdInMapView map, int tweets) {
		for (PoiItemizedOverlay pin : pins(map)) {
			if (pin.getIds().size() == tweets) {
				return pin;
			}
		}
		return null;
	}

	/**
	 * Taps the pin where the map draws it.
	 */
	static void tapPin(StreamdInMapView map, PoiItemizedOverlay pin) {
		// Projects the pin's point with the map's current projection, so the tap lands where the
		// pin is drawn at the present centre and zoom. A null output Point makes the projection
		// allocate a new one.
		Point p = map.getProjection().toPixels(pin.getGeoPoint(), null);
		tap(map, p.x, p.y);
		// Runs the work the tap posted to the main looper, so callers can assert on the pager or
		// list straight after.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Starts the main screen at Puerta del Sol and waits for the seeded tweets near it: three on
	 * one pin, one on another.
	 */
	static StreamdInActivity mainAtSol() throws Exception {
		// setup() takes the activity through create, start, resume and visible, so the map view
		// exists before the fix arrives.
		StreamdInActivity main = Robolectric.buildActivity(StreamdInActivity.class).setup().get();
		fix(40.4168, -3.7038);
		StreamdInMapView map = main.getMapView();
		// Polls because the tweets arrive asynchronously after the fix. Both conditions are
		// checked so the wait ends only once the three tweets are grouped on one pin.
		waitFor(() -> pins(map).size() == 2 && pinWith(map, 3) != null);
		return main;
	}

	@Test
	public void firstFixCentresMapAndShowsNearTweetsGroupedWithAvatars() throws Exception {
		StreamdInActivity main = mainAtSol();
		StreamdInMapView map = main.getMapView();
		// Latitude is in microdegrees: 40.4168 × 1,000,000 = 40416800, so the map is centred
		// exactly on the fix.
		assertEquals(40416800, map.getMapCenter().getLatitudeE6());
		assertEquals(16, map.getZoomLevel());
		// The first fix also clears the first-run flag.
		assertFalse(app.isFirstRunApplication());
		// Four tweets in total: three grouped on one pin plus one on the other.
		assertEquals(4, map.getCurrentTweets().size());
		for (PoiItemizedOverlay pin : pins(map)) {
			assertNotNull(pin.getAvatar());
		}
		assertNotNull(pinWith(map, 1));
	}

	@Test
	public void filterWordsAndImagesOnlyChangeTheSearch() throws Exception {
		StreamdInActivity main = mainAtSol();
		StreamdInMapView map = main.getMapView();
		// Setting a filter alone changes nothing on screen. clearMap starts the new search that
		// uses it.
		app.setFilterWords("plaza");
		main.clearMap();
		waitFor(() -> map.getCurrentTweets().size() == 1);
		assertTrue(map.getCurrentTweets().values().iterator().next().getText().startsWith("Plaza Mayor"));
		// The words are emptied first so the images-only filter is checked on its own.
		app.setFilterWords("");
		app.setFilterOnlyImages(true);
		main.clearMap();
		waitFor(() -> map.getCurrentTweets().size() == 1);
		assertTrue(map.getCurrentTweets().values().iterator().next().getText().contains("pic.twitter.com"));
	}

	@Test
	public void movingTheMapEndsInANewSearch() throws Exception {
		StreamdInActivity main = mainAtSol();
		StreamdInMapView map = main.getMapView();
		// Added after the first search has finished, so only a later search can put its id into
		// the current tweets.
		long fresh = twitter().addTweet("ana_madrid", "Fresh tweet north of the square", 40.4222, -3.7038, new Date()).id;
		// Every event of one gesture carries the same down time.
		long down = SystemClock.uptimeMillis();
		// A 200-pixel drag downward moves the map content down, so the view shifts north toward
		// the fresh tweet.
		touch(map, MotionEvent.ACTION_DOWN, 100, 50, down);
		touch(map, MotionEvent.ACTION_MOVE, 100, 150, down);
		touch(map, MotionEvent.ACTION_MOVE, 100, 250, down);
		touch(map, MotionEvent.ACTION_UP, 100, 250, down);
		waitFor(() -> map.getCurrentTweets().containsKey(fresh));
	}

	@Test
	public void pinsPastTwoHundredAreTrimmedFarthestFirstWhenASearchStarts() throws Exception {
		// Built without a fix. The test waits only for the loading view to disappear before adding
		// its own pins.
		StreamdInActivity main = Robolectric.buildActivity(StreamdInActivity.class).setup().get();
		StreamdInMapView map = main.getMapView();
		waitFor(() -> main.findViewById(R.id.streamdin_loading).getVisibility() == View.GONE);
		GeoPoint c = map.getMapCenter();
		// Pin i lies i × 1000 microdegrees north of the centre, so higher ids are farther away:
		// pin 1 at 0.001°, pin 205 at 0.205°.
		for (int i = 1; i <= 205; i++) {
			ArrayList<Long> ids = new ArrayList<Long>();
			ids.add((long) i);
			PoiItemizedOverlay pin = new PoiItemizedOverlay(map, ids, null);
			pin.addOverlay(new OverlayItem(new GeoPoint(c.getLatitudeE6() + i * 1000, c.getLongitudeE6()), null, null));
			map.getOverlays().add(pin);
		}
		// refreshMap starts a search. With 205 pins, five are over the 200 limit.
		map.refreshMap();
		assertEquals(200, pins(map).size());
		for (PoiItemizedOverlay pin : pins(map)) {
			// Ids 201 to 205 are the five farthest pins, so if every remaining id is at most 200,
			// the farthest were the ones removed.
			assertTrue(pin.getIds().get(0) <= 200);
		}
	}

	@Test
	public void imageDownloadsCloseTheirConnectionsAndFiles() throws Exception {
		// The ?n= suffix gives each request its own URL.
		String image = twitter().getBaseUrl() + "img/photo_sol.png?n=";
		// One download is made before counting, so descriptors opened by first-time setup are not
		// counted against the loop.
		assertNotNull(Utils.getImage(app, image + "first", 48, 48));
		// /proc/self/fd lists the open file descriptors of this process, so its length counts
		// them.
		int before = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++) {
			assertNotNull(Utils.getImage(app, image + i, 48, 48));
		}
		// Twenty downloads must add fewer than ten open descriptors. Leaking one connection or one
		// file per download would add about twenty.
		assertTrue(new File("/proc/self/fd").list().length - before < 10);
	}

	@Test
	public void tapOnPinShowsItsTweetsInThePager() throws Exception {
		StreamdInActivity main = mainAtSol();
		StreamdInMapView map = main.getMapView();
		// Tapping the three-tweet pin opens the pager on the first of its tweets.
		tapPin(map, pinWith(map, 3));
		assertTrue(main.isShowingTweet());
		TextView pager = main.findViewById(R.id.streamdin_tweet_goto_list);
		assertEquals("1 of 3", pager.getText().toString());

		HorizontalPaginationView pages = main.findViewById(R.id.streamdin_tweets_pagination);
		swipe(pages, 300, 0);
		// Lets the page scroll finish before the page counter is read.
		settle(pages);
		assertEquals("2 of 3", pager.getText().toString());

		main.findViewById(R.id.streamdin_tweet_goto_list).performClick();
		// Switching to the list animates, so one second of looper time is run before the check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(main.isShowingList());
		assertFalse(main.isShowingTweet());
	}

	@Test
	public void pagerZoomAndCloseButtons() throws Exception {
		StreamdInActivity main = mainAtSol();
		StreamdInMapView map = main.getMapView();
		PoiItemizedOverlay single = pinWith(map, 1);
		tapPin(map, single);
		// Zoomed out first, so the zoom button must bring the zoom back to 16 and centre the map
		// on the pin.
		map.getController().setZoom(12);
		main.findViewById(R.id.streamdin_tweet_zoom).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(16, map.getZoomLevel());
		assertEquals(single.getGeoPoint(), map.getMapCenter());
		// The zoom button also closes the tweet view.
		assertFalse(main.isShowingTweet());
	}

	@Test
	public void tapOnPinInLandscapeShowsTheList() throws Exception {
		// The landscape qualifier applies to the activity built next. There a tapped pin opens the
		// list instead of the pager.
		RuntimeEnvironment.setQualifiers("+land");
		StreamdInActivity main = mainAtSol();
		StreamdInMapView map = main.getMapView();
		tapPin(map, pinWith(map, 3));
		assertTrue(main.isShowingList());
		assertFalse(main.isShowingTweet());
	}

	/**
	 * Holding ACTION_DOWN for a second of looper time makes the touch a long press, so the
	 * following move draws a selection rectangle. The tests use both corner orders.
	 */
	private static void dragRectangle(StreamdInMapView map, float x1, float y1, float x2, float y2) {
		long down = SystemClock.uptimeMillis();
		touch(map, MotionEvent.ACTION_DOWN, x1, y1, down);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(map, MotionEvent.ACTION_MOVE, x2, y2, down);
		touch(map, MotionEvent.ACTION_UP, x2, y2, down);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void longPressRectangleShowsTweetsInsideOrNoTweetsToast() throws Exception {
		StreamdInActivity main = mainAtSol();
		StreamdInMapView map = main.getMapView();
		Point p = map.getProjection().toPixels(pinWith(map, 1).getGeoPoint(), null);
		// A 60-pixel square centred on the single-tweet pin, dragged from its lower-right corner
		// to its upper-left.
		dragRectangle(map, p.x + 30, p.y + 30, p.x - 30, p.y - 30);
		assertTrue(main.isShowingTweet());
		assertEquals("1 of 1", ((TextView) main.findViewById(R.id.streamdin_tweet_goto_list)).getText().toString());

		// Closed first, so the next rectangle starts with no tweet showing.
		main.findViewById(R.id.streamdin_tweet_close).performClick();
		// A 4-pixel square in the top-left corner holds no pin and gives the no-tweets toast.
		dragRectangle(map, 1, 1, 5, 5);
		assertEquals(main.getString(R.string.noTweets), ShadowToast.getTextOfLatestToast());
	}
}
