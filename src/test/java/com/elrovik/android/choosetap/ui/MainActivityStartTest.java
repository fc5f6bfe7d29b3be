/*
 * Checks a cold start of MainActivity with a last known location and ApiStubServer running. The
 * tags load and the list fills with the taps near the user. Tags and rows arrive off the main
 * thread, so the test polls until both exist before asserting. The first list row is then rendered
 * to check its name and the format of its distance text.
 */
package com.elrovik.android.choosetap.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.elrovik.android.choosetap.App;
import com.elrovik.android.choosetap.R;
import com.elrovik.android.choosetap.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.ApiStubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

	private ApiStubServer mServer;

	@Before
	public void setUp() throws Exception {
		// The server and the last known location are both in place before any activity is built,
		// so the activity's first requests and its location lookup find them.
		mServer = TestSupport.startServer();
		TestSupport.setLastKnownLocation(TestSupport.USER_LAT, TestSupport.USER_LON);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void startLoadsTagsAndListsTheTapsNearTheUser() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The loading is asynchronous, so this polls until both the tag list and the adapter are
		// filled.
		TestSupport.waitFor(() -> App.getTags() != null && MainActivity.mAdapter.getCount() > 0);

		assertEquals(6, App.getTags().size());
		assertEquals(8, MainActivity.mAdapter.getCount());
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Position 0 is the "new tap" header; the rows follow with each tap's name and distance.
		android.view.View row = list.getAdapter().getView(1, null, list);
		// The list's position 1 holds adapter item 0, because the list adds the header in front of
		// the adapter's rows.
		assertEquals(MainActivity.mAdapter.getItem(0).getName(),
				((TextView) row.findViewById(R.id.txt_name)).getText().toString());
		// Expects text such as "0.8 km S": a single decimal, " km ", then one or more compass
		// letters.
		assertTrue(((TextView) row.findViewById(R.id.txt_distance)).getText().toString().matches("\\d+\\.\\d km [NESW]+"));
	}
}
