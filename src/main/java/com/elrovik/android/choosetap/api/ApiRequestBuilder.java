/*
 * Builds server endpoint URLs by appending a fixed path to AppSettings.getApiBaseUri(). The base
 * is read again on every call, so a change to the app.api.base system property applies to the next
 * URL built.
 */
package com.elrovik.android.choosetap.api;

import com.elrovik.android.choosetap.AppSettings;

public class ApiRequestBuilder {
	
	/**
	 * Coordinates are appended as String.valueOf text with no encoding; for example 12.5 and -3.25
	 * give the base followed by stations/near_location.json?lat=12.5&long=-3.25.
	 */
	public static String getStationsNearUrl(double latitude, double longitude) {
		return new StringBuilder()
				.append(AppSettings.getApiBaseUri())
				.append("stations/near_location.json?lat=")
				.append(String.valueOf(latitude))
				.append("&long=").append(String.valueOf(longitude))
				.toString();
	}
	
	public static String getTagsUrl() {
		return new StringBuilder()
				.append(AppSettings.getApiBaseUri())
				.append("tags.json")
				.toString();
	}
	
	/**
	 * Returns only the address; no request is made here, and the caller chooses how to send it.
	 */
	public static String postFaultUrl() {
		return new StringBuilder()
				.append(AppSettings.getApiBaseUri())
				.append("report/problem")
				.toString();
	}
	
	public static String postNewLocationUrl() {
		return new StringBuilder()
				.append(AppSettings.getApiBaseUri())
				.append("report/newlocation")
				.toString();
	}
	
	public static String postLatestNotificationUrl() {
		return new StringBuilder()
				.append(AppSettings.getApiBaseUri())
				.append("notifications/latest.json")
				.toString();
	}

}
