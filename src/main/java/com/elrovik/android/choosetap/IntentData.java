/*
 * Defines string constants: keys prefixed EXTRA_ for station fields, and one action name that
 * ConnectionChangeReceiver broadcasts when the device is online.
 */
package com.elrovik.android.choosetap;

/**
 * Extra data helpers
 */
public class IntentData {
	
	/**
	 * Each key is a distinct string, so one intent can carry all of these values without one
	 * overwriting another.
	 */
	public static final String EXTRA_STATION_JSON = "com.elrovik.choosetap.extra.STATION";
	public static final String EXTRA_STATION_ID = "com.elrovik.choosetap.extra.STATION_ID";
	public static final String EXTRA_STATION_LAT = "com.elrovik.choosetap.extra.STATION_LAT";
	public static final String EXTRA_STATION_LON = "com.elrovik.choosetap.extra.STATION_LON";
	public static final String EXTRA_ALL_STATIONS = "com.elrovik.choosetap.extra.ALL_STATION";
	public static final String EXTRA_STATION_ADDRESS = "com.elrovik.choosetap.exta.STATION_ADDRESS";
	public static final String EXTRA_STATION_SUBURB = "com.elrovik.choosetap.extra.STATION_SUBURB";
	
	// Actions
	public static final String ACTION_CONNECTION_RESTORED = "com.elrovik.choosetap.action.CONNECTED";
	
}
