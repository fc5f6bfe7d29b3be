// Stand-in for Google Maps v1 (not available off-device): moves a MapView's centre at once.
package com.google.android.maps;

public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    public void setCenter(GeoPoint point) {
        mapView.setMapCenter(point);
    }
}
