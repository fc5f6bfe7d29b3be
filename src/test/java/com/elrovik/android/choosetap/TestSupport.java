/*
 * Shared setup and input helpers for Robolectric runs. startServer must come before an activity is
 * built, because it sets the API base property and the AsyncTask executor that the activity's
 * loading uses. waitFor and finger then run the main looper, so results posted back by that work
 * are delivered on the test thread.
 */
package com.elrovik.android.choosetap;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.SupportMapFragment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Callable;

import stubserver.ApiStubServer;

/**
 * What a run needs around the app: the stub API server behind the app's setting, a location fix,
 * and waiting for background work to reach the main thread.
 */
public class TestSupport {

	public static final double USER_LAT = -37.8136;
	public static final double USER_LON = 144.9631;

	/**
	 * Starts the stub API server behind the app's setting, clears the app's loaded tags and runs
	 * background tasks in order, their results delivered when the main looper runs.
	 */
	public static ApiStubServer startServer() throws java.io.IOException {
		ApiStubServer server = ApiStubServer.start();
		System.setProperty("app.api.base", server.getBaseUri());
		// Clears tags left over from an earlier run, so a wait on App.getTags() waits for this
		// run's load.
		App.setTags(null);
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		return server;
	}

	public static Location location(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** Gives every provider the same last known location, near the stub data. */
	public static void setLastKnownLocation(double lat, double lon) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// Covers every provider, so the fix is found whichever provider the app asks for.
		for (String provider : manager.getAllProviders()) {
			shadowOf(manager).setLastKnownLocation(provider, location(lat, lon));
		}
	}

	/** The map a screen shows in its R.id.map fragment. */
	public static GoogleMap map(FragmentActivity activity) {
		// Expects the screen's R.id.map fragment to be an androidmapsextensions
		// SupportMapFragment; any other type throws ClassCastException.
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getExtendedMap();
	}

	/**
	 * A finger through the window, as a user's: down at the view's centre, a move to each vertical
	 * offset in turn, up at the last one.
	 */
	public static void finger(FragmentActivity activity, View view, int... offsets) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Touch events use window coordinates, so half the view's size is added to its window
		// position; e.g. a 200 by 100 view at (0, 300) gives (100, 350).
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		View window = activity.getWindow().getDecorView();
		// All events share this down time so they form one gesture; their event times are 0, 10
		// and 20 ms after it.
		long down = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// With no offsets, no move is sent and the up lands at the down point, a plain tap.
		int offset = 0;
		for (int each : offsets) {
			offset = each;
			// Offsets are measured from the start point and do not add up; e.g. 50 then 120 moves
			// to y+50, then y+120, and the up is at y+120.
			window.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, x, y + offset, 0));
		}
		window.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, x, y + offset, 0));
		// Runs what the gesture posted, such as click callbacks, before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most 10 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is checked right after each idle, so one that already holds costs no
		// sleep. The deadline is checked after the condition, so a condition that turns true at
		// the last poll still passes.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// The pause gives work on other threads, such as the stub server answering, time to
			// progress between polls.
			Thread.sleep(20);
		}
	}
}
