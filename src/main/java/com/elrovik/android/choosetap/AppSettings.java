package com.elrovik.android.choosetap;

public class AppSettings {

	public static final int DEFAULT_MAP_ZOOM = 15;
	
	/**
	 * Every URL in ApiRequestBuilder starts with this value, so it must end with a slash. The
	 * setting app.api.base (a Java system property) points the app at another server.
	 */
	public static String getApiBaseUri() {
		String apiBaseUri;
		if (BuildConfig.DEBUG) {
			apiBaseUri = "http://www.api-host.example/api/v2/";
		} else {
			apiBaseUri = "http://www.api-host.example/api/v2/";
		}
		
		return System.getProperty("app.api.base", apiBaseUri);
	}
}
