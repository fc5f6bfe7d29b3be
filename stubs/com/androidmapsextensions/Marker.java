// Stand-in for the Android Maps Extensions layer (not available off-device): a marker or cluster held in memory.
package com.androidmapsextensions;


import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;
import java.util.List;

/**
 * A plain marker comes from GoogleMap.addMarker. A cluster marker is made by the map for a group
 * of nearby clusterable markers: its position is the mean of theirs and it cannot be moved.
 */
public class Marker {

    private final GoogleMap map;
    private final boolean clusterable;
    private final List<Marker> members;
    private final BitmapDescriptor icon;
    private volatile LatLng position;
    private volatile String title;

    Marker(GoogleMap map, MarkerOptions options, boolean clusterable) {
        this.map = map;
        this.clusterable = clusterable;
        this.members = null;
        this.icon = options.getIcon();
        this.position = options.getPosition();
        this.title = options.getTitle();
    }

    Marker(GoogleMap map, List<Marker> members, BitmapDescriptor icon) {
        this.map = map;
        this.clusterable = false;
        this.members = Collections.unmodifiableList(members);
        this.icon = icon;
    }

    public LatLng getPosition() {
        if (members == null) {
            return position;
        }
        double latitude = 0;
        double longitude = 0;
        for (Marker m : members) {
            latitude += m.getPosition().latitude;
            longitude += m.getPosition().longitude;
        }
        return new LatLng(latitude / members.size(), longitude / members.size());
    }

    public void setPosition(LatLng position) {
        if (members == null) {
            this.position = position;
            map.updateDisplayedMarkers();
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The icon from MarkerOptions.icon, or for a cluster from the ClusterOptionsProvider. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public boolean isCluster() {
        return members != null;
    }

    /** The markers a cluster stands for; empty for a plain marker. */
    public List<Marker> getMarkers() {
        return members == null ? Collections.<Marker>emptyList() : members;
    }

    boolean isClusterable() {
        return clusterable;
    }

    public void remove() {
        map.removeMarker(this);
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        if (isInfoWindowShown()) {
            map.hideInfoWindow();
        }
    }

    public boolean isInfoWindowShown() {
        return map.getInfoWindowMarker() == this;
    }


    @Override
    public String toString() {
        return (isCluster() ? "Cluster" + members.size() : "Marker") + "{" + title + " " + getPosition() + "}";
    }
}
