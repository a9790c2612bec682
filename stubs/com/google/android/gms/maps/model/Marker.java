// Stand-in for Google Maps' Marker: a marker kept by the GoogleMap stand-in, with its position and title; remove()
// takes it off that map. Snippet, icon, anchor, visibility and info window only shape the drawing (none here).
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> mMapMarkers;
    private LatLng mPosition;
    private String mTitle;

    /** Made by GoogleMap.addMarker; mapMarkers is that map's live marker list. */
    public Marker(List<Marker> mapMarkers, MarkerOptions options) {
        mMapMarkers = mapMarkers;
        mPosition = options.getPosition();
        mTitle = options.getTitle();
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
    }

    public void setIcon(BitmapDescriptor icon) {
    }

    public void setAnchor(float anchorU, float anchorV) {
    }

    public void setVisible(boolean visible) {
    }

    public void showInfoWindow() {
    }

    public void remove() {
        mMapMarkers.remove(this);
    }
}
