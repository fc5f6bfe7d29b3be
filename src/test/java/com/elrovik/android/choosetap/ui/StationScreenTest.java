package com.elrovik.android.choosetap.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.elrovik.android.choosetap.App;
import com.elrovik.android.choosetap.R;
import com.elrovik.android.choosetap.TestSupport;
import com.elrovik.android.choosetap.model.StationModel;
import com.elrovik.android.choosetap.twitter.TwitterSession;
import com.facebook.android.Facebook;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;

import java.util.List;
import java.util.Map;

import oauth.signpost.OAuth;
import stubserver.ApiStubServer;
import stubserver.TwitterStubServer;

@RunWith(RobolectricTestRunner.class)
public class StationScreenTest {

	/**
	 * Every test first builds MainActivity with the user's location, so the static
	 * MainActivity.mAdapter holds the taps that the station screens are opened from.
	 */
	private ApiStubServer mServer;
	private MainActivity mMain;

	@Before
	public void setUp() throws Exception {
		mServer = TestSupport.startServer();
		TestSupport.setLastKnownLocation(TestSupport.USER_LAT, TestSupport.USER_LON);
		// The main screen is built and idled here, so its markers and rows are already loaded when
		// a test starts.
		mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** The intent MainActivity starts when the list row at position (header is 0) is tapped. */
	private Intent tapRow(int position) {
		// The click goes through the ListView, so the header offset applies. Position 1 opens
		// adapter item 0.
		ListView list = (ListView) mMain.findViewById(android.R.id.list);
		list.performItemClick(null, position, 0);
		return shadowOf(mMain).getNextStartedActivity();
	}

	private static ActivityController<StationActivity> open(Intent intent) {
		ActivityController<StationActivity> controller = Robolectric.buildActivity(StationActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private static String text(StationActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Checks every field of the screen against the station, as the list row shows it. */
	private static void assertShows(StationActivity activity, StationModel station) {
		// A station's name and location text must appear unchanged on the screen.
		assertEquals(station.getName(), text(activity, R.id.txt_name));
		assertEquals(station.getLocation(), text(activity, R.id.txt_address));
		assertEquals(station.getDistanceText() + " km " + station.getBearingText(), text(activity, R.id.txt_distance));

		float[] m = new float[9];
		((ImageView) activity.findViewById(R.id.img_compass)).getImageMatrix().getValues(m);
		// For a rotation matrix, atan2 of the Y skew over the X scale gives the rotation angle.
		double angle = Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X]));
		// The angle from atan2 lies between -180 and 180. Adding 360 and taking the remainder maps
		// it to 0 to 360, so -90 becomes 270, and the compass must match the bearing within half a
		// degree.
		assertEquals(station.getBearing(), (angle + 360) % 360, 0.5);

		ViewGroup filters = (ViewGroup) activity.findViewById(R.id.filters);
		// Indexed by tag number. Index 0 is never used, since the tags run from 1 to 6.
		int[] icons = { 0, R.drawable.dogbowl_active, R.drawable.refill_active, R.drawable.bbq_active,
				R.drawable.toilet_active, R.drawable.cafe_active, R.drawable.fountain_active };
		// The first slots hold the station's tag icons in tag order. Every slot after those must
		// be empty.
		for (int i = 0; i < filters.getChildCount(); i++) {
			ViewGroup slot = (ViewGroup) filters.getChildAt(i);
			if (i < station.getTags().size()) {
				assertEquals(icons[station.getTags().get(i)],
						shadowOf(slot.getChildAt(0).getBackground()).getCreatedFromResId());
			} else {
				assertEquals(0, slot.getChildCount());
			}
		}

		// The station map shows exactly one marker, at the station itself.
		GoogleMap map = TestSupport.map(activity);
		assertEquals(1, map.getMarkers().size());
		assertEquals(new LatLng(station.getLatitude(), station.getLongitude()), map.getMarkers().get(0).getPosition());
	}

	@Test
	public void aListRowOpensTheTapWithItsDetailsIconsAndMarker() {
		StationActivity activity = open(tapRow(1)).get();
		assertShows(activity, MainActivity.mAdapter.getItem(0));

		// A finger on the map holds the page still only until it is lifted.
		TestSupport.finger(activity, activity.findViewById(R.id.map_container), 30);
		// After the map gesture ends, an upward drag on the name must scroll the page. The map's
		// hold on the scroll view is therefore released once the finger lifts.
		TestSupport.finger(activity, activity.findViewById(R.id.txt_name), -40, -80, -120);
		assertTrue(activity.findViewById(R.id.scroll_view).getScrollY() > 0);
	}

	@Test
	public void aMarkersInfoWindowOpensItsTap() {
		// The info window is found by marker title, so this relies on the tap names being unique.
		StationModel station = MainActivity.mAdapter.getItem(3);
		GoogleMap map = TestSupport.map(mMain);
		for (Marker marker : map.getMarkers()) {
			if (marker.getTitle().equals(station.getName())) {
				map.performInfoWindowClick(marker);
			}
		}
		assertShows(open(shadowOf(mMain).getNextStartedActivity()).get(), station);
	}

	@Test
	public void nearestTapStepsThroughTheTapsByDistanceAndWrapsRound() {
		StationActivity activity = open(tapRow(1)).get();
		int count = MainActivity.mAdapter.getCount();
		// The screen starts on item 0, so press i shows item i mod count. The last press wraps
		// around to item 0.
		for (int i = 1; i <= count; i++) {
			activity.findViewById(R.id.btn_nearest_tap).performClick();
			assertShows(activity, MainActivity.mAdapter.getItem(i % count));
		}
	}

	@Test
	public void shareBackDirectionsAndRecreation() {
		ActivityController<StationActivity> controller = open(tapRow(1));
		StationActivity activity = controller.get();
		StationModel station = MainActivity.mAdapter.getItem(0);

		activity.findViewById(R.id.share_button).performClick();
		// The share panel's animation is read by reflection. The first click animates the panel to
		// X 0 and the second one back to X 1.
		assertEquals(0f, (float) ReflectionHelpers.getField(activity.findViewById(R.id.share_panel).getAnimation(), "mToXValue"), 0f);
		activity.findViewById(R.id.share_button).performClick();
		assertEquals(1f, (float) ReflectionHelpers.getField(activity.findViewById(R.id.share_panel).getAnimation(), "mToXValue"), 0f);

		activity.findViewById(R.id.directions_button).performClick();
		Intent directions = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		// Directions open the maps address with the station's latitude and longitude as the
		// destination. The tracker's last hit records the click.
		assertEquals("http://maps.google.com/maps?daddr=" + station.getLatitude() + "," + station.getLongitude(),
				directions.getDataString());
		List<Map<String, String>> hits = ((App) activity.getApplication()).getTracker(App.TrackerName.APP_TRACKER)
				.getSentHits();
		Map<String, String> hit = hits.get(hits.size() - 1);
		assertEquals("Directions Click", hit.get("&ea"));

		// After one nearest step the screen shows item 1. Saving and rebuilding from the same
		// intent must keep item 1, so the current position travels in the saved state, not in the
		// intent.
		activity.findViewById(R.id.btn_nearest_tap).performClick();
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		StationActivity recreated = Robolectric.buildActivity(StationActivity.class, activity.getIntent()).setup(state)
				.get();
		assertShows(recreated, MainActivity.mAdapter.getItem(1));

		activity.findViewById(R.id.back_button).performClick();
		assertTrue(activity.isFinishing());
	}

	// Sharing

	@Test
	public void facebookLogsInSavesTheSessionAndOpensTheFeedDialog() {
		// The first click starts the login. The second click comes before the login result, and
		// its start is cleared from the queue.
		StationActivity activity = open(tapRow(1)).get();
		activity.findViewById(R.id.facebook_button).performClick();
		Intent login = shadowOf(activity).getNextStartedActivity();
		activity.findViewById(R.id.facebook_button).performClick();
		shadowOf(activity).clearNextStartedActivities();
		// The login result carries a token and an expiry. Only the post made after it counts as a
		// share, and the two clicks before it count as none.
		shadowOf(activity).receiveResult(login, Activity.RESULT_OK,
				new Intent().putExtra("access_token", "fb-token").putExtra("expires_in", "3600"));
		// Two taps before the login, one post after it.
		assertEquals(1, ((App) activity.getApplication()).getTracker(App.TrackerName.APP_TRACKER).getSentHits()
				.stream().filter(hit -> "Facebook Share".equals(hit.get("&ea"))).count());

		// The session's Facebook object keeps the last dialog action and parameters, so the feed
		// dialog's link, name and caption can be read back.
		Facebook facebook = App.getFacebookSession().getFacebook();
		assertEquals("feed", facebook.getLastDialogAction());
		Bundle params = facebook.getLastDialogParams();
		assertEquals(activity.getString(R.string.facebook_link), params.getString("link"));
		assertEquals(activity.getString(R.string.facebook_title), params.getString("name"));
		assertEquals(activity.getString(R.string.facebook_message), params.getString("caption"));

		// The next start restores the saved session, and the post goes straight to the dialog.
		((App) activity.getApplication()).onCreate();
		// Running App.onCreate again restores the session that the login saved. The next click
		// opens the feed dialog without starting a login.
		StationActivity next = open(tapRow(1)).get();
		next.findViewById(R.id.facebook_button).performClick();
		assertNull(shadowOf(next).getNextStartedActivity());
		assertEquals("feed", App.getFacebookSession().getFacebook().getLastDialogAction());
	}

	@Test
	public void aFacebookLoginErrorIsToastedAndACancelIsNot() {
		StationActivity activity = open(tapRow(1)).get();
		activity.findViewById(R.id.facebook_button).performClick();
		Intent login = shadowOf(activity).getNextStartedActivity();
		// A cancelled login shows no toast.
		shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
		assertNull(ShadowToast.getLatestToast());

		// An OK result that carries an error extra is toasted with that error, and no feed dialog
		// is opened.
		shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("error", "denied"));
		assertEquals("Facebook Authentication Error: denied", ShadowToast.getTextOfLatestToast());
		assertNull(App.getFacebookSession().getFacebook().getLastDialogAction());
	}

	private TwitterStubServer mTwitter;

	/**
	 * Starts the Twitter server for the app's consumer key and points the app.twitter.base
	 * property at it before the station screen is opened.
	 */
	private StationActivity openWithTwitter() throws Exception {
		mTwitter = TwitterStubServer.start(TwitterSession.CONSUMER_KEY);
		System.setProperty("app.twitter.base", mTwitter.getBaseUri());
		return open(tapRow(1)).get();
	}

	/**
	 * Clicking the Twitter button raises a confirm dialog. The chosen button is pressed, and the
	 * looper is idled so any sign-in or post is done.
	 */
	private static void tweet(StationActivity activity, int button) {
		activity.findViewById(R.id.twitter_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void twitterSignsInThroughTheBrowserThenSendsTheTweet() throws Exception {
		StationActivity activity = openWithTwitter();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		tweet(activity, AlertDialog.BUTTON_POSITIVE);
		// With no token stored, confirming opens the browser on the authorize page instead of
		// posting.
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The browser opens the authorize page, which sends the user back to the app.
		HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		// Redirects are not followed, so the Location header shows the callback the authorize page
		// sends the user to.
		page.setInstanceFollowRedirects(false);
		Uri callback = Uri.parse(page.getHeaderField("Location"));
		assertEquals("x-oauthflow-twitter", callback.getScheme());
		// The callback scheme has to resolve to StationActivity, which is why it is delivered
		// through onNewIntent below.
		assertEquals(StationActivity.class.getName(), activity.getPackageManager()
				.resolveActivity(new Intent(Intent.ACTION_VIEW, callback), 0).activityInfo.name);
		activity.onNewIntent(new Intent(Intent.ACTION_VIEW, callback));
		shadowOf(Looper.getMainLooper()).idle();
		// Handling the callback stores the tokens, so the session now counts as signed in.
		assertTrue(TwitterSession.isAuthenticated(prefs));

		// Once signed in, confirming posts the tweet message as the server's only status and
		// toasts that it was sent.
		tweet(activity, AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of(activity.getString(R.string.twitter_message)), mTwitter.getStatuses());
		assertEquals(activity.getString(R.string.tweet_sent), ShadowToast.getTextOfLatestToast());
		mTwitter.stop();
	}

	@Test
	public void aRefusedTwitterTokenFallsBackToSignInAndCancelSendsNothing() throws Exception {
		StationActivity activity = openWithTwitter();
		// Seeds a stale token and secret, which the Twitter server refuses.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(OAuth.OAUTH_TOKEN, "stale")
				.putString(OAuth.OAUTH_TOKEN_SECRET, "stale").commit();

		// Choosing cancel starts nothing.
		tweet(activity, AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Confirming with the refused token falls back to the sign-in page on the same server.
		tweet(activity, AlertDialog.BUTTON_POSITIVE);
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith(mTwitter.getBaseUri()
				+ "oauth/authorize"));
		// No status reached the server in either case.
		assertEquals(0, mTwitter.getStatuses().size());
		mTwitter.stop();
	}
}
