package com.elrovik.android.choosetap;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.elrovik.android.choosetap.facebook.FacebookSession;
import com.elrovik.android.choosetap.model.TagModel;
import com.selrotix.lib.net.HttpManager;
import com.selrotix.lib.util.LogUtil;

import java.util.HashMap;
import java.util.List;

/**
 * Application subclass: onCreate runs before any activity, so the static session below is set
 * before screens use it.
 */
public class App extends Application {
	
	private static FacebookSession sFacebookSession;
	/**
	 * Stays null until setTags is first called.
	 */
	private static List<TagModel> sTags;
	
	@Override
	public void onCreate() {
		super.onCreate();
		LogUtil.initialise("yvw_");

		HttpManager.initialise(this.getApplicationContext());
		
		// Built with the application context because the session is held in a static field for the
		// life of the process.
		sFacebookSession = new FacebookSession(this.getApplicationContext());
		
		GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(30);
	}

	public static FacebookSession getFacebookSession() {
		return sFacebookSession;
	}
	
	public static List<TagModel> getTags() {
		return sTags;
	}

	public static void setTags(List<TagModel> sTags) {
		App.sTags = sTags;
	}

	/**
	 * Enum used to identify the tracker that needs to be used for tracking.
	 *
	 * A single tracker is usually enough for most purposes. Multiple trackers can be used
	 * e.g. to track a corporate and consumer site independently.
	 */
	public enum TrackerName {
			APP_TRACKER, // Tracker used only in this app.
			GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg: roll-up tracking.
			ECOMMERCE_TRACKER, // Tracker used by all ecommerce transactions from a company.
	}

	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	
	public static int GENERAL_TRACKER = 0;
	
	private static final String PROPERTY_ID = "UA-XXXXXXXX-X";
			
	/**
	 * Creates each tracker once per name and caches it. Synchronized so two threads cannot both
	 * create one. Any name other than APP_TRACKER and GLOBAL_TRACKER gets the ecommerce config.
	 */
	synchronized public Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			Log.v("Dev Test", "GA getTracker");
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t = null;
			
			if (trackerId == TrackerName.APP_TRACKER) {
				t = analytics.newTracker(PROPERTY_ID);
			} else if (trackerId == TrackerName.GLOBAL_TRACKER) {
				t = analytics.newTracker(R.xml.global_tracker);
			} else {
				t = analytics.newTracker(R.xml.ecommerce_tracker);
			}
			mTrackers.put(trackerId, t);
		}
		return mTrackers.get(trackerId);
	}	
}
