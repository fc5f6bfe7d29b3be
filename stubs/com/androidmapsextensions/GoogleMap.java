// Stand-in for the Android Maps Extensions layer (not available off-device): markers, clusters and listeners held in memory over the in-memory v2 map.
package com.androidmapsextensions;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Camera and projection come from a com.google.android.gms.maps.GoogleMap. Nothing is drawn; a
 * run plays the user's gestures with the perform* methods.
 *
 * Clustering (enabled settings with a provider): clusterable markers are taken in the order they
 * were added; each joins the first group whose first marker is within CLUSTER_DISTANCE_PX screen
 * pixels at the current zoom, or starts a new group. A group of 2+ shows as one cluster marker.
 */
public class GoogleMap {

    public static final int CLUSTER_DISTANCE_PX = 100;

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface BeforeCameraChangeListener {
        void beforeCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final com.google.android.gms.maps.GoogleMap map = new com.google.android.gms.maps.GoogleMap();
    private final List<Marker> markers = new ArrayList<Marker>();
    private List<Marker> displayedMarkers = new ArrayList<Marker>();
    private Map<List<Marker>, Marker> clusters = new HashMap<List<Marker>, Marker>();
    private ClusteringSettings clusteringSettings = new ClusteringSettings().enabled(false);
    private boolean myLocationEnabled;
    private Marker infoWindowMarker;
    private View infoWindowView;

    private OnMapClickListener onMapClickListener;
    private OnMapLongClickListener onMapLongClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private BeforeCameraChangeListener beforeCameraChangeListener;
    private OnCameraChangeListener onCameraChangeListener;

    // Markers

    public Marker addMarker(MarkerOptions options, boolean clusterable) {
        Marker marker = new Marker(this, options, clusterable);
        markers.add(marker);
        updateDisplayedMarkers();
        return marker;
    }

    public void clear() {
        markers.clear();
        clusters.clear();
        hideInfoWindow();
        updateDisplayedMarkers();
    }

    /** Every marker added and not removed; cluster markers are not in it. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(markers));
    }

    /** What the map shows: markers not in a cluster, plus one marker per cluster. */
    public List<Marker> getDisplayedMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(displayedMarkers));
    }

    public void setClustering(ClusteringSettings settings) {
        clusteringSettings = settings;
        clusters.clear();
        updateDisplayedMarkers();
    }

    void removeMarker(Marker marker) {
        markers.remove(marker);
        if (infoWindowMarker == marker) {
            hideInfoWindow();
        }
        updateDisplayedMarkers();
    }

    void updateDisplayedMarkers() {
        ClusterOptionsProvider provider = clusteringSettings.getClusterOptionsProvider();
        boolean clustering = clusteringSettings.isEnabled() && provider != null;
        Projection projection = getProjection();
        List<Marker> shown = new ArrayList<Marker>();
        List<List<Marker>> groups = new ArrayList<List<Marker>>();
        List<Point> groupSeeds = new ArrayList<Point>();
        for (Marker marker : markers) {
            if (!clustering || !marker.isClusterable()) {
                shown.add(marker);
                continue;
            }
            Point p = projection.toScreenLocation(marker.getPosition());
            int g = 0;
            while (g < groups.size() && !isNear(groupSeeds.get(g), p)) {
                g++;
            }
            if (g == groups.size()) {
                groups.add(new ArrayList<Marker>());
                groupSeeds.add(p);
            }
            groups.get(g).add(marker);
        }
        // A group with the same members as before keeps its cluster marker and icon.
        Map<List<Marker>, Marker> newClusters = new HashMap<List<Marker>, Marker>();
        for (List<Marker> group : groups) {
            if (group.size() == 1) {
                shown.add(group.get(0));
                continue;
            }
            Marker cluster = clusters.get(group);
            if (cluster == null) {
                ClusterOptions options = provider.getClusterOptions(Collections.unmodifiableList(group));
                cluster = new Marker(this, group, options == null ? null : options.getIcon());
            }
            newClusters.put(group, cluster);
            shown.add(cluster);
        }
        clusters = newClusters;
        displayedMarkers = shown;
        if (infoWindowMarker != null && infoWindowMarker.isCluster() && !shown.contains(infoWindowMarker)) {
            hideInfoWindow();
        }
    }

    private static boolean isNear(Point a, Point b) {
        long dx = a.x - b.x;
        long dy = a.y - b.y;
        return dx * dx + dy * dy < (long) CLUSTER_DISTANCE_PX * CLUSTER_DISTANCE_PX;
    }

    // Info windows: at most one shown, as on a map.

    void showInfoWindow(Marker marker) {
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                view = infoWindowAdapter.getInfoContents(marker);
            }
        }
        infoWindowMarker = marker;
        infoWindowView = view;
    }

    void hideInfoWindow() {
        infoWindowMarker = null;
        infoWindowView = null;
    }

    /** The marker whose info window is shown, or null. */
    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** The view the InfoWindowAdapter gave for the shown info window, or null. */
    public View getInfoWindowView() {
        return infoWindowView;
    }

    // Camera

    public void moveCamera(CameraUpdate update) {
        map.moveCamera(update);
        CameraPosition position = map.getCameraPosition();
        if (beforeCameraChangeListener != null) {
            beforeCameraChangeListener.beforeCameraChange(position);
        }
        updateDisplayedMarkers();
        if (onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(position);
        }
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    /** Moves at once; the callback's onFinish is posted to the main looper. */
    public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
    }

    public CameraPosition getCameraPosition() {
        return map.getCameraPosition();
    }

    public Projection getProjection() {
        return map.getProjection();
    }

    /** Called by SupportMapFragment when its view is laid out. */
    public void setViewportSize(int width, int height) {
        map.setViewportSize(width, height);
    }

    public UiSettings getUiSettings() {
        return map.getUiSettings();
    }

    /**
     * Only stores the flag, which nothing here reads; the real map turns on its my-location layer
     * and button when this is set.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    // Listeners

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setBeforeCameraChangeListener(BeforeCameraChangeListener listener) {
        beforeCameraChangeListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    // Gesture players for a run

    public void performMapLongClick(LatLng point) {
        if (onMapLongClickListener != null) {
            onMapLongClickListener.onMapLongClick(point);
        }
    }

    /** A tap on a marker: when no listener consumes it, the marker's info window is shown. */
    public boolean performMarkerClick(Marker marker) {
        boolean consumed = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
        if (!consumed) {
            // Only the info window opens here; on the real map an unconsumed marker tap also moves
            // the camera to the marker.
            marker.showInfoWindow();
        }
        return consumed;
    }

    public void performInfoWindowClick(Marker marker) {
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }
}
