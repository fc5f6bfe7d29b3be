/*
 * Adds a balloon to a Google Maps itemized overlay. onTap builds a fresh balloon view for the
 * tapped item, pins it to the item's point on the map view and animates the map there. Only one
 * balloon exists at a time, held in mBalloonView: hideBalloon removes it, and both the close
 * button and each new tap call it. Subclasses override onBalloonTap to react to taps on the
 * balloon itself.
 */
package com.elrovik.android.choosetap.ui.widget;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elrovik.android.choosetap.R;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * Itemized overlay that shows a balloon with the item's title above a tapped item; a tap on the
 * balloon goes to onBalloonTap.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	private final MapView mMapView;
	private View mBalloonView;
	/**
	 * Bottom padding in pixels, 0 by default, applied when the next balloon is built.
	 */
	private int mBalloonBottomOffset;
	/**
	 * Both flags are read only when a balloon is built, so changing them does not affect a balloon
	 * already shown.
	 */
	private boolean mShowClose = true;
	private boolean mShowDisclosure = false;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		mMapView = mapView;
	}

	public void setBalloonBottomOffset(int pixels) {
		mBalloonBottomOffset = pixels;
	}

	public void setShowClose(boolean showClose) {
		mShowClose = showClose;
	}

	public void setShowDisclosure(boolean showDisclosure) {
		mShowDisclosure = showDisclosure;
	}

	/**
	 * Called when the balloon of the item at index is tapped; nothing is done by default.
	 */
	protected boolean onBalloonTap(int index, Item item) {
		return false;
	}

	@Override
	protected boolean onTap(final int index) {
		final Item item = getItem(index);
		hideBalloon();
		// Inflated with no parent; the MapView layout params are supplied when it is added below.
		mBalloonView = LayoutInflater.from(mMapView.getContext()).inflate(R.layout.balloon_overlay, null);
		((TextView) mBalloonView.findViewById(R.id.balloon_item_title)).setText(item.getTitle());
		mBalloonView.findViewById(R.id.balloon_disclosure).setVisibility(mShowDisclosure ? View.VISIBLE : View.GONE);
		View close = mBalloonView.findViewById(R.id.balloon_close);
		close.setVisibility(mShowClose ? View.VISIBLE : View.GONE);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideBalloon();
			}
		});
		// Lifted by the offset so the balloon sits above the marker instead of over it.
		mBalloonView.setPadding(0, 0, 0, mBalloonBottomOffset);
		mBalloonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// index and item are fixed at tap time, and the value onBalloonTap returns is
				// ignored here.
				onBalloonTap(index, item);
			}
		});
		// BOTTOM_CENTER anchors the balloon's bottom middle at the item's geo point, so the
		// balloon moves with the map.
		mMapView.addView(mBalloonView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER));
		mMapView.getController().animateTo(item.getPoint());
		// Returning true marks the tap as handled by this overlay.
		return true;
	}

	public void hideBalloon() {
		if (mBalloonView != null) {
			mMapView.removeView(mBalloonView);
			mBalloonView = null;
		}
	}

}
