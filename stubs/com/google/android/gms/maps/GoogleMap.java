// Stand-in for Google Maps' GoogleMap (no renderer here): keeps the markers, polylines and camera zoom it is given,
// so screens can be checked through the getters marked "test hook".
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private float mMaxZoomPreference = 21f;
    private Float mCameraZoom;

    GoogleMap() {
    }

    public void setMaxZoomPreference(float maxZoomPreference) {
        mMaxZoomPreference = maxZoomPreference;
    }

    /** Removes every marker and polyline. */
    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(mMarkers, options);
        mMarkers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        mPolylines.add(polyline);
        return polyline;
    }

    /** Takes the move's zoom at once (there is nothing to animate). */
    public void animateCamera(CameraUpdate update) {
        if (update.getZoom() != null) {
            mCameraZoom = Math.min(update.getZoom(), mMaxZoomPreference);
        }
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /** Test hook: the markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(mMarkers));
    }

    /** Test hook: the polylines on the map. */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(mPolylines));
    }

    /** Test hook: the zoom of the last move that set one (capped by the max zoom preference), or null. */
    public Float getCameraZoom() {
        return mCameraZoom;
    }
}
