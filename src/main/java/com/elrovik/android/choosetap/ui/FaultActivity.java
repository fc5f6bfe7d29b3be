/*
 * Screen for reporting a problem with one station. It reads the station's id, coordinates, address
 * and suburb from the launching intent and shows them beside a map marker, then collects a name,
 * an email, a required message and an optional photo. A photo comes from either the gallery
 * picker, which returns its Uri through onActivityResult, or the camera, where the Uri of a new
 * timestamped file is chosen before launch. Both paths store it in the shared mPhotoFileUri.
 * doSend turns that Uri into a file path and passes all fields to PostFaultTask, which posts a
 * multipart request off the main thread and then either finishes the screen or shows an error
 * toast.
 */
package com.elrovik.android.choosetap.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.UiSettings;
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
import com.elrovik.android.choosetap.ui.widget.MapTouchOverlay.OnMapTouchListener;
import com.selrotix.lib.net.HttpRequestExecutor;
import com.selrotix.lib.net.HttpStatusException;
import com.selrotix.lib.util.AsyncResult;
import com.selrotix.lib.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Suppresses lint's newer-API warnings for the whole class, such as the one for getActionBar in
 * onCreate.
 */
@SuppressLint("NewApi")
public class FaultActivity extends BaseMapActivity implements OnClickListener {
    public static final String TAG = LogUtil.makeLogTag("FaultActivity");

    /**
     * Request codes only have to differ from each other, so onActivityResult can tell which picker
     * returned.
     */
    private static final int GALLERY_CHOOSE_IMAGE_ACTIVITY_REQUEST_CODE = 122;
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 121;
    /**
     * Static, so every instance of this activity in the process shares one value. It is reset to
     * null at the start of each gallery or camera request, so an older choice never carries over
     * into a new one.
     */
    private static Uri mPhotoFileUri;

    private TextView stationAddress;
    private TextView stationSuburb;
    /**
     * Built from the intent extras and used by setupMap for both the marker and the camera
     * position.
     */
    private LatLng latlng;
    private EditText mTxtName;
    private EditText mTxtEmail;
    private EditText mTxtMessage;
    private GoogleMap map;

    /**
     * Defaults to 0 when the extra is absent, and that value is still sent as stationId.
     */
    private int mStationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard closed when the screen opens, even though the form holds text
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.fault_activity);

        Intent intent = this.getIntent();

        // Missing extras fall back to 0, so a station with no position shows its marker at
        // latitude 0, longitude 0.
        mStationId = intent.getIntExtra(IntentData.EXTRA_STATION_ID, 0);
        double lat = intent.getDoubleExtra(IntentData.EXTRA_STATION_LAT, 0);
        double lng = intent.getDoubleExtra(IntentData.EXTRA_STATION_LON, 0);

        this.latlng = new LatLng(lat, lng);

        stationAddress = (TextView) findViewById(R.id.tap_name);
        stationSuburb = (TextView) findViewById(R.id.tap_address);

        stationAddress.setText(intent.getStringExtra(IntentData.EXTRA_STATION_ADDRESS));
        stationSuburb.setText(intent.getStringExtra(IntentData.EXTRA_STATION_SUBURB));

        mTxtName = (EditText) findViewById(R.id.txt_name);
        mTxtEmail = (EditText) findViewById(R.id.txt_email);
        mTxtMessage = (EditText) findViewById(R.id.txt_message);

        // Replaces the stock action bar contents with a custom navbar that carries the back and
        // submit buttons. Title, logo and home icon are turned off so that only the custom view
        // shows.
        ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(R.layout.navbar_fault);
        View navView = actionBar.getCustomView();

        Button backButton = (Button) navView.findViewById(R.id.back_button);
        Button submitButton = (Button) navView.findViewById(R.id.submit_button);
        Button bottomSubmitButton = (Button) findViewById(R.id.bottom_submit_button);

        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                back();
            };
        });


        // One listener is shared by the navbar submit button and the bottom submit button, so both
        // buttons send the report the same way.
        View.OnClickListener l = new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                doSend();
            };
        };

        submitButton.setOnClickListener(l);
        bottomSubmitButton.setOnClickListener(l);

        Button imageButton = (Button) findViewById(R.id.image_button);
        Button captureButton = (Button) findViewById(R.id.capture_button);
        Button closeImageButton = (Button) findViewById(R.id.close_image);
        Button openImageButton = (Button) findViewById(R.id.picture_btn);

        imageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleShowGallery();
            }
        });

        captureButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleTakePhoto();
            }
        });

        openImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fades from alpha 0 to 1 over 500 ms. The panel is made visible first so the fade
                // can be seen.
                Animation a = new AlphaAnimation(0.00f, 1.00f);
                a.setInterpolator(new DecelerateInterpolator());
                a.setDuration(500);
                LinearLayout photoPanel = (LinearLayout) findViewById(R.id.photo_panel);
                photoPanel.setVisibility(View.VISIBLE);
                photoPanel.startAnimation(a);

            }
        });
        closeImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fades from alpha 1 to 0 over 500 ms. Fill-after keeps the final alpha of 0 in
                // place until onAnimationEnd sets the panel to GONE, so the panel does not flash
                // back to full opacity in between.
                Animation a = new AlphaAnimation(1.00f, 0.00f);
                final LinearLayout photoPanel = (LinearLayout) findViewById(R.id.photo_panel);
                a.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        LinearLayout photoPanel = (LinearLayout) findViewById(R.id.photo_panel);
                        photoPanel.setVisibility(View.GONE);
                    }
                });
                a.setInterpolator(new DecelerateInterpolator());
                a.setDuration(500);
                a.setFillAfter(true);
                a.setFillEnabled(true);
                photoPanel.startAnimation(a);
            }
        });

        // Must run after setContentView and after latlng is set, because it looks up the map
        // fragment and places the marker at latlng.
        setupMap();
    }

    public void setupMap(){
        // The extended map from the fragment supplies both the addMarker and animateCamera calls
        // used below.
        map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getExtendedMap();
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);

        // The overlay wraps the map and reports raw touch events. Those events are used to stop
        // the outer scroll view from taking over a map drag.
        MapTouchOverlay overlay = (MapTouchOverlay) findViewById(R.id.map_container);
        overlay.setOnMapTouchListener(new OnMapTouchListener() {
            @Override
            public void onMapTouch(MotionEvent ev) {
                // Lock the page scroll while the map is being dragged
                LockableScrollView scroll = (LockableScrollView) findViewById(R.id.scroll_view);
                // ACTION_DOWN locks scrolling and ACTION_UP unlocks it. Any other action, such as
                // a move, leaves the current state as it is.
                if(ev.getAction() == MotionEvent.ACTION_DOWN)
                    scroll.setScrollingEnabled(false);
                else if(ev.getAction() == MotionEvent.ACTION_UP)
                    scroll.setScrollingEnabled(true);
            }
        });

        MarkerOptions mo = new MarkerOptions();
        mo.position(latlng);
        mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.tap_point));
        map.addMarker(mo, false);

        // The camera centre is 0.001 degrees north of the station, so the marker sits a little
        // below the middle of the map. For example, a latitude of -37.8100 gives a centre at
        // -37.8090.
        LatLng offset = new LatLng(latlng.latitude + 0.001,
                latlng.longitude);
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(offset, AppSettings.DEFAULT_MAP_ZOOM);
        map.animateCamera(update);
    }

    /**
     * Invoked by the navbar back button and simply closes this screen.
     */
    public void back(){
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the gallery path needs handling here. The camera's target Uri was already stored by
        // handleTakePhoto before the camera app started.
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
        } else if (requestCode == GALLERY_CHOOSE_IMAGE_ACTIVITY_REQUEST_CODE) {

            if (resultCode == RESULT_OK) {
                try {

                    // Any exception while reading the result, such as a null data intent, is
                    // caught and logged, and mPhotoFileUri then stays null.
                    mPhotoFileUri = data.getData();


                } catch (Exception e) {
                    LogUtil.e(TAG, "Error handling activity result", e);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    // ///////////
    // CAMERA / GALLERY
    // ///////////
    private void handleShowGallery() {
        // Cleared first so that a cancelled pick leaves no photo attached.
        mPhotoFileUri = null;
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, GALLERY_CHOOSE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    private void handleTakePhoto() {
        mPhotoFileUri = null;
        // Checks for a camera feature before building the intent. Devices without one only get the
        // no-camera toast.
        boolean hasCamera = getApplicationContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA);
        if (hasCamera) {
            // Create intent to capture an image
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // The camera app writes the full-size image to this Uri through EXTRA_OUTPUT. If the
            // user cancels, the Uri stays set but no file exists, and doSend's existence check
            // then drops the photo.
            mPhotoFileUri = getOutputMediaFileUri(); // create a file to save the image
            // A null Uri means the storage directory could not be created, so the camera app is
            // not started.
            if (mPhotoFileUri != null) {
                // set the image file name
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoFileUri);
                // Start the image capture intent to take photo
                startActivityForResult(takePictureIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
            }


        } else {
            showNoCameraMessage();
        }

    }

    /**
     * Called from handleTakePhoto when the device reports no camera feature.
     */
    private void showNoCameraMessage() {
        showToast(getString(R.string.no_camera));
    }

    /**
     * Returns a file Uri for a new photo path, or null when getOutputMediaFile fails.
     */
    private Uri getOutputMediaFileUri() {

        File photoFile = getOutputMediaFile();
        if (photoFile != null)
            return Uri.fromFile(getOutputMediaFile());

        return null;
    }

    private File getOutputMediaFile() {

        File photoFile = null;
        // The folder is named after the app-name string and sits inside the shared public Pictures
        // directory.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                getString(R.string.app_name));

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            // If the folder cannot be created, a toast is shown and null is returned, and the
            // caller then skips the camera launch.
            if (!mediaStorageDir.mkdirs()) {
                LogUtil.w(TAG, "failed to create directory");
                showToast("Internal storage is not available right now.");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The name is FAULT_ followed by a timestamp in the form yyyyMMdd_HHmmss and a .jpg
        // suffix.
        photoFile = new File(mediaStorageDir.getPath() + File.separator + "FAULT_" + timeStamp + ".jpg");

        return photoFile;
    }


    /**
     * Validates the message, resolves an optional photo file, and starts a new upload task.
     */
    private void doSend() {

        String name = mTxtName.getText().toString();
        String email = mTxtEmail.getText().toString();
        String message = mTxtMessage.getText().toString();
        Log.v(TAG, "message length : " + message.length());
        // Rejects an empty message or the literal text "Message"; a toast is shown and nothing is
        // sent.
        if (message.length() == 0 || message.equals("Message")) {
            showToast(getString(R.string.error_fault_description));
            return;
        }
        // A photo that cannot be resolved never blocks the send. The report simply goes out with a
        // null photo file.
        File photoFile = null;
        if (mPhotoFileUri != null) {
            try {
                String path = getPathForUri(mPhotoFileUri);
                photoFile = new File(path);
                // Covers a cancelled camera capture, where the Uri points at a file that was never
                // written.
                if (!photoFile.exists()) {
                    LogUtil.i(TAG, "Photo File doesn't exist %s", path);
                    photoFile = null;
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "Photo File error", e);
                photoFile = null;
            }

        }

        // A fresh task is built for each send, because an AsyncTask instance can only be executed
        // once.
        new PostFaultTask(mStationId, name, email, message, photoFile).execute();

    }

    /**
     * For content Uris, reads the MediaStore DATA column of the first row to get a filesystem
     * path. Other schemes, such as file, use the Uri's own path. If the query fails, null is
     * returned; new File(null) then throws in doSend, which is caught there and drops the photo.
     */
    private String getPathForUri(Uri uri) {
        String path = null;
        if (uri.getScheme().compareTo("content") == 0) {
            Cursor cursor = null;
            try {

                String[] proj = {MediaStore.Images.Media.DATA};
                cursor = getContentResolver().query(uri, proj, // Which columns to return
                        null, // WHERE clause; which rows to return (all rows)
                        null, // WHERE clause selection arguments (none)
                        null); // Order-by clause
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // Only the first row of the result is read.
                cursor.moveToFirst();
                path = cursor.getString(column_index);
            } catch (Exception e) {
                LogUtil.e(TAG, "getPathForUri error", e);
            } finally {
                // The cursor is closed in finally, so it is released on both success and error.
                if (cursor != null) {
                    cursor.close();
                }
            }

        } else {
            path = uri.getPath();
        }
        return path;
    }

    /**
     * Uploads one report in the background and reports the outcome on the UI thread through an
     * AsyncResult, which carries either the parsed ReportModel or the caught exception.
     */
    class PostFaultTask extends AsyncTask<Void, Void, AsyncResult<ReportModel>> {

        private final String mUri;
        private final String mName;
        private final String mEmail;
        private final String mMessage;
        private final File mImage;
        private final int mStationId;
        private final HttpRequestExecutor<ReportModel> mRequestExecutor;


        public PostFaultTask(int stationId, String name, String email, String message, File image) {
            mStationId = stationId;
            mName = name;
            mEmail = email;
            mMessage = message;
            mImage = image;
            // The endpoint URL and request executor are fixed when the task is built on the UI
            // thread.
            mUri = ApiRequestBuilder.postFaultUrl();
            mRequestExecutor = new HttpRequestExecutor<ReportModel>();
        }


        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground starts.
            showProgress(getString(R.string.sending_fault_report));
        }

        @Override
        protected AsyncResult<ReportModel> doInBackground(Void... params) {
            AsyncResult<ReportModel> result;
            try {
                ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
                // The station id, name, email and message are sent as plain form fields next to
                // the photo part.
                postParams.add(new BasicNameValuePair("stationId", String.valueOf(mStationId)));
                postParams.add(new BasicNameValuePair("name", mName));
                postParams.add(new BasicNameValuePair("email", mEmail));
                postParams.add(new BasicNameValuePair("description", mMessage));

                // The photo goes in a part named "photo", and mImage is null when no photo was
                // resolved.
                ReportModel postResult = mRequestExecutor.executePostMultiPart(new FaultReportProcessor(), mUri,
                        postParams, "photo", mImage);

                result = new AsyncResult<ReportModel>(postResult);
            } catch (IOException e) {

                // IOException and HttpStatusException are wrapped instead of thrown, so
                // onPostExecute can inspect them.
                result = new AsyncResult<ReportModel>(e);

            } catch (HttpStatusException e) {
                result = new AsyncResult<ReportModel>(e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(AsyncResult<ReportModel> result) {
            dismissProgress();
            // Success, or an error whose class is exactly SocketException (compared by class, so
            // subclasses do not match), both show the sent toast and close the screen. Every other
            // error is logged and the form stays open for another try.
            if(result.getError() == null || result.getError().getClass() == SocketException.class){
                showToast(getString(R.string.fault_report_sent));
                finish();
            }
            else{
                LogUtil.e(TAG , "PostFaultTask error result", result.getError());
                showToast(getString(R.string.fault_report_error));
            }
        }

    }
}
