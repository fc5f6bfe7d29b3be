/*
 * Covers adding a new tap. A long press on the main map places one unsaved new-tap marker and
 * opens a panel with the address that HostGeocoder finds. The panel button, the info window and
 * the list header all start NewStationFormActivity with the point and the address as extras. The
 * form itself is then driven directly. It shows the place and moves its single marker on a long
 * press. It sends name, email, comments and coordinates to the server's "report/newlocation" and
 * returns to MainActivity, or refuses bad input and stays open on a server error.
 */
package com.elrovik.android.choosetap.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.elrovik.android.choosetap.HostGeocoder;
import com.elrovik.android.choosetap.IntentData;
import com.elrovik.android.choosetap.R;
import com.elrovik.android.choosetap.TestSupport;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubserver.ApiStubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class NewTapTest {

	/**
	 * PARK and LANE are registered with HostGeocoder in setUp, so both get a street address and a
	 * suburb.
	 */
	private static final LatLng PARK = new LatLng(-37.8200, 144.9700);
	private static final LatLng LANE = new LatLng(-37.8100, 144.9600);
	/** Far from every tap, where the geocoder knows no address. */
	private static final LatLng FAR = new LatLng(-31.9500, 115.8600);

	private ApiStubServer mServer;

	/**
	 * The geocoder entries and the last known location are set before any activity is built, so
	 * the first lookups already find them.
	 */
	@Before
	public void setUp() throws Exception {
		mServer = TestSupport.startServer();
		HostGeocoder.place("park", PARK.latitude, PARK.longitude, "1 Park Street", "Southbank");
		HostGeocoder.place("lane", LANE.latitude, LANE.longitude, "9 Lane Way", "Melbourne");
		TestSupport.setLastKnownLocation(TestSupport.USER_LAT, TestSupport.USER_LON);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The extras are read with a default of 0. A point with zero coordinates would therefore pass
	 * even if the extras were missing.
	 */
	private void assertOpensForm(MainActivity activity, LatLng point, String address, String suburb) {
		Intent form = shadowOf(activity).getNextStartedActivity();
		assertEquals(NewStationFormActivity.class.getName(), form.getComponent().getClassName());
		assertEquals(point.latitude, form.getDoubleExtra(IntentData.EXTRA_STATION_LAT, 0), 0);
		assertEquals(point.longitude, form.getDoubleExtra(IntentData.EXTRA_STATION_LON, 0), 0);
		assertEquals(address, form.getStringExtra(IntentData.EXTRA_STATION_ADDRESS));
		assertEquals(suburb, form.getStringExtra(IntentData.EXTRA_STATION_SUBURB));
	}

	/**
	 * Finds the marker at any of the three test points, and fails if more than one is there. It
	 * returns null when there is none. It relies on no loaded tap sharing one of these points.
	 */
	private Marker newTapMarker(GoogleMap map) {
		Marker found = null;
		for (Marker marker : map.getMarkers()) {
			LatLng at = marker.getPosition();
			if (at.equals(PARK) || at.equals(LANE) || at.equals(FAR)) {
				assertNull("only one new-tap marker", found);
				found = marker;
			}
		}
		return found;
	}

	@Test
	public void aLongPressOnTheMainMapPlacesTheNewTapAndItsPanelOpensTheForm() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		GoogleMap map = TestSupport.map(activity);

		// The first press at PARK is dropped by the filter click below. The single marker found
		// later proves that the old one did not linger.
		map.performMapLongClick(PARK);
		idle();
		// A filter toggled drops the unsaved tap; the next long press places it afresh.
		activity.findViewById(R.id.filter_cafe).performClick();
		idle();
		map.performMapLongClick(LANE);
		idle();

		Marker marker = newTapMarker(map);
		assertEquals(LANE, marker.getPosition());
		// The new-tap marker opens its own info window, which shows the plus badge.
		assertSame(marker, map.getInfoWindowMarker());
		assertEquals(View.VISIBLE, map.getInfoWindowView().findViewById(R.id.balloon_plus).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.new_tap_panel).getVisibility());
		assertEquals("9 Lane Way", text(activity, R.id.new_address));
		assertEquals("Melbourne", text(activity, R.id.new_suburb));

		// The panel button passes on the point and the geocoded address shown in the panel.
		activity.findViewById(R.id.new_tap_btn).performClick();
		assertOpensForm(activity, LANE, "9 Lane Way", "Melbourne");
	}

	@Test
	public void theListHeaderAndTheInfoWindowOpenTheFormToo() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		GoogleMap map = TestSupport.map(activity);

		map.performMapLongClick(PARK);
		idle();
		// The info window of the new-tap marker also opens the form, with the same extras as the
		// panel button.
		map.performInfoWindowClick(newTapMarker(map));
		assertOpensForm(activity, PARK, "1 Park Street", "Southbank");

		activity.listButton.performClick();
		android.widget.ListView list = (android.widget.ListView) activity.findViewById(android.R.id.list);
		// Position 0 of the list is the header row. Its new-tap button opens the form.
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_new_tap).performClick();
		assertEquals(NewStationFormActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void draggingTheMapCancelsTheNewTap() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		GoogleMap map = TestSupport.map(activity);
		// FAR has no geocoder entry, so the panel here has no address to show.
		map.performMapLongClick(FAR);
		idle();

		// A finger on the map cancels the new tap, removing both its marker and the panel.
		TestSupport.finger(activity, activity.findViewById(R.id.map_container), 30);

		assertNull(newTapMarker(map));
		assertEquals(View.GONE, activity.findViewById(R.id.new_tap_panel).getVisibility());
	}

	/**
	 * The address extras are always set. The coordinates are added only for a non-null point, so
	 * form(null) opens a form with no location.
	 */
	private NewStationFormActivity form(LatLng point) {
		Intent intent = new Intent().putExtra(IntentData.EXTRA_STATION_ADDRESS, "1 Park Street")
				.putExtra(IntentData.EXTRA_STATION_SUBURB, "Southbank");
		if (point != null) {
			intent.putExtra(IntentData.EXTRA_STATION_LAT, point.latitude).putExtra(IntentData.EXTRA_STATION_LON,
					point.longitude);
		}
		NewStationFormActivity form = Robolectric.buildActivity(NewStationFormActivity.class, intent).setup().get();
		idle();
		return form;
	}

	/**
	 * Comments always get the same text, so a test only varies name and email.
	 */
	private static void fill(NewStationFormActivity form, String name, String email) {
		((EditText) form.findViewById(R.id.txt_name)).setText(name);
		((EditText) form.findViewById(R.id.txt_email)).setText(email);
		((EditText) form.findViewById(R.id.txt_comments)).setText("Near the gate");
	}

	@Test
	public void theFormShowsThePlaceMovesItsMarkerAndSendsTheNewTap() {
		NewStationFormActivity form = form(PARK);
		GoogleMap map = TestSupport.map(form);
		// The form shows the address and suburb extras, and its map places one marker at the given
		// point.
		assertEquals("1 Park Street", text(form, R.id.station_address));
		assertEquals("Southbank", text(form, R.id.station_suburb));
		assertEquals(PARK, map.getMarkers().get(0).getPosition());

		// A long press moves the single marker instead of adding one. It also looks up the new
		// point's address, turning the text to LANE's street.
		map.performMapLongClick(LANE);
		assertEquals(1, map.getMarkers().size());
		assertEquals(LANE, map.getMarkers().get(0).getPosition());
		assertEquals("9 Lane Way", text(form, R.id.station_address));

		View bbq = form.findViewById(R.id.filter_bbq);
		bbq.performClick();
		// Each click flips the bbq toggle's background between the active and the plain drawable.
		assertEquals(R.drawable.bbq_active, shadowOf(bbq.getBackground()).getCreatedFromResId());
		bbq.performClick();
		assertEquals(R.drawable.bbq, shadowOf(bbq.getBackground()).getCreatedFromResId());

		fill(form, "Lane tap", "walker@example.com");
		form.findViewById(R.id.bottom_submit_button).performClick();
		idle();

		// The server records each report. This reads the first one, with its path and its form
		// fields.
		ApiStubServer.Report report = mServer.getReports().get(0);
		assertEquals("report/newlocation", report.path());
		Map<String, String> fields = report.fields();
		assertEquals("Lane tap", fields.get("name"));
		assertEquals("walker@example.com", fields.get("email"));
		assertEquals("Near the gate", fields.get("comments"));
		// The coordinates are sent as String.valueOf of the doubles, so the stored fields match
		// that exact text.
		assertEquals(String.valueOf(LANE.latitude), fields.get("lat"));
		assertEquals(String.valueOf(LANE.longitude), fields.get("lon"));
		assertEquals(form.getString(R.string.new_loc_sent), ShadowToast.getTextOfLatestToast());
		Intent main = shadowOf(form).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// Returning to MainActivity uses CLEAR_TOP, so the main screen already in the back stack
		// is reused rather than a new one stacked on it.
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void theFormRefusesMissingNameEmailOrLocationAndKeepsItselfOnAServerError() {
		NewStationFormActivity form = form(null);
		assertEquals(0, TestSupport.map(form).getMarkers().size());
		// The rows are checked in this order, and each row corrects the field the previous row
		// left wrong. Each toast therefore shows that one check runs before the next: name, then
		// email, then location.
		String[][] cases = { { "", "walker@example.com", "Please specify the name of the tap." },
				{ "Lane tap", "walker@", "Please enter a valid email adddress." },
				{ "Lane tap", "walker@example.com", "Please specify the tap location." } };
		for (String[] c : cases) {
			fill(form, c[0], c[1]);
			form.findViewById(R.id.bottom_submit_button).performClick();
			idle();
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		// None of the refused submits reached the server.
		assertEquals(0, mServer.getReports().size());

		mServer.setErrorStatus(500);
		// The long press supplies the missing location, so this submit passes every check and
		// reaches the failing server.
		TestSupport.map(form).performMapLongClick(FAR);
		form.findViewById(R.id.bottom_submit_button).performClick();
		idle();
		assertEquals(form.getString(R.string.new_loc_error), ShadowToast.getTextOfLatestToast());
		// On the error the form neither finishes nor starts another screen, so the user's input
		// stays in place.
		assertTrue(!form.isFinishing() && shadowOf(form).getNextStartedActivity() == null);
	}
}
