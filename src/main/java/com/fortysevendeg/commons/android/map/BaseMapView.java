package com.fortysevendeg.commons.android.map;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.widget.ImageButton;

import com.fortysevendeg.commons.android.utils.GeoLocationUtils;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

/**
 * MapView with the user's location: an overlay that follows the location fixes, an optional button
 * that centres the map on the last one, and a listener for both. When the subclass implements
 * OnMoveOverlay.OnMapMovingFinishedEvent, it is told whenever the user stops moving the map.
 */
public class BaseMapView extends MapView {

	public interface OnMapListener {
		void onMyLocationClick();

		void onLocationChanged(Location loc);
	}

	private MyLocationOverlay myLocationOverlay;
	private OnMoveOverlay onMoveOverlay;
	private OnMapListener onMapListener;
	private ImageButton btnCurrentLocation;
	private int drawableLocated;

	/**
	 * showMyLocation adds the overlay that draws the user's position and takes the fixes.
	 */
	public BaseMapView(Context context, String apiKey, boolean showMyLocation) {
		super(context, apiKey);
		myLocationOverlay = new MyLocationOverlay(context, this) {
			@Override
			public void onLocationChanged(Location location) {
				super.onLocationChanged(location);
				if (btnCurrentLocation != null) {
					btnCurrentLocation.setImageResource(drawableLocated);
				}
				if (onMapListener != null) {
					onMapListener.onLocationChanged(location);
				}
			}
		};
		if (showMyLocation) {
			getOverlays().add(myLocationOverlay);
		}
		if (this instanceof OnMoveOverlay.OnMapMovingFinishedEvent) {
			onMoveOverlay = new OnMoveOverlay((OnMoveOverlay.OnMapMovingFinishedEvent) this);
			getOverlays().add(onMoveOverlay);
		}
	}

	public void setOnMapListener(OnMapListener onMapListener) {
		this.onMapListener = onMapListener;
	}

	public void enableMyLocation() {
		myLocationOverlay.enableMyLocation();
	}

	public void disableMyLocation() {
		myLocationOverlay.disableMyLocation();
	}

	public void disableCompass() {
		myLocationOverlay.disableCompass();
	}

	public void runOnFirstFix(Runnable runnable) {
		myLocationOverlay.runOnFirstFix(runnable);
	}

	public Location getLastLocation() {
		return myLocationOverlay.getLastFix();
	}

	/**
	 * Centres the map on the last fix; does nothing before the first one.
	 */
	public void moveLastLocation() {
		if (getLastLocation() != null) {
			getController().animateTo(GeoLocationUtils.Location2Geopoint(getLastLocation()), null);
		}
	}

	/**
	 * Adds a button that shows drawableSearching until the first fix and drawableLocated after it;
	 * a tap centres the map on the last fix.
	 */
	public void addViewCurrentLocation(int drawableSearching, int drawableLocated) {
		this.drawableLocated = drawableLocated;
		btnCurrentLocation = new ImageButton(getContext());
		btnCurrentLocation.setBackgroundColor(0);
		btnCurrentLocation.setImageResource(getLastLocation() == null ? drawableSearching : drawableLocated);
		btnCurrentLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveLastLocation();
				if (onMapListener != null) {
					onMapListener.onMyLocationClick();
				}
			}
		});
		addView(btnCurrentLocation);
	}

	/**
	 * Removes every overlay but this view's own (the location and move overlays).
	 */
	public void clearOverlays() {
		for (Overlay overlay : getOverlays()) {
			if (overlay != myLocationOverlay && overlay != onMoveOverlay) {
				getOverlays().remove(overlay);
			}
		}
		invalidate();
	}
}
