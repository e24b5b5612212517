/*
 * Tests the main screen's address search and saved searches, the filter dialog, the options menu,
 * preferences, back-key layering, the rating prompt and the tablet action bar. It also covers file
 * copying, elapsed-time text, layout animations and the pagination widget. Geocoder is replaced by
 * the NamedPlaces shadow for the whole class, so name lookups find only the Retiro park and
 * nothing else. Each test signs in, builds a fresh activity with main(), acts through clicks or
 * direct calls, and idles the main looper or polls with waitFor before asserting.
 * backClosesOneLayerAtATime reuses MapTest's setup and pin helpers.
 */
package com.fortysevendeg.streamdin.android.main;

import static com.fortysevendeg.streamdin.android.main.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.dataframework.DataFramework;
import com.android.dataframework.Entity;
import com.fortysevendeg.commons.android.utils.GeneralUtils;
import com.fortysevendeg.streamdin.android.utils.UtilsAnimations;
import com.fortysevendeg.streamdin.android.widgets.HorizontalPaginationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlacesAndSettingsTest.NamedPlaces.class)
public class PlacesAndSettingsTest {

	/** The geocoder's lookup by name: "Retiro" is found, anything else is not. */
	@Implements(Geocoder.class)
	public static class NamedPlaces {
		/**
		 * Matching ignores case and accepts any name containing the word, so both "Retiro" and
		 * "Retiro park" return the single address at 40.4153, -3.6845. max is ignored, and any
		 * other name gives an empty list rather than null.
		 */
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			List<Address> list = new ArrayList<Address>();
			if (name.toLowerCase(Locale.US).contains("retiro")) {
				Address a = new Address(Locale.US);
				a.setAddressLine(0, "Parque del Retiro, Madrid");
				a.setLatitude(40.4153);
				a.setLongitude(-3.6845);
				list.add(a);
			}
			return list;
		}

		/**
		 * Reports a geocoder as available, so code that checks isPresent before geocoding goes on
		 * to call getFromLocationName.
		 */
		@Implementation
		protected static boolean isPresent() {
			return true;
		}
	}

	private StreamdInApplication app;

	@Before
	public void setUp() throws Exception {
		signIn("luis_sol");
		app = (StreamdInApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Each call builds a new activity instance through create, start, resume and visible.
	 */
	private StreamdInActivity main() {
		return Robolectric.buildActivity(StreamdInActivity.class).setup().get();
	}

	/**
	 * Clicks the given button of the latest dialog, then runs the queued main-looper work. Callers
	 * pass positive and neutral button constants alike.
	 */
	private static void positive(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void phoneSearchMovesMapSavesLastSearchAndListsIt() throws Exception {
		StreamdInActivity main = main();
		// Five older saved searches, place 0 to place 4. The Retiro search later adds a sixth.
		for (int i = 0; i < 5; i++) {
			Entity e = new Entity("searches_address");
			e.setValue("name", "place " + i);
			e.save();
		}
		main.findViewById(R.id.streamdin_btn_search).performClick();
		AutoCompleteTextView box = main.findViewById(R.id.streamdin_search_on_map);
		box.setText("Retiro");
		// Suggestions arrive asynchronously from the geocoder, so the test waits for the single
		// Retiro match before submitting.
		waitFor(() -> box.getAdapter().getCount() == 1);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		shadowOf(Looper.getMainLooper()).idle();
		// 40.4153 × 1,000,000 = 40415300: the map is now centred on the geocoded park.
		assertEquals(40415300, main.getMapView().getMapCenter().getLatitudeE6());
		assertEquals(android.view.View.GONE, main.findViewById(R.id.streamdin_ll_search).getVisibility());

		// With the box emptied, clicking it offers the saved searches as suggestions, five of the
		// six rows.
		box.setText("");
		box.performClick();
		box.performClick();
		assertEquals(5, box.getAdapter().getCount());
		// Newest first: Retiro, place 4, place 3, place 2, place 1. So place 1 is at index 4 and
		// place 0, the oldest, is left out.
		assertEquals("Parque del Retiro, Madrid", box.getAdapter().getItem(0));
		assertEquals("place 1", box.getAdapter().getItem(4));

		// Moved to 0,0 so choosing a list entry has to recentre the map.
		main.getMapView().getController().setCenter(new com.google.android.maps.GeoPoint(0, 0));
		main.showLastSearchesList();
		ListView list = main.findViewById(R.id.streamdin_list);
		assertEquals(main.getString(R.string.lastSearches), ((TextView) main.findViewById(R.id.streamdin_list_title)).getText().toString());
		// The last-searches list holds all six rows, unlike the five-item suggestion list.
		assertEquals(6, list.getAdapter().getCount());
		// Row 0 is the newest search, Retiro, so the map returns to latitude 40415300.
		list.performItemClick(null, 0, 0);
		assertEquals(40415300, main.getMapView().getMapCenter().getLatitudeE6());

		main.findViewById(R.id.streamdin_btn_search).performClick();
		box.setText("nowhere at all");
		// An empty suggestion list confirms the geocoder finished with no match before submitting.
		waitFor(() -> box.getAdapter().getCount() == 0);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(main.getString(R.string.noLocationsFounded), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storedAddressesPastTheLimitAreTrimmedAtStart() throws Exception {
		// Opened directly so rows can be written before any activity exists. The table is emptied
		// so exactly ten rows are present.
		DataFramework.getInstance().open(app, app.getPackageName());
		DataFramework.getInstance().emptyTable("addresses");
		for (int i = 0; i < 10; i++) {
			Entity e = new Entity("addresses");
			e.setValue("name", "place " + i);
			e.save();
		}
		int limit = StreamdInApplication.MAX_ADDRESS_ROW;
		// MAX_ADDRESS_ROW is a mutable static. It is lowered to 3 and restored in finally, so
		// later tests in the same JVM see the original limit.
		StreamdInApplication.MAX_ADDRESS_ROW = 3;
		try {
			// Starting the activity trims the ten stored rows down to the limit.
			main();
			assertEquals(3, DataFramework.getInstance().getEntityListCount("addresses", ""));
		} finally {
			StreamdInApplication.MAX_ADDRESS_ROW = limit;
		}
	}

	@Test
	public void filterDialogStoresFilterShowsBarAndDeleteClearsIt() throws Exception {
		StreamdInActivity main = main();
		LinearLayout bar = main.findViewById(R.id.streamdin_main_filter);
		assertEquals(android.view.View.GONE, bar.getVisibility());
		// goToFilter shows an AlertDialog whose positive button stores the words and the
		// images-only flag on the application and shows the filter bar.
		main.goToFilter();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.filter_words)).setText("coffee");
		((CheckBox) dialog.findViewById(R.id.filter_only_images)).setChecked(true);
		positive(DialogInterface.BUTTON_POSITIVE);
		assertEquals("coffee", app.getFilterWords());
		assertTrue(app.getFilterOnlyImages());
		assertEquals(android.view.View.VISIBLE, bar.getVisibility());

		// The filter bar's button reopens the dialog. Its neutral button clears the filter and
		// hides the bar.
		main.findViewById(R.id.streamdin_filter_button).performClick();
		positive(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("", app.getFilterWords());
		assertEquals(android.view.View.GONE, bar.getVisibility());
	}

	@Test
	public void menuClearsMapAndTogglesMapView() throws Exception {
		StreamdInActivity main = main();
		// Idled once so work posted during setup finishes before the menu is built.
		shadowOf(Looper.getMainLooper()).idle();
		// onCreateOptionsMenu fills the RoboMenu, so items can be selected by id. Menu.FIRST + 3
		// clears the map and Menu.FIRST switches the map mode.
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		fix(40.4168, -3.7038);
		waitFor(() -> main.getMapView().getCurrentTweets().size() > 0);
		main.onMenuItemSelected(0, menu.findItem(Menu.FIRST + 3));
		assertTrue(MapTest.pins(main.getMapView()).isEmpty());
		// Each selection of Menu.FIRST swaps modes: first satellite without traffic, then traffic
		// without satellite.
		main.onMenuItemSelected(0, menu.findItem(Menu.FIRST));
		assertTrue(main.getMapView().isSatellite());
		assertFalse(main.getMapView().isTraffic());
		main.onMenuItemSelected(0, menu.findItem(Menu.FIRST));
		assertFalse(main.getMapView().isSatellite());
		assertTrue(main.getMapView().isTraffic());
	}

	@Test
	public void preferencesOpenAboutWhichOpensSiteAndCloses() throws Exception {
		PreferenceActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		assertNotNull(prefs.findPreference("prf_time_update"));
		// The About preference carries its own intent, and AboutActivity is built with that same
		// intent.
		Intent about = prefs.findPreference("prf_about").getIntent();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		AboutActivity a = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		a.findViewById(R.id.about_llGeneral).performClick();
		// Robolectric records the started activity instead of launching it, so the next started
		// intent can be checked.
		assertEquals(UrlViewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.about_btnClose).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void updateIntervalPreferenceDrivesRefreshTimer() throws Exception {
		// A 60-second update interval, stored as a string, written before the activity reads it.
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prf_time_update", "60").commit();
		StreamdInActivity main = main();
		fix(41.3874, 2.1686);
		waitFor(() -> main.getMapView().getCurrentTweets().size() >= 1);
		// Added after the first search, so it can appear only through a timed refresh.
		long fresh = twitter().addTweet("bcn_marta", "Timer tweet", 41.3875, 2.1687, new Date()).id;
		// At 55 seconds of looper time the 60-second timer has not fired. The real sleep and the
		// extra idle let any background work land, and the tweet must still be missing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55));
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.getMapView().getCurrentTweets().containsKey(fresh));
		// Six more seconds bring the clock to 61, past the interval, so the refresh runs and
		// brings the tweet in.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		waitFor(() -> main.getMapView().getCurrentTweets().containsKey(fresh));
	}

	@Test
	public void ratePromptAfterFourRuns() throws Exception {
		// Five counted runs before the activity starts are enough for the rating dialog to show.
		for (int i = 0; i < 5; i++) {
			app.addCountRunApplication();
		}
		main();
		positive(DialogInterface.BUTTON_NEUTRAL);
		// The neutral button resets the run counter to 0, so counting starts again for the second
		// pass.
		assertEquals(0, app.getCountRunApplication());
		for (int i = 0; i < 5; i++) {
			app.addCountRunApplication();
		}
		StreamdInActivity main = main();
		// The positive button records the vote and starts an ACTION_VIEW intent from the activity.
		positive(DialogInterface.BUTTON_POSITIVE);
		assertTrue(app.getApplicationVoted());
		assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void backClosesOneLayerAtATime() throws Exception {
		StreamdInActivity main = MapTest.mainAtSol();
		MapTest.tapPin(main.getMapView(), MapTest.pinWith(main.getMapView(), 3));
		// Opens the new-status panel on top of the shown tweets, so three layers are stacked.
		main.clickNewStatus();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Each back press closes one layer and returns false: first the new-status panel, then the
		// search bar, then the tweet pager.
		assertFalse(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(android.view.View.GONE, main.findViewById(R.id.streamdin_ll_main_new_status).getVisibility());
		main.findViewById(R.id.streamdin_btn_search).performClick();
		assertFalse(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(android.view.View.GONE, main.findViewById(R.id.streamdin_ll_search).getVisibility());
		// Shows the pager again with all current tweets for the third press.
		main.showTweets(new ArrayList<>(main.getMapView().getCurrentTweets().values()));
		assertTrue(main.isShowingTweet());
		assertFalse(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertFalse(main.isShowingTweet());
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void tabletVariantHasActionBarMenuAndSearchView() throws Exception {
		// The xlarge qualifier selects the tablet variant, whose action bar holds the loading
		// view, a SearchView and the login item.
		StreamdInActivity main = main();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(main.getActionBar().getCustomView().findViewById(R.id.actionbar_loading));
		Menu menu = shadowOf(main).getOptionsMenu();
		assertTrue(menu.findItem(R.id.action_search).getActionView() instanceof SearchView);
		assertEquals(main.getString(R.string.logout), menu.findItem(R.id.action_login).getTitle().toString());
		SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
		// Each new query replaces the suggestions cursor, and the previous cursor must end up
		// closed. "Retiro park" matches through the shadow's contains check.
		search.setQuery("Retiro park", false);
		waitFor(() -> search.getSuggestionsAdapter().getCount() == 1);
		Cursor first = search.getSuggestionsAdapter().getCursor();
		search.setQuery("Retiro", false);
		waitFor(() -> search.getSuggestionsAdapter().getCursor() != first);
		assertTrue(first.isClosed());
		// A true second argument submits the query. That geocodes the name and moves the map.
		search.setQuery("Retiro", true);
		assertEquals(40415300, main.getMapView().getMapCenter().getLatitudeE6());
		// Only the submitted query is saved, not the typed ones.
		assertEquals(1, DataFramework.getInstance().getEntityListCount("searches_address", ""));
		fix(40.4168, -3.7038);
		waitFor(() -> main.getMapView().getCurrentTweets().size() >= 4);
		// On the tablet, showTweets with several tweets opens the list with its title bar instead
		// of the pager.
		main.showTweets(new ArrayList<>(main.getMapView().getCurrentTweets().values()));
		assertTrue(main.isShowingList());
		assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.streamdin_ll_data_list_title).getVisibility());
		// Back hides the list. Two seconds of looper time let its exit animation finish before
		// visibility is checked.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(main.isShowingList());
		assertEquals(android.view.View.GONE, main.findViewById(R.id.streamdin_ll_data_list_title).getVisibility());
	}

	/**
	 * Copy helpers must pass failures on to the caller. A missing source file and a stream whose
	 * read throws each give an IOException.
	 */
	@Test
	public void copiesPassOnReadAndWriteErrors() throws Exception {
		File from = new File(app.getCacheDir(), "from.txt");
		File to = new File(app.getCacheDir(), "to.txt");
		Files.write(from.toPath(), "tweet".getBytes("UTF-8"));
		GeneralUtils.copy(from.getPath(), to.getPath());
		assertEquals("tweet", new String(Files.readAllBytes(to.toPath()), "UTF-8"));
		assertThrows(IOException.class, () -> GeneralUtils.copy(new File(app.getCacheDir(), "missing").getPath(), to.getPath()));
		// read() throws on the first call, before any byte is copied.
		InputStream broken = new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("connection reset");
			}
		};
		assertThrows(IOException.class, () -> GeneralUtils.CopyStream(broken, new ByteArrayOutputStream()));
	}

	/**
	 * Returns the text of the TextView child whose left edge, in the widget's own coordinates, is
	 * at the given x, or null. Shows which item the widget has laid out at a position after
	 * scrolling.
	 */
	private static String cellAt(HorizontalPaginationView pages, int left) {
		for (int i = 0; i < pages.getChildCount(); i++) {
			View child = pages.getChildAt(i);
			if (child instanceof TextView && child.getLeft() == left) {
				return ((TextView) child).getText().toString();
			}
		}
		return null;
	}

	@Test
	public void paginationLoopsOverWholePagesFiresPageChangesAndClicksTheTappedItem() throws Exception {
		// Four items at two per page make two pages. Loop scroll lets swipes pass the first page
		// into negative page numbers.
		HorizontalPaginationView pages = new HorizontalPaginationView(app, null);
		pages.setAdapter(new ArrayAdapter<String>(app, android.R.layout.simple_list_item_1, new String[] { "a", "b", "c", "d" }));
		pages.setPageItems(2);
		pages.setLoopScroll(true);
		pages.setPaginationDrawables(R.drawable.arrow_active);
		// Measured at 200 × 100 and placed at 50,100 to 250,200 in its parent. Each LinearLayout
		// child must therefore sit at left 0 and bottom 100 in widget coordinates, not at the
		// parent offsets.
		pages.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		pages.layout(50, 100, 250, 200);
		for (int i = 0; i < pages.getChildCount(); i++) {
			if (pages.getChildAt(i) instanceof LinearLayout) {
				assertEquals(0, pages.getChildAt(i).getLeft());
				assertEquals(100, pages.getChildAt(i).getBottom());
			}
		}

		int[] changes = { 0 };
		// A one-element array lets the lambda count page changes.
		pages.setOnChangePageListener(() -> changes[0]++);
		// Two backward swipes, each from x 20 to 170, move from page 0 to page -2 and fire the
		// listener once per page.
		for (int backwards = 0; backwards < 2; backwards++) {
			swipe(pages, 20, 170);
			settle(pages);
		}
		assertEquals(-2, pages.getCurrentPage());
		assertEquals(2, changes[0]);
		// With two pages looping, page -2 shows the same items as page 0, so "a" sits at x 0.
		assertEquals("a", cellAt(pages, 0));

		int[] clicked = { -1 };
		pages.setOnItemClickListener((parent, view, position, id) -> clicked[0] = position);
		// After scrolling to -100, half a 200-pixel page back, item "a" is laid out at left 100.
		pages.scrollTo(-100);
		settle(pages);
		assertEquals("a", cellAt(pages, 100));
		// A tap at x 150, y 20 falls in the cell at left 100. The click must report position 0,
		// the adapter index of "a".
		tap(pages, 150, 20);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, clicked[0]);

		// With no adapter the widget has no screens.
		pages.setAdapter(null);
		assertEquals(0, pages.getTotalScreens());
	}

	@Test
	public void layoutAnimationsAndElapsedTime() throws Exception {
		// 3725000 ms is 1 h 2 min 5 s and shows as "1h 2m". 90061000 ms is 1 d 1 h 1 min 1 s and
		// shows as "1d 1h". When the first date is earlier, the text is "0s".
		assertEquals("1h 2m", GeneralUtils.diffDate(new Date(3725000), new Date(0)));
		assertEquals("1d 1h", GeneralUtils.diffDate(new Date(90061000), new Date(0)));
		assertEquals("0s", GeneralUtils.diffDate(new Date(0), new Date(5000)));
		LinearLayout group = new LinearLayout(app);
		group.addView(new TextView(app));
		// animationLayoutOut sets a layout animation whose listener hides the group when it ends.
		// The test calls onAnimationEnd directly instead of running the animation.
		UtilsAnimations.animationLayoutOut(app, group, UtilsAnimations.TYPE_ANIM_TOP);
		assertNotNull(group.getLayoutAnimation());
		group.getLayoutAnimationListener().onAnimationEnd(null);
		assertEquals(android.view.View.GONE, group.getVisibility());
		// animationLayoutIn makes the group visible at once, before its animation runs.
		UtilsAnimations.animationLayoutIn(app, group, UtilsAnimations.TYPE_ANIM_LEFT);
		assertEquals(android.view.View.VISIBLE, group.getVisibility());
		Animation in = group.getLayoutAnimation().getAnimation();
		// For a 320-pixel-wide view, the left entry animation starts translated by the full width,
		// -320, and ends at 0.
		in.initialize(320, 40, 320, 40);
		in.setStartTime(0);
		Transformation t = new Transformation();
		float[] m = new float[9];
		in.getTransformation(0, t);
		t.getMatrix().getValues(m);
		assertEquals(-320f, m[Matrix.MTRANS_X], 0.5f);
		in.getTransformation(in.computeDurationHint(), t);
		t.getMatrix().getValues(m);
		assertEquals(0f, m[Matrix.MTRANS_X], 0.5f);
	}
}
