/*
 * Shows an untitled about screen, themed by device type, where tapping the whole layout opens a
 * web page in the browser and tapping the close image ends the activity.
 */
package com.fortysevendeg.streamdin.android.main;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fortysevendeg.streamdin.android.utils.Utils;

public class AboutActivity extends BaseActivity {
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Window features must be requested before any content is set, so this comes before
    	// setContentView.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);   
        // The theme is chosen before setContentView so the layout is inflated with the tablet or
        // mobile styling.
        if(Utils.isTabletDevice(this)) 
   	 		setTheme(R.style.Theme_Tablet_StreamdIn);
   	 	else 
   	 		setTheme(R.style.Theme_Mobile_StreamdIn);
        setContentView(R.layout.about_activity);

        RelativeLayout rlGeneral = (RelativeLayout) findViewById(R.id.about_llGeneral);
        rlGeneral.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				Utils.openUrlInBrowse("http://www.app-maker.example",AboutActivity.this);
			}
        });
        
        ImageView btnClose = (ImageView) findViewById(R.id.about_btnClose);
        btnClose.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				finish();
			}
        });
      
    }
}
