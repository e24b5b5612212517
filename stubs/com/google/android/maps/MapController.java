/*
 * Stand-in for Google Maps v1 (not served by any registry): moves and zooms its MapView.
 */
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}

	public void setCenter(GeoPoint point) {
		mapView.setCenter(point);
	}

	/**
	 * Moves to the point and then, on the UI thread, runs the given runnable.
	 */
	public void animateTo(GeoPoint point, Runnable runnable) {
		setCenter(point);
		if (runnable != null) {
			mapView.post(runnable);
		}
	}
}
