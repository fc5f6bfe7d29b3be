/*
 * Builds GeoPoints, which hold integer microdegrees, from degrees, another GeoPoint or a Location,
 * and reads degrees back. The int cast truncates toward zero: 12.3456789 becomes 12345678 and
 * reads back as 12.345678.
 */
package com.elrovik.android.choosetap.location;

import android.location.Location;

import com.google.android.maps.GeoPoint;

public class LatLongPoint extends GeoPoint {

	public LatLongPoint(double latitude, double longitude) {
		super((int)(latitude * 1E6), (int)(longitude * 1E6));
	}
	
	public LatLongPoint(GeoPoint geoPoint) {
		super(geoPoint.getLatitudeE6(), geoPoint.getLongitudeE6());
	}
	
	public LatLongPoint(Location locationInfo) { 
		super((int)(locationInfo.getLatitude() * 1E6), (int)(locationInfo.getLongitude() * 1E6));
	}

	public double getLatitude() {
		return getLatitudeE6() / 1E6;
	}
	
	public double getLongitude() {
		return getLongitudeE6() / 1E6;
	}	
}
