/*
 * Tests the sign-in path that the main screen starts when no account is stored. setUp prepares
 * only the test Twitter service, so building StreamdInActivity starts
 * AuthorizationTwitterActivity. openAuthorization checks that intent and builds the activity from
 * it. Sign-in is completed either by feeding the redirect URL to the web view client or by typing
 * the verifier as a PIN. The tests also cover back-key handling and logout from the menu.
 */
package com.fortysevendeg.streamdin.android.main;

import static com.fortysevendeg.streamdin.android.main.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	private StreamdInApplication app;

	@Before
	public void setUp() throws Exception {
		// No signIn here, so no account is stored and the main screen asks for authorization.
		twitter();
		app = (StreamdInApplication) RuntimeEnvironment.getApplication();
	}

	private AuthorizationTwitterActivity openAuthorization(StreamdInActivity main) {
		// Robolectric records the intent instead of launching it. Building the activity from that
		// same intent keeps its extras.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(AuthorizationTwitterActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(AuthorizationTwitterActivity.class, intent).setup().get();
	}

	@Test
	public void callbackFromSignInPageStoresAccountAndFollows() throws Exception {
		StreamdInActivity main = Robolectric.buildActivity(StreamdInActivity.class).setup().get();
		AuthorizationTwitterActivity auth = openAuthorization(main);
		WebView webView = auth.findViewById(R.id.webview);
		// signInAt signs the named user in at the page the web view loaded and returns the
		// redirect URL. Its host is the callback host that the screen watches for.
		String callback = signInAt(shadowOf(webView).getLastLoadedUrl(), "luis_sol");
		assertEquals("oauth-callback.example", Uri.parse(callback).getHost());

		// Handing the callback URL to the web view client, as a page load would, completes the
		// sign-in.
		shadowOf(webView).getWebViewClient().onLoadResource(webView, callback);

		assertTrue(auth.isFinishing());
		assertTrue(app.hasTwitter());
		assertEquals("luis_sol", app.getTwitterUsername());
		assertTrue(app.getTwitterAvatar().endsWith("avatar_luis_sol.png"));
		// Sign-in also makes the user follow the app's account.
		assertTrue(twitter().getUser("luis_sol").following.contains("app_account"));
		// After a successful sign-in, a cancelled result must not close the main screen.
		shadowOf(main).receiveResult(new Intent(main, AuthorizationTwitterActivity.class), Activity.RESULT_CANCELED, null);
		assertFalse(main.isFinishing());
	}

	@Test
	public void pinPathSignsIn() throws Exception {
		StreamdInActivity main = Robolectric.buildActivity(StreamdInActivity.class).setup().get();
		AuthorizationTwitterActivity auth = openAuthorization(main);
		WebView webView = auth.findViewById(R.id.webview);
		// The PIN path takes the oauth_verifier from the same redirect and types it into the box.
		String pin = Uri.parse(signInAt(shadowOf(webView).getLastLoadedUrl(), "ana_madrid")).getQueryParameter("oauth_verifier");
		((EditText) auth.findViewById(R.id.edit_pin)).setText(pin);
		auth.findViewById(R.id.bt_loggin).performClick();
		assertTrue(auth.isFinishing());
		assertEquals("ana_madrid", app.getTwitterUsername());
	}

	@Test
	public void backWarnsOnceThenLeavesAndMainScreenFinishes() throws Exception {
		StreamdInActivity main = Robolectric.buildActivity(StreamdInActivity.class).setup().get();
		AuthorizationTwitterActivity auth = openAuthorization(main);
		// The first back press only warns with a toast. The second closes the screen.
		auth.onBackPressed();
		assertFalse(auth.isFinishing());
		assertEquals(auth.getString(R.string.needTwitterConfigured), ShadowToast.getTextOfLatestToast());
		auth.onBackPressed();
		assertTrue(auth.isFinishing());
		// Without an account, a cancelled result finishes the main screen.
		shadowOf(main).receiveResult(new Intent(main, AuthorizationTwitterActivity.class), Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void logoutFromMenuClearsAccountAndRetitlesItem() throws Exception {
		signIn("luis_sol");
		ActivityController<StreamdInActivity> c = Robolectric.buildActivity(StreamdInActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = new RoboMenu(c.get());
		c.get().onCreateOptionsMenu(menu);
		// Menu.FIRST + 4 is the account item. It reads logout while signed in and signin after the
		// confirmed logout.
		assertEquals(c.get().getString(R.string.logout), menu.findItem(Menu.FIRST + 4).getTitle().toString());
		c.get().onMenuItemSelected(0, menu.findItem(Menu.FIRST + 4));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(app.hasTwitter());
		assertEquals(c.get().getString(R.string.signin), menu.findItem(Menu.FIRST + 4).getTitle().toString());
	}
}
