/*
 * Stand-in for Google Maps v1 (not served by any registry): converts between points and screen
 * pixels in the Web Mercator projection, from the map's centre, zoom and size.
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private static final int TILE_SIZE = 256;
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	private double worldSize() {
		return TILE_SIZE * Math.pow(2, mapView.getZoomLevel());
	}

	private double worldX(double lng) {
		return (lng + 180) / 360 * worldSize();
	}

	private double worldY(double lat) {
		double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, lat))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		GeoPoint c = mapView.getMapCenter();
		out.x = (int) Math.round(worldX(in.getLongitudeE6() / 1E6) - worldX(c.getLongitudeE6() / 1E6)
				+ mapView.getWidth() / 2.0);
		out.y = (int) Math.round(worldY(in.getLatitudeE6() / 1E6) - worldY(c.getLatitudeE6() / 1E6)
				+ mapView.getHeight() / 2.0);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint c = mapView.getMapCenter();
		double wx = worldX(c.getLongitudeE6() / 1E6) + x - mapView.getWidth() / 2.0;
		double wy = worldY(c.getLatitudeE6() / 1E6) + y - mapView.getHeight() / 2.0;
		double lng = wx / worldSize() * 360 - 180;
		double n = Math.PI - 2 * Math.PI * wy / worldSize();
		double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lng * 1E6));
	}
}
