/*
 * Exercises the main screen's map and list against ApiStubServer, with HostGeocoder shadowing the
 * platform geocoder. start() builds MainActivity, keeps its controller, activity and map, and
 * idles the main looper so posted work has run before anything is asserted. The tests cover
 * several flows: loading taps from a last known or a first location fix, loading more on a drag,
 * filters, clustering, search and a server error. MainActivity.mAdapter is static, so it is read
 * directly to check rows and their distance order.
 */
package com.elrovik.android.choosetap.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.ToggleButton;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.elrovik.android.choosetap.HostGeocoder;
import com.elrovik.android.choosetap.R;
import com.elrovik.android.choosetap.TestSupport;
import com.elrovik.android.choosetap.model.StationModel;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.ApiStubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class MainScreenTest {

	/**
	 * The map camera's target is compared against this value, so it is built from the same
	 * coordinates that setLastKnownLocation is given.
	 */
	private static final LatLng USER = new LatLng(TestSupport.USER_LAT, TestSupport.USER_LON);
	/**
	 * A point far from the user. Dragging here loads taps the user's area did not have, and moving
	 * the camera here gives the location button somewhere to return from.
	 */
	private static final LatLng SYDNEY = new LatLng(-33.87, 151.21);

	private ApiStubServer mServer;
	/**
	 * The controller is kept so that a test can pause, destroy or save the activity it started.
	 */
	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;
	private GoogleMap mMap;

	@Before
	public void setUp() throws Exception {
		mServer = TestSupport.startServer();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private void start() {
		start(Robolectric.buildActivity(MainActivity.class).setup());
	}

	/**
	 * Both overloads go through here, so every test gets the same field setup and a drained main
	 * looper.
	 */
	private void start(ActivityController<MainActivity> controller) {
		mController = controller;
		mActivity = controller.get();
		mMap = TestSupport.map(mActivity);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View view(int id) {
		return mActivity.findViewById(id);
	}

	/**
	 * The camera is moved first, and then TestSupport.finger plays a touch on the map container.
	 * The screen therefore sees the move with a finger on the map, as a user drag would give.
	 */
	private void drag(LatLng to) {
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(to, 15));
		TestSupport.finger(mActivity, view(R.id.map_container), 30);
	}

	/**
	 * Returns the names in adapter order, so indexOf maps a marker title back to its row. This
	 * relies on tap names being unique.
	 */
	private List<String> rowNames() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < MainActivity.mAdapter.getCount(); i++) {
			names.add(MainActivity.mAdapter.getItem(i).getName());
		}
		return names;
	}

	/**
	 * Neighbouring rows may have equal distances. With zero or one row, the loop never runs and
	 * the check passes.
	 */
	private void assertNearestFirst() {
		for (int i = 1; i < MainActivity.mAdapter.getCount(); i++) {
			assertTrue(MainActivity.mAdapter.getItem(i - 1).getDistanceMeters() <= MainActivity.mAdapter.getItem(i)
					.getDistanceMeters());
		}
	}

	@Test
	public void lastKnownLocationLoadsMarkersAndRowsNearestFirst() {
		TestSupport.setLastKnownLocation(TestSupport.USER_LAT, TestSupport.USER_LON);
		start();

		assertEquals(8, mMap.getDisplayedMarkers().size());
		assertEquals(8, MainActivity.mAdapter.getCount());
		assertNearestFirst();
		StationModel nearest = MainActivity.mAdapter.getItem(0);
		// Joins the distance text and the bearing text the same way the row layout shows them.
		assertEquals("0.8 km S", nearest.getDistanceText() + " km " + nearest.getBearingText());
		// With taps loaded, neither of the two "no taps" messages is shown.
		assertEquals(View.GONE, view(R.id.no_taps_in_view).getVisibility());
		assertEquals(View.GONE, view(R.id.no_taps_near_user).getVisibility());
	}

	/**
	 * setLastKnownLocation is not called here, so the screen has to wait for a live fix before it
	 * can load anything.
	 */
	@Test
	public void withoutLastKnownLocationTheFirstFixLoadsTheTaps() {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// Closed before any fix, the screen stops asking for one.
		start();
		// Tearing down the first activity before a fix arrives must unregister its location
		// listener. Otherwise the fix simulated below would also reach the dead instance.
		mController.pause().stop().destroy();
		assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());

		start();
		assertEquals(0, MainActivity.mAdapter.getCount());

		// The simulated fix only reaches the listener. The idle that follows runs the loading and
		// the map updates it starts.
		shadowOf(manager).simulateLocation(TestSupport.location(TestSupport.USER_LAT, TestSupport.USER_LON));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(8, MainActivity.mAdapter.getCount());
		assertEquals(8, mMap.getMarkers().size());
		assertEquals(USER, mMap.getCameraPosition().target);
	}

	@Test
	public void draggingTheMapLoadsNewTapsOnceAndKeepsTheListNearestFirst() {
		TestSupport.setLastKnownLocation(TestSupport.USER_LAT, TestSupport.USER_LON);
		start();

		// The drag grows the list from 8 to 10, so the new area's taps are added to the rows
		// already held. Sorted nearest first from the user, the last row (index 9) has to be a tap
		// from the SYDNEY area, north of latitude -34.
		drag(SYDNEY);
		assertEquals(10, MainActivity.mAdapter.getCount());
		assertNearestFirst();
		assertTrue(MainActivity.mAdapter.getItem(9).getLatitude() > -34);

		// Dragging back to the user's area must not add those taps a second time: rows and markers
		// both stay at 10.
		drag(USER);
		assertEquals(10, MainActivity.mAdapter.getCount());
		assertEquals(10, mMap.getMarkers().size());
	}

	@Test
	public void everyRowOpensTheTapScreen() {
		TestSupport.setLastKnownLocation(TestSupport.USER_LAT, TestSupport.USER_LON);
		start();
		ListView list = (ListView) view(android.R.id.list);

		// The adapter the ListView holds includes the header, so its last index is the last tap
		// row.
		int last = list.getAdapter().getCount() - 1;
		list.performItemClick(null, last, 0);

		assertEquals(StationActivity.class.getName(),
				shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void navButtonsSwitchBetweenMapAndListAndTheModeSurvivesRecreation() {
		start();
		// List mode hides the map frame, and with it the location and search buttons, which only
		// serve the map.
		mActivity.listButton.performClick();
		assertEquals(View.GONE, view(R.id.map_frame).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.list_frame).getVisibility());
		assertEquals(View.GONE, mActivity.locButton.getVisibility());
		assertEquals(View.GONE, mActivity.searchButton.getVisibility());

		// The mode is saved into a Bundle and a fresh activity is set up from it. This proves the
		// list mode and the highlighted list button come back from saved state, not from the old
		// instance.
		Bundle state = new Bundle();
		mController.saveInstanceState(state);
		start(Robolectric.buildActivity(MainActivity.class).setup(state));
		assertEquals(View.VISIBLE, view(R.id.list_frame).getVisibility());
		assertEquals(0xFF64B5F6, ((GradientDrawable) mActivity.listButton.getBackground()).getColor().getDefaultColor());
		assertEquals(View.GONE, mActivity.locButton.getVisibility());
		assertEquals(View.GONE, mActivity.searchButton.getVisibility());

		mActivity.mapButton.performClick();
		assertEquals(View.VISIBLE, view(R.id.map_frame).getVisibility());
		assertEquals(View.GONE, view(R.id.list_frame).getVisibility());
		assertEquals(View.VISIBLE, mActivity.locButton.getVisibility());
		assertEquals(View.VISIBLE, mActivity.searchButton.getVisibility());
	}

	@Test
	public void locationButtonMovesTheCameraToTheUser() {
		TestSupport.setLastKnownLocation(TestSupport.USER_LAT, TestSupport.USER_LON);
		start();
		// Zoom 10 over SYDNEY puts the camera far from the user, so the button's move is visible
		// in the target.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(SYDNEY, 10));

		mActivity.locButton.performClick();

		assertEquals(USER, mMap.getCameraPosition().target);
	}

	/**
	 * Each filter button toggles one tag. All filters start on, so clicking five of them leaves
	 * only the fountain filter.
	 */
	@Test
	public void filtersRebuildTheMarkersAndLockTheDrawer() {
		TestSupport.setLastKnownLocation(TestSupport.USER_LAT, TestSupport.USER_LON);
		start();
		SlidingDrawer drawer = (SlidingDrawer) view(R.id.drawer);

		// Leave only the fountain filter on: the taps with tag 6.
		for (int id : new int[] { R.id.filter_dogbowl, R.id.filter_refill, R.id.filter_bbq, R.id.filter_toilet,
				R.id.filter_cafe }) {
			view(id).performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Four markers remain. Each marker's title is matched back to its row to prove that the
		// row carries tag 6.
		assertEquals(4, mMap.getMarkers().size());
		for (Marker marker : mMap.getMarkers()) {
			assertTrue(marker.getTitle(), MainActivity.mAdapter.getItem(
					rowNames().indexOf(marker.getTitle())).getTags().contains(6));
		}
		// SlidingDrawer keeps its lock in the private field mLocked, so it is read by reflection.
		// The drawer is locked while some taps still match the filters.
		assertTrue((Boolean) ReflectionHelpers.getField(drawer, "mLocked"));

		// Turning the last filter off leaves no markers. The drawer unlocks and both empty-state
		// messages appear.
		view(R.id.filter_fountain).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, mMap.getMarkers().size());
		assertFalse((Boolean) ReflectionHelpers.getField(drawer, "mLocked"));
		assertEquals(View.VISIBLE, view(R.id.no_taps_in_view).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.no_taps_near_user).getVisibility());

		// All six back on: the tap with no tags gets its marker again, as at start.
		for (int id : new int[] { R.id.filter_dogbowl, R.id.filter_refill, R.id.filter_bbq, R.id.filter_toilet,
				R.id.filter_cafe, R.id.filter_fountain }) {
			view(id).performClick();
		}
		// After the six clicks all filters are on again, and the marker count is back to the 8
		// seen at start.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(8, mMap.getMarkers().size());
	}

	@Test
	public void crowdedMarkersClusterAndTappingAClusterZoomsInToSingleMarkers() {
		TestSupport.setLastKnownLocation(TestSupport.USER_LAT, TestSupport.USER_LON);
		start();
		// Zooming out to 12 around the user crowds the 8 taps together enough to form at least one
		// cluster.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(USER, 12));

		Marker cluster = null;
		for (Marker marker : mMap.getDisplayedMarkers()) {
			if (marker.isCluster()) {
				cluster = marker;
			}
		}
		assertNotNull(cluster);
		assertNotNull(cluster.getIcon().getBitmap());

		// Clicking a cluster zooms to 17. At that zoom all 8 taps are shown singly and no cluster
		// marker remains.
		mMap.performMarkerClick(cluster);
		assertEquals(17f, mMap.getCameraPosition().zoom, 0f);
		assertEquals(8, mMap.getDisplayedMarkers().size());
		for (Marker marker : mMap.getDisplayedMarkers()) {
			assertFalse(marker.isCluster());
		}
	}

	/**
	 * The query is handed straight to onNewIntent as an ACTION_SEARCH intent with a QUERY extra.
	 * The looper is then idled, so any toast, filter change or camera move is done before the test
	 * returns.
	 */
	private void search(String query) {
		mActivity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the numeric tag stored as a string on each checked toggle, in the fixed button order
	 * used here.
	 */
	private List<Integer> checkedFilters() {
		List<Integer> checked = new ArrayList<Integer>();
		for (int id : new int[] { R.id.filter_dogbowl, R.id.filter_refill, R.id.filter_bbq, R.id.filter_toilet,
				R.id.filter_cafe, R.id.filter_fountain }) {
			if (((ToggleButton) view(id)).isChecked()) {
				checked.add(Integer.parseInt((String) view(id).getTag()));
			}
		}
		return checked;
	}

	@Test
	public void searchingAFacilityWordLeavesOnlyThatFilter() {
		TestSupport.setLastKnownLocation(TestSupport.USER_LAT, TestSupport.USER_LON);
		start();
		// Each pair holds a query and the single tag expected to stay checked. " Refill " and
		// "DOG" show padding and letter case being ignored. The three barbecue spellings all
		// select tag 3, and "dog" and "dogbowl" both select tag 1.
		String[][] words = { { " Refill ", "2" }, { "DOG", "1" }, { "dogbowl", "1" }, { "cafe", "5" },
				{ "bbq", "3" }, { "barbeque", "3" }, { "Barbecue", "3" }, { "toilet", "4" }, { "fountain", "6" } };
		for (String[] word : words) {
			search(word[0]);
			assertEquals(word[0], List.of(Integer.parseInt(word[1])), checkedFilters());
		}
		// Fountain is the last word searched: markers for the taps with tag 6 only.
		assertEquals(4, mMap.getMarkers().size());
	}

	@Test
	public void searchingAPlaceInAustraliaTurnsTheFiltersOnAndGoesThere() {
		// Registers names the shadow geocoder can resolve. Ballarat lies inside the Australia box
		// and London lies outside it.
		HostGeocoder.place("ballarat", -37.5622, 143.8503, "Sturt Street", "Ballarat");
		HostGeocoder.place("london", 51.5072, -0.1276, "Whitehall", "London");
		TestSupport.setLastKnownLocation(TestSupport.USER_LAT, TestSupport.USER_LON);
		start();
		// Searching "cafe" first leaves a single filter on. The place search can then be seen
		// turning all six back on.
		search("cafe");

		search("Ballarat");
		assertEquals(6, checkedFilters().size());
		assertEquals(8, mMap.getMarkers().size());
		assertEquals(new LatLng(-37.5622, 143.8503), mMap.getCameraPosition().target);
		assertEquals(17f, mMap.getCameraPosition().zoom, 0f);

		// Outside the Australia box the place is not found.
		search("London");
		assertEquals(mActivity.getString(R.string.error_address_not_found), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The long press leaves an unsaved new-tap marker at SYDNEY. The search must still pick a real
	 * tap.
	 */
	@Test
	public void searchingATapNameShowsTheNearestMatchingTap() {
		TestSupport.setLastKnownLocation(TestSupport.USER_LAT, TestSupport.USER_LON);
		start();

		// Four taps have "tap" in their names; the nearest is Library Lawn Tap, 1.5 km away. An
		// unsaved new tap is no tap to find.
		mMap.performMapLongClick(SYDNEY);
		search("tap");
		// Idling for 200 ms lets delayed work run, so the info window and the camera move are done
		// before the marker is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

		Marker shown = mMap.getInfoWindowMarker();
		assertNotNull(shown);
		assertEquals("Library Lawn Tap", shown.getTitle());
		assertTrue(mMap.getMarkers().contains(shown));
		assertEquals(shown.getPosition(), mMap.getCameraPosition().target);
	}

	@Test
	public void aSearchThatFindsNothingSaysSoAndABlankOneDoesNothing() {
		TestSupport.setLastKnownLocation(TestSupport.USER_LAT, TestSupport.USER_LON);
		start();

		// A blank query does nothing, so not even a toast is shown.
		search("   ");
		assertEquals(null, ShadowToast.getLatestToast());

		search("nowhere at all");
		assertEquals(mActivity.getString(R.string.error_address_not_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aServerErrorShowsTheNetworkToastAndNoMarkers() {
		// The error status is set before the activity starts, so its first load fails.
		mServer.setErrorStatus(500);
		TestSupport.setLastKnownLocation(TestSupport.USER_LAT, TestSupport.USER_LON);
		start();

		assertEquals(mActivity.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
		assertEquals(0, mMap.getMarkers().size());
		assertEquals(0, MainActivity.mAdapter.getCount());
	}
}
