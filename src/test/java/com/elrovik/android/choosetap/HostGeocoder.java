/*
 * Robolectric shadow for Geocoder that answers from the static PLACES list instead of a lookup
 * service. Tests fill PLACES with place() before the code under test geocodes, and the @Resetter
 * clears the list between tests so entries do not carry over.
 */
package com.elrovik.android.choosetap;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the host's geocoder (Robolectric's blocks, then fails, on a synchronous name lookup): it
 * knows the addresses in PLACES, by feature name and by position.
 */
@Implements(Geocoder.class)
public class HostGeocoder {

	public static final List<Address> PLACES = new ArrayList<Address>();

	public static Address place(String name, double lat, double lon, String line0, String line1) {
		Address address = new Address(java.util.Locale.getDefault());
		address.setFeatureName(name);
		address.setLatitude(lat);
		address.setLongitude(lon);
		address.setAddressLine(0, line0);
		address.setAddressLine(1, line1);
		// Each call appends, so the same name added twice is found twice, up to maxResults.
		PLACES.add(address);
		return address;
	}

	@Implementation
	protected static boolean isPresent() {
		// Reports a geocoder as present, so code that checks Geocoder.isPresent goes on to
		// geocode.
		return true;
	}

	@Implementation
	protected List<Address> getFromLocationName(String name, int maxResults, double lowerLeftLatitude,
			double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude) {
		List<Address> found = new ArrayList<Address>();
		for (Address a : PLACES) {
			// Matches the feature name ignoring case and keeps only points inside the box, edges
			// included; e.g. a place at latitude 10.5 passes a box from 10 to 11. Results come in
			// the order they were added.
			if (found.size() < maxResults && a.getFeatureName().equalsIgnoreCase(name)
					&& a.getLatitude() >= lowerLeftLatitude && a.getLatitude() <= upperRightLatitude
					&& a.getLongitude() >= lowerLeftLongitude && a.getLongitude() <= upperRightLongitude) {
				found.add(a);
			}
		}
		return found;
	}

	/** The known address within 100 m of the point; null where none is, as some devices answer. */
	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		List<Address> found = new ArrayList<Address>();
		float[] distance = new float[1];
		for (Address a : PLACES) {
			// distanceBetween writes the metres into distance[0], and the array is reused for
			// every place.
			Location.distanceBetween(latitude, longitude, a.getLatitude(), a.getLongitude(), distance);
			if (found.size() < maxResults && distance[0] < 100) {
				found.add(a);
			}
		}
		return found.isEmpty() ? null : found;
	}

	@Resetter
	public static void reset() {
		PLACES.clear();
	}
}
