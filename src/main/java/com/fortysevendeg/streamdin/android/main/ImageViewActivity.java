/*
 * Displays one image, taken from a URL passed in the intent extras, in a full-screen view that
 * closes when tapped. The bitmap is fetched on a background task with a height limit, and if it
 * cannot be produced the URL is handed to another app with a view intent and this activity
 * finishes.
 */
package com.fortysevendeg.streamdin.android.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fortysevendeg.streamdin.android.utils.Utils;

public class ImageViewActivity extends BaseActivity {
	
	public static final String KEY_EXTRAS_URL_IMAGE = "url_image";
	/**
	 * Stays empty when the extra is absent, which makes onCreate finish at once.
	 */
	private String link = "";
	private ImageView img;
	private ProgressBar progress; 
		
	private View.OnClickListener click_btnImg = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.image_view_activity);
        
        Bundle extras = getIntent().getExtras();
		if(extras!=null){
			if(extras.containsKey(KEY_EXTRAS_URL_IMAGE)){
				link = extras.getString(KEY_EXTRAS_URL_IMAGE);
			} 
		}
		
		if(!link.equals("")){
			progress = (ProgressBar) findViewById(R.id.image_view_progress);
			img = (ImageView) findViewById(R.id.image_view_activity_img);
			img.setBackgroundColor(Color.parseColor("#cc000000"));
			img.setOnClickListener(click_btnImg);
			new LoadImageAsyncTask().execute();  
		}else{
			finish();
		}
		
	}
	
	public class LoadImageAsyncTask extends AsyncTask<Void, Void, Bitmap> {
		protected Bitmap doInBackground(Void... args) {
			Bitmap bmp = null;
			try {
				// The height limit is the screen height capped at 600, so a 1280-pixel screen asks
				// for 600 and a 480-pixel screen asks for 480.
				int maxHeight = getResources().getDisplayMetrics().heightPixels;
				if(maxHeight>600) maxHeight=600;
				bmp = Utils.getBitmapFromImageTweet(link, maxHeight);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} 
			return bmp;
		}
		
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPostExecute(Bitmap bmp) {
			super.onPostExecute(null);
			// A null result opens the link with an ACTION_VIEW intent and finishes; otherwise the
			// image is shown and the spinner hidden.
			if(bmp==null){
				error();
			} else {
				img.setImageBitmap(bmp);
				progress.setVisibility(View.GONE);
			}
		}
	}

	private void error(){
		Uri uri = Uri.parse(link);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
		finish();
	}
}
