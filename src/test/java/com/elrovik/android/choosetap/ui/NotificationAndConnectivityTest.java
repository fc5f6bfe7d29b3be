/*
 * Covers the startup notification dialog and how the app reacts to connectivity changes.
 * MainActivity fetches the latest notification from ApiStubServer. It shows the notification in a
 * NotificationDialog only when the notification is newer than the date stored under "last_notify"
 * in the "ChooseTap" preferences, then stores that date. setOnline swaps the active network info
 * to take the device offline or bring it back. A CONNECTIVITY_ACTION broadcast then either toasts
 * the network error or loads the tags, and it loads them only once.
 */
package com.elrovik.android.choosetap.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.elrovik.android.choosetap.App;
import com.elrovik.android.choosetap.R;
import com.elrovik.android.choosetap.TestSupport;
import com.elrovik.android.choosetap.model.TagModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.ApiStubServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationAndConnectivityTest {

	/**
	 * The date the server's latest notification carries. After a dialog is shown, the stored date
	 * must equal it.
	 */
	private static final String LATEST = "2015-03-15 10:30:00";

	private ApiStubServer mServer;
	private Application mApp;
	/**
	 * The network that is active at setUp is kept, so setOnline(true) can put the same network
	 * back after going offline.
	 */
	private NetworkInfo mNetwork;

	@Before
	public void setUp() throws Exception {
		mServer = TestSupport.startServer();
		mApp = RuntimeEnvironment.getApplication();
		mNetwork = ((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * This is the same preferences file and key that the app reads, so the test can seed and
	 * inspect the last shown date.
	 */
	private String storedDate() {
		return mApp.getSharedPreferences("ChooseTap", Context.MODE_PRIVATE).getString("last_notify", null);
	}

	private void storeDate(String date) {
		mApp.getSharedPreferences("ChooseTap", Context.MODE_PRIVATE).edit().putString("last_notify", date).commit();
	}

	private void setOnline(boolean online) {
		ConnectivityManager manager = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network info is how the shadow reports that the device is offline.
		shadowOf(manager).setActiveNetworkInfo(online ? mNetwork : null);
	}

	/**
	 * Returns the last NotificationDialog among all dialogs shown so far, or null if none was
	 * shown. The shown list persists across starts until ShadowDialog.reset.
	 */
	private NotificationDialog notificationDialog() {
		NotificationDialog found = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof NotificationDialog) {
				found = (NotificationDialog) dialog;
			}
		}
		return found;
	}

	@Test
	public void theLatestNotificationShowsOnceAndItsDateIsStored() {
		start();
		Dialog dialog = notificationDialog();
		assertTrue(dialog.isShowing());
		assertEquals("New taps added", ((TextView) dialog.findViewById(R.id.notification_title)).getText().toString());
		// Showing the dialog stores its date straight away.
		assertEquals(LATEST, storedDate());

		dialog.findViewById(R.id.notification_close).performClick();
		start();
		// The second start shows no new dialog, so the last NotificationDialog found is still the
		// first one.
		assertSame(dialog, notificationDialog());

		// Built with a theme, the dialog shows its own title and closes the same way.
		NotificationDialog themed = new NotificationDialog(mApp, android.R.style.Theme_Dialog);
		// With a theme given, the dialog's title goes into its own title view.
		themed.setTitle("Themed");
		themed.show();
		assertEquals("Themed", ((TextView) themed.findViewById(R.id.notification_title)).getText().toString());
		themed.findViewById(R.id.notification_close).performClick();
		assertTrue(!themed.isShowing());
	}

	@Test
	public void aNotificationNewerThanTheStoredDateShowsAndAnEqualOneDoesNot() {
		// A stored date older than the latest makes the dialog show and updates the stored date to
		// the latest.
		storeDate("2014-12-01 09:00:00");
		start();
		assertNotNull(notificationDialog());
		assertEquals(LATEST, storedDate());

		// Clears the dialogs already shown, so the null result below comes from this start alone.
		ShadowDialog.reset();
		storeDate(LATEST);
		start();
		assertNull(notificationDialog());
	}

	@Test
	public void aServerErrorGivesTheNetworkToastAndNoDialog() {
		// A failing notification request gives the network toast. It neither shows a dialog nor
		// stores a date.
		mServer.setErrorStatus(503);
		start();
		assertEquals(mApp.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
		assertNull(notificationDialog());
		assertNull(storedDate());
	}

	@Test
	public void offlineTheReceiverToastsAndBackOnlineTheTagsLoadOnce() {
		// Started offline, the activity does not load tags.
		setOnline(false);
		start();
		assertNull(App.getTags());

		// While still offline, a connectivity broadcast only toasts the network error.
		mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(mApp.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
		assertNull(App.getTags());

		setOnline(true);
		mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		List<TagModel> tags = App.getTags();
		assertEquals(6, tags.size());

		// Loaded tags are not fetched again on the next change.
		mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// assertSame proves the list was not replaced, so no second load took place.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(tags, App.getTags());
	}
}
