/*
 * Stand-in for Google Maps v1 (not served by any registry): takes location fixes from Android's
 * LocationManager, runs the first-fix runnables once a fix arrives, and draws the user's position.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;

public class MyLocationOverlay extends Overlay implements LocationListener {
	private final MapView mapView;
	private final LocationManager locationManager;
	private final ArrayList<Runnable> firstFixRunnables = new ArrayList<Runnable>();
	private final Paint paint = new Paint();
	private Location lastFix;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.mapView = mapView;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		paint.setAntiAlias(true);
		paint.setColor(Color.rgb(24, 150, 218));
	}

	public boolean enableMyLocation() {
		boolean enabled = false;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (locationManager.isProviderEnabled(provider)) {
				locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
				enabled = true;
			}
		}
		return enabled;
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	/**
	 * Empty in this stub, which has no compass at all; Google's MyLocationOverlay stops its
	 * compass sensor here.
	 */
	public void disableCompass() {
	}

	/**
	 * Runs now when a fix is already known, otherwise when the first fix arrives.
	 */
	public boolean runOnFirstFix(Runnable runnable) {
		if (lastFix != null) {
			runnable.run();
			return true;
		}
		firstFixRunnables.add(runnable);
		return false;
	}

	public Location getLastFix() {
		return lastFix;
	}

	public GeoPoint getMyLocation() {
		return lastFix == null ? null : new GeoPoint((int) (lastFix.getLatitude() * 1E6),
				(int) (lastFix.getLongitude() * 1E6));
	}

	@Override
	public void onLocationChanged(Location location) {
		boolean first = lastFix == null;
		lastFix = location;
		if (first) {
			ArrayList<Runnable> runnables = new ArrayList<Runnable>(firstFixRunnables);
			firstFixRunnables.clear();
			for (Runnable r : runnables) {
				r.run();
			}
		}
		mapView.postInvalidate();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Only a fixed 10-pixel dot is drawn here, with no accuracy circle or marker image such as
		// Google's overlay draws.
		if (!shadow && lastFix != null) {
			Point p = mapView.getProjection().toPixels(getMyLocation(), null);
			canvas.drawCircle(p.x, p.y, 10, paint);
		}
	}
}
