/*
 * Holds a place's name and coordinates, filled from a stored row's name, latitude and longitude
 * columns or from a geocoder Address; toString returns the name, so list adapters show it.
 */
package com.fortysevendeg.streamdin.android.objects;

import android.location.Address;

import com.android.dataframework.Entity;

/**
 * A named place, from a stored row or from the geocoder.
 */
public class MyAddress {
	/**
	 * Starts empty so the no-argument constructor still gives a non-null name.
	 */
	private String name = "";
	private double latitude;
	private double longitude;

	public MyAddress() {
	}

	public MyAddress(Entity entity) {
		name = entity.getString("name");
		latitude = entity.getDouble("latitude");
		longitude = entity.getDouble("longitude");
	}

	/**
	 * The name joins the address lines; without any, the feature name is used.
	 */
	public MyAddress(Address address) {
		StringBuilder sb = new StringBuilder();
		// getMaxAddressLineIndex is -1 when the address has no lines, so the loop then runs zero
		// times and the feature name is used.
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			sb.append(i > 0 ? ", " : "").append(address.getAddressLine(i));
		}
		name = sb.length() > 0 ? sb.toString() : address.getFeatureName();
		latitude = address.getLatitude();
		longitude = address.getLongitude();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		return name;
	}
}
