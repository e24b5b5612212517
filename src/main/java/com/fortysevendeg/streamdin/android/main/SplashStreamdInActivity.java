package com.fortysevendeg.streamdin.android.main;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fortysevendeg.streamdin.android.utils.UncaughtExceptionHandler47Deg;

public class SplashStreamdInActivity extends BaseActivity {

	private static final long SPLASH_TIME = 3 * 1000;
	private static final int FINISH_SPLASH = 0;
	private static final int CHANGE_SPLASH = 1;
	
	private LinearLayout llBackground;
	private ImageView imgLogo;

	private Handler splashHandler= new Handler() {
		// When handleMessage() is running, the time to display the splash image will be as long as SPLASH_TIME that has been given in miliseconds
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case FINISH_SPLASH:
				Intent intent = new Intent(SplashStreamdInActivity.this,StreamdInActivity.class);
				startActivity(intent);
				// Finishing removes the splash from the back stack, so Back in the main activity
				// does not return here.
				finish();
				break;
			case CHANGE_SPLASH:
				llBackground.setBackgroundResource(R.drawable.background_app);
				imgLogo.setImageResource(R.drawable.splash);
				Message newMsg = new Message();
				newMsg.what = FINISH_SPLASH;
				// Second stage: the main screen opens another SPLASH_TIME later, so 3000 ms with
				// splash47 plus 3000 ms with splash gives 6 seconds after onCreate.
				splashHandler.sendMessageDelayed(newMsg, SPLASH_TIME);
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		llBackground = (LinearLayout) findViewById(R.id.splash_llBackGround);
		llBackground.setBackgroundColor(Color.WHITE);
		imgLogo = (ImageView) findViewById(R.id.splash_ImgLogo);
		imgLogo.setImageResource(R.drawable.splash47);
		
		Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
		// The existing default handler is wrapped only when one is set; otherwise it is left
		// unchanged.
		if (currentHandler != null) {
			Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler47Deg(currentHandler, this.getApplication()));
		}
		// Creates a new Message that sends us a new image, in this case we use a message when we have to change the image from splash47 to splash

		Message msg = new Message();
		msg.what = CHANGE_SPLASH;
		splashHandler.sendMessageDelayed(msg, SPLASH_TIME);
	}

	/* Need to intercept a back button event to delete message from splash and doesn't load the main activity */

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Either message may be pending depending on the stage, so both are removed to stop
			// the main activity from opening.
			splashHandler.removeMessages(FINISH_SPLASH);
			splashHandler.removeMessages(CHANGE_SPLASH);
		}
		return super.onKeyDown(keyCode, event);
	}

	/* A destroyed splash (rotated or otherwise recreated) must not open the main activity too */

	@Override
	protected void onDestroy() {
		splashHandler.removeMessages(FINISH_SPLASH);
		splashHandler.removeMessages(CHANGE_SPLASH);
		super.onDestroy();
	}

}
