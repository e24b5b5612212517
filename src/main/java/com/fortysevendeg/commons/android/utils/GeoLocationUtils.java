/*
 * Converts in both directions by scaling degrees by one million; the Location made from a point
 * carries the GPS provider name and only latitude and longitude.
 */
package com.fortysevendeg.commons.android.utils;

import android.location.Location;
import android.location.LocationManager;

import com.google.android.maps.GeoPoint;

/**
 * Conversions between Android locations and map points, which are in microdegrees.
 */
public class GeoLocationUtils {

	public static Location Geopoint2Location(GeoPoint point) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(point.getLatitudeE6() / 1E6);
		loc.setLongitude(point.getLongitudeE6() / 1E6);
		return loc;
	}

	public static GeoPoint Location2Geopoint(Location loc) {
		// The cast to int drops any fraction of a microdegree, truncating toward zero.
		return new GeoPoint((int) (loc.getLatitude() * 1E6), (int) (loc.getLongitude() * 1E6));
	}
}
