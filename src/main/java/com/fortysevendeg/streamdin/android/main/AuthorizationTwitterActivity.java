/*
 * Runs Twitter sign-in in an embedded web view and hands the result to the application object,
 * which supplies the authorization URL and finishes authentication. Each resume loads a fresh
 * authorization URL, and the web client watches loaded resources for the callback host to finish
 * sign-in with the follow checkbox value. A PIN path, switched by a static flag, instead reveals a
 * PIN panel whose login button finishes authentication with the typed PIN. Cookies are cleared on
 * creation so the login page starts without earlier session cookies, and the back button needs two
 * presses to leave.
 */
package com.fortysevendeg.streamdin.android.main;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fortysevendeg.streamdin.android.utils.Utils;

import twitter4j.TwitterException;

public class AuthorizationTwitterActivity extends Activity {

	/**
	 * While false the callback URL path below is used; when true only the PIN panel is revealed
	 * and sign-in goes through setPin.
	 */
	private static boolean USING_PIN = false;
	public static String TWITTER_HOST = "oauth-callback.example";
	private StreamdInApplication app;
	private CheckBox cbFollow;
	private WebView webView;
	private LinearLayout llPin;
	private EditText text;
	private Button btLogin;
	/**
	 * Counts back presses that were refused with a warning.
	 */
	private int tryOut=0;

	private WebViewClient webViewClient = new WebViewClient() {

		// A URL is the callback only when its host equals TWITTER_HOST and it carries oauth_token.
		// The web view is then hidden, authentication is finalized with the follow choice, and the
		// activity finishes even if finalizing throws, after telling the user that it failed.
		public void onLoadResource(WebView view, String url) {
			if (USING_PIN) {
				// The PIN panel appears only when the exact authorize endpoint URL is loaded.
				if (url.equals("https://api.twitter.com/oauth/authorize")) {
					llPin.setVisibility(View.VISIBLE);
				}
			} else {
				Uri uri = Uri.parse(url);
				try {
					// getHost can return null for URLs without a host, which throws here and falls
					// to the NullPointerException handler, treated like any non-callback resource.
					if (uri != null && uri.getHost().equals(TWITTER_HOST)) {
						String token = uri.getQueryParameter("oauth_token");
						if (token != null) {
							webView.setVisibility(View.INVISIBLE);
							try {
								app.finalizeTwitterOAuthentication(uri,cbFollow.isChecked());
							} catch (TwitterException e) {
								e.printStackTrace();
								Toast.makeText(AuthorizationTwitterActivity.this, R.string.twitterAuthError, Toast.LENGTH_LONG).show();
							}
							finish();
						}
					} else {
						super.onLoadResource(view, url);
					}
				} catch (NullPointerException e) {
					super.onLoadResource(view, url);
				}
			}
		}
		
		// Any SSL error cancels the load instead of proceeding with the page.
		public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error){
			handler.cancel();
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (StreamdInApplication) getApplication();

		// The sync manager must exist before getInstance is called at the end of onCreate.
		CookieSyncManager.createInstance(this);

		setContentView(R.layout.authorization_twitter);
		// NoSuchMethodError covers platforms without ActionBar support, and NullPointerException
		// covers a missing action bar; either way the default bar is kept.
		if (Utils.isTabletDevice(this)) {
			 try{
		            ActionBar bar = this.getActionBar();
		            ImageView i = new ImageView(this);
		            i.setImageResource(R.drawable.logo);
		            bar.setCustomView(i);
		            bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
				}catch (NoSuchMethodError e) {
			        e.printStackTrace();
			    }catch (NullPointerException e) {
					e.printStackTrace();
			    }
		}

		cbFollow = (CheckBox) findViewById(R.id.cb_follow);
		
		webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(webViewClient);
		
		llPin = (LinearLayout) findViewById(R.id.ll_pin);
		text = (EditText) findViewById(R.id.edit_pin);
		btLogin = (Button) findViewById(R.id.bt_loggin);
		btLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setPin();
			}
		});

		// Clearing all cookies, then syncing, keeps an earlier Twitter session from being reused
		// by the login page.
		CookieManager.getInstance().removeAllCookie();
		CookieManager.getInstance().removeExpiredCookie();
		CookieManager.getInstance().removeSessionCookie();
		CookieSyncManager.getInstance().sync();
	}
	
	/**
	 * The activity finishes only on success; on failure it stays open so the user can retry the
	 * PIN.
	 */
	private void setPin(){
		try {
			app.finalizeTwitterOAuthenticationUsingPIN(text.getText().toString(),cbFollow.isChecked());
			finish();
		} catch (TwitterException e) {
			e.printStackTrace();
			Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * A new authorization URL is requested on every resume; if it cannot be obtained, the user is
	 * told and the activity closes.
	 */
	protected void onResume() {
		super.onResume();
		String authUrl = null;
		try {
			authUrl = app.getAuthenticationTwitterURL();
		} catch (TwitterException e) {
			e.printStackTrace();
		}
		if (authUrl != null) {
			webView.loadUrl(authUrl);
		}else{
			Toast.makeText(this, R.string.twitterAuthError, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	protected void onPause() {
		super.onPause();
	}
	
	 @SuppressLint("NewApi")
	@Override
	 public void onBackPressed() {
	    // The first press only warns and sets tryOut to 1; the second press reaches the default
	    // back handling and leaves.
	    if(tryOut>=1)
	    	super.onBackPressed();
	    else{
	    	Toast.makeText(this, R.string.needTwitterConfigured, Toast.LENGTH_LONG).show();
	    	tryOut++;
	    }
	       
	 }


}
