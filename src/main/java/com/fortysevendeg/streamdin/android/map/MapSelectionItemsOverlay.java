/*
 * Lets the user draw a rectangular selection over the map: a long press starts it, dragging one
 * finger (or moving two) sets the corners, and release reports the box to a listener. Every touch
 * before the press stores candidate corners in the aux fields. onLongPress copies them, shifted by
 * the current offsets, into left/top/right/bottom, which draw paints while capturing. Finishing
 * calls callListener, which orders the corners; the multi-touch handler then zeroes the offsets
 * and bounds.
 */
package com.fortysevendeg.streamdin.android.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

import com.fortysevendeg.commons.android.utils.GeneralUtils;
import com.fortysevendeg.streamdin.android.main.R;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

public class MapSelectionItemsOverlay extends Overlay implements GestureDetector.OnGestureListener {

	private StreamdInMapView mapView;

	private Paint stroke;
	private Paint fill;

	public interface OnFinishSelectionMapListener {
		void OnFinishSelectionMap(float top, float left, float bottom, float right);
	}
	
	/**
	 * Only the long-press callback acts here; the other listener methods return false or do
	 * nothing.
	 */
	private GestureDetector gestureDetector;
	private float left = 0;
	private float right = 0;
	private float top = 0;
	private float bottom = 0;
	/**
	 * capturing is true from the long press until the selection ends; startCapturing is true only
	 * until the next touch event after the long press, and draw skips the box meanwhile.
	 */
	boolean capturing = false;
	boolean startCapturing = false;
	private OnFinishSelectionMapListener onFinishSelectionMapListener;
	
	/**
	 * Added to every x and y coordinate by the private setters; onLongPress sets them from the
	 * tweet bar and list spacing.
	 */
	private float offSetX = 0;
	private float offSetY = 0;
	/**
	 * Corners seen on the latest touch while not capturing, so onLongPress, which the gesture
	 * detector fires later, can start the box where the finger is.
	 */
	private float auxTop = 0;
	private float auxBottom = 0;
	private float auxLeft = 0;
	private float auxRight = 0;
	private boolean capturingMultiTouch = false;
	private float spaceTweetDown = 0;
	private float spaceListLeft = 0;

	public MapSelectionItemsOverlay(StreamdInMapView mapView) {
		this.gestureDetector = new GestureDetector(this);
		this.mapView = mapView;
		spaceTweetDown = GeneralUtils.getDimension(mapView.getContext(), "space_tweet_down");
		spaceListLeft = GeneralUtils.getDimension(mapView.getContext(), "space_list_left");
		stroke = new Paint();
		stroke.setAntiAlias(true);
		// GeneralUtils.getColor's value gets a '#' prefix so Color.parseColor can read it.
		stroke.setColor(Color.parseColor("#" + GeneralUtils.getColor(mapView.getContext(), "selected_area_stroke")));
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setStrokeWidth(2);

		fill = new Paint();
		fill.setAntiAlias(true);
		fill.setColor(Color.parseColor("#" + GeneralUtils.getColor(mapView.getContext(), "selected_area_fill")));
		fill.setStyle(Paint.Style.FILL);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		// All map touches go through the two-finger aware handler.
		return onTouchMultiTouch(e);
	}
	
	public boolean onTouchSimpleTouch(MotionEvent e) {
		boolean retorno = false;
		// A second finger on the first event after the long press cancels the selection instead of
		// starting a two-finger box.
		if (startCapturing && e.getPointerCount() > 1) {
			this.startCapturing = false;
			this.capturing = false;
			this.capturingMultiTouch = false;
		}
		
		if (startCapturing) {
			this.startCapturing = false;
		}
		
		if (!capturing) {
			this.auxLeft = e.getX();
			this.auxTop = e.getY();
			// -1 marks the far corner as unset; draw paints only when right and bottom are
			// non-negative.
			this.auxBottom = -1;
			this.auxRight = -1;
		}
		
		if (this.capturing && e.getAction() == MotionEvent.ACTION_MOVE) {
			setRight(e.getX());
			setBottom(e.getY());
		}
		
		if (this.capturing && e.getAction() == MotionEvent.ACTION_UP) {
			this.capturing = false;
			callListener();
		}
		
		// A true result marks the event as handled, so it is claimed while a selection is in
		// progress.
		if (!gestureDetector.onTouchEvent(e)) {
			retorno = this.capturing;
		} else {
			retorno = true;
		}
		return retorno;
	}
	
	public boolean onTouchMultiTouch(MotionEvent e) {
		boolean retorno = false; 
		
		if (startCapturing && e.getPointerCount() > 1) {
			this.startCapturing = false;
			this.capturing = false;
			this.capturingMultiTouch = false;
		}
		
		if (startCapturing) {
			this.startCapturing = false;
		}
		
		if (!capturing) {
			// With two fingers down, pointer 0 and pointer 1 give opposite corners, so a long
			// press with two fingers starts a full box.
			if (e.getPointerCount() > 1) {
				this.auxLeft = e.getX(0);
				this.auxTop = e.getY(0);
				this.auxBottom = e.getY(1);
				this.auxRight = e.getX(1);
			} else {
				this.auxLeft = e.getX();
				this.auxTop = e.getY();
				this.auxBottom = -1;
				this.auxRight = -1;
			}
			
		}
		
		// Two fingers during a capture switch to two-finger mode, where both corners follow the
		// pointers on each move.
		if (this.capturing && e.getPointerCount() > 1) {
			this.capturingMultiTouch = true;
			if (this.capturing && e.getAction() == MotionEvent.ACTION_MOVE) {
				setLeft(e.getX(0));
				setTop(e.getY(0));
				setRight(e.getX(1));
				setBottom(e.getY(1));
			}
			// Lifting a finger ends the selection; bounds and offsets are zeroed only after the
			// listener has read them.
			if (this.capturing && (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_POINTER_UP)) {
				this.capturing = false;
				capturingMultiTouch = false;
				callListener();
				this.offSetX = 0;
				this.offSetY = 0;
				setLeft(0);
				setTop(0);
				setBottom(0);
				setRight(0);
			}
			retorno = this.capturing;
		} else {
			// Reached with one pointer: either a two-finger selection has dropped back to one
			// finger, which ends it with the last two-finger corners, or a one-finger selection is
			// released, whose far corner is first set to the release point.
			if (this.capturingMultiTouch || (this.capturing && e.getAction() == MotionEvent.ACTION_UP)) {
				this.capturing = false;
				if (!capturingMultiTouch) {
					setRight(e.getX());
					setBottom(e.getY());
				}
				capturingMultiTouch = false;
				callListener();
				this.offSetX = 0;
				this.offSetY = 0;
				setLeft(0);
				setTop(0);
				setBottom(0);
				setRight(0);
			}
			
			// One-finger drag: the start corner stays put and the far corner follows the finger.
			if (this.capturing && e.getAction() == MotionEvent.ACTION_MOVE) {
				setRight(e.getX());
				setBottom(e.getY());
			}
				
			if (!gestureDetector.onTouchEvent(e)) {
				retorno = this.capturing;
			} else {
				retorno = true;
			}
		}
		return retorno;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// Fired by the gesture detector while the finger stays down; the starting corners come
		// from the aux values stored on the last touch.
		this.startCapturing = true;
		this.capturing = true;
		this.capturingMultiTouch = false;
		this.offSetX = 0;
		this.offSetY = 0;
		
		// Offsets apply only when the map view isn't using its animator class: the tweet bar
		// pushes y down by space_tweet_down and the list pulls x left by space_list_left, so with
		// a 120 px list a touch at x 300 is stored as 180.
		if (!this.mapView.isUsingAnimatorClass()) {
			if (this.mapView.isShowingTweet()) {
				this.offSetY = this.spaceTweetDown;
			}
			if (this.mapView.isShowingList()) {
				this.offSetX = - this.spaceListLeft;
			}
		}
		setLeft(auxLeft);
		setTop(auxTop);
		setBottom(auxBottom);
		setRight(auxRight);
		
		
		// A 100 ms vibration and a short toast signal that selection has begun.
		Vibrator v = (Vibrator) this.mapView.getContext().getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(100);
		Toast.makeText(this.mapView.getContext(), R.string.selectingTweets, Toast.LENGTH_SHORT).show();
	}


	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	/**
	 * Turning long press off on the detector keeps onLongPress from firing, so no selection can
	 * start.
	 */
	public boolean isLongpressEnabled() {
		return this.gestureDetector.isLongpressEnabled();
	}
	
	public void setIsLongpressEnabled (boolean isLongpressEnabled) {
		this.gestureDetector.setIsLongpressEnabled(isLongpressEnabled);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Fill first, then the 2 px outline on top of it.
		if (!startCapturing && !shadow && capturing && this.right>=0 && this.bottom >= 0) {
			canvas.drawRect(this.left , this.top, this.right, this.bottom, fill);
			canvas.drawRect(this.left , this.top, this.right, this.bottom, stroke);
		}
	}

	public void setOnFinishSelectionMapListener(
			OnFinishSelectionMapListener onFinishSelectionMapListener) {
		this.onFinishSelectionMapListener = onFinishSelectionMapListener;
	}
	
	/**
	 * New offsets only affect corners set afterwards; stored bounds keep their old shift.
	 */
	public void setOffSetX(float offSetX) {
		this.offSetX = offSetX;
	}
	
	public void setOffSetY(float offSetY) {
		this.offSetY = offSetY;
	}
	
	private void setLeft(float left) {
		this.left = this.offSetX + left;
	}
	
	private void setRight(float right) {
		this.right = this.offSetX + right;
	}
	
	private void setTop(float top) {
		this.top = this.offSetY + top;
	}
	
	private void setBottom(float bottom) {
		this.bottom = this.offSetY + bottom;
	}
		
	/**
	 * Swaps corners so left <= right and top <= bottom: dragging from (200,300) to (50,100)
	 * reports top 100, left 50, bottom 300, right 200. With no listener set, nothing is swapped or
	 * reported.
	 */
	private void callListener() {
		if (this.onFinishSelectionMapListener != null) {
			if (this.left > this.right) {
				float aux = this.left;
				this.left = this.right;
				this.right = aux;
			}
			
			if (this.top > this.bottom) {
				float aux = this.top;
				this.top = this.bottom;
				this.bottom = aux;
			}
			
			onFinishSelectionMapListener.OnFinishSelectionMap(this.top, this.left, this.bottom, this.right);
		}
	}
	
}
