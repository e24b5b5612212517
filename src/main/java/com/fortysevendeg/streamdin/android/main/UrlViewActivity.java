/*
 * Shows a web page inside the app. The launching intent's extras give the URL to load and,
 * optionally, a logo resource and a colour for the status bar and outer layout. A WebView with
 * JavaScript enabled loads the page, while its chrome client feeds a 0–100 progress bar and its
 * view client shows and hides that bar around each page load and refreshes the back and forward
 * arrows. The options menu can open the current page in an external browser or copy the starting
 * URL to the clipboard. When KEY_URL is absent, only the theme and layout are set up.
 */
package com.fortysevendeg.streamdin.android.main;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fortysevendeg.streamdin.android.utils.Utils;

public class UrlViewActivity extends BaseActivity {

	/**
	 * Extra keys read from the launching intent; without KEY_URL nothing is loaded.
	 */
	public static String KEY_URL = "url";
	public static String KEY_IMAGE_LOGO = "image_logo";
	public static String KEY_COLOR_STATUS_BAR = "color_status_bar";
	/**
	 * Menu item ids passed to menu.add and matched again in onMenuItemSelected.
	 */
	private static final int OPTION_OPEN_STANDARD_BROWSE = 0;
	private static final int OPTION_COPY_LINK = 1;

	private WebView webView;
	private String url;
	private ProgressBar progressBar;
	private ImageButton btnBackBrowse, btnForwardBrowse;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before any content is set, so it precedes setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		// The theme is chosen by device type before setContentView so the layout is inflated with
		// it.
		if (Utils.isTabletDevice(this)) {
			setTheme(R.style.Theme_Tablet_StreamdIn);
		} else {
			setTheme(R.style.Theme_Mobile_StreamdIn);
		}

		this.setContentView(R.layout.urlview_activity);

		Bundle extras = this.getIntent().getExtras();

		// webView, both buttons and progressBar are only set inside this branch, which is why the
		// browser menu option checks webView for null.
		if (extras.containsKey(UrlViewActivity.KEY_URL)) {
			this.url = extras.getString(UrlViewActivity.KEY_URL);
			this.webView = (WebView) this.findViewById(R.id.urlView_webView);

			WebSettings webSettings = this.webView.getSettings();

			webSettings.setJavaScriptEnabled(true);

			webSettings
					.setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");

			if (extras.containsKey(UrlViewActivity.KEY_COLOR_STATUS_BAR)) {
				RelativeLayout llStatusBar = (RelativeLayout) findViewById(R.id.urlView_llStatusBar);
				// The same colour value fills both the status bar and the outer layout.
				llStatusBar.setBackgroundColor(extras
						.getInt(UrlViewActivity.KEY_COLOR_STATUS_BAR));

				LinearLayout llGeneral = (LinearLayout) findViewById(R.id.urlView_llGeneral);
				llGeneral.setBackgroundColor(extras
						.getInt(UrlViewActivity.KEY_COLOR_STATUS_BAR));
			}

			this.btnBackBrowse = (ImageButton) this
					.findViewById(R.id.urlView_btnBack);
			this.btnBackBrowse.setOnClickListener(this.clickBtnBackBrowse);

			this.btnForwardBrowse = (ImageButton) this
					.findViewById(R.id.urlView_btnForward);
			this.btnForwardBrowse.setOnClickListener(this.clickBtnForwardBrowse);

			// Runs before anything is loaded, when there is no history, so both arrows start with
			// their inactive images.
			this.setButtonsState();

			this.progressBar = (ProgressBar) this
					.findViewById(R.id.urlView_progressBar);
			// Hidden until onPageStarted; a max of 100 matches the 0–100 progress the chrome
			// client reports.
			this.progressBar.setVisibility(View.GONE);
			this.progressBar.setMax(100);
			this.progressBar.setProgress(0);

			if (extras.containsKey(UrlViewActivity.KEY_IMAGE_LOGO)) {
				ImageView imgLogo = (ImageView) this
						.findViewById(R.id.urlView_imgLogo);

				imgLogo.setImageResource(extras
						.getInt(UrlViewActivity.KEY_IMAGE_LOGO));
			}

			this.webView.setWebChromeClient(new WebChromeClient() {

				@Override
				public void onProgressChanged(WebView view, int progress) {

					UrlViewActivity.this.progressBar.setProgress(progress);
				}

			});

			this.webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Delegating to the default returns false, so followed links load inside this
					// WebView.
					return super.shouldOverrideUrlLoading(view, url);
				}

				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {

					super.onPageStarted(view, url, favicon);
					UrlViewActivity.this.progressBar
							.setVisibility(View.VISIBLE);

					// History can change both when a load starts and when it finishes, so the
					// arrow images are refreshed at both points.
					UrlViewActivity.this.setButtonsState();
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					UrlViewActivity.this.progressBar.setVisibility(View.GONE);

					UrlViewActivity.this.setButtonsState();
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {

					// Only hides the bar and shows the error description; the arrow images are
					// left unchanged.
					UrlViewActivity.this.progressBar.setVisibility(View.GONE);

					Toast.makeText(UrlViewActivity.this,
							"Error: " + description, Toast.LENGTH_SHORT).show();
				}
			});

			this.webView.loadUrl(this.url);
		}
	}

	private void setButtonsState() {
		// Only the images change; both buttons stay clickable whatever the history.
		if (this.webView.canGoBack()) {
			this.btnBackBrowse.setImageResource(R.drawable.arrow_left);
		} else {
			this.btnBackBrowse.setImageResource(R.drawable.arrow_left_inactive);
		}

		if (this.webView.canGoForward()) {
			this.btnForwardBrowse.setImageResource(R.drawable.arrow_right);
		} else {
			this.btnForwardBrowse
					.setImageResource(R.drawable.arrow_right_inactive);
		}
	}

	/**
	 * Event when the user push the back button.
	 */
	private View.OnClickListener clickBtnBackBrowse = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			UrlViewActivity.this.webView.goBack();
		}
	};

	/**
	 * Event when the user push the forward button.
	 */
	private View.OnClickListener clickBtnForwardBrowse = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			UrlViewActivity.this.webView.goForward();
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, UrlViewActivity.OPTION_OPEN_STANDARD_BROWSE, 0,
				R.string.openInExternalBrowse).setIcon(
				android.R.drawable.ic_menu_send);
		menu.add(0, UrlViewActivity.OPTION_COPY_LINK, 0, R.string.copyLink)
				.setIcon(android.R.drawable.ic_menu_edit);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean out = false;

		switch (item.getItemId()) {
		case OPTION_OPEN_STANDARD_BROWSE:
			// Opens the page currently shown, which can differ from the URL passed in. Without
			// KEY_URL no page was loaded, so there is nothing to open.
			if (this.webView != null) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(this.webView.getUrl()));
				this.startActivity(browserIntent);
			}

			out = true;
			break;
		case OPTION_COPY_LINK:
			// Copies the URL from the intent, not the page currently shown, unlike the
			// open-in-browser option; the package name serves as the clip label.
			ClipData clip = ClipData.newPlainText(this.getPackageName(), this.url);
			ClipboardManager clipboard = (ClipboardManager) this
					.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setPrimaryClip(clip);

			out = true;
			break;
		}
		// Stays false for ids not handled above.
		return out;
	}
}
