/*
 * Drives the app from splash to map in one Robolectric test. The splash runs until it starts the
 * main screen, that screen's sign-in request is completed through the server that twitter()
 * starts, and a location fix brings in the map pins. At each stage save renders the window to a
 * PNG and writes the visible texts, which texts gathers by walking the view tree.
 */
package com.fortysevendeg.streamdin.android.main;

import static com.fortysevendeg.streamdin.android.main.AppTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;

/**
 * The start command (see README): runs the launcher the way Android does, with the Twitter
 * stand-in, and saves a PNG and the visible texts of each screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	private static void save(Activity activity, String name) throws Exception {
		File dir = new File("target/screens");
		dir.mkdirs();
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so setup() must have laid the window
		// out; a zero width or height would make createBitmap throw.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		for (int frame = 0; frame < 11; frame++) {
			// the map's pins grow in over ten frames
			root.draw(new Canvas(bmp));
		}
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		try (PrintWriter out = new PrintWriter(new File(dir, name + ".txt"), "UTF-8")) {
			texts(root, out);
		}
		System.out.println("Saved target/screens/" + name + ".png and .txt");
	}

	private static void texts(View v, PrintWriter out) {
		// A hidden or gone view is skipped together with all of its children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	@Test
	public void start() throws Exception {
		twitter();
		Activity splash = Robolectric.buildActivity(SplashStreamdInActivity.class).setup().get();
		save(splash, "1-splash");
		// Six seconds of looper time lets the splash's delayed start fire, as LaunchTest checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		Intent next = shadowOf(splash).getNextStartedActivity();
		StreamdInActivity main = Robolectric.buildActivity(StreamdInActivity.class, next).setup().get();

		Intent authIntent = shadowOf(main).getNextStartedActivity();
		AuthorizationTwitterActivity auth = Robolectric.buildActivity(AuthorizationTwitterActivity.class, authIntent).setup().get();
		save(auth, "2-sign-in");
		WebView webView = auth.findViewById(R.id.webview);
		// The sign-in page's redirect to the app's callback is passed to the web view client as a
		// loaded resource, in place of a real page load.
		shadowOf(webView).getWebViewClient().onLoadResource(webView, signInAt(shadowOf(webView).getLastLoadedUrl(), "luis_sol"));
		// The main screen then receives RESULT_OK for the sign-in request it started.
		shadowOf(main).receiveResult(authIntent, Activity.RESULT_OK, null);

		fix(40.4168, -3.7038);
		// Waits for at least two pins around the fix; the two further seconds let drawing settle
		// before the capture.
		waitFor(() -> MapTest.pins(main.getMapView()).size() >= 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		save(main, "3-main-map");
	}
}
