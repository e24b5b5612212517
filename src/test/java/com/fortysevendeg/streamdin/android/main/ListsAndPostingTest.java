/*
 * Exercises the main screen's tweet lists, link handling, viewers and posting against the server
 * that twitter() starts. Each test begins signed in as luis_sol with the map at Sol, and
 * mainAtSol, pinWith and tapPin come from MapTest. The tests read the server's tweet list to see
 * what was sent, treating index 0 as the newest, and use waitFor wherever the app works in the
 * background.
 */
package com.fortysevendeg.streamdin.android.main;

import static com.fortysevendeg.streamdin.android.main.AppTestSupport.*;
import static com.fortysevendeg.streamdin.android.main.MapTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fortysevendeg.streamdin.android.adapters.LinksAdapter;
import com.fortysevendeg.streamdin.android.map.StreamdInMapView;
import com.fortysevendeg.streamdin.android.objects.ClickSpan;
import com.fortysevendeg.streamdin.android.objects.TweetInformation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import standin.twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class ListsAndPostingTest {
	private StreamdInActivity main;
	private StreamdInMapView map;

	/**
	 * signIn runs before the screen is built, so the main screen opens with a stored account.
	 */
	@Before
	public void setUp() throws Exception {
		signIn("luis_sol");
		main = mainAtSol();
		map = main.getMapView();
	}

	/**
	 * Taps the pin that pinWith(map, 3) returns, opens its list and gives the list one second of
	 * looper time to fill.
	 */
	private ListView openListOfPinWithThree() {
		tapPin(map, pinWith(map, 3));
		main.findViewById(R.id.streamdin_tweet_goto_list).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return main.findViewById(R.id.streamdin_list);
	}

	/**
	 * Posts go to the map centre: moving it away keeps the tweets near Sol the same for the
	 * other tests.
	 */
	private void awayFromSol() {
		main.moveMap(41.3874, 2.1686);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String title() {
		return ((TextView) main.findViewById(R.id.streamdin_list_title)).getText().toString();
	}

	@Test
	public void listRowsShowTweetWithSpansAndToggleTheirButtons() throws Exception {
		ListView list = openListOfPinWithThree();
		// The row is found by its text, so the test does not depend on the list's order; the last
		// row starting with Coffee is used.
		int row = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((TweetInformation) list.getAdapter().getItem(i)).getText().startsWith("Coffee")) {
				row = i;
			}
		}
		View v = list.getAdapter().getView(row, null, list);
		assertEquals("luis_sol", ((TextView) v.findViewById(R.id.row_tweet_username)).getText().toString());
		assertTrue(((TextView) v.findViewById(R.id.row_tweet_date)).getText().toString().endsWith("s"));
		Spanned text = (Spanned) ((TextView) v.findViewById(R.id.row_tweet_text)).getText();
		// Exactly one clickable span is expected, covering the mention @ana_madrid.
		ClickSpan[] spans = text.getSpans(0, text.length(), ClickSpan.class);
		assertEquals(1, spans.length);
		assertEquals("@ana_madrid", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
		assertEquals(View.GONE, v.findViewById(R.id.row_tweet_actions).getVisibility());

		// The click is what toggles the actions; asking the adapter for the view again, reusing v,
		// shows them as visible.
		v.performClick();
		v = list.getAdapter().getView(row, v, list);
		assertEquals(View.VISIBLE, v.findViewById(R.id.row_tweet_actions).getVisibility());
		v.findViewById(R.id.row_tweet_actions).performClick();
		AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(3, actions.getListView().getAdapter().getCount());
	}

	@Test
	public void userAndHashtagLinksStackListsWithBack() throws Exception {
		openListOfPinWithThree();
		// The user's list arrives only after background work, so the title is polled until it
		// changes.
		main.executeLink("@ana_madrid");
		waitFor(() -> title().equals("@ana_madrid"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.streamdin_ll_user_content).getVisibility());
		assertEquals("ana_madrid", ((TextView) main.findViewById(R.id.streamdin_list_user_username)).getText().toString());
		assertEquals("Photos of Madrid, every day.", ((TextView) main.findViewById(R.id.streamdin_list_user_bio)).getText().toString());
		TextView back = main.findViewById(R.id.streamdin_list_back);
		// The back button is labelled with the list it returns to, here the first tweets list.
		assertEquals(main.getString(R.string.tweetsList), back.getText().toString());

		main.executeLink("#madrid");
		waitFor(() -> title().equals("#madrid"));
		assertEquals(View.GONE, main.findViewById(R.id.streamdin_ll_user_content).getVisibility());
		// Opening #MADRID while #madrid is shown must not show a new dialog, so hashtags that
		// differ only in case count as the same list.
		int before = ShadowDialog.getShownDialogs().size();
		main.executeLink("#MADRID");
		assertEquals(before, ShadowDialog.getShownDialogs().size());

		// Back pops one level, from #madrid to @ana_madrid; the profile's Twitter button then
		// opens the app's browser on a URL that ends in the user name.
		back.performClick();
		assertEquals("@ana_madrid", title());
		main.findViewById(R.id.streamdin_list_user_twitter).performClick();
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(UrlViewActivity.class.getName(), browser.getComponent().getClassName());
		assertTrue(browser.getStringExtra(UrlViewActivity.KEY_URL).endsWith("ana_madrid"));
	}

	@Test
	public void imageAndOtherLinksOpenTheirViewersAndLinksAdapterRunsThem() throws Exception {
		// The first link ends in .png, so its button opens the image viewer; the second has no
		// image extension and opens the app's browser.
		String image = twitter().getBaseUrl() + "img/photo_sol.png";
		ArrayList<String> links = new ArrayList<String>();
		links.add(image);
		links.add("https://example.org/temple");
		LinksAdapter adapter = new LinksAdapter(main, links);
		((Button) adapter.getView(0, null, null)).performClick();
		Intent viewer = shadowOf(main).getNextStartedActivity();
		assertEquals(ImageViewActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(image, viewer.getStringExtra(ImageViewActivity.KEY_EXTRAS_URL_IMAGE));
		((Button) adapter.getView(1, null, null)).performClick();
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(UrlViewActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals("https://example.org/temple", browser.getStringExtra(UrlViewActivity.KEY_URL));
	}

	@Test
	public void imageViewerLoadsOrOpensExternallyAndBrowserCopiesLink() throws Exception {
		Intent viewer = new Intent(main, ImageViewActivity.class).putExtra(ImageViewActivity.KEY_EXTRAS_URL_IMAGE, twitter().getBaseUrl() + "img/photo_sol.png");
		ImageViewActivity image = Robolectric.buildActivity(ImageViewActivity.class, viewer).setup().get();
		// The progress view going away marks the end of the load, after which the image view must
		// hold a drawable.
		waitFor(() -> image.findViewById(R.id.image_view_progress).getVisibility() == View.GONE);
		assertNotNull(((ImageView) image.findViewById(R.id.image_view_activity_img)).getDrawable());

		// The same intent is reused with a URL the server does not serve; the viewer then finishes
		// and starts an ACTION_VIEW intent.
		viewer.putExtra(ImageViewActivity.KEY_EXTRAS_URL_IMAGE, twitter().getBaseUrl() + "missing.png");
		ImageViewActivity failed = Robolectric.buildActivity(ImageViewActivity.class, viewer).setup().get();
		waitFor(failed::isFinishing);
		assertEquals(Intent.ACTION_VIEW, shadowOf(failed).getNextStartedActivity().getAction());

		Intent page = new Intent(main, UrlViewActivity.class).putExtra(UrlViewActivity.KEY_URL, "https://example.org/temple");
		UrlViewActivity browser = Robolectric.buildActivity(UrlViewActivity.class, page).setup().get();
		assertEquals("https://example.org/temple", shadowOf((WebView) browser.findViewById(R.id.urlView_webView)).getLastLoadedUrl());
		// Menu item id 1 is the copy entry, which puts the page URL on the clipboard.
		browser.onMenuItemSelected(0, new RoboMenuItem(1));
		ClipboardManager clipboard = (ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("https://example.org/temple", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void newStatusIsSentFromTheMapCentreAndShownAsOwnPin() throws Exception {
		TwitterStandIn server = twitter();
		// This fix becomes the map centre when the new-status panel opens: 41.3874 degrees reads
		// back as 41387400 microdegrees.
		fix(41.3874, 2.1686);
		main.clickNewStatus();
		assertEquals(View.VISIBLE, main.findViewById(R.id.streamdin_ll_main_new_status).getVisibility());
		assertEquals(41387400, map.getMapCenter().getLatitudeE6());
		EditText text = main.findViewById(R.id.streamdin_new_status_text);
		TextView counter = main.findViewById(R.id.streamdin_new_status_counter);
		text.setText("Hello from the square https://example.org/a/very/long/path/that/is/shortened");
		// The counter must read 140 - 43 = 97 although the text is 76 characters long, so the
		// 54-character URL is charged at a shorter fixed length.
		assertEquals(String.valueOf(140 - 22 - 21), counter.getText().toString());
		text.setText("Hello from the square");
		int before = server.getTweets().size();
		main.findViewById(R.id.streamdin_new_status_send).performClick();
		// Waits until the server holds one more tweet and the map shows it as a pin keyed by that
		// tweet's id.
		waitFor(() -> server.getTweets().size() == before + 1 && map.getCurrentTweets().containsKey(server.getTweets().get(0).id));
		TwitterStandIn.Tweet sent = server.getTweets().get(0);
		assertEquals("Hello from the square", sent.text);
		assertEquals(41.3874, sent.lat, 1E-6);
		assertEquals(main.getString(R.string.sentStatusOk), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newStatusBalloonIsAsWideAsTheScreenAtAnyDensity() throws Exception {
		// The xhdpi qualifier changes the density, so a width computed in dp rather than pixels
		// would not equal widthPixels.
		RuntimeEnvironment.setQualifiers("+xhdpi");
		StreamdInActivity dense = Robolectric.buildActivity(StreamdInActivity.class).setup().get();
		dense.clickNewStatus();
		assertEquals(dense.getResources().getDisplayMetrics().widthPixels, dense.findViewById(R.id.streamdin_ll_new_status).getLayoutParams().width);
	}

	@Test
	public void replyAndRetweetsActOnTheTweet() throws Exception {
		// The tweet is the one behind the first id of the pin that pinWith(map, 1) returns.
		TweetInformation tweet = pinWith(map, 1) == null ? null : map.getCurrentTweets().get(pinWith(map, 1).getIds().get(0));
		TwitterStandIn server = twitter();
		awayFromSol();
		main.clickReplyTweet(tweet);
		EditText text = main.findViewById(R.id.streamdin_new_status_text);
		// A reply starts with the author's mention and a space, and the reply that is sent must
		// point at the original through inReplyTo.
		assertEquals("@ana_madrid ", text.getText().toString());
		text.append("me too");
		main.findViewById(R.id.streamdin_new_status_send).performClick();
		waitFor(() -> server.getTweets().get(0).text.equals("@ana_madrid me too"));
		assertEquals(tweet.getId(), twitter().getTweets().get(0).inReplyTo);

		// Retweet now sends "RT @user: text" at once, while retweet edit puts the different form
		// "RT: @user text" into the editor.
		main.clickRetweetNow(tweet);
		waitFor(() -> server.getTweets().get(0).text.equals("RT @ana_madrid: " + tweet.getText()));

		main.clickRetweetEdit(tweet);
		assertEquals("RT: @ana_madrid " + tweet.getText(), text.getText().toString());

		// An id the server does not hold makes the retweet fail, which must show the sent-error
		// toast.
		main.updateRetweetNow(999999L);
		String error = main.getString(R.string.sentStatusError);
		waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void leavingTheScreenWhileSendingRetweetingOrLoadingClosesTheDialog() throws Exception {
		Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
		long id = pinWith(map, 1).getIds().get(0);
		fix(41.3874, 2.1686);
		main.clickNewStatus();
		((EditText) main.findViewById(R.id.streamdin_new_status_text)).setText("Leaving the square");
		// Sending, retweeting and loading a user's list each must show a dialog that pausing the
		// screen closes; resuming before the next action keeps the screen active for the loop.
		Runnable[] actions = { () -> main.findViewById(R.id.streamdin_new_status_send).performClick(),
				() -> main.updateRetweetNow(id), () -> main.executeLink("@ana_madrid") };
		for (Runnable action : actions) {
			action.run();
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			instrumentation.callActivityOnPause(main);
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			instrumentation.callActivityOnResume(main);
		}
	}

	@Test
	public void actionsWithoutAccountOpenSignIn() throws Exception {
		((StreamdInApplication) RuntimeEnvironment.getApplication()).updateTwitterSharedPreferences("", "", "", "");
		// With the credentials emptied just before, empty values count as no account, so the
		// new-status action starts the sign-in screen instead.
		main.clickNewStatus();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(AuthorizationTwitterActivity.class.getName(), next.getComponent().getClassName());
	}
}
