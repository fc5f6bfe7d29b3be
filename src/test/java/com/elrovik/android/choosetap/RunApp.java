/*
 * Runs the whole app once as a JUnit test and prints what it shows instead of asserting. The stub
 * server and the location fix are set up before the activity is built, so its loading sees the
 * stub address and the fix. It then waits for tags and list rows before reading views and the map.
 */
package com.elrovik.android.choosetap;

import android.widget.ListView;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.elrovik.android.choosetap.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.ApiStubServer;

/**
 * The README's start command: boots App and MainActivity under Robolectric against the stub API
 * server, with a location fix near the stub data, and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() throws Exception {
		ApiStubServer server = TestSupport.startServer();
		TestSupport.setLastKnownLocation(TestSupport.USER_LAT, TestSupport.USER_LON);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// App.getTags() is null until loaded, because startServer clears it, so the wait covers
		// tags as well as list rows.
		TestSupport.waitFor(() -> App.getTags() != null && MainActivity.mAdapter.getCount() > 0);

		System.out.println("API: " + server.getBaseUri());
		System.out.println("Tags: " + App.getTags().size());
		System.out.println("List:");
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Starts at position 1 because the list's first position is not a station row;
		// FaultReportTest opens adapter item 0 by clicking position 1.
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			System.out.println("  " + text(row, R.id.txt_name) + " | " + text(row, R.id.txt_address) + " | "
					+ text(row, R.id.txt_distance));
		}
		GoogleMap map = TestSupport.map(activity);
		System.out.println("Map at " + map.getCameraPosition().target + " zoom " + map.getCameraPosition().zoom + ":");
		for (Marker marker : map.getDisplayedMarkers()) {
			// Cluster markers print how many markers they hold instead of a title.
			System.out.println("  " + (marker.isCluster() ? "cluster of " + marker.getMarkers().size() : marker.getTitle())
					+ " at " + marker.getPosition());
		}
		server.stop();
	}

	private static String text(android.view.View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
