/*
 * Tests the fault report screen end to end. Each test reaches FaultActivity as a user does, from
 * the main list through the tap screen, and checks what the stub server received and which toast
 * appeared. Each screen is built from the intent the previous one started, so the extras passed
 * between screens are exercised. setUp starts a fresh stub server for each test, so getReports()
 * holds only that test's reports.
 */
package com.elrovik.android.choosetap.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elrovik.android.choosetap.R;
import com.elrovik.android.choosetap.TestSupport;
import com.elrovik.android.choosetap.model.StationModel;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import stubserver.ApiStubServer;

@RunWith(RobolectricTestRunner.class)
public class FaultReportTest {

	private ApiStubServer mServer;
	/**
	 * The station opened by openFromTapScreen, kept to compare the fault screen and the report
	 * against.
	 */
	private StationModel mStation;

	@Before
	public void setUp() throws Exception {
		mServer = TestSupport.startServer();
		TestSupport.setLastKnownLocation(TestSupport.USER_LAT, TestSupport.USER_LON);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** Main screen, first list row, then the tap screen's fault button. */
	private FaultActivity openFromTapScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Lets the main screen's loading deliver its results, so the adapter has stations before
		// item 0 is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Reads adapter item 0, then clicks list position 1; the list's first position is not a
		// station row, so position 1 is this same station, as the name checks confirm.
		mStation = MainActivity.mAdapter.getItem(0);
		((ListView) main.findViewById(android.R.id.list)).performItemClick(null, 1, 0);
		// The tap screen is built from the intent the main screen started, so it gets the station
		// the way the app passes it.
		StationActivity tap = Robolectric.buildActivity(StationActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		tap.findViewById(R.id.fault_button).performClick();
		FaultActivity fault = Robolectric.buildActivity(FaultActivity.class, shadowOf(tap).getNextStartedActivity())
				.setup().get();
		// Idles so that work posted during setup has run before the test reads views or the map.
		shadowOf(Looper.getMainLooper()).idle();
		return fault;
	}

	/**
	 * Fills in a fixed name and email plus the given description, submits, and idles so the send's
	 * toast and any finish have happened before returning.
	 */
	private static void send(FaultActivity fault, String description) {
		((EditText) fault.findViewById(R.id.txt_name)).setText("Walker");
		((EditText) fault.findViewById(R.id.txt_email)).setText("walker@example.com");
		((EditText) fault.findViewById(R.id.txt_message)).setText(description);
		fault.findViewById(R.id.bottom_submit_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theTapScreenOpensTheReportWhichSendsThePickedPhoto() throws Exception {
		FaultActivity fault = openFromTapScreen();
		assertEquals(mStation.getName(), ((TextView) fault.findViewById(R.id.tap_name)).getText().toString());
		assertEquals(mStation.getLocation(), ((TextView) fault.findViewById(R.id.tap_address)).getText().toString());
		// The fault screen's first marker sits at the station's own coordinates.
		assertEquals(new LatLng(mStation.getLatitude(), mStation.getLongitude()),
				TestSupport.map(fault).getMarkers().get(0).getPosition());

		View panel = fault.findViewById(R.id.photo_panel);
		fault.findViewById(R.id.picture_btn).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		fault.findViewById(R.id.image_button).performClick();
		Intent gallery = shadowOf(fault).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// Answers the gallery request with a file URI to a three-byte temp file; the report must
		// later carry exactly these bytes.
		File photo = File.createTempFile("tap", ".jpg");
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		shadowOf(fault).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		fault.findViewById(R.id.close_image).performClick();
		// idleFor moves the looper clock on 600 ms, so delayed work posted by the close has run
		// before the panel is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.GONE, panel.getVisibility());

		send(fault, "The tap drips all day");

		// The first report the stub recorded; its path and fields show what the form sent.
		ApiStubServer.Report report = mServer.getReports().get(0);
		assertEquals("report/problem", report.path());
		assertEquals(String.valueOf(mStation.getId()), report.fields().get("stationId"));
		assertEquals("Walker", report.fields().get("name"));
		assertEquals("walker@example.com", report.fields().get("email"));
		assertEquals("The tap drips all day", report.fields().get("description"));
		// Closing the panel did not drop the picked photo, since its bytes still reach the server.
		assertArrayEquals(new byte[] { 1, 2, 3 }, report.photo());
		assertEquals(fault.getString(R.string.fault_report_sent), ShadowToast.getTextOfLatestToast());
		// A successful send closes the screen.
		assertTrue(fault.isFinishing());
	}

	@Test
	public void anEmptyOrPlaceholderDescriptionIsRefused() {
		FaultActivity fault = openFromTapScreen();
		// An empty text and the literal "Message" are both refused with the same toast; the two
		// sends happen on the same screen.
		for (String description : new String[] { "", "Message" }) {
			send(fault, description);
			assertEquals(fault.getString(R.string.error_fault_description), ShadowToast.getTextOfLatestToast());
		}
		// Neither refused attempt reached the server.
		assertEquals(0, mServer.getReports().size());
	}

	@Test
	public void aCameraPhotoThatWasNeverWrittenIsLeftOutAndNoCameraIsToasted() {
		FaultActivity fault = openFromTapScreen();
		PackageManager pm = fault.getPackageManager();
		// The device is made to report a camera, so capture_button starts the camera intent rather
		// than toasting.
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		fault.findViewById(R.id.capture_button).performClick();
		Intent camera = shadowOf(fault).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The output file is named FAULT_ followed by eight digits, an underscore, six digits and
		// .jpg.
		assertTrue(output.getPath().matches(".*/FAULT_\\d{8}_\\d{6}\\.jpg"));

		// No camera result is delivered and the file is never written, so the report carries no
		// photo.
		send(fault, "Broken handle");
		assertNull(mServer.getReports().get(0).photo());

		// With the camera feature turned off, the same button only shows the no_camera toast.
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		fault.findViewById(R.id.capture_button).performClick();
		assertEquals(fault.getString(R.string.no_camera), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aServerErrorKeepsTheForm() {
		FaultActivity fault = openFromTapScreen();
		// From here the stub answers with status 500, so the send fails.
		mServer.setErrorStatus(500);
		send(fault, "No water");
		assertEquals(fault.getString(R.string.fault_report_error), ShadowToast.getTextOfLatestToast());
		// The screen stays open, so the user's input is kept for another try.
		assertFalse(fault.isFinishing());
	}
}
