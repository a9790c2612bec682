// Stand-in for Google Maps' Marker: a marker kept by the GoogleMap stand-in; remove() takes it off that map, and
// only one marker's info window is open at a time.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> mMapMarkers;
    private LatLng mPosition;
    private String mTitle;
    private String mSnippet;
    private BitmapDescriptor mIcon;
    private float mAnchorU = 0.5f;
    private float mAnchorV = 1f;
    private boolean mVisible = true;
    private boolean mInfoWindowShown;

    /** Made by GoogleMap.addMarker; mapMarkers is that map's live marker list. */
    public Marker(List<Marker> mapMarkers, MarkerOptions options) {
        mMapMarkers = mapMarkers;
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mSnippet = options.getSnippet();
        mIcon = options.getIcon();
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    /** Test hook: the icon last given, or null for the default pin. */
    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void setAnchor(float anchorU, float anchorV) {
        mAnchorU = anchorU;
        mAnchorV = anchorV;
    }

    /** Test hook: the anchor as {u, v}. */
    public float[] getAnchor() {
        return new float[]{mAnchorU, mAnchorV};
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void showInfoWindow() {
        if (!mMapMarkers.contains(this)) {
            return;
        }
        for (Marker other : mMapMarkers) {
            other.mInfoWindowShown = false;
        }
        mInfoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    public void remove() {
        mInfoWindowShown = false;
        mMapMarkers.remove(this);
    }
}
