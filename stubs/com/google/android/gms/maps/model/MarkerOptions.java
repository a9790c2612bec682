// Stand-in for Google Maps' MarkerOptions: where a new marker goes and its title (snippet and icon are not drawn).
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng mPosition;
    private String mTitle;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    LatLng getPosition() {
        return mPosition;
    }

    String getTitle() {
        return mTitle;
    }
}
