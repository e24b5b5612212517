/*
 * Reports the end of a touch gesture that moved the map. The map centre is taken when a finger
 * goes down and compared when it lifts, and the listener given at construction is called only when
 * the two differ.
 */
package com.fortysevendeg.commons.android.map;

import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Watches the user's touches on the map and reports when a touch that moved the map ends.
 */
public class OnMoveOverlay extends Overlay {

	public interface OnMapMovingFinishedEvent {
		void OnMapMovingFinished();
	}

	private OnMapMovingFinishedEvent onMapMovingFinishedEvent;
	private GeoPoint centerOnDown;

	public OnMoveOverlay(OnMapMovingFinishedEvent onMapMovingFinishedEvent) {
		this.onMapMovingFinishedEvent = onMapMovingFinishedEvent;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			centerOnDown = mapView.getMapCenter();
		} else if (e.getAction() == MotionEvent.ACTION_UP && centerOnDown != null) {
			if (!centerOnDown.equals(mapView.getMapCenter())) {
				onMapMovingFinishedEvent.OnMapMovingFinished();
			}
			centerOnDown = null;
		}
		// Returning false leaves every touch to the map and the other overlays, so panning still
		// works.
		return false;
	}
}
