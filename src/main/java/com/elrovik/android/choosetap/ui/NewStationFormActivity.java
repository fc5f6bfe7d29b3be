/*
 * Collects a new tap's name, email, comments and map location, then posts them to the server.
 * onCreate fills the address fields from intent extras, wires the filter toggles and both submit
 * buttons, and then builds the map. A long press on the map geocodes that point into the address
 * fields and moves the single marker. The latlng field is shared state: it is set from intent
 * extras or by a long press, and the background task reads it when it builds the POST body. doSend
 * validates the form and starts PostNewTapTask, which shows progress, posts off the UI thread, and
 * on success returns to MainActivity.
 */
package com.elrovik.android.choosetap.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.elrovik.android.choosetap.AppSettings;
import com.elrovik.android.choosetap.IntentData;
import com.elrovik.android.choosetap.R;
import com.elrovik.android.choosetap.api.ApiRequestBuilder;
import com.elrovik.android.choosetap.api.FaultReportProcessor;
import com.elrovik.android.choosetap.model.ReportModel;
import com.elrovik.android.choosetap.ui.widget.LockableScrollView;
import com.elrovik.android.choosetap.ui.widget.MapTouchOverlay;
import com.selrotix.lib.net.HttpRequestExecutor;
import com.selrotix.lib.net.HttpStatusException;
import com.selrotix.lib.util.AsyncResult;
import com.selrotix.lib.util.LogUtil;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@SuppressLint("NewApi")
public class NewStationFormActivity extends BaseMapActivity implements View.OnClickListener {
	
	public static final String TAG = LogUtil.makeLogTag("NewStationFormActivity");
	
	private EditText mTxtName;
	private EditText mTxtEmail;
	private EditText mTxtComments;
	
	private TextView stationAddress = null;
	private TextView stationSuburb = null;
	
	private ArrayList<Integer> filter = new ArrayList<Integer>();
	
	private GoogleMap mMap = null;
	private boolean mapExpanded = false;
	
	/**
	 * Created lazily by placeMarker and then reused. A null value means no location has been
	 * chosen yet, and doSend rejects the form in that case.
	 */
	private Marker stationMarker = null;
	/**
	 * Coordinates that are sent in the POST. They are set from the intent extras in createMapView
	 * and overwritten on every long press. They can be 0,0 when no location was passed, but then
	 * stationMarker stays null and doSend stops before the task reads them.
	 */
	private LatLng latlng = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		setTitle("New Tap");
		
		setContentView(R.layout.new_station_activity);
		
		Intent intent = getIntent();
		
		mTxtName = (EditText)findViewById(R.id.txt_name);
		mTxtEmail = (EditText)findViewById(R.id.txt_email);
		mTxtComments = (EditText)findViewById(R.id.txt_comments);

		stationAddress = (TextView)findViewById(R.id.station_address);
		stationSuburb = (TextView)findViewById(R.id.station_suburb);
		
		String tapAddress = intent.getStringExtra(IntentData.EXTRA_STATION_ADDRESS);
		String tapSuburb = intent.getStringExtra(IntentData.EXTRA_STATION_SUBURB);
		
		// An empty address extra is ignored, so the layout's own text stays in place. The suburb
		// is applied whenever it is non-null, even when it is empty.
		if (tapAddress != null && tapAddress.length() != 0)
			stationAddress.setText(tapAddress);
		
		if (tapSuburb != null)
			stationSuburb.setText(tapSuburb);
				
		// These toggles are routed to this activity's onClick, which casts every view it receives
		// to ToggleButton. Only ToggleButtons may therefore be registered with this listener.
		findViewById(R.id.filter_bbq).setOnClickListener(this);
		findViewById(R.id.filter_cafe).setOnClickListener(this);
		findViewById(R.id.filter_dogbowl).setOnClickListener(this);
		findViewById(R.id.filter_fountain).setOnClickListener(this);
		findViewById(R.id.filter_refill).setOnClickListener(this);
		findViewById(R.id.filter_toilet).setOnClickListener(this);		
		
		ActionBar actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		
		actionBar.setCustomView(R.layout.navbar_newtap);		

		View navView = actionBar.getCustomView();
		
		Button backButton = (Button)navView.findViewById(R.id.back_button);
		Button submitButton = (Button)navView.findViewById(R.id.submit_button);
		Button bottomSubmitButton = (Button)findViewById(R.id.bottom_submit_button);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});		
				

		// One listener is shared by the action-bar button and the bottom button, so both run the
		// same validation in doSend.
		OnClickListener submitListener = new OnClickListener() {			
			@Override
			public void onClick(View v) {
				doSend();				
			}
		};
		
		submitButton.setOnClickListener(submitListener);
		bottomSubmitButton.setOnClickListener(submitListener);
		
		createMapView();
	}
	
	public void back() {
		finish();
	}
	
	
	private void createMapView() {
		// The map fragment must exist in the layout inflated in onCreate, which is why
		// createMapView runs after setContentView.
		mMap = ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map)).getExtendedMap();
		mMap.getUiSettings().setZoomControlsEnabled(false);
		
		MapTouchOverlay touchOverlay = (MapTouchOverlay)findViewById(R.id.map_container);
		touchOverlay.setOnMapTouchListener(new MapTouchOverlay.OnMapTouchListener() {
			
			@Override
			public void onMapTouch(MotionEvent ev) {
				LockableScrollView scroll = (LockableScrollView)findViewById(R.id.scroll_view);
				// Scrolling is locked while a finger is on the map so vertical drags pan the map
				// instead of the form, and unlocked on lift or when the gesture is cancelled.
				if (ev.getAction() == MotionEvent.ACTION_DOWN)		
					scroll.setScrollingEnabled(false);
				else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL)
					scroll.setScrollingEnabled(true);
			}
		});
		
		mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {					
			@Override
			public void onMapLongClick(LatLng position) {
				Geocoder geocoder = new Geocoder(getWindow().getContext());
				
				try {
					latlng = position;
					List<Address> result = geocoder.getFromLocation(	latlng.latitude,
																		latlng.longitude,
																		1);					
					
					Address station = result == null || result.isEmpty() ? null : result.get(0);
					if (station != null) {
						stationAddress.setText(station.getAddressLine(0));
						stationSuburb.setText(station.getAddressLine(1));
					}
				} catch (IOException e) {	
					e.printStackTrace();
				}
				
				placeMarker(position);
			}
		});
				
		// Use the "real" address if there is one that's passed in,
		// otherwise start at a default centre of Melbourne.
		double stationLat = getIntent().getDoubleExtra(IntentData.EXTRA_STATION_LAT, 0);
		double stationLon = getIntent().getDoubleExtra(IntentData.EXTRA_STATION_LON, 0);
		
		latlng = new LatLng(stationLat, stationLon);
		
		// getDoubleExtra returns 0 for a missing extra, so exactly 0,0 is treated as "no location
		// passed". No marker is placed in that case, and the user must long-press the map before
		// doSend will accept the form.
		if (stationLat == 0 && stationLon == 0) {		
			// Default centre of Melbourne.
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(-37.814107, 144.96328), AppSettings.DEFAULT_MAP_ZOOM);
			mMap.animateCamera(cameraUpdate);
		} else {
			placeMarker(new LatLng(stationLat, stationLon));
		}		
	}
	
	/**
	 * Creates the marker on the first call, and later calls only move it. For example, a station
	 * at latitude -37.814107 puts the camera centre at -37.813107.
	 */
	private void placeMarker(LatLng latLng) {
		if (stationMarker == null) {
			MarkerOptions options = new MarkerOptions();
			options.position(latLng);
			options.icon(BitmapDescriptorFactory.fromResource((R.drawable.tap_point)));
						
			stationMarker = mMap.addMarker(options, false);
		}
		
		stationMarker.setPosition(latLng);
		
		// Centre the camera slightly north of the station so the marker
		// sits below the middle of the map.
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latLng.latitude + 0.001, latLng.longitude), AppSettings.DEFAULT_MAP_ZOOM);
		mMap.animateCamera(cameraUpdate);
	}	
			
	
	/**
	 * Null or empty input returns false before the regex runs. Otherwise the whole string must
	 * match Patterns.EMAIL_ADDRESS.
	 */
	public final static boolean isValidEmail(CharSequence target) {
	    if (TextUtils.isEmpty(target)) {
	        return false;
	    } else {
	        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	    }
	}

	private void doSend() {
		String name = mTxtName.getText().toString();
		String email =mTxtEmail.getText().toString();
		String comments = mTxtComments.getText().toString();

		// The checks run in order: name, then email, then marker. The first one that fails shows
		// its toast and returns, so a single press shows at most one message. Comments may be left
		// empty.
		if (name.length() == 0) {
			showToast("Please specify the name of the tap.");
			return;
		}
		
		if (!isValidEmail(email)) {
			showToast("Please enter a valid email adddress.");
			return;
		}
		
		if (stationMarker == null) {
			showToast("Please specify the tap location.");
			return;
		}
		
		new PostNewTapTask(name, email, comments).execute();
	}
	
	/**
	 * The form values and the request URL are captured on the UI thread when the task is
	 * constructed. Only latlng is read later, in doInBackground.
	 */
	class PostNewTapTask extends AsyncTask<Void, Void, AsyncResult<ReportModel>> {    	
    	
    	private final String mName;
    	private final String mEmail;
    	private final String mComments;
    	private final String mUri;
       	private final HttpRequestExecutor<ReportModel> mRequestExecutor;

    	public PostNewTapTask(String name, String email, String comments) {
    		mName = name;
    		mEmail = email;
    		mComments = comments;
    		mUri = ApiRequestBuilder.postNewLocationUrl();    		
    		mRequestExecutor = new HttpRequestExecutor<ReportModel>();
    	}

		@Override
		protected void onPreExecute() {
			showProgress(getString(R.string.sending_new_location));
		}
    	
		@Override
		protected AsyncResult<ReportModel> doInBackground(Void... args) {
       		AsyncResult<ReportModel> result = null;
    		    		
			try {
				// Five form fields are posted, with the coordinates sent as decimal strings by
				// String.valueOf, for example "-37.814107". Failures are wrapped in AsyncResult
				// instead of thrown, so onPostExecute decides the outcome on the UI thread.
				ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
				values.add(new BasicNameValuePair("name", mName));
				values.add(new BasicNameValuePair("email", mEmail));
				values.add(new BasicNameValuePair("comments", mComments));
				values.add(new BasicNameValuePair("lat", String.valueOf(latlng.latitude)));
				values.add(new BasicNameValuePair("lon", String.valueOf(latlng.longitude)));
				
				ReportModel postResult = mRequestExecutor.executePost(new FaultReportProcessor(), mUri, values);
				
				result = new AsyncResult<ReportModel>(postResult);
			} catch (IOException e) {
				result = new AsyncResult<ReportModel>(e);
			} catch (HttpStatusException e) {
				result = new AsyncResult<ReportModel>(e);
			}
			
			return result;
		}
    	
		@Override
		protected void onPostExecute(AsyncResult<ReportModel> result) {
			dismissProgress();
			
			// The result counts as sent when there is no error, or when the error's exact class is
			// SocketException; subclasses do not match, because the classes are compared directly.
			// FLAG_ACTIVITY_CLEAR_TOP then finishes any activities above an existing MainActivity
			// in the task, including this form.
			if (result.getError() == null || result.getError().getClass() == SocketException.class) {
				showLongToast(getString(R.string.new_loc_sent));
				
				Intent main = new Intent(NewStationFormActivity.this, MainActivity.class);				
				main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(main);
			} else {
				LogUtil.e(TAG, "PostNewTapTask error result", result.getError());
				showToast(getString(R.string.new_loc_error));
			}									
		}							
	}
	   
	@Override
	public void onClick(View view) {
		// Only the filter toggles reach this method. isChecked already reflects the new state when
		// onClick runs, so a checked toggle gets its _active drawable and an unchecked one gets
		// its plain drawable.
		int drawableID = 0;
		ToggleButton buttonView = (ToggleButton)view;
		
		if (buttonView.isChecked()) {
			switch (buttonView.getId()) {			
			case R.id.filter_refill:
				drawableID = R.drawable.refill_active;			
			break;
	
			case R.id.filter_dogbowl:
				drawableID = R.drawable.dogbowl_active;
			break;

			case R.id.filter_cafe:
				drawableID = R.drawable.cafe_active;
			break;

			case R.id.filter_bbq:
				drawableID = R.drawable.bbq_active;
			break;

			case R.id.filter_toilet:
				drawableID = R.drawable.toilet_active;
			break;

			case R.id.filter_fountain:
				drawableID = R.drawable.fountain_active;
			break;
			}		
		} else {
			switch (buttonView.getId()) {			
			case R.id.filter_refill:
				drawableID = R.drawable.refill;			
			break;
	
			case R.id.filter_dogbowl:
				drawableID = R.drawable.dogbowl;
			break;

			case R.id.filter_cafe:
				drawableID = R.drawable.cafe;
			break;

			case R.id.filter_bbq:
				drawableID = R.drawable.bbq;
			break;

			case R.id.filter_toilet:
				drawableID = R.drawable.toilet;
			break;

			case R.id.filter_fountain:
				drawableID = R.drawable.fountain;
			break;
			}		
		}
		
		buttonView.setBackgroundDrawable(getResources().getDrawable(drawableID));
	}	
}
