/*
 * Tests the app's custom map and scroll widgets under Robolectric by feeding them made-up
 * MotionEvents and stepping the main looper's clock. CustomMapView is checked for single and
 * double taps, long presses and the end of a scroll. StationItemizedOverlay is checked for its
 * items and for the balloon a tap opens. LockableScrollView is checked for locking, and
 * MapTouchOverlay for passing touches on. The tests share two helpers: event() stamps every event
 * with the down time held in mDown, and idle() runs main-looper tasks that fall due within a given
 * time, which is how delayed gesture callbacks are made to fire.
 */
package com.elrovik.android.choosetap.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elrovik.android.choosetap.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	private final Context mContext = RuntimeEnvironment.getApplication();
	/**
	 * Down time written into every event made by event(); a test sets it afresh before each new
	 * press, so that press's events carry their own down time and not the previous one's.
	 */
	private long mDown = SystemClock.uptimeMillis();

	/**
	 * A single-pointer event at (x, y) with meta state 0, timed at the current uptime.
	 */
	private MotionEvent event(int action, float x, float y) {
		return MotionEvent.obtain(mDown, SystemClock.uptimeMillis(), action, x, y, 0);
	}

	/**
	 * Moves the main looper's clock forward by millis and runs every task posted to it that falls
	 * due in that span; idle(0) runs only what is already due.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	// CustomMapView

	@Test
	public void aSingleTapReachesItsListenerAndADoubleTapZooms() {
		CustomMapView map = new CustomMapView(mContext, null);
		List<MotionEvent> taps = new ArrayList<MotionEvent>();
		map.setOnSingleTapListener(e -> taps.add(e));
		map.onTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 10));
		map.onTouchEvent(event(MotionEvent.ACTION_UP, 10, 10));
		// 400 ms is past Android's default double-tap timeout of 300 ms, so the lone tap is
		// settled as a single tap and reaches the listener once.
		idle(400);
		assertEquals(1, taps.size());

		// A fresh down time so that the next press is a new gesture rather than part of the first
		// tap.
		mDown = SystemClock.uptimeMillis();
		map.onTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 10));
		map.onTouchEvent(event(MotionEvent.ACTION_UP, 10, 10));
		// Only 50 ms, so the next DOWN still falls inside the double-tap window opened by this
		// tap.
		idle(50);
		// The point under (10, 10) is read before the zoom, because afterwards the same pixel maps
		// to a different LatLng.
		LatLng tapped = map.getMap().getProjection().fromScreenLocation(new Point(10, 10));
		float zoom = map.getMap().getCameraPosition().zoom;
		mDown = SystemClock.uptimeMillis();
		map.onTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 10));
		// Checked straight after the second DOWN with no UP, so the double tap must act on the
		// down: the zoom goes one level up, e.g. from 15 to 16, and the map recentres on the
		// tapped point.
		assertEquals(zoom + 1, map.getMap().getCameraPosition().zoom, 0f);
		assertEquals(tapped, map.getMapCenter());
	}

	/**
	 * Presses at (100, 200), plays what happens next, waits past 500 ms; the points long-pressed on
	 * the main thread.
	 */
	private List<LatLng> longPress(CustomMapView map, Runnable then) throws Exception {
		// Only calls made on the main thread are kept, so a listener call from any other thread
		// leaves the list empty.
		List<LatLng> pressed = new ArrayList<LatLng>();
		map.setOnLongPressListener((view, point) -> {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				pressed.add(point);
			}
		});
		map.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 200));
		then.run();
		// A real sleep rather than idle(700), so a delay timed outside the main looper also runs
		// out; idle(0) then runs whatever was posted to the main looper in the meantime.
		Thread.sleep(700);
		idle(0);
		return pressed;
	}

	@Test
	public void aHeldPressIsALongPressUnlessLiftedMovedOrPinched() throws Exception {
		CustomMapView map = new CustomMapView(mContext, null);
		// A 1-pixel move still gives a long press, and the point reported is the LatLng under the
		// press at (100, 200).
		assertEquals(List.of(map.getMap().getProjection().fromScreenLocation(new Point(100, 200))),
				longPress(map, () -> map.onTouchEvent(event(MotionEvent.ACTION_MOVE, 101, 200))));

		assertTrue(longPress(map, () -> map.onTouchEvent(event(MotionEvent.ACTION_UP, 100, 200))).isEmpty());
		assertTrue(longPress(map, () -> {
			// The camera moves, then the finger moves 50 px; either one must stop the long press
			// from firing.
			map.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-37.8, 145), 15));
			map.onTouchEvent(event(MotionEvent.ACTION_MOVE, 150, 200));
		}).isEmpty());
		assertTrue(longPress(map, () -> {
			MotionEvent.PointerCoords a = new MotionEvent.PointerCoords();
			MotionEvent.PointerCoords b = new MotionEvent.PointerCoords();
			b.x = 50;
			// A MOVE with two pointers, the first at (0, 0) and the second at (50, 0), stands for
			// a pinch, which must also cancel the press.
			map.onTouchEvent(MotionEvent.obtain(mDown, mDown, MotionEvent.ACTION_MOVE, 2, new int[] { 0, 1 },
					new MotionEvent.PointerCoords[] { a, b }, 0, 1, 1, 0, 0, 0, 0));
		}).isEmpty());
	}

	@Test
	public void theScrollEndListenerGetsTheCentreOnceItStopsChanging() {
		CustomMapView map = new CustomMapView(mContext, null);
		List<LatLng> ends = new ArrayList<LatLng>();
		map.setOnScrollEndListener(centre -> ends.add(centre));
		LatLng last = null;
		// Each step moves the centre and touches the map about 100 ms apart, so the centre keeps
		// changing and no end may be reported during the drag.
		for (double lon = 144.90; lon < 144.95; lon += 0.01) {
			last = new LatLng(-37.8, lon);
			map.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(last, 15));
			map.onTouchEvent(event(MotionEvent.ACTION_MOVE, 10, 10));
			idle(100);
		}
		idle(500);
		// This touch comes after the centre has stopped changing, so it must not report the same
		// centre a second time; exactly one call is expected.
		map.onTouchEvent(event(MotionEvent.ACTION_MOVE, 10, 10));
		idle(500);
		assertEquals(List.of(last), ends);
	}

	// StationItemizedOverlay on BalloonItemizedOverlay

	@Test
	public void itemsAreAddedRemovedAndCleared() {
		// GeoPoint takes micro-degrees, so -37800000 is -37.8 degrees.
		StationItemizedOverlay overlay = new StationItemizedOverlay(marker(), new MapView(mContext));
		OverlayItem first = overlay.addOverlayItem(new GeoPoint(-37800000, 144900000), "First", "");
		overlay.addOverlayItem(new GeoPoint(-37810000, 144910000), "Second", "");
		assertEquals(2, overlay.size());
		overlay.removeOverlayItem(first);
		// Removing the first item moves "Second" down to index 0.
		assertEquals("Second", overlay.getItem(0).getTitle());
		overlay.clear();
		assertEquals(0, overlay.size());
	}

	private Drawable marker() {
		return mContext.getResources().getDrawable(R.drawable.tap_point);
	}

	@Test
	public void tappingAnItemShowsItsBalloonWhoseTapReachesTheListener() {
		MapView mapView = new MapView(mContext);
		StationItemizedOverlay overlay = new StationItemizedOverlay(marker(), mapView);
		overlay.addOverlayItem(new GeoPoint(-37800000, 144900000), "First", "");
		GeoPoint point = new GeoPoint(-37810000, 144910000);
		overlay.addOverlayItem(point, "Second", "");

		// Tapping item 1 adds its balloon as the MapView's first child and centres the map on that
		// item's point.
		overlay.tapItem(1);
		View balloon = mapView.getChildAt(0);
		assertEquals("Second", ((TextView) balloon.findViewById(R.id.balloon_item_title)).getText().toString());
		assertEquals(View.VISIBLE, balloon.findViewById(R.id.balloon_disclosure).getVisibility());
		assertEquals(View.GONE, balloon.findViewById(R.id.balloon_close).getVisibility());
		// The bottom padding equals the marker's height, which places the balloon above the marker
		// rather than on top of it.
		assertEquals(marker().getIntrinsicHeight(), balloon.getPaddingBottom());
		assertEquals(point, mapView.getMapCenter());

		balloon.performClick(); // no listener: the default handling, nothing happens
		List<String> tapped = new ArrayList<String>();
		// The listener receives the tapped item's index along with the item itself.
		overlay.setOnBalloonTapListener((index, item) -> tapped.add(index + " " + item.getTitle()));
		balloon.performClick();
		assertEquals(List.of("1 Second"), tapped);
	}

	// LockableScrollView and MapTouchOverlay

	@Test
	public void aLockedScrollViewIgnoresTouchesAndTheTouchOverlaySeesThemAll() {
		LockableScrollView scroll = new LockableScrollView(mContext, null);
		// ScrollView returns false on a DOWN when it has no child, so a child is needed for the
		// enabled case to return true.
		scroll.addView(new FrameLayout(mContext));
		scroll.setScrollingEnabled(false);
		// When locked, both handling and intercepting return false, so the touches go on to other
		// views.
		assertFalse(scroll.onTouchEvent(event(MotionEvent.ACTION_DOWN, 5, 5)));
		assertFalse(scroll.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 5, 5)));
		scroll.setScrollingEnabled(true);
		assertTrue(scroll.onTouchEvent(event(MotionEvent.ACTION_DOWN, 5, 5)));

		MapTouchOverlay touch = new MapTouchOverlay(mContext);
		List<Integer> seen = new ArrayList<Integer>();
		touch.setOnMapTouchListener(ev -> seen.add(ev.getAction()));
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			// dispatchTouchEvent is used, so each of DOWN, MOVE and UP reaches the listener in
			// order.
			touch.dispatchTouchEvent(event(action, 5, 5));
		}
		assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP), seen);
	}
}
