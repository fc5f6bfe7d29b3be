// Stand-in for the Google Maps v2 model (not available off-device): the part of the world on screen.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    /**
     * Takes only the bounds, unlike Google Maps, which also takes four corner points.
     */
    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
