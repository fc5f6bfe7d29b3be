/*
 * Extends a Google Maps MapView with three gestures reported to optional listeners: a confirmed
 * single tap, a long press at a map position, and the end of a scroll. Every touch first goes to
 * the long-press tracker, then to a GestureDetector whose double-tap handler zooms in; events the
 * detector does not consume fall through to MapView and then to a delayed check of the camera
 * centre. A Handler made at construction posts the long-press and scroll-end callbacks, so both
 * reach their listeners on the thread that built the view.
 */
package com.elrovik.android.choosetap.ui.widget;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.selrotix.lib.util.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

public class CustomMapView extends MapView implements GestureDetector.OnGestureListener{
	private GestureDetector mGestureDetector;
    private OnScrollEndListener mOnScrollEndListener;
    private Handler mHandler;
    private OnSingleTapListener mSingleTapListener;
    private LatLng mOldMapCenter;

    // longpress data
    static final int LONGPRESS_THRESHOLD = 500;
    /**
     * Starts as an idle Timer so the cancel calls in handleLongpress have a target before the
     * first press.
     */
    private Timer longpressTimer = new Timer();
    /**
     * Map centre at the previous touch event, compared on ACTION_MOVE to tell a pan from a still
     * finger.
     */
    private LatLng lastMapCenter;
    private OnLongPressListener mLongpressListener;
    
    private static final String TAG = LogUtil.makeLogTag("CustomMapView");

    public interface OnScrollEndListener {
    	/**
    	 * Receives the map centre as it stood when scrolling settled, 500 ms after the last centre
    	 * change seen in a touch.
    	 */
    	public void onScrollEnd(LatLng centerMapGeoPoint);
    }
    
    public interface OnLongPressListener {
    	public void onLongPress(MapView view, LatLng longpressLocation);
    }

    public interface OnSingleTapListener {
        /**
         * The returned value becomes onSingleTapConfirmed's result.
         */
        public boolean onSingleTap(MotionEvent e);
    }

    public CustomMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public CustomMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    /**
     * Both constructors call this, so the Handler and detector exist before any touch arrives.
     */
    private void setup() {
        mHandler = new Handler();
        setupGestures();
    }

    private void setupGestures() {
        // This class is the detector's main listener, but its own callbacks all return false or do
        // nothing, so only the double-tap listener can make the detector consume an event.
        mGestureDetector = new GestureDetector(this);
        mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // GestureDetector calls this only after the double-tap timeout passes with no
                // second tap, so a double tap never also fires a single tap.
                return mSingleTapListener != null ? mSingleTapListener.onSingleTap(e) : false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
            	
                Point point = new Point((int) e.getX(), (int) e.getY());
                // Zooms in one level centred on the tapped point. Returning false lets MapView also
                // handle the event.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(getMap().getProjection().fromScreenLocation(point),
                        getMap().getCameraPosition().zoom + 1);
                getMap().animateCamera(cameraUpdate);
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });
    }

    /**
     * A long press fires LONGPRESS_THRESHOLD ms after ACTION_DOWN unless the map centre moves, the
     * finger lifts, the gesture is cancelled or a second pointer appears. The task runs on the
     * Timer thread and hands the press to the UI thread, where the map may be used.
     */
    private void handleLongpress(final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mLongpressListener != null) {
                // A cancelled Timer cannot schedule again, so each press needs a fresh one.
                longpressTimer = new Timer();
                longpressTimer.schedule(new TimerTask() {
                    public void run() {
                        mHandler.post(new Runnable() {
                            public void run() {
                                // Uses the down event's screen position, converted to map
                                // coordinates only when the timer fires.
                                Point point = new Point((int) event.getX(), (int) event.getY());
                                LatLng geoPoint = getMap().getProjection().fromScreenLocation(point);

                                mLongpressListener.onLongPress(CustomMapView.this, geoPoint);
                            }
                        });
                    }
                }, LONGPRESS_THRESHOLD);
                // this is so we can check if center location has changes
                lastMapCenter = getMapCenter();
            }
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Only a change of map centre cancels; a finger that moves without panning the map
            // keeps the press alive.
            if (!getMapCenter().equals(lastMapCenter)) {
                longpressTimer.cancel();
            }
            // this is so we can check if center location has changes
            lastMapCenter = getMapCenter();
        }
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            longpressTimer.cancel();
        }
        // A second finger, as in a pinch, ends the press.
        if (event.getPointerCount() > 1) {
            longpressTimer.cancel();
        }
    }

    public LatLng getMapCenter() {
        return getMap().getCameraPosition().target;
    }
    
    /**
     * When the detector reports the event consumed, MapView gets nothing and the scroll-end check
     * is skipped for that event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	handleLongpress(ev);
		
        boolean result;
        if (mGestureDetector.onTouchEvent(ev)) {
            result = true;
        } else {
        	result = super.onTouchEvent(ev);
        	refreshMapPosition();
        }

        return result;
    }

    public void setOnSingleTapListener(OnSingleTapListener singleTapListener) {
        mSingleTapListener = singleTapListener;
    }
    
    public void setOnScrollEndListener(OnScrollEndListener onScrollEndListener){
    	mOnScrollEndListener = onScrollEndListener;
    }
    
    public void setOnLongPressListener(OnLongPressListener longPressListener) {
    	mLongpressListener = longPressListener;
    }
    
    /**
     * Each new centre cancels any pending report and schedules one 500 ms later, so a drag that
     * moves the centre at 0, 100 and 200 ms reports once, near 700 ms, with the last centre.
     * mOldMapCenter starts null, so the first touch always schedules.
     */
    private void refreshMapPosition(){
        final LatLng currentMapCenter = getMapCenter();
        if(mOldMapCenter == null || !mOldMapCenter.equals(currentMapCenter)){
            mOldMapCenter = currentMapCenter;
            mHandler.removeCallbacks(mRunner);
            mHandler.postDelayed(mRunner, 500);
        }
    }
    
    private final Runnable mRunner = new Runnable() {
        @Override
        public void run() {
            // Reads mOldMapCenter when it runs, which is the last centre stored by
            // refreshMapPosition.
            if(mOnScrollEndListener!= null){
            	mOnScrollEndListener.onScrollEnd(mOldMapCenter);
            }

        }
    };

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {}

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return false;
    }
}
