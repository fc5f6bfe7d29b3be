package com.elrovik.android.choosetap.ui.widget;

import com.google.android.maps.OverlayItem;

/**
 * Set on StationItemizedOverlay, whose onBalloonTap returns this result.
 */
public interface OnBalloonTapListener {
    /**
     * call back for tap
     *
     * @param index       - index of the item tapped
     * @param overlayItem - object of the overlay item
     * @return whether the tap was handled
     */
    public boolean onTap(int index, OverlayItem overlayItem);
}
