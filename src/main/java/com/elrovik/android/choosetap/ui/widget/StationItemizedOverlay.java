/*
 * Keeps the markers of a balloon overlay in its own list, which ItemizedOverlay reads through size
 * and createItem. Each change to the list resets the focused index and calls populate so the
 * overlay rebuilds its items from that list. Balloon taps go to an optional listener that replaces
 * the superclass handling, and drawing always skips shadows.
 */
package com.elrovik.android.choosetap.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class StationItemizedOverlay extends BalloonItemizedOverlay<OverlayItem> {
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

	private Context mContext;
	private OnBalloonTapListener mOnBalloonTapListener;
	
	public StationItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        // boundCenterBottom anchors each marker's bottom centre on its geographic point.
        super(boundCenterBottom(defaultMarker), mapView);

        setBalloonBottomOffset(defaultMarker.getIntrinsicHeight());

        setShowClose(false);
        setShowDisclosure(true);
        // Populating the still-empty list gives the overlay a consistent zero-item state before
        // any add.
        populate();
	}

    public void setOnBalloonTapListener(OnBalloonTapListener onTapListener) {
        mOnBalloonTapListener = onTapListener;
    }

    public void addOverlay(OverlayItem overlay) {
	    mOverlays.add(overlay);
            // Focus is cleared before repopulating so a focused index cannot point at a shifted or
            // removed item.
            setLastFocusedIndex(-1);
	    populate();
	}

    @SuppressWarnings("UnusedDeclaration")
    public void removeOverlayItem(OverlayItem overlayItem) {
	    // An item not in the list leaves it unchanged, yet focus is still reset and the overlay
	    // repopulated.
	    mOverlays.remove(overlayItem);
            setLastFocusedIndex(-1);
	    populate();
    }

	@Override
	protected OverlayItem createItem(int i) {
	  return mOverlays.get(i);
	}
	
	public void clear() {
		mOverlays.clear();
                setLastFocusedIndex(-1);
		populate();
	}
	
	@Override
	public int size() {
		return mOverlays.size();
	}

    @SuppressWarnings("UnusedDeclaration")
    public OverlayItem addOverlayItem(GeoPoint geoPoint, String title, String description) {
        OverlayItem overlayItem = new OverlayItem(geoPoint, title, description);
        addOverlay(overlayItem);

        return overlayItem;
    }

    @Override 
    protected boolean onBalloonTap(int index, OverlayItem overlayItem) {
        Log.v("Sam Test", "StationItemized::onBalloonTap");
        return mOnBalloonTapListener != null ? mOnBalloonTapListener.onTap(index, overlayItem) :
                                               super.onBalloonTap(index, overlayItem);
    }

    @Override
    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
        // no shadow drawn
        return super.draw(canvas, mapView, false, when);
    }
}
