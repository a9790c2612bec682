// Stand-in for Google Maps' PolylineOptions: the points of a line to draw (its colour is not drawn).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

    private final List<LatLng> mPoints = new ArrayList<>();

    public PolylineOptions() {
    }

    public PolylineOptions add(LatLng point) {
        mPoints.add(point);
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }

    List<LatLng> getPoints() {
        return mPoints;
    }
}
