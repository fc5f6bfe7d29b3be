/*
 * Tests the selrotix library and some app helpers against two local HTTP servers that are started
 * before each test and stopped after it. One is ApiStubServer, obtained from TestSupport, which
 * serves API paths such as tags.json and report/problem and records the reports it receives. The
 * other is an echo server that answers /status/N with status N and returns the request's method,
 * content type and body in the JSON name field, so responses can be checked without a fixed API.
 * mRequests counts hits on the echo server, which shows whether a result came from a new request
 * or from a cache. The remaining tests cover JSON mapping, connectivity checks, distance and
 * coordinate conversion, screen metrics and analytics trackers, with no network involved.
 */
package com.selrotix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.elrovik.android.choosetap.App;
import com.elrovik.android.choosetap.TestSupport;
import com.elrovik.android.choosetap.api.FaultReportProcessor;
import com.elrovik.android.choosetap.location.LatLongPoint;
import com.elrovik.android.choosetap.model.ReportModel;
import com.elrovik.android.choosetap.model.StationModel;
import com.elrovik.android.choosetap.model.TagModel;
import com.elrovik.android.choosetap.ui.MainActivity;
import com.google.android.maps.GeoPoint;
import com.selrotix.lib.api.ApiAsyncTask;
import com.selrotix.lib.api.ApiListResponseProcessor;
import com.selrotix.lib.api.ApiLoader;
import com.selrotix.lib.api.ApiRequestVerb;
import com.selrotix.lib.api.ApiResponseProcessor;
import com.selrotix.lib.api.JsonParser;
import com.selrotix.lib.net.ConnectionState;
import com.selrotix.lib.net.HttpRequestExecutor;
import com.selrotix.lib.net.HttpStatusException;
import com.selrotix.lib.util.AsyncResult;
import com.selrotix.lib.util.MapUtils;
import com.selrotix.lib.util.NetworkUtils;
import com.selrotix.lib.util.UIUtils;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.type.TypeReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.ApiStubServer;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	private ApiStubServer mApi;
	/** Answers /status/N with status N and {"id": N, "name": "<method> <content type> <body>"}. */
	private HttpServer mEcho;
	/**
	 * Incremented on every echo request; the loader test reads it to tell a new request from
	 * cached redelivery.
	 */
	private final AtomicInteger mRequests = new AtomicInteger();
	/**
	 * One executor is reused for many requests; the error test depends on it still working after
	 * repeated failures.
	 */
	private final HttpRequestExecutor<TagModel> mExecutor = new HttpRequestExecutor<TagModel>();
	private final ApiResponseProcessor<TagModel> mTagProcessor = new ApiResponseProcessor<TagModel>(TagModel.class);

	@Before
	public void setUp() throws Exception {
		mApi = TestSupport.startServer();
		// Port 0 lets the system choose a free port, which echo() reads back; a backlog of 0 uses
		// the system default.
		mEcho = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		mEcho.createContext("/status/", ex -> {
			mRequests.incrementAndGet();
			// The status is taken from the path, e.g. /status/404 gives 404; a part that is not a
			// number makes parseInt throw inside the handler.
			int status = Integer.parseInt(ex.getRequestURI().getPath().substring("/status/".length()));
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// getFirst gives null when the header is missing, which is why a GET with an empty
			// body echoes "GET null ".
			String name = ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Content-type") + " " + body;
			// Double quotes in the echoed text become single quotes so the name stays a valid JSON
			// string, e.g. the body {"a": "Νερό"} comes back as {'a': 'Νερό'}.
			byte[] out = ("{\"id\": " + status + ", \"name\": \"" + name.replace("\"", "'") + "\"}").getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpExchange that no body follows, as a 204 requires; every
			// other status sends exactly out.length bytes.
			ex.sendResponseHeaders(status, status == 204 ? -1 : out.length);
			if (status != 204) {
				ex.getResponseBody().write(out);
			}
			ex.close();
		});
		mEcho.start();
	}

	@After
	public void tearDown() {
		mApi.stop();
		// A delay of 0 stops the server without waiting for open exchanges to finish.
		mEcho.stop(0);
	}

	private String echo(int status) {
		return "http://127.0.0.1:" + mEcho.getAddress().getPort() + "/status/" + status;
	}

	// HttpRequestExecutor

	@Test
	public void getAndJsonPostsPass200And204() throws Exception {
		assertEquals("GET null ", mExecutor.executeGet(mTagProcessor, echo(200)).getName());
		assertEquals("POST application/json {'a': 'Νερό'}",
				mExecutor.executePost(mTagProcessor, echo(200), "{\"a\": \"Νερό\"}").getName());
		// A null body is still sent with the application/json content type, but with nothing after
		// it.
		assertEquals("POST application/json ", mExecutor.executePost(mTagProcessor, echo(200), (String) null).getName());
		// A 204 has no body, so the executor gives null instead of a model.
		assertNull(mExecutor.executeGet(mTagProcessor, echo(204)));
	}

	@Test
	public void otherStatusesThrowWithTheirCodeAndTheSharedClientKeepsWorking() throws Exception {
		// 201 is treated as a failure, so only 200 and 204 pass; the repeated 500s followed by a
		// 200 check that failed responses leave the shared executor usable.
		for (int status : new int[] { 201, 404, 500, 503, 500, 500 }) {
			try {
				mExecutor.executeGet(mTagProcessor, echo(status));
				fail("status " + status);
			} catch (HttpStatusException e) {
				assertEquals(status, e.getStatusCode());
			}
		}
		assertEquals(200, mExecutor.executeGet(mTagProcessor, echo(200)).getId());
	}

	@Test
	public void multipartPostsSendTheirFieldsAndTheFile() throws Exception {
		HttpRequestExecutor<ReportModel> executor = new HttpRequestExecutor<ReportModel>();
		List<NameValuePair> values = new ArrayList<NameValuePair>();
		values.add(new BasicNameValuePair("name", "Zoë Walker"));
		String uri = mApi.getBaseUri() + "report/problem";
		// A plain form post of the fields gives report 1, and the multipart post below gives
		// report 2, because the stub server numbers reports in order.
		assertEquals(1, executor.executePost(new FaultReportProcessor(), uri, values).getReportId());
		File photo = File.createTempFile("photo", ".jpg");
		Files.write(photo.toPath(), new byte[] { 7, 8 });
		assertEquals(2, executor.executePostMultiPart(new FaultReportProcessor(), uri, values, "photo", photo).getReportId());

		// Report index 1 is the multipart one: it must carry the non-ASCII name unchanged and the
		// 2-byte photo, while report 0 has no photo.
		assertEquals("Zoë Walker", mApi.getReports().get(1).fields().get("name"));
		assertEquals(2, mApi.getReports().get(1).photo().length);
		assertNull(mApi.getReports().get(0).photo());
	}

	// ApiLoader and ApiAsyncTask

	@Test
	public void theLoaderRedeliversItsCachedResultAndLoadsAfreshAfterReset() throws Exception {
		ApiLoader<TagModel> loader = new ApiLoader<TagModel>(RuntimeEnvironment.getApplication(), echo(200), null,
				ApiRequestVerb.GET, TagModel.class);
		List<AsyncResult<TagModel>> delivered = new ArrayList<AsyncResult<TagModel>>();
		loader.registerListener(0, (l, result) -> delivered.add(result));

		loader.startLoading();
		// The first load runs off the main thread, so the test polls until one result arrives.
		TestSupport.waitFor(() -> delivered.size() == 1);
		assertEquals(200, delivered.get(0).getResult().getId());
		loader.stopLoading();
		loader.startLoading();
		shadowOf(Looper.getMainLooper()).idle();
		// Stopping and starting again redelivers the cached result object itself, and the request
		// count stays at 1.
		assertSame(delivered.get(0), delivered.get(1));
		assertEquals(1, mRequests.get());

		loader.reset();
		loader.deliverResult(delivered.get(0));
		// After reset, a delivered result no longer reaches the listener, so the count stays at 2.
		assertEquals(2, delivered.size());
		loader.startLoading();
		TestSupport.waitFor(() -> delivered.size() == 3);
		assertEquals(2, mRequests.get());
		// After reset the next start issues a new request, which gives a second server hit and a
		// new result object.
		assertNotSame(delivered.get(0), delivered.get(2));
	}

	@Test
	public void theAsyncTaskGivesResultsAndErrorsWithEitherConstructor() throws Exception {
		List<AsyncResult<?>> results = new ArrayList<AsyncResult<?>>();
		// A String body with POST is echoed with the JSON content type; the second task uses the
		// processor constructor instead of a model class.
		new ApiAsyncTask<TagModel>(echo(200), "x", ApiRequestVerb.POST, TagModel.class) {
			protected void onPostExecute(AsyncResult<TagModel> r) {
				results.add(r);
			}
		}.execute();
		new ApiAsyncTask<List<TagModel>>(mApi.getBaseUri() + "tags.json", null, ApiRequestVerb.GET,
				new ApiListResponseProcessor<List<TagModel>>(new TypeReference<List<TagModel>>() {})) {
			protected void onPostExecute(AsyncResult<List<TagModel>> r) {
				results.add(r);
			}
		}.execute();
		new ApiAsyncTask<TagModel>(echo(500), null, ApiRequestVerb.GET, TagModel.class) {
			protected void onPostExecute(AsyncResult<TagModel> r) {
				results.add(r);
			}
		}.execute();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("POST application/json x", ((TagModel) results.get(0).getResult()).getName());
		// A list processor built from a TypeReference must yield the 6 entries the stub server
		// holds in tags.json.
		assertEquals(6, ((List<?>) results.get(1).getResult()).size());
		// A failing status does not throw out of the task; it arrives as the HttpStatusException
		// in the result's error.
		assertEquals(500, ((HttpStatusException) results.get(2).getError()).getStatusCode());
	}

	// JsonParser

	@Test
	public void jsonIsSnakeCaseBothWaysAndListsKeepTheirElementType() throws Exception {
		StationModel station = new StationModel();
		station.setDistanceMeters(12.5f);
		station.setBearingText("NE");
		String json = new JsonParser<StationModel>().writeFromModel(station);
		// The camelCase properties are written as snake_case keys, e.g. distanceMeters becomes
		// distance_meters, and the snake_case JSON reads back into the model.
		assertTrue(json, json.contains("\"distance_meters\":12.5") && json.contains("\"bearing_text\":\"NE\""));
		assertEquals("NE", new JsonParser<StationModel>().parseToModel(json, StationModel.class).getBearingText());

		// The TypeReference keeps the List's element type, so the elements are TagModel objects
		// that getName can be called on, and the extra x_y key must not make parsing fail.
		List<TagModel> tags = new JsonParser<List<TagModel>>().parseToModel("[{\"id\": 4, \"name\": \"Toilet\", \"x_y\": 1}]",
				new TypeReference<List<TagModel>>() {});
		assertEquals("Toilet", tags.get(0).getName());
	}

	// Connectivity, distances, screen

	@Test
	public void onlineMeansConnectedOrConnecting() {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.DetailedState[] states = { NetworkInfo.DetailedState.CONNECTED, NetworkInfo.DetailedState.CONNECTING,
				NetworkInfo.DetailedState.DISCONNECTED };
		boolean[] online = { true, true, false };
		for (int i = 0; i < states.length; i++) {
			// Each detailed state is paired with its matching coarse State, so CONNECTED and
			// CONNECTING count as online and DISCONNECTED does not.
			shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(states[i],
					ConnectivityManager.TYPE_WIFI, 0, true, i == 2 ? NetworkInfo.State.DISCONNECTED
							: i == 1 ? NetworkInfo.State.CONNECTING : NetworkInfo.State.CONNECTED));
			assertEquals(online[i], ConnectionState.isOnline(app));
			assertEquals(online[i], NetworkUtils.isOnline(app));
		}
		// With no active network at all, both helpers must report offline rather than fail.
		shadowOf(manager).setActiveNetworkInfo(null);
		assertFalse(ConnectionState.isOnline(app));
		assertFalse(NetworkUtils.isOnline(app));
	}

	@Test
	public void distancesAndPoints() {
		// One degree of latitude is 111195 m to within 1 m, which matches an Earth radius of 6371
		// km: 6371000 × π / 180 ≈ 111194.9.
		assertEquals(111195, MainActivity.haversine(-37, 145, -38, 145), 1);
		assertEquals(111000, MapUtils.getDistanceBetweenInMeters(-37, 145, -38, 145), 500);
		// Degrees are scaled by 1e6 into micro-degrees, e.g. -33.8688 becomes -33868800.
		assertEquals(new GeoPoint(-33868800, 151209300), MainActivity.coordinatesToGeoPoint(new double[] { -33.8688, 151.2093 }));
		LatLongPoint point = new LatLongPoint(51.5000009, -0.1276);
		// Micro-degrees are truncated, not rounded: 51.5000009 × 1e6 = 51500000.9 gives 51500000,
		// and -0.1276 gives -127599, so the copy reads -0.127599.
		assertEquals(51500000, point.getLatitudeE6());
		assertEquals(51.5, point.getLatitude(), 0);
		assertEquals(-0.127599, new LatLongPoint(point).getLongitude(), 1e-9);
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-land-xxhdpi")
	public void screenSizeIsTheShortAndLongSideAndDpScaleWithDensity() {
		UIUtils ui = new UIUtils(RuntimeEnvironment.getApplication());
		// At xxhdpi one dp is 3 px, so 360 dp is 1080 px, and the width is the short side even
		// though the qualifiers put the screen in landscape.
		assertEquals(360 * 3, ui.getScreenWidth());
		assertEquals(640 * 3, ui.getScreenHeight());
		assertEquals(30f, ui.convertDpToPixel(10), 0);
		assertEquals(10f, ui.convertPixelsToDp(30), 0);
	}

	// Analytics

	@Test
	public void eachTrackerKindIsMadeOnceAndTwoComeFromTheirXml() {
		App app = (App) RuntimeEnvironment.getApplication();
		// Asking twice for the same kind of tracker must return the same instance.
		assertSame(app.getTracker(App.TrackerName.GLOBAL_TRACKER), app.getTracker(App.TrackerName.GLOBAL_TRACKER));
		assertEquals("UA-00000000-1", app.getTracker(App.TrackerName.GLOBAL_TRACKER).getTrackingId());
		assertEquals("UA-00000000-2", app.getTracker(App.TrackerName.ECOMMERCE_TRACKER).getTrackingId());
		// The test name says two tracker kinds get their ids from their XML; APP_TRACKER's id is
		// checked exactly as given.
		assertEquals("UA-XXXXXXXX-X", app.getTracker(App.TrackerName.APP_TRACKER).getTrackingId());
	}
}
