/*
 * Runs the main screen, which shows stations either as map markers or as a distance-sorted list,
 * and lets the user long-press the map to place one unsaved new tap. createMapView gets the user's
 * location, from the last known fix or the first update, and that starts a station fetch around
 * it. Later, each finger lift on the map fetches around the camera target if no fetch is running.
 * LoadStationsTask merges results by station id into mStations, the list adapter and mMapMarkers.
 * Filter toggles and search keywords rewrite mFilterTags and rebuild every marker, and after each
 * rebuild or fetch two background tasks decide whether the "no taps" views show. Tags and the
 * latest notification are requested at creation, and tags are requested again on a
 * connection-restored broadcast until they load.
 */
package com.elrovik.android.choosetap.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.androidmapsextensions.ClusterOptions;
import com.androidmapsextensions.ClusterOptionsProvider;
import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.GoogleMap.CancelableCallback;
import com.androidmapsextensions.GoogleMap.InfoWindowAdapter;
import com.androidmapsextensions.GoogleMap.OnCameraChangeListener;
import com.androidmapsextensions.GoogleMap.OnMapLongClickListener;
import com.androidmapsextensions.GoogleMap.OnMarkerClickListener;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.maps.GeoPoint;
import com.elrovik.android.choosetap.App;
import com.elrovik.android.choosetap.App.TrackerName;
import com.elrovik.android.choosetap.AppSettings;
import com.elrovik.android.choosetap.IntentData;
import com.elrovik.android.choosetap.R;
import com.elrovik.android.choosetap.api.ApiRequestBuilder;
import com.elrovik.android.choosetap.location.LatLongPoint;
import com.elrovik.android.choosetap.model.NotificationModel;
import com.elrovik.android.choosetap.model.StationModel;
import com.elrovik.android.choosetap.model.TagModel;
import com.elrovik.android.choosetap.ui.adapter.StationListAdapter;
import com.elrovik.android.choosetap.ui.widget.CustomMapView;
import com.elrovik.android.choosetap.ui.widget.MapTouchOverlay;
import com.selrotix.lib.api.ApiAsyncTask;
import com.selrotix.lib.api.ApiListResponseProcessor;
import com.selrotix.lib.api.ApiRequestVerb;
import com.selrotix.lib.api.JsonParser;
import com.selrotix.lib.net.Processor;
import com.selrotix.lib.util.AsyncResult;
import com.selrotix.lib.util.LogUtil;
import com.selrotix.lib.util.NetworkUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.type.TypeReference;

/**
 * The main view in the application. Shows a map view, a list view, and the form for a new tap.
 */
public class MainActivity extends BaseMapActivity implements CustomMapView.OnScrollEndListener,
        OnClickListener, OnItemClickListener {

    /**
     * Bundle key under which onSaveInstanceState stores mMapShowing; onCreate reads it back with
     * true as the default, so a recreated screen returns to the list only if the list was showing.
     */
    private static final String MAP_SHOWING_KEY = "MAP_SHOWING";
    private static final String TAG = LogUtil.makeLogTag("MainActivity");
    /**
     * Compared with Location.distanceTo, which returns metres, so a marker counts as near when it
     * is within 2 km of the user.
     */
    private static final float MIN_MARKER_DISTANCE_FROM_LOC = 2000; // Radius to use for checking
                                                                    // number of markers near user's
                                                                    // current location

    // Dimensions for map area of Australia used for search
    private static final double LOWER_LEFT_LAT = -54.777218;
    /**
     * The four bounds are passed to Geocoder.getFromLocationName as the lower-left latitude and
     * longitude, then the upper-right ones, so place-name search only returns addresses inside
     * this box.
     */
    private static final double LOWER_LEFT_LON = 112.921454;
    private static final double UPPER_RIGHT_LAT = -9.219822;
    private static final double UPPER_RIGHT_LON = 159.255525;

    /**
     * Created with the activity, so it posts to the main thread; it runs the delayed visibility
     * checks and the delayed info-window opening, and onPause drops all of its pending callbacks.
     */
    protected Handler handler = new Handler();
    /**
     * Serialises a station to the JSON string that gotoStationActivity puts in the StationActivity
     * intent.
     */
    private JsonParser<StationModel> mJsonParser;
    /**
     * Set only by createMapView, which onCreate calls only when Play Services report success.
     */
    private GoogleMap mMap = null;
    /**
     * Holds the last known location or the first fix from the listener; while it is null,
     * goToMyLocation only logs and MarkersNearUserTask reports no nearby markers.
     */
    private Location mUserLocation = null;
    /** Waits for the first fix when there is no last known location; removed in onDestroy. */
    private LocationListener mLocationListener = null;
    /**
     * Marker of the unsaved tap, or null when none is placed; the first long press creates it and
     * later presses move it. Every path that removes it also removes it from mMapMarkers.
     */
    private Marker mNewStationMarker = null;
    /**
     * Holds the long-pressed coordinates and geocoded name. Marker lookups compare against this
     * exact object to tell the unsaved tap's marker from real stations.
     */
    private StationModel mNewStation = new StationModel();
    /**
     * Every marker placed through addTapMarker is recorded here, including the unsaved tap's
     * marker. The marker checks read it on background threads inside synchronized blocks, and its
     * own writes take the same lock. filterStationsForTags clears it together with the map.
     */
    private Map<Marker, StationModel> mMapMarkers = Collections
            .synchronizedMap(new HashMap<Marker, StationModel>());

    // Data model objects
    public static ArrayList<StationModel> mStations;

    // State flags
    private boolean mTagsLoaded;
    /**
     * Saved across recreation; true while the map frame is visible and false while the list frame
     * is.
     */
    private boolean mMapShowing;
    /**
     * Lets toggleNewTapPanel animate only when the panel's state really changes.
     */
    private boolean mNewTapPanelShowing = false;
    /**
     * Set by a long press and cleared when its camera animation finishes or is cancelled; while it
     * is set, drags on the map do not discard the new tap.
     */
    private boolean mNewTapPlaced = false;

    // List view
    private ListView mListView;
    /**
     * Ids of the enabled filter tags. A size of six is read as all filters on, which shows every
     * station without tag matching.
     */
    private ArrayList<Integer> mFilterTags;
    /**
     * The full set of tag ids, used by search to re-enable every filter at once.
     */
    private ArrayList<Integer> availableTags;
    /**
     * Locked while at least one filter is on and unlocked when none is.
     */
    private SlidingDrawer mDrawer;
    /**
     * Rows of the list view. LoadStationsTask feeds it and re-sorts it by distance after each
     * fetch.
     */
    public static StationListAdapter mAdapter;
    /**
     * Application context, used for the adapter and for the StationActivity intent.
     */
    private Context mAppContext;
    /**
     * Ids of every station merged so far; a later fetch that returns the same id is skipped, so
     * rows and markers are not duplicated.
     */
    private ArrayList<Integer> mStationIds;

    // Geocoder
    private Geocoder mGeocoder;

    // Task for loading stations
    LoadStationsTask stationsTask = null;

    // Nav buttons
    public Button locButton = null;
    public Button listButton = null;
    public Button mapButton = null;
    public Button searchButton = null;

    // New tap
    private TextView newAddress = null;
    /**
     * newAddress and newSuburb show the first two geocoded address lines of the long-pressed
     * point; goToNewTap copies their text into the form intent, and showListView clears them.
     */
    private TextView newSuburb = null;

    // Clustering
    private boolean clusteringEnabled = true;

    // Broadcast receivers

    private BroadcastReceiver mConnectedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered only between onResume and onPause; once tags have loaded, loadTags
            // returns at once, so later broadcasts start no request.
            loadTags();
        }

    };

    // Text Views for when filters don't show any taps
    private View noTapsInViewView;

    private View noTapsNearUserView;
    /**
     * Latest started visibility task. A new task cancels it in onPreExecute, and a cancelled
     * AsyncTask never reaches onPostExecute, so an older, slower check cannot overwrite the newer
     * result.
     */
    private MarkersVisibleTask markersVisibleTask;
    private MarkersNearUserTask markersNearUserTask;

    /**
     * Builds the screen in order: views and listeners, the notification request, filter and list
     * state, then the map (only when Play Services are available), then the saved map or list
     * choice, and finally the tag request. mStations, mStationIds and mAdapter are created before
     * createMapView because the station fetch it may start writes into all three.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        // Idea to check google play services is available and use it :)
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // This first check only shows a short toast; the later check before map creation shows the
        // Play Services error dialog instead of creating the map.
        if (status != ConnectionResult.SUCCESS) {
            try {
                Context context = getApplicationContext();
                CharSequence text = "Google services down!";
                int duration = Toast.LENGTH_SHORT;

                Toast toast = Toast.makeText(context, text, duration);
                toast.show();
            } catch (Exception e) {
                Log.e("Error: GooglePlayServiceUtil: ", "" + e);

            }
        }

        // Get action bar
        ActionBar actionBar = getActionBar();
        // Set title, icon and other display options:
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        // Only the custom navbar view is shown; the home icon, logo and title are all turned off.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        newAddress = (TextView) findViewById(R.id.new_address);
        newSuburb = (TextView) findViewById(R.id.new_suburb);

        /* * * * * * * * * *
         * 
         * Dialog box
         * 
         * * * * * * * * * */

        String notifyUrl = ApiRequestBuilder.postLatestNotificationUrl();
        // Expects one NotificationModel; NotificationTask compares its date with the stored one
        // before deciding whether to show a dialog.
        ApiListResponseProcessor<NotificationModel> processor = new ApiListResponseProcessor<NotificationModel>(
                new TypeReference<NotificationModel>() {
                });
        NotificationTask notifyTask = new NotificationTask(notifyUrl, null, ApiRequestVerb.GET, processor);
        notifyTask.execute();

        LinearLayout panel = (LinearLayout) findViewById(R.id.new_tap_panel);
        // A zero-length slide_in with fill-after parks the new-tap panel in its hidden end
        // position at start-up, so the first slide_out in toggleNewTapPanel starts from there.
        Animation anim = AnimationUtils.loadAnimation(getWindow().getContext(), R.anim.slide_in);
        anim.setFillEnabled(true);
        anim.setFillAfter(true);
        anim.setDuration(0);
        panel.startAnimation(anim);

        // // Inflate your custom layout:
        actionBar.setCustomView(R.layout.navbar_view_main);
        // // Attach event handlers:
        View navView = actionBar.getCustomView();

        locButton = (Button) navView.findViewById(R.id.location_button);
        listButton = (Button) navView.findViewById(R.id.list_button);
        mapButton = (Button) navView.findViewById(R.id.map_button);
        searchButton = (Button) navView.findViewById(R.id.search_button);

        // Load views for no taps found
        noTapsInViewView = findViewById(R.id.no_taps_in_view);
        noTapsNearUserView = findViewById(R.id.no_taps_near_user);

        // The extra navbar button opens InfoActivity with request code 0.
        Button clickButton = (Button) navView.findViewById(R.id.button1);

        // One listener serves all four navbar buttons; onNavItemSelected tells them apart by view
        // id.
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                onNavItemSelected((Button) view);
            }
        };

        clickButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Perform action on click
                Intent startNewActivityOpen = new Intent(MainActivity.this, InfoActivity.class);
                startActivityForResult(startNewActivityOpen, 0);

            }
        });

        // Set up click listners
        locButton.setOnClickListener(listener);
        listButton.setOnClickListener(listener);
        mapButton.setOnClickListener(listener);
        searchButton.setOnClickListener(listener);

        mAppContext = getApplicationContext();
        mGeocoder = new Geocoder(this);
        LogUtil.d(TAG, "geocoder is present " + Geocoder.isPresent());
        mJsonParser = new JsonParser<StationModel>();

        // Setup filter buttons
        findViewById(R.id.filter_bbq).setOnClickListener(this);
        // The six filter ToggleButtons route to onClick, which passes them on to
        // handleTagButtonClick; each button's tag string holds its filter id.
        findViewById(R.id.filter_cafe).setOnClickListener(this);
        findViewById(R.id.filter_dogbowl).setOnClickListener(this);
        findViewById(R.id.filter_fountain).setOnClickListener(this);
        findViewById(R.id.filter_refill).setOnClickListener(this);
        findViewById(R.id.filter_toilet).setOnClickListener(this);

        // All six ids start enabled, which matches the size-six check that means show every
        // station.
        mFilterTags = new ArrayList<Integer>();
        mFilterTags.add(1);
        mFilterTags.add(2);
        mFilterTags.add(3);
        mFilterTags.add(4);
        mFilterTags.add(5);
        mFilterTags.add(6);

        availableTags = new ArrayList<Integer>();
        availableTags.addAll(mFilterTags);

        // Setup list view
        mListView = (ListView) findViewById(android.R.id.list);
        mDrawer = (SlidingDrawer) findViewById(R.id.drawer);
        LayoutInflater inflater = getLayoutInflater();
        ViewGroup listHeader = (ViewGroup) inflater.inflate(R.layout.station_list_header, mListView, false);

        listHeader.findViewById(R.id.btn_new_tap).setOnClickListener(this);
        // Added as a non-selectable header, so list position 0 is this header and station rows
        // start at 1; onItemClick uses mListView.getItemAtPosition, which accounts for that
        // offset.
        mListView.addHeaderView(listHeader, null, false);

        // Set flags
        mTagsLoaded = false;
        mMapShowing = true;

        // Check if a flag was saved to say whether the map was showing
        if (savedInstanceState != null) {
            // Restores the map-or-list choice saved in onSaveInstanceState; a bundle without the
            // key keeps the map.
            mMapShowing = savedInstanceState.getBoolean(MAP_SHOWING_KEY, true);
        }
        mStations = new ArrayList<StationModel>();
        mStationIds = new ArrayList<Integer>();

        // Sorting by distance is set before any station is added; LoadStationsTask re-sorts after
        // each merge.
        mAdapter = new StationListAdapter(mAppContext);
        mAdapter.sort(StationListAdapter.SortType.DISTANCE);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // Shows the Play Services error dialog with request code 0 instead of creating the map;
        // mMap then stays null.
        int errorCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(getWindow().getContext());
        if (errorCode != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil
                    .getErrorDialog(errorCode, this, 0).show();
        } else {
            // Otherwise init the map
            createMapView();
        }

        // This listens for when user is creating a new tap - and goes to the full add tap screen
        Button submitButton = (Button) findViewById(R.id.new_tap_btn);
        // The panel's submit button opens the full new-tap form with the placed point's data.
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                MainActivity.this.goToNewTap();
            }

        });

        // Set correct views
        if (mMapShowing) {
            // showMapView only swaps the frames. The list case goes through onNavItemSelected so
            // the button backgrounds change and the location and search buttons are hidden as
            // well.
            showMapView();
        } else {
            onNavItemSelected(listButton);
        }

        // Runs last; loadTags returns early if tags are already loaded, and shows a toast when
        // offline.
        loadTags();

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    public void onNewIntent(Intent intent) {
        LogUtil.d(TAG, "onNewIntent");
        // Search text arrives under SearchManager.QUERY in an ACTION_SEARCH intent; any other
        // intent is ignored.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            // Search for query
            doSearch(query);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.FragmentActivity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Register to receive update on Choose tap site
        IntentFilter f = new IntentFilter(IntentData.ACTION_CONNECTION_RESTORED);
        // Paired with unregisterReceiver in onPause, so restored-connection broadcasts are handled
        // only while the screen is resumed.
        registerReceiver(mConnectedReceiver, f);

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.FragmentActivity#onPause()
     */
    @Override
    protected void onPause() {
        LogUtil.d(TAG, "onPause");
        super.onPause();
        // Stop receiving broadcasts..
        unregisterReceiver(mConnectedReceiver);
        // Drops every pending delayed runnable, both the visibility checks and the search
        // info-window opening, so none runs while the screen is paused.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * A screen closed before its first location fix stops asking for one.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLocationListener != null) {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocationListener);
        }
    }

    /**
     * Shows the panel with the slide_out animation when toggle is true and hides it with slide_in
     * when false, but only when mNewTapPanelShowing changes, so repeated calls with the same value
     * do nothing. Hiding sets the panel GONE only when its animation ends, and fill-after holds
     * each animation's end position.
     */
    private void toggleNewTapPanel(boolean toggle) {
        final LinearLayout panel = (LinearLayout) findViewById(R.id.new_tap_panel);
        Animation anim = null;
        if (toggle && !mNewTapPanelShowing) {
            anim = AnimationUtils.loadAnimation(getWindow().getContext(), R.anim.slide_out);
            panel.setVisibility(View.VISIBLE);
            mNewTapPanelShowing = true;
        } else if (!toggle && mNewTapPanelShowing) {
            anim = AnimationUtils.loadAnimation(getWindow().getContext(), R.anim.slide_in);
            anim.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationEnd(Animation arg0) {
                    Log.v(TAG, "Animation End");
                    panel.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationStart(Animation arg0) {
                }
            });
            mNewTapPanelShowing = false;
        }
        if (anim != null) {
            anim.setFillEnabled(true);
            anim.setFillAfter(true);
            panel.startAnimation(anim);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Try to retain whether the map were showing on orientation changes
        outState.putBoolean(MAP_SHOWING_KEY, mMapShowing);
    }

    @Override
    public void onBackPressed() {
        // Moves the whole task to the background first, then lets the default back handling run.
        moveTaskToBack(true);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // The list header's new-tap button opens the form, any ToggleButton is treated as a filter
        // button, and other views are ignored.
        if (view.getId() == R.id.btn_new_tap) {
            goToNewTap();
        } else if (view instanceof ToggleButton) {
            // Handle toggle button
            final ToggleButton button = (ToggleButton) view;
            handleTagButtonClick(button);
        }
    }

    @Override
    public void onScrollEnd(LatLng g) {
    }

    /**
     * Handles the navbar by view id: list and map swap the frames and the button backgrounds,
     * location animates to the user and search opens the system search. Any other id does nothing.
     */
    public void onNavItemSelected(Button button) {

        Drawable listBtnBackground;
        Drawable mapBtnBackground;
        switch (button.getId()) {
            case R.id.list_button:
                listBtnBackground = getResources().getDrawable(
                        R.drawable.list_button_active);
                mapBtnBackground = getResources().getDrawable(R.drawable.map_button_norm);
                listButton.setBackgroundDrawable(listBtnBackground);
                mapButton.setBackgroundDrawable(mapBtnBackground);
                // The location and search buttons act only on the map, so they are hidden while
                // the list shows.
                locButton.setVisibility(View.GONE);
                searchButton.setVisibility(View.GONE);
                showListView();
                break;
            case R.id.map_button:

                listBtnBackground = getResources().getDrawable(
                        R.drawable.list_button_norm);
                mapBtnBackground = getResources().getDrawable(R.drawable.map_button_active);
                listButton.setBackgroundDrawable(listBtnBackground);
                mapButton.setBackgroundDrawable(mapBtnBackground);
                locButton.setVisibility(View.VISIBLE);
                searchButton.setVisibility(View.VISIBLE);
                showMapView();
                break;
            case R.id.location_button:
                goToMyLocation();
                break;
            case R.id.search_button:
                onSearchRequested();
                break;
            default:
                break;
        }

    }

    /**
     * Parses the button's tag as the filter id. A checked button adds the id and an unchecked one
     * removes it, and the markers are then rebuilt. A tag that is not a number throws before
     * mFilterTags changes, and the error is only logged.
     */
    private void handleTagButtonClick(View view) {
        ToggleButton tagButton = (ToggleButton) view;
        try {
            Integer filterId = Integer.parseInt((String) view.getTag());
            if (tagButton.isChecked()) {
                mFilterTags.add(filterId);
            } else {
                // filterId is an Integer, so List.remove(Object) removes the first equal value; an
                // int argument would remove by index instead.
                mFilterTags.remove(filterId);
            }
            Log.v(TAG, "TAGS: " + mFilterTags.toString());
            if (mFilterTags.size() > 0) {
                LogUtil.d(TAG, "LOCK DRAWER");
                mDrawer.lock();
            } else {
                LogUtil.d(TAG, "UNLOCK DRAWER");
                mDrawer.unlock();
            }

            filterStationsForTags();
        } catch (Exception e) {
            LogUtil.e(TAG, "Error finding toggle buttons tick image - you change something?", e);
        }

    }

    /**
     * Removes the unsaved marker from the map and from mMapMarkers and hides the panel, then opens
     * the form with mNewStation's coordinates and the displayed address lines. mNewStation itself
     * is kept, so its coordinates stay those of the last long press.
     */
    private void goToNewTap() {
        if (mNewStationMarker != null) {
            mMapMarkers.remove(mNewStationMarker);
            mNewStationMarker.remove();
            mNewStationMarker = null;
            toggleNewTapPanel(false);
        }
        Intent newTap = new Intent(MainActivity.this, NewStationFormActivity.class);
        newTap.putExtra(IntentData.EXTRA_STATION_LAT, mNewStation.getLatitude());
        newTap.putExtra(IntentData.EXTRA_STATION_LON, mNewStation.getLongitude());
        newTap.putExtra(IntentData.EXTRA_STATION_ADDRESS, newAddress.getText().toString());
        newTap.putExtra(IntentData.EXTRA_STATION_SUBURB, newSuburb.getText().toString());
        startActivity(newTap);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // position counts the header row, and getItemAtPosition maps it to the adapter item; a
        // null result opens nothing.
        if (mAdapter != null && position <= mAdapter.getCount()) {
            StationModel s = (StationModel) mListView.getItemAtPosition(position);
            if (s != null) {
                Log.v("Jordan Test", "onItemClick + gotoStation");
                gotoStationActivity(s);
            }
        }

    }
    
    // Common logic for going to station activity from map and list
    private void gotoStationActivity(StationModel s) {
        // Sends an analytics event, copies the global tag list into the station, and opens
        // StationActivity with the station as JSON, its coordinates and the whole mStations list.
        // If serialising throws IOException, nothing opens and the error is only logged.
        try {
            // Tracking
            String pinLabel = "*Station* Name: " + s.getName() + " Location: " + s.getLocation()
                    + " Description:" + s.getBearingText();
            App application = (App) getApplication();
            Tracker t = application.getTracker(TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder().setCategory("Main View").setAction("Go Pin DetailsView").setLabel(pinLabel)
                    .build());

            if (App.getTags() != null) {
                s.setAllTags(App.getTags());
            }
            String json = mJsonParser.writeFromModel(s);
            Intent stationActivity = new Intent(mAppContext, StationActivity.class);
            stationActivity.putExtra(IntentData.EXTRA_STATION_JSON, json);
            stationActivity.putExtra(IntentData.EXTRA_STATION_LAT, s.getLatitude());
            stationActivity.putExtra(IntentData.EXTRA_STATION_LON, s.getLongitude());
            stationActivity.putParcelableArrayListExtra(IntentData.EXTRA_ALL_STATIONS, mStations);
            Log.v(TAG, "ALL STATIONS: " +  mStations.size());
            startActivity(stationActivity);
        } catch (IOException e) {
            LogUtil.e(TAG, "onItemClick error", e);
        }
    }

    /**
     * Leaving the map discards any unsaved tap: the address texts are cleared, mNewStation is
     * replaced, and its marker is removed from the map and from mMapMarkers before the frames
     * swap.
     */
    private void showListView() {
        mMapShowing = false;
        newAddress.setText("");
        newSuburb.setText("");
        mNewStation = new StationModel();
        if (mNewStationMarker != null) {
            mMapMarkers.remove(mNewStationMarker);
            mNewStationMarker.remove();
            mNewStationMarker = null;
        }
        toggleNewTapPanel(false);
        findViewById(R.id.map_frame).setVisibility(View.GONE);
        findViewById(R.id.list_frame).setVisibility(View.VISIBLE);
    }

    private void showMapView() {
        mMapShowing = true;
        findViewById(R.id.map_frame).setVisibility(View.VISIBLE);
        findViewById(R.id.list_frame).setVisibility(View.GONE);
    }

    /**
     * Blank or whitespace-only queries are ignored; any other query is sent to analytics and
     * searched by SearchTask off the main thread.
     */
    private void doSearch(String query) {
        if (query != null && query.trim().length() > 0) {
            App application = (App) getApplication();
            Tracker t = application.getTracker(TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder().setCategory("Main View").setAction("Search").setLabel(query).build());
            new SearchTask(query).execute();
        }
    }

    /**
     * Draws every cluster icon: the empty annotation image is copied into a mutable bitmap and the
     * cluster's marker count is written centred on it. paint and bounds are reused across calls.
     */
    private class ChooseTapClusterOptionsProvider implements ClusterOptionsProvider {

        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Rect bounds = new Rect();

        @Override
        public ClusterOptions getClusterOptions(List<Marker> markerList) {
            int markers = markerList.size();
            // 14 dp converted to pixels with the system display metrics, so the text keeps the
            // same physical size on every density.
            paint.setTextSize(getPixels(TypedValue.COMPLEX_UNIT_DIP, 14f));

            Bitmap tempBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.empty_annotation);
            // Bitmaps decoded from resources are immutable, and a Canvas needs a mutable bitmap,
            // so the image is copied as ARGB_8888 first.
            Bitmap bitmap = tempBitmap.copy(Bitmap.Config.ARGB_8888, true);
            String s;
            // Counts above 99 are capped to keep the label short: 150 markers show "99+" and 7
            // markers show "7".
            if (markers > 99) {
                s = "99+";
            } else {
                s = String.valueOf(markers);
            }
            paint.getTextBounds(s, 0, s.length(), bounds);
            // The text is centred using its measured bounds. For a 60x60 px icon and 20x10 px text
            // bounds, x = 30 - 10 = 20 and y = 30 + 5 = 35. y is the text baseline.
            float x = bitmap.getWidth() / 2.0f - bounds.width() / 2.0f;
            float y = bitmap.getHeight() / 2.0f + bounds.height() / 2.0f;
            paint.setColor(Color.rgb(8, 183, 255));
            Canvas c = new Canvas(bitmap);
            c.drawText(s, x, y, paint);
            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);
            ClusterOptions options = new ClusterOptions();
            options.icon(icon);
            return options;
        }
    };

    /**
     * Converts a size in the given unit to pixels using the system resources' display metrics,
     * cutting off the fraction; 14 dp at density 2.0 gives 28.
     */
    int getPixels(int unitType, float size) {

        Resources r = Resources.getSystem();
        DisplayMetrics dm = r.getDisplayMetrics();
        return (int) (TypedValue.applyDimension(unitType, size, dm));
    }

    // Great-circle distance in metres between two coordinates
    public static double haversine(double lat1, double lon1, double lat2, double lon2) {
        // Mean Earth radius in metres; multiplying it by the angle c in radians gives the arc
        // length.
        int earthRadius = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        // a is the haversine of the central angle, and c = 2·atan2(√a, √(1−a)) recovers that
        // angle. Two points one degree of latitude apart on the same meridian give c ≈ 0.017453,
        // which is about 111,195 m.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(radLat1) * Math.cos(radLat2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return earthRadius * c;
    }

    public void dbt() {
    }

    /**
     * Sets up the map: UI settings and clustering, the first location and its station fetch, and
     * listeners for long press (placing the new tap), info windows, camera moves (switching
     * clustering and the visibility check), marker clicks and raw touches (discarding the new tap
     * and fetching on finger lift).
     */
    private void createMapView() {
        // Get google maps
        mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getExtendedMap();

        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.setMyLocationEnabled(true);
        
        // Clustering starts on with the custom count icons; the camera listener below switches it
        // off and on depending on zoom.
        ClusteringSettings settings = new ClusteringSettings();
        settings.clusterOptionsProvider(new ChooseTapClusterOptionsProvider());
        mMap.setClustering(settings);
        
        // Find the last known location
        final LocationManager service = (LocationManager) getSystemService(
                Context.LOCATION_SERVICE);
        Criteria accuracy = new Criteria();

        String provider = service.getBestProvider(accuracy, false);
        /*
         * No best resource means either we've been adb shelled onto a device or provider is null,
         * when it runs through the list while mocking gps
         */
        mUserLocation = service.getLastKnownLocation(provider);

        final App mainApplication = (App) getApplication();

        if (mUserLocation == null) {
            // No last known location, so wait for the first fix from gps or network

            LocationListener loclistener = new LocationListener() {
                // Removes itself first, so only the first fix is used. It then stores the
                // location, fetches stations around it and animates the camera there. It is
                // registered with both GPS and network, so whichever provider reports first wins.
                public void onLocationChanged(Location location) {
                    service.removeUpdates(this);
                    mUserLocation = location;
                    String location_log = "Latitude: " + mUserLocation.getLatitude()
                            + " Logitude: " + mUserLocation.getLongitude();
                    Tracker t = mainApplication.getTracker(TrackerName.APP_TRACKER);
                    t.send(new HitBuilders.EventBuilder().setCategory("Main View").setAction("Get UserLocation")
                            .setLabel(location_log).build());
                    loadStationsForPoint(new LatLng(mUserLocation.getLatitude(), mUserLocation
                            .getLongitude()));
                    goToMyLocation();
                }

                public void onProviderDisabled(String provider) {
                    Log.v(TAG, "PROVIDER DISABLED: " + provider);
                }

                public void onProviderEnabled(String provider) {
                    Log.v(TAG, "PROVIDER DISABLED: " + provider);
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                    Log.v(TAG, "PROVIDER: " + provider + " STATUS: " + status);
                }
            };
            // Request a location fix
            service.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, loclistener);
            service.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, loclistener);
            // Kept so onDestroy can stop the updates if no fix arrives before the screen closes.
            mLocationListener = loclistener;
        } else {
            // With a last known location the camera moves there and the station fetch starts at
            // once.
            goToMyLocation();
            loadStationsForPoint(new LatLng(mUserLocation.getLatitude(), mUserLocation
                    .getLongitude()));
        }

        Log.v(TAG, "User location: " + mUserLocation);

        // Places or moves the single unsaved tap. It stores the coordinates in mNewStation and
        // reverse-geocodes them for at most one address, then shows the marker titled with that
        // address. Finally it opens the panel and zooms to the point.
        mMap.setOnMapLongClickListener(new OnMapLongClickListener() {

            @Override
            public void onMapLongClick(LatLng latlng) {
                mNewStation.setLatitude(latlng.latitude);
                mNewStation.setLongitude(latlng.longitude);
                Geocoder geocoder = new Geocoder(getWindow().getContext());
                try {
                    List<Address> results = geocoder.getFromLocation(latlng.latitude,
                            latlng.longitude, 1);
                    // A null or empty result leaves the name and text fields from any earlier
                    // press as they were.
                    Address address = results == null || results.isEmpty() ? null : results.get(0);
                    if (address != null) {
                        mNewStation.setName(address.getAddressLine(0));
                        newAddress.setText(address.getAddressLine(0));
                        newSuburb.setText(address.getAddressLine(1));
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    // The lookup failed, so the last address is not this point's.
                    mNewStation.setName(null);
                    newAddress.setText("");
                    newSuburb.setText("");
                }

                // Created only once and reused; shouldCluster false keeps this marker out of
                // clustering, and addTapMarker records it in mMapMarkers against mNewStation.
                if (mNewStationMarker == null) {
                    mNewStationMarker = addTapMarker(mNewStation, false);
                }
                // The info window is hidden and shown again so it is rebuilt with the new title
                // and position.
                mNewStationMarker.hideInfoWindow();
                mNewStationMarker.setPosition(latlng);
                mNewStationMarker.setTitle(mNewStation.getName());
                mNewStationMarker.showInfoWindow();
                toggleNewTapPanel(true);
                // WHen adding a new tap
                mNewTapPlaced = true;

                CameraUpdate center = CameraUpdateFactory.newLatLngZoom(latlng, AppSettings.DEFAULT_MAP_ZOOM);
                mMap.animateCamera(center);
                // Both outcomes of the camera animation clear mNewTapPlaced, so drags after it
                // ends discard the new tap again.
                mMap.animateCamera(center, new CancelableCallback() {

                    @Override
                    public void onCancel() {
                        mNewTapPlaced = false;
                    }

                    @Override
                    public void onFinish() {
                        mNewTapPlaced = false;
                    }

                });
            }
        });

        final App infoMainApplication = (App) getApplication();
        // getInfoWindow builds the whole balloon and sends an analytics event each time a window
        // opens. It returns null for cluster markers, so the map falls back to getInfoContents,
        // which also returns null, and then to its default window.
        mMap.setInfoWindowAdapter(new InfoWindowAdapter() {

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }

            @Override
            public View getInfoWindow(Marker marker) {
                String pinValue = "Title: " + marker.getTitle();
                Tracker t = infoMainApplication.getTracker(TrackerName.APP_TRACKER);
                t.send(new HitBuilders.EventBuilder().setCategory("Main View").setAction("Tap Pin").setLabel(pinValue)
                        .build());
                LinearLayout myView = (LinearLayout) getLayoutInflater().inflate(
                        R.layout.balloon_overlay, null);
                TextView titleView = (TextView) myView.findViewById(R.id.balloon_item_title);
                titleView.setText(marker.getTitle());
                // The identity check finds the unsaved tap, whose balloon shows the plus icon
                // instead of the disclosure arrow.
                if (marker == mNewStationMarker) {
                    ImageView disc = (ImageView) myView.findViewById(R.id.balloon_disclosure);
                    ImageView plus = (ImageView) myView.findViewById(R.id.balloon_plus);
                    disc.setVisibility(View.GONE);
                    plus.setVisibility(View.VISIBLE);
                }
                if (marker.isCluster()) {
                    myView = null;
                }
                return myView;
            }
        });

        // Turns clustering off when the new zoom is above 16.99, so zoom 17 (used by cluster
        // clicks and search) shows single markers, and back on below that. clusteringEnabled keeps
        // the settings from being reset on every camera move.
        mMap.setBeforeCameraChangeListener(new GoogleMap.BeforeCameraChangeListener() {

            @Override
            public void beforeCameraChange(CameraPosition cameraPosition) {

                if (cameraPosition.zoom > 16.99D) {
                    if (clusteringEnabled) {
                        mMap.setClustering(new ClusteringSettings()
                                .enabled(false)
                                .addMarkersDynamically(true));
                        clusteringEnabled = false;
                    }
                } else {
                    if (!clusteringEnabled) {
                        ClusteringSettings settings = new ClusteringSettings();
                        settings.clusterOptionsProvider(new ChooseTapClusterOptionsProvider());
                        mMap.setClustering(settings);
                        clusteringEnabled = true;
                    }
                }
            }
        });

        mMap.setOnCameraChangeListener(new OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                Log.v(TAG, "Camera change");
                // Each camera change runs a visibility check 100 ms later against the bounds
                // visible at that moment; a newer check cancels any older one still running.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        new MarkersVisibleTask().execute(mMap.getProjection().getVisibleRegion().latLngBounds);
                    }
                }, 100);

            }

        });

        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(Marker marker) {
                // Looks the marker up in mMapMarkers. The unsaved tap's marker opens the new-tap
                // form, and any other marker opens its station.
                StationModel s = mMapMarkers.get(marker);
                if (s == mNewStation) {
                    goToNewTap();
                } else {
                	Log.v("Jordan Test", "setOnInfoWindowClickListener + gotoStation");
                    gotoStationActivity(s);
                }
            }
        });

        mMap.setOnMarkerClickListener(new OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
            	Log.v("Jordan Test", "MarkClickListener");
                boolean consume = false;
                // A cluster tap zooms to 17 on the cluster, which turns clustering off in the
                // listener above, and returns true so the map's own click handling is skipped.
                // Single markers return false and get the default info window.
                if (marker.isCluster()) {
                    Log.v(TAG, "SELECT CLUSTER");
                    CameraUpdate newPos = CameraUpdateFactory.newLatLngZoom(marker.getPosition(),
                            17);
                    mMap.animateCamera(newPos);
                    consume = true;
                }
                return consume;
            }
        });
        // Setup map touch overlay
        MapTouchOverlay mapTouch = (MapTouchOverlay) findViewById(R.id.map_container);
        // A drag while the panel shows, outside a long-press camera animation, discards the
        // unsaved tap. A finger lift fetches stations around the camera target unless the last
        // started fetch is still running.
        mapTouch.setOnMapTouchListener(new MapTouchOverlay.OnMapTouchListener() {

            @Override
            public void onMapTouch(MotionEvent ev) {
                if (ev.getAction() == MotionEvent.ACTION_MOVE
                        && mNewTapPanelShowing && !mNewTapPlaced) {
                    toggleNewTapPanel(false);
                    mMapMarkers.remove(mNewStationMarker);
                    mNewStationMarker.remove();
                    mNewStationMarker = null;
                }
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    // Starts a fetch when none has been started yet or the last one has finished.
                    if (stationsTask == null
                            || (stationsTask != null && stationsTask.getStatus() == AsyncTask.Status.FINISHED)) {
                        loadStationsForPoint(mMap.getCameraPosition().target);
                    }
                }
            }

        });
    }

    /**
     * Converts [latitude, longitude] in degrees to a GeoPoint in microdegrees, cutting off the
     * fraction: [-33.5, 151.25] gives (-33500000, 151250000). An array whose length is not two, or
     * that holds a NaN, gives null.
     */
    public static GeoPoint coordinatesToGeoPoint(double[] coordinates) {
        GeoPoint point = null;
        if (coordinates.length == 2 && !Double.isNaN(coordinates[0])
                && !Double.isNaN(coordinates[1])) {
            final int latitude = (int) (coordinates[0] * 1e6);
            final int longitude = (int) (coordinates[1] * 1e6);
            point = new GeoPoint(latitude, longitude);
        }
        return point;
    }

    /**
     * Animates the camera to the user at the default zoom; with no location yet it only logs an
     * error.
     */
    public void goToMyLocation() {
        if (mUserLocation != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(
                    mUserLocation.getLatitude(), mUserLocation.getLongitude()), AppSettings.DEFAULT_MAP_ZOOM);
            mMap.animateCamera(cameraUpdate);

        } else {
            Log.e(TAG, "goToMyLocation Error - No user location set");
        }
    }

    /**
     * Returns the great-circle distance in kilometres between two microdegree points, using the
     * haversine with asin and a 6371 km radius. The formatted kilometre and metre values are only
     * written to the log.
     */
    public double CalculationByDistance(GeoPoint StartP, GeoPoint EndP) {
        int Radius = 6371;// radius of earth in Km
        double lat1 = StartP.getLatitudeE6() / 1E6;
        double lat2 = EndP.getLatitudeE6() / 1E6;
        double lon1 = StartP.getLongitudeE6() / 1E6;
        double lon2 = EndP.getLongitudeE6() / 1E6;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.asin(Math.sqrt(a));
        double valueResult = Radius * c;
        double km = valueResult / 1;
        DecimalFormat newFormat = new DecimalFormat("####");
        Integer kmInDec = Integer.valueOf(newFormat.format(km));
        double meter = valueResult % 1000;
        int meterInDec = Integer.valueOf(newFormat.format(meter));
        Log.i("Radius Value", "" + valueResult + "   KM  " + kmInDec + " Meter   " + meterInDec);

        return Radius * c;
    }

    /**
     * Fetches the tag list behind a progress dialog. On success it stores the list app-wide with
     * App.setTags and sets mTagsLoaded, so later loadTags calls skip the request. A null list
     * leaves the flag false, and a failure shows the network toast; both allow a later retry.
     */
    class LoadTagsTask extends ApiAsyncTask<List<TagModel>> {

        @Override
        protected void onPreExecute() {
            showProgress(getString(R.string.loading));
        }

        public LoadTagsTask(String serverUrlString, String entityBody, ApiRequestVerb verb,
                Processor<List<TagModel>> processor) {
            super(serverUrlString, entityBody, verb, processor);
        }

        @Override
        protected void onPostExecute(AsyncResult<List<TagModel>> result) {

            if (result.getError() == null) {
                List<TagModel> tagList = result.getResult();
                if (tagList != null) {
                    int tagListLength = tagList.size();

                    LogUtil.d(TAG, "Got tags %s", tagListLength);
                    App.setTags(tagList);
                    for (TagModel t : tagList) {
                        LogUtil.d("TYPE", "Tag Type " + t.getName());
                    }
                    mTagsLoaded = true;
                }

            } else {
                LogUtil.e(TAG, "LoadTagsTask error", result.getError());
                showToast(getString(R.string.error_network));
            }
            dismissProgress();
        }
    }

    /**
     * Does nothing once tags are loaded; when offline it shows only the network error toast and
     * starts no request.
     */
    private void loadTags() {
        if (!mTagsLoaded) {
            if (!NetworkUtils.isOnline(MainActivity.this)) {
                LogUtil.w(TAG, "loadTags offline! skipping");
                showToast(getString(R.string.error_network));
            } else {
                String tagsUrl = ApiRequestBuilder.getTagsUrl();
                ApiListResponseProcessor<List<TagModel>> processor = new ApiListResponseProcessor<List<TagModel>>(
                        new TypeReference<List<TagModel>>() {
                        });
                LoadTagsTask loadTags = new LoadTagsTask(tagsUrl, null, ApiRequestVerb.GET, processor);
                loadTags.execute();
            }
        }
    }

    /**
     * Clears every marker, including the unsaved tap's marker (its panel closes with it), and
     * rebuilds the markers from the full station list under the current filters.
     */
    private void filterStationsForTags() {
        // mMap.clear removes every marker, including the unsaved one, so mMapMarkers and
        // mNewStationMarker are reset too and no dead marker stays recorded.
        mMap.clear();
        mMapMarkers.clear();
        mNewStationMarker = null;
        toggleNewTapPanel(false);
        for (StationModel s : mStations) {
            // With all six filters on, every station gets a marker, including one with no tags,
            // which addTapMarkerIfFiltersMatch would skip.
            if (mFilterTags.size() == 6) {
                addTapMarker(s, true);
            } else {
                addTapMarkerIfFiltersMatch(s);
            }
        }
        // Reruns both "no taps" checks against the rebuilt markers.
        handleMapChanged();
    }

    /**
     * Adds one clustered marker if any of the station's tags is enabled; break stops at the first
     * match. For example, tags [2, 5] with filters [5] add one marker, on tag 5.
     */
    private void addTapMarkerIfFiltersMatch(StationModel station) {
        for (int tag : station.getTags()) {
            if (mFilterTags.contains(tag)) {
                Log.v("Station", "Matching station " + station.getName() + " " + tag);
                addTapMarker(station, true);
                break;
            }
        }
    }

    /**
     * Every marker is added here, so mMapMarkers stays the record from marker to station used by
     * clicks, search and the visibility checks. put takes the synchronized map's own lock, the
     * same one the background loops hold.
     */
    private Marker addTapMarker(StationModel station, boolean shouldCluster) {
        MarkerOptions options = new MarkerOptions();
        options.title(station.getName());
        options.position(new LatLng(station.getLatitude(), station.getLongitude()));
        options.icon(BitmapDescriptorFactory.fromResource(R.drawable.tap_point));
        Marker newMarker = mMap.addMarker(options, shouldCluster);
        mMapMarkers.put(newMarker, station);
        return newMarker;
    }

    class LoadStationsTask extends ApiAsyncTask<ArrayList<StationModel>> {

        public LoadStationsTask(String serverUrlString, String entityBody, ApiRequestVerb verb,
                Processor<ArrayList<StationModel>> processor) {
            super(serverUrlString, entityBody, verb, processor);
        }

        @Override
        protected void onPostExecute(AsyncResult<ArrayList<StationModel>> result) {
            Log.v(TAG, "On Post Execute");
            if (result.getError() == null) {
                ArrayList<StationModel> stations = result.getResult();
                LogUtil.d(TAG, "Got a whole heap of cool data %s", result.getResult().size());
                // Read once before the loop; six enabled filters mean every new station gets a
                // marker.
                boolean allFilters = mFilterTags.size() == 6;
                for (StationModel s : stations) {
                    if (!mStationIds.contains(s.getId())) {
                        mStationIds.add(s.getId());
                        mStations.add(s);
                        if (allFilters) {
                            addTapMarker(s, true);
                        } else {
                            addTapMarkerIfFiltersMatch(s);
                        }
                        mAdapter.add(s);
                    }
                }
                mAdapter.updateLocation(mUserLocation);
                mAdapter.sort(StationListAdapter.SortType.DISTANCE);
                mAdapter.notifyDataSetChanged();
                handleMapChanged();
            } else {
                LogUtil.e(TAG, "LoadStationsTask error", result.getError());
                showToast(getString(R.string.error_network));
            }
        }

    }

    private void loadStationsForPoint(LatLng point) {
        Log.v(TAG, "STARTING NEW TASK");
        // Offline, nothing is fetched and no toast shows; stationsTask keeps its previous task.
        if (NetworkUtils.isOnline(this)) {
            String stationUrl = ApiRequestBuilder.getStationsNearUrl(point.latitude, point.longitude);
            ApiListResponseProcessor<ArrayList<StationModel>> processor = new ApiListResponseProcessor<ArrayList<StationModel>>(
                    new TypeReference<ArrayList<StationModel>>() {
                    });
            Log.v(TAG, "LOADING STATIONS FOR POINT");
            // Kept so the touch handler can tell whether this fetch is still running before
            // starting another.
            stationsTask = (LoadStationsTask) new LoadStationsTask(stationUrl, null,
                    ApiRequestVerb.GET, processor).execute();
        }
    }

    /**
     * Turns fixed keywords into a filter button index from 0 to 5, in the order of the button list
     * in onPostExecute. Any other text is geocoded inside the search box and, if that finds
     * nothing, matched against station names and locations; those cases return -1.
     */
    class SearchTask extends AsyncTask<Void, Void, Integer> {
        private String query;
        private LatLongPoint closestPoint;
        private StationModel closestModel;
        private Marker closestMarker;

        @SuppressLint("DefaultLocale")
        public SearchTask(String query) {
            // Trimmed and lower-cased once, so the keyword comparisons and the contains matching
            // ignore case and surrounding spaces.
            this.query = query.trim().toLowerCase();
        }

        @Override
        protected void onPreExecute() {
            showProgress("Searching for:\n" + query);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Integer filter = -1;
            if (query.equalsIgnoreCase("refill")) {
                filter = 0;
            } else if (query.equalsIgnoreCase("dog") || query.equalsIgnoreCase("dogbowl")) {
                filter = 1;
            } else if (query.equalsIgnoreCase("cafe")) {
                filter = 2;
            } else if (query.equalsIgnoreCase("bbq") || query.equalsIgnoreCase("barbeque")
                    || query.equalsIgnoreCase("barbecue")) {
                filter = 3;
            } else if (query.equalsIgnoreCase("toilet")) {
                filter = 4;
            } else if (query.equalsIgnoreCase("fountain")) {
                filter = 5;
            } else {
                filter = -1;
                closestPoint = searchLocation();
                if (closestPoint == null) {
                    searchClosestStation();
                }
            }
            return filter;
        }

        @SuppressLint("DefaultLocale")
        protected void searchClosestStation() {
            float shortestDist = Float.MAX_VALUE;
            synchronized (mMapMarkers) {
                Set<Marker> keys = mMapMarkers.keySet();
                for (Marker key : keys) {
                    StationModel s = mMapMarkers.get(key);
                    // The unsaved tap is no station to find.
                    if (s == mNewStation) {
                        continue;
                    }
                    String location = s.getLocation().toLowerCase();
                    String name = s.getName().toLowerCase();
                    if (name.contains(query) || location.contains(query)) {
                        float distance = s.getDistanceMeters();
                        if (distance <= shortestDist) {
                            shortestDist = distance;
                            closestModel = s;
                            closestMarker = key;
                        }
                    }
                }
            }
        }

        /**
         * Asks the Geocoder for one address inside the box and returns its coordinates. It returns
         * null when nothing is found or the lookup throws IOException.
         */
        protected LatLongPoint searchLocation() {
            try {
                LogUtil.d(TAG, "SearchTask search for %s", query);
                List<Address> addresses = mGeocoder.getFromLocationName(
                        query, 1, LOWER_LEFT_LAT, LOWER_LEFT_LON, UPPER_RIGHT_LAT, UPPER_RIGHT_LON);
                if (addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);
                    if (address != null) {
                        LogUtil.d(TAG, "SearchTask go to location");
                        return new LatLongPoint(address.getLatitude(), address
                                .getLongitude());
                    }
                }
            } catch (IOException e) {
                LogUtil.e(TAG, "SearchTask error in geocoder search", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer filter) {
            dismissProgress();
            if (filter != null) {
                showMapView();
                ArrayList<ToggleButton> toggleButtons = new ArrayList<ToggleButton>();
                toggleButtons.add((ToggleButton) findViewById(R.id.filter_refill));
                toggleButtons.add((ToggleButton) findViewById(R.id.filter_dogbowl));
                toggleButtons.add((ToggleButton) findViewById(R.id.filter_cafe));
                toggleButtons.add((ToggleButton) findViewById(R.id.filter_bbq));
                toggleButtons.add((ToggleButton) findViewById(R.id.filter_toilet));
                toggleButtons.add((ToggleButton) findViewById(R.id.filter_fountain));
                if (filter == -1) {
                    for (int i = 0; i < toggleButtons.size(); i++) {
                        ToggleButton toggleButton = toggleButtons.get(i);
                        toggleButton.setChecked(true);
                    }
                    // Restores every tag, so the rebuild shows all stations and the matched
                    // station has a marker again.
                    mFilterTags.clear();
                    mFilterTags.addAll(availableTags);
                    filterStationsForTags();
                    if (closestPoint != null) {
                        LatLng point = new LatLng(closestPoint.getLatitude(), closestPoint
                                .getLongitude());
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(point, 17f);
                        mMap.animateCamera(cameraUpdate);

                    } else if (closestModel != null && closestMarker != null) {
                        LatLng point = new LatLng(closestModel.getLatitude(), closestModel
                                .getLongitude());
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(point, 17f);
                        // Moves instantly, unlike the geocoded case, before the station's marker
                        // is opened.
                        mMap.moveCamera(cameraUpdate);
                        // The rebuild above gave the station a new marker.
                        for (Map.Entry<Marker, StationModel> entry : mMapMarkers.entrySet()) {
                            if (entry.getValue() == closestModel) {
                                closestMarker = entry.getKey();
                            }
                        }
                        // Opens the info window 200 ms later on the handler; onPause drops this if
                        // the screen pauses first.
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                closestMarker.showInfoWindow();
                            }

                        }, 200);

                    } else {
                        showToast(getString(R.string.error_address_not_found));
                    }

                } else {
                    // setChecked(i == filter) leaves one button checked, and its tag string
                    // becomes the only filter id. For example, "dog" gives index 1, the dogbowl
                    // button. setChecked does not fire the click listener, so handleTagButtonClick
                    // does not run here.
                    mFilterTags.clear();
                    for (int i = 0; i < toggleButtons.size(); i++) {
                        ToggleButton toggleButton = toggleButtons.get(i);
                        toggleButton.setChecked(i == filter);
                        if (toggleButton.isChecked()) {
                            Integer filterId = Integer.parseInt((String) toggleButton.getTag());
                            mFilterTags.add(filterId);
                        }
                    }
                    filterStationsForTags();
                }
            } else {
                showToast(getString(R.string.error_address_not_found));
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled search still closes the progress dialog it opened in onPreExecute.
            dismissProgress();
        }
    }

    /**
     * Starts both "no taps" checks, against the visible bounds and the user location; each new
     * check cancels its predecessor.
     */
    private void handleMapChanged() {
        new MarkersVisibleTask().execute(mMap.getProjection().getVisibleRegion().latLngBounds);
        new MarkersNearUserTask().execute(mUserLocation);

    }

    /**
     * Reports whether any recorded marker lies inside the given bounds. true hides the "no taps in
     * view" view, while false (also given for missing bounds) shows it.
     */
    class MarkersVisibleTask extends AsyncTask<LatLngBounds, Void, Boolean> {

        @Override
        protected synchronized void onPreExecute() {
            // Only the newest check may update the view, so the one still running is cancelled
            // first.
            if (markersVisibleTask != null) {
                markersVisibleTask.cancel(true);
            }
            markersVisibleTask = this;
        }

        @Override
        protected Boolean doInBackground(LatLngBounds... params) {
            if (params == null || params.length == 0) {
                return false;
            }

            LatLngBounds mapBounds = params[0];
            if (mapBounds == null) {
                return false;
            }

            boolean checkMarkers = true;
            if (checkMarkers) {
                // Holds the synchronized map's lock while iterating its key set; a cancelled task
                // stops early with null, which never reaches onPostExecute.
                synchronized (mMapMarkers) {
                    for (Marker m : mMapMarkers.keySet()) {
                        if (isCancelled()) {
                            return null;
                        }

                        if (mapBounds.contains(m.getPosition())) {
                            return true;
                        }
                    }
                }
            } else {
                synchronized (mStations) {
                    List<StationModel> stations = new ArrayList<StationModel>(mStations);
                    for (StationModel s : stations) {
                        if (isCancelled()) {
                            return null;
                        }

                        LatLng p = new LatLng(s.getLatitude(), s.getLongitude());
                        if (mapBounds.contains(p)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean visible) {
            if (visible != null && visible) {
                noTapsInViewView.setVisibility(View.GONE);
            } else {
                noTapsInViewView.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Reports whether any recorded marker lies within 2000 m of the user. A missing location gives
     * false, which shows the "no taps near user" view; a marker 1500 m away gives true and hides
     * it.
     */
    class MarkersNearUserTask extends AsyncTask<Location, Void, Boolean> {

        @Override
        protected synchronized void onPreExecute() {
            if (markersNearUserTask != null) {
                markersNearUserTask.cancel(true);
            }
            markersNearUserTask = this;
        }

        @Override
        protected Boolean doInBackground(Location... params) {
            if (params == null || params.length == 0) {
                return false;
            }

            Location userLoc = params[0];
            if (userLoc == null) {
                return false;
            }

            boolean checkMarkers = true;
            if (checkMarkers) {
                synchronized (mMapMarkers) {
                    for (Marker m : mMapMarkers.keySet()) {
                        if (isCancelled()) {
                            return null;
                        }

                        // A provider-less Location used only to hold the marker's coordinates for
                        // distanceTo.
                        Location markerLoc = new Location("");
                        LatLng markerLatLng = m.getPosition();
                        markerLoc.setLatitude(markerLatLng.latitude);
                        markerLoc.setLongitude(markerLatLng.longitude);
                        if (userLoc.distanceTo(markerLoc) <= MIN_MARKER_DISTANCE_FROM_LOC) {
                            return true;
                        }
                    }
                }
            } else {
                synchronized (mStations) {
                    List<StationModel> stations = new ArrayList<StationModel>(mStations);
                    for (StationModel s : stations) {
                        if (isCancelled()) {
                            return null;
                        }

                        if (s.getDistanceMeters() <= MIN_MARKER_DISTANCE_FROM_LOC) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean nearby) {
            if (nearby != null && nearby) {
                noTapsNearUserView.setVisibility(View.GONE);
            } else {
                noTapsNearUserView.setVisibility(View.VISIBLE);
            }
        }

    }
    
    /**
     * Shows the server's latest notification once per date. The display date is parsed as
     * yyyy-MM-dd HH:mm:ss in the default locale and compared with the date last shown, kept in the
     * app's private preferences. A later date, or no stored date, shows the dialog and stores the
     * new string. An equal or earlier date shows nothing, and so does a date that fails to parse,
     * new or stored.
     */
    class NotificationTask extends ApiAsyncTask<NotificationModel> {
        private final String LAST_NOTIFY_KEY = "last_notify";
        public NotificationTask(String serverUrlString, String entityBody,
				ApiRequestVerb verb,
				Processor<NotificationModel> processor) {
			super(serverUrlString, entityBody, verb, processor);
		}
        
        @Override
        protected void onPostExecute(AsyncResult<NotificationModel> result) {

            if (result.getError() == null) {
                String notifyDateString = result.getResult().getDisplayDate();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date notifyDate = null;
                try {
					notifyDate = formatter.parse(notifyDateString);
                } catch (ParseException e) {
					e.printStackTrace();
					Log.e(TAG, e.getMessage());
				}
                if(notifyDate != null) {
                    SharedPreferences prefs = getSharedPreferences("ChooseTap", MODE_PRIVATE);
                    String lastNotifyString = prefs.getString(LAST_NOTIFY_KEY, null);
                    Log.v(TAG, "Last notify string: " + lastNotifyString);
                    if(lastNotifyString != null) {
                        try {
                            Date lastNotifyDate = formatter.parse(lastNotifyString);
                            if(notifyDate.after(lastNotifyDate)) {
                                displayNotification(result.getResult());
                                saveNotificationDate(notifyDateString);
                            }
                        } catch (ParseException e) {
                            Log.e(TAG, e.getMessage());
                        }
                    } else {
                        displayNotification(result.getResult());
                        saveNotificationDate(notifyDateString);
                    }
                }
                
            } else {
                LogUtil.e(TAG, "LoadTagsTask error", result.getError());
                showToast(getString(R.string.error_network));
            }
        }

        /**
         * Stores the shown notification's date string; commit writes it before returning, so the
         * next check in the same process already sees it.
         */
        private void saveNotificationDate(String dateString) {
             SharedPreferences settings = getSharedPreferences("ChooseTap", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(LAST_NOTIFY_KEY, dateString);
                // Commit the edits!
                editor.commit();
        }

        /**
         * Shows the notification's title and description in a NotificationDialog built on the
         * window's context.
         */
        private void displayNotification(NotificationModel notify) {
            // Show dialog
            String title = notify.getTitle();
            String description = notify.getDescription();
            NotificationDialog dialog = new NotificationDialog(MainActivity.this.getWindow().getContext());
            dialog.setTitle(title);
            dialog.setDesc(description);
            dialog.show();
        }
    }
}
