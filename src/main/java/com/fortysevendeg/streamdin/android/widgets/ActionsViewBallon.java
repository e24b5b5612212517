/*
 * Shows a transparent overlay across the activity's content that holds a vertical list of tappable
 * action rows, placed above or below a chosen view like a speech balloon. Call addInView once to
 * attach the overlay, then addAction to build the rows, then show for each view the list should
 * point at. A tap on the overlay outside the list hides it. A tap on a row hides it and passes the
 * share object to that row's Action.
 */
package com.fortysevendeg.streamdin.android.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActionsViewBallon extends LinearLayout implements View.OnClickListener {

	private int ballonTop;
	private int ballonBottom;
	private LinearLayout llBallon;
	/**
	 * Passed to every action's performAction; null until setShareObject is called.
	 */
	private Object shareObject = null;
	
	public ActionsViewBallon(Context context) {
		super(context);
		init();
	}

	public ActionsViewBallon(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void init() {
		
		setBackgroundColor(Color.TRANSPARENT);
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		
		llBallon = new LinearLayout(getContext());
		llBallon.setOrientation(LinearLayout.VERTICAL);
		addView(llBallon);
		// Hidden until show is called.
		setVisibility(INVISIBLE);
		
	}
	
	public void addInView(Activity act, int ballonTop, int ballonBottom) {
		this.ballonTop = ballonTop;
		this.ballonBottom = ballonBottom;
		llBallon.setBackgroundResource(ballonTop);
		// The overlay fills the activity's content area and sits on top of what is already there.
		act.addContentView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}
	
	public void setShareObject(Object obj) {
		this.shareObject = obj;
	}
	
	public void addAction(Action action) {
		int index = llBallon.getChildCount();
		addAction(action, index);	
	}
	
	public void addAction(Action action, int position) {
		llBallon.addView(inflateAction(action), position);
	}
	
	private View inflateAction(Action action) {
		
		TextView v = new TextView(getContext());
		
		v.setCompoundDrawablesWithIntrinsicBounds(action.getDrawable(), 0, 0, 0);
		v.setCompoundDrawablePadding(7);
		v.setGravity(Gravity.CENTER_VERTICAL);
		v.setTextSize(16);
		v.setBackgroundColor(Color.TRANSPARENT);
		v.setPadding(5, 5, 5, 5);
		v.setText(action.getString());
		// The tag carries the Action, so the single onClick below can find which row was tapped.
		v.setTag(action);
		v.setOnClickListener(this);
		
		return v;
	}

	@Override
	public void onClick(View v) {
		Object obj = v.getTag();
		if (obj instanceof Action) {
			hide();
			Action action = (Action)obj;
			action.performAction(v, shareObject);
		}
	}
	
	public void show(Activity activity, View rootView, View selectedView) {

		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The screen space above rootView. With a display height of 800 and rootView at 750,
		// height is 50, so a view at screen y 300 gives yPosElement 250.
		int height = dm.heightPixels - rootView.getMeasuredHeight();
		
		int[] loc = new int[2];
		selectedView.getLocationOnScreen(loc);
		
		int yPosElement = loc[1] - height;
		
		int x,y;
		// If there is not enough room above, the list goes below the view with the ballonTop
		// background. Otherwise it goes above, so a list 120 high with yPosElement 250 gets y =
		// 130.
		if (yPosElement < llBallon.getMeasuredHeight()) {
			llBallon.setBackgroundResource(ballonTop);
			x = loc[0]  + selectedView.getWidth() / 2 - llBallon.getMeasuredWidth() / 2;
			y = yPosElement + selectedView.getHeight();
		} else {
			llBallon.setBackgroundResource(ballonBottom);
			x = loc[0]  + selectedView.getWidth() / 2 - llBallon.getMeasuredWidth() / 2;
			y = yPosElement - llBallon.getMeasuredHeight();
		}
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, 
			LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// The margins set where the list sits inside this full-screen layout.
		params.setMargins(x, y, 0, 0);
		llBallon.setLayoutParams(params);
		
		setVisibility(VISIBLE);
	}
	
	public void hide() {
		setVisibility(INVISIBLE);
	}
	
	public static interface Action {
		
		public int getDrawable();
		/**
		 * Both getters return resource ids: getDrawable for the row's left icon and getString for
		 * its text.
		 */
		public int getString();
		public void performAction(View view, Object shareObject);
		
	}
}
