// Stand-in for the Google Maps v2 renderer (not available off-device): camera and viewport held in memory, nothing drawn.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Camera moves take effect at once. The viewport is the size of the view showing the map, or
 * DEFAULT_WIDTH x DEFAULT_HEIGHT while that view has not been laid out.
 */
public class GoogleMap {

    public static final int DEFAULT_WIDTH = 480;
    public static final int DEFAULT_HEIGHT = 800;

    private final UiSettings uiSettings = new UiSettings();
    private volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private volatile int width = DEFAULT_WIDTH;
    private volatile int height = DEFAULT_HEIGHT;

    /** Sizes in px; a zero or negative size (a view not yet laid out) falls back to the default. */
    public void setViewportSize(int width, int height) {
        this.width = width > 0 ? width : DEFAULT_WIDTH;
        this.height = height > 0 ? height : DEFAULT_HEIGHT;
    }

    public Projection getProjection() {
        return new Projection(camera, width, height);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }
}
