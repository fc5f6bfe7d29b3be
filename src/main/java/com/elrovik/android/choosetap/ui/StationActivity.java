/*
 * Shows one drinking-tap station with its details, compass bearing, tag icons and a map pin, and
 * lets the user step to the next-nearest station, report a fault, get directions or share via
 * Facebook or Twitter. onCreate takes the station JSON and coordinates from saved state first,
 * else from the intent, parses the model, builds a distance-sorted adapter from the intent's
 * station list, then calls createMapView and refreshStation. mStationModel, latlng and mJson
 * together describe the shown station and are changed together by the nearest-tap button;
 * onSaveInstanceState persists mJson and latlng. Twitter sending falls back to an OAuth login
 * whose callback returns through onNewIntent, and Facebook posting runs once a SessionEvents auth
 * listener reports success.
 */
package com.elrovik.android.choosetap.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.SupportMapFragment;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.elrovik.android.choosetap.App;
import com.elrovik.android.choosetap.AppSettings;
import com.elrovik.android.choosetap.IntentData;
import com.elrovik.android.choosetap.R;
import com.elrovik.android.choosetap.facebook.FacebookSession;
import com.elrovik.android.choosetap.facebook.SessionEvents;
import com.elrovik.android.choosetap.model.StationModel;
import com.elrovik.android.choosetap.twitter.TwitterSession;
import com.elrovik.android.choosetap.ui.adapter.StationListAdapter;
import com.elrovik.android.choosetap.ui.widget.LockableScrollView;
import com.elrovik.android.choosetap.ui.widget.MapTouchOverlay;
import com.selrotix.lib.api.JsonParser;
import com.selrotix.lib.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

@SuppressLint("NewApi")
public class StationActivity extends BaseMapActivity implements OnClickListener {
	private static final String TAG = LogUtil.makeLogTag("StationActivity");
	
    /**
     * Station currently on screen; read by refreshStation, addTagButtons, the fault button and
     * handleGetDirections.
     */
    private StationModel     mStationModel;
    /**
     * Distance-sorted list that the nearest-tap button walks through; stays null when no station
     * JSON was found or parsing threw.
     */
    private StationListAdapter mAdapter=null;
    /**
     * Created on the first showStation call, then only moved, so each station switch reuses one
     * pin.
     */
    private Marker			stationMarker = null;
    /**
     * Serialized form of the shown station; this string, not the model, is what
     * onSaveInstanceState stores.
     */
    private String 			mJson;
    /**
     * Pin and camera position: taken from saved state or intent extras at start, then from the
     * model after each nearest-tap step.
     */
    private LatLng			latlng;
    private Facebook  		mFacebook;
    private OAuthConsumer 	mConsumer;
    private OAuthProvider 	mProvider;
    private GoogleMap 		mMap;
    /**
     * Replaced on each Facebook tap and removed in onDestroy, so this screen keeps at most one
     * listener registered.
     */
    private SessionEvents.AuthListener mAuthListener;
    
    
	private ArrayList<StationModel> allStations;

	/**
	 * Index of the shown station inside mAdapter, set by matching ids in onCreate and advanced by
	 * the nearest-tap button.
	 */
	private int currIndex = 0;
	
	/**
	 * Saved-state keys; the JSON key's presence alone decides whether onCreate restores from the
	 * bundle.
	 */
	private static final String KEY_STATION_JSON = "KEY_STATION_SAVED";
	private static final String KEY_STATION_LAT = "KEY_STATION_LAT";
	private static final String KEY_STATION_LON = "KEY_STATION_LON";
	
	
	/* (non-Javadoc)
	 * Setup UI and extract intent payload
	 * 
	 * @see com.elrovik.android.choosetap.ui.BaseMapActivity#onCreate(android.os.Bundle)
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);             	
       	setContentView(R.layout.station_activity);   	
    	ActionBar actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);		
		actionBar.setDisplayShowTitleEnabled(false);
		// Runs the hide animation with zero duration and fill-after so the share panel starts in
		// its hidden end state, matching shareActive being false.
		LinearLayout panel = (LinearLayout) findViewById(R.id.share_panel);
		Animation animation = AnimationUtils.loadAnimation(getWindow().getContext(), R.anim.share_hide);
		animation.setDuration(0);
		animation.setFillAfter(true);
		animation.setFillEnabled(true);
		panel.startAnimation(animation);
		
		actionBar.setCustomView(R.layout.navbar_station_view);
		
        View v = actionBar.getCustomView();
        
        // Back, directions and share live in the action bar's custom view, so they are looked up
        // on v; the rest come from the activity layout.
        Button backBtn = (Button)v.findViewById(R.id.back_button);
        Button directionsBtn = (Button)v.findViewById(R.id.directions_button);
		Button shareBtn = (Button)v.findViewById(R.id.share_button);
		Button facebookBtn = (Button)findViewById(R.id.facebook_button);
		Button twitterBtn = (Button)findViewById(R.id.twitter_button);
		Button btnNearest = (Button)findViewById(R.id.btn_nearest_tap);
		
		facebookBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				handleFacebook();
			}
		});
		
		twitterBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				handleTwitter();
			}
		});
		

		backBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
					back();
			}
		});
		
		directionsBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
					handleGetDirections();
			}
		});
		
		shareBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				toggleShare();
			}
		});
		
		// Passes the station's name as the address extra and its location as the suburb extra.
		findViewById(R.id.fault_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent fault = new Intent(StationActivity.this, FaultActivity.class);
				fault.putExtra(IntentData.EXTRA_STATION_ID, mStationModel.getId());
				fault.putExtra(IntentData.EXTRA_STATION_LAT, mStationModel.getLatitude());
				fault.putExtra(IntentData.EXTRA_STATION_LON, mStationModel.getLongitude());
				fault.putExtra(IntentData.EXTRA_STATION_ADDRESS, mStationModel.getName());
				fault.putExtra(IntentData.EXTRA_STATION_SUBURB, mStationModel.getLocation());
				startActivity(fault);
			}
		});

		btnNearest.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
					//Go to the next nearest tap
				
					currIndex++;
					if(currIndex == mAdapter.getCount()){
						//Loop round
						currIndex = 0;
					}
					
					// Model and pin position are both taken from the same adapter item so the
					// text, compass and marker stay in step.
					mStationModel = mAdapter.getItem(currIndex);
					latlng = new LatLng(mStationModel.getLatitude(), mStationModel.getLongitude());
					// Saved state keeps the station shown, not the one the screen opened with.
					try {
						mJson = new JsonParser<StationModel>().writeFromModel(mStationModel);
					} catch (IOException e) {
						LogUtil.e(TAG, "Unable to write Station", e);
					}
					
					refreshStation();
			}
		});    	
    	
        mJson = null;
        
        // Saved state wins over the intent, so after a rotation the station reached with the
        // nearest-tap button stays on screen rather than the one the screen opened with.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_STATION_JSON)) 
        { 
        	mJson = savedInstanceState.getString(KEY_STATION_JSON);
        	double lat = savedInstanceState.getDouble(KEY_STATION_LAT);
			double lng = savedInstanceState.getDouble(KEY_STATION_LON);			
			latlng = new LatLng(lat,lng);
        } else if (getIntent() != null && getIntent().hasExtra(IntentData.EXTRA_STATION_JSON)) {
            mJson = getIntent().getStringExtra(IntentData.EXTRA_STATION_JSON);
            
			// Missing coordinate extras default to 0.
			double lat = getIntent().getDoubleExtra(IntentData.EXTRA_STATION_LAT,0);
			double lng = getIntent().getDoubleExtra(IntentData.EXTRA_STATION_LON,0);        	
			latlng = new LatLng(lat,lng);
        }
        
        //facebook
        mFacebook=App.getFacebookSession().getFacebook();
        
        //twitter
        mConsumer = new CommonsHttpOAuthConsumer(TwitterSession.CONSUMER_KEY, TwitterSession.CONSUMER_SECRET);
        String twitter = TwitterSession.getSignInUri();
        mProvider =	new CommonsHttpOAuthProvider(twitter + "oauth/request_token", twitter + "oauth/access_token",	twitter + "oauth/authorize");
        
        // Without JSON nothing is parsed, the map is never set up and mAdapter stays null.
        if (mJson != null) {
            try {
                JsonParser<StationModel> jsonParser = new JsonParser<StationModel>();
                mStationModel = jsonParser.parseToModel(mJson, StationModel.class);
                
                // The station list always comes from the intent, even when the current station was
                // restored from saved state, and the adapter is rebuilt each time.
                allStations = getIntent().getParcelableArrayListExtra(IntentData.EXTRA_ALL_STATIONS); 
                mAdapter = new StationListAdapter(getWindow().getContext());
        		mAdapter.addAll(allStations);
        		mAdapter.sort(StationListAdapter.SortType.DISTANCE);
        		
        		// Keeps the last entry whose id matches; if none matches, currIndex stays at its
        		// starting value of 0.
        		for(int i=0;i<mAdapter.getCount();i++){
        			if(mAdapter.getItem(i).getId() ==  mStationModel.getId()){
        				currIndex = i; 
        			}
        		}
        		
        		// createMapView must run first because showStation, reached from refreshStation,
        		// uses mMap.
        		createMapView();
        		refreshStation();
        			                
            } catch (IOException e) {
                LogUtil.e(TAG, "Unable to parse Station", e);
            } 
        }  
           
    	LogUtil.d(TAG, "onCreate");        
    }
    
    /**
     * Redraws everything that depends on mStationModel and latlng: name, location, distance and
     * bearing text, compass, tag buttons and the map pin, so both fields must be set and the map
     * created beforehand.
     */
    public void refreshStation()
    {
    	TextView txtName = (TextView)findViewById(R.id.txt_name);
    	TextView txtAddress = (TextView)findViewById(R.id.txt_address);
    	TextView txtDistance = (TextView)findViewById(R.id.txt_distance);
		
		txtAddress.setText(mStationModel.getLocation());
		txtName.setText(mStationModel.getName());
		txtDistance.setText(mStationModel.getDistanceText()+" km "+mStationModel.getBearingText());
		
		//Rotate the compass
		
		ImageView imgCompass = (ImageView) findViewById(R.id.img_compass);		
		int compassSize = getResources().getDimensionPixelSize(R.dimen.compass_size);    

		// Rotates by the bearing about the image centre; with a compass size of 48 px the pivot is
		// (24, 24). The MATRIX scale type is needed for setImageMatrix to take effect.
		Matrix matrix=new Matrix();
        imgCompass.setScaleType(ImageView.ScaleType.MATRIX);     
        matrix.postRotate(mStationModel.getBearing(),compassSize / 2,compassSize / 2);
        imgCompass.setImageMatrix(matrix);
		
		addTagButtons();
		showStation();
    }
    
    public void back()
    {
    	finish();
    }
    
    /**
     * Tracks whether the share panel is showing; false matches the hidden state set up in
     * onCreate.
     */
    private boolean shareActive = false;
    
    /**
     * Chooses the hide or show animation from the current state, flips the flag, and keeps the end
     * position with fill-after over one second.
     */
    public void toggleShare()
    {         
		LinearLayout panel = (LinearLayout) findViewById(R.id.share_panel);   	        
		Animation animation;
		if(shareActive)
			animation = AnimationUtils.loadAnimation(getWindow().getContext(), R.anim.share_hide);
		else
			animation = AnimationUtils.loadAnimation(getWindow().getContext(), R.anim.share_show);   	
		
		shareActive = !shareActive;
		
		animation .setDuration(1000);
		animation.setFillAfter(true);
		animation.setFillEnabled(true);
		panel.startAnimation(animation);
    }
    
    @Override
    protected void onDestroy(){
        super.onDestroy();
        SessionEvents.removeAuthListener(mAuthListener);
    }

    @Override
    protected void onResume(){
        super.onResume();       
        // Lets the Facebook session refresh its access token each time the screen comes back.
        mFacebook.extendAccessTokenIfNeeded(this, null);
    }    
        
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands results to the Facebook SDK so an authorize call started in handleFacebook can
        // finish and notify SessionEvents listeners.
        mFacebook.authorizeCallback(requestCode, resultCode, data);
    }
    
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);         

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Uri uri = intent.getData();
        // Only the Twitter OAuth callback scheme is handled; the access-token task uses the same
        // consumer and provider that began the login.
        if (uri != null && uri.getScheme().equals("x-oauthflow-twitter")) {
            Log.i(TAG, "Callback received");
            Log.i(TAG, "Retrieving Access Token");            
            new TwitterSession.RetrieveAccessTokenTask(this, mConsumer, mProvider, prefs).execute(uri);
        }   
    }     
    

    /**
     * Gets the extended map from the map fragment, hides zoom controls and hooks the touch overlay
     * that coordinates map gestures with the outer scroll view.
     */
    private void createMapView() {
    	SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
    	mMap = fm.getExtendedMap();		
		mMap.getUiSettings().setZoomControlsEnabled(false);
		
		MapTouchOverlay mapsOverlay = (MapTouchOverlay) findViewById(R.id.map_container);
		
		
		mapsOverlay.setOnMapTouchListener(new MapTouchOverlay.OnMapTouchListener() {

			@Override
			public void onMapTouch(MotionEvent ev) {
				LockableScrollView sv = (LockableScrollView)findViewById(R.id.scroll_view);
				
				// Scrolling of the outer view is turned off while a finger is down on the map, so
				// drags pan the map instead of the page; it is turned back on when the finger is
				// lifted or the gesture is cancelled.
				if(ev.getAction() == MotionEvent.ACTION_DOWN){
					sv.setScrollingEnabled(false);
				}
				else if(ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL){
					sv.setScrollingEnabled(true);
				}					
			}       
           
        });
		
		// Map clicks are consumed with no action.
		mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener(){

			@Override
			public void onMapClick(LatLng position) {
				//Do nothing
			}
			
		});
		
		showStation();
    }
    
    /**
     * The camera target is shifted 0.001 degrees of latitude (roughly 111 m) north of the pin, so
     * the pin sits below the map centre.
     */
    private void showStation() {    	
    	if(stationMarker == null){    	
    		//Create marker once
   		 	MarkerOptions markerOptions = new MarkerOptions();
   			markerOptions.position(latlng);
   			
   			markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.tap_point));
   			stationMarker = mMap.addMarker(markerOptions,false);
    	}
        
    	stationMarker.setPosition(latlng);    	    
    	CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latlng.latitude+.001, latlng.longitude), AppSettings.DEFAULT_MAP_ZOOM);
		mMap.animateCamera(cameraUpdate);
    }
    
    /**
     * Clears every RelativeLayout child of the filters row, then puts one 35 dp button per tag
     * into child 0, 1, 2 and so on, so filters needs at least as many children as the station has
     * tags.
     */
    private void addTagButtons(){
    	
    	List<Integer> tags = mStationModel.getTags();
    	LinearLayout filters = (LinearLayout) findViewById(R.id.filters); 
    	
    	//Have to clear previous tags
    	for(int i=0;i<filters.getChildCount();i++){
    		RelativeLayout rl = (RelativeLayout) filters.getChildAt(i);
    		rl.removeAllViews();
    	}
    	
    	// Clearing happens before this return so a station with no tags shows an empty row instead
    	// of the previous station's icons.
    	if(tags == null){
    		return;
    	}

    	// 35 dp converted to pixels for the current screen, e.g. 70 px at a density of 2.0.
    	int s = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
    	int i = 0;
    	for(int id:tags){    	 
        	
        	final Button tagButton = new Button(getWindow().getContext());
        	ViewGroup.LayoutParams btnlayout = new ViewGroup.LayoutParams(s, s);
        	tagButton.setLayoutParams(btnlayout);        
            tagButton.setTag(id);
            
            int drawableID = 0;
            // Tag ids 1 to 6 each select one icon; any other id leaves drawableID at 0.
            switch(id){
	        	case 1:
	        		drawableID = R.drawable.dogbowl_active;
					break;
	        	case 2:
					drawableID = R.drawable.refill_active;
					break;
	        	case 3:
					drawableID = R.drawable.bbq_active;
					break;
	        	case 4:
					drawableID = R.drawable.toilet_active;
					break;
	        	case 5:
					drawableID = R.drawable.cafe_active;
					break;
	        	case 6:
					drawableID = R.drawable.fountain_active;
					break;	
            }
            // Unknown tags keep the default button background
            if(drawableID != 0){
            	tagButton.setBackgroundDrawable(getResources().getDrawable(drawableID));
            }
        	
        	RelativeLayout rl = (RelativeLayout) filters.getChildAt(i);
        	rl.addView(tagButton);
        	i++;
        	// Clicks go to this activity's onClick, which reads the tag id stored on the button.
        	tagButton.setOnClickListener(this);    
    	}
    }

    /**
     * Stores the shown station's JSON and coordinates, which onCreate reads back before looking at
     * the intent.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_STATION_JSON, mJson);
        outState.putDouble(KEY_STATION_LAT, latlng.latitude);
        outState.putDouble(KEY_STATION_LON, latlng.longitude);
    }
    
    
    public void onClick(View v) {    	
		Integer.parseInt(v.getTag().toString());    	
	}
    
    /**
     * Does nothing without a model; otherwise opens a maps URL with the station as destination
     * through ACTION_VIEW and logs an analytics event labelled with the coordinates.
     */
    private void handleGetDirections() {
        if (mStationModel != null) {
            Uri uri = Uri.parse("http://maps.google.com/maps?daddr=" + mStationModel.getLatitude() + "," + mStationModel.getLongitude());
			Intent directionsIntent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(directionsIntent);
			
			//Track the directions click
            String stationString = 
            		"Latitude: "+mStationModel.getLatitude() +
            		" Longitude: "+mStationModel.getLongitude();

            App mainApplication = (App) getApplication();                
            Tracker t = mainApplication.getTracker(App.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder()
            .setCategory("Pin Detail View")
            .setAction("Directions Click")
            .setLabel(stationString)
            .build());
        }
    }
	
	/**
	 * Posts at once when the session is valid; otherwise starts the login, and the listener
	 * registered here posts when SessionEvents reports success.
	 */
	private void handleFacebook() {
    	LogUtil.d(TAG, "handleFacebook");
    	
    	if(mFacebook!=null){	   
	    	// Each tap replaces this screen's listener, so a successful login posts once, right
	    	// away; when the session is already valid, the post goes out directly.
	    	SessionEvents.removeAuthListener(mAuthListener);
	    	mAuthListener = new SessionEvents.AuthListener() {
		        public void onAuthSucceed() {
		        	doFacebookPost();
		        }
	
		        public void onAuthFail(String error) {
		        }
		    };
	    	SessionEvents.addAuthListener(mAuthListener);
	    	
	    	LogUtil.d(TAG, "isSessionValid"+mFacebook.isSessionValid());
	    	
	    	if(mFacebook.isSessionValid()){
	    		doFacebookPost();
	    	}else{
	            // The login result comes back through onActivityResult, which forwards it to
	            // authorizeCallback.
	            mFacebook.authorize(this, FacebookSession.FB_PERMISSIONS, new FacebookSession.FacebookLoginDialogListener());
			}
    	}
	}
	
	/**
	 * Checks the session again because the auth listener can call this too; it logs an analytics
	 * event, then opens the feed dialog with link, name and caption from string resources, and the
	 * dialog's outcome callbacks take no action.
	 */
	private void doFacebookPost(){
		if(mFacebook.isSessionValid()){
        	Bundle parameters = new Bundle();
        	
        	parameters.putString("link",getString(R.string.facebook_link));
        	parameters.putString("name",getString(R.string.facebook_title));
        	parameters.putString("caption",getString(R.string.facebook_message));
            
			//Track the FB Post click
            String facebookString = 
            		"Name: "+getString(R.string.facebook_title) +
            		"Caption:" +getString(R.string.facebook_message)+		
            		"Link: "+getString(R.string.facebook_link);

            App mainApplication = (App) getApplication();                
            Tracker t = mainApplication.getTracker(App.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder()
            .setCategory("Pin Detail View")
            .setAction("Facebook Share")
            .setLabel(facebookString)
            .build());
        	            	
            mFacebook.dialog(this, "feed", parameters,new Facebook.DialogListener() {
				@Override
				public void onFacebookError(FacebookError e) {
				}

				@Override
				public void onError(DialogError e) {
				}

				@Override
				public void onComplete(Bundle values) {
				}

				@Override
				public void onCancel() {
				}
			});
    	}	
	}
	
	/**
	 * Asks for confirmation in a dialog that cannot be dismissed by back or outside touch; Tweet
	 * starts SendTweetTask and logs an analytics event, and Cancel closes the dialog.
	 */
	private void handleTwitter() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final App mainApplication = (App) getApplication();
		builder.setMessage(getString(R.string.twitter_message))
		       .setCancelable(false)
		       .setPositiveButton(getString(R.string.tweet), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   new SendTweetTask(StationActivity.this).execute();
		        	   
						//Track the Tweet
			            String twitterString= getString(R.string.twitter_message); 
			                         
			            Tracker t = mainApplication.getTracker(App.TrackerName.APP_TRACKER);
			            t.send(new HitBuilders.EventBuilder()
			            .setCategory("Pin Detail View")
			            .setAction("Twitter Share")
			            .setLabel(twitterString)
			            .build());
		           }
		       })
		       .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Shows a progress indicator, sends the tweet in the background when already authenticated and
	 * otherwise starts the Twitter login, then dismisses the progress.
	 */
	private class SendTweetTask extends AsyncTask<Void, Void, Void> {

		private Context mContext;
		
		public SendTweetTask(Context context) {
			mContext = context;
		}

		@Override
		protected void onPreExecute() {
			showProgress(getString(R.string.sending_tweet));
		}
		@Override
		protected Void doInBackground(Void... args) {
			try {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(mContext);
				if (TwitterSession.isAuthenticated(prefs)) {
					TwitterSession.sendTweet(prefs, getString(R.string.twitter_message));
					// doInBackground runs off the main thread, so the toast is posted to the UI
					// thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showToast(getString(R.string.tweet_sent));
						}
					});
					// Returning here skips the login task below; only the authenticated and
					// successful path does so.
					return null;
				}
			} catch (Exception e) {				
				LogUtil.e(TAG, "Error sending tweep", e);
			}
			Log.i(TAG, "onCreate TwitterLoginTokenTask");
			// Reached when not authenticated or when sending threw; it starts the OAuth login with
			// this screen's consumer and provider.
			new TwitterSession.TwitterLoginTokenTask(mContext, mConsumer, mProvider).execute();

			return null;
		}

		@Override
		protected void onPostExecute(Void response) {
			dismissProgress();
		}
	}
		
}
