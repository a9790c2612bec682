// Stand-in for Google Maps' CameraUpdate: a camera move (target and zoom, or bounds and padding) the map stand-in records.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final LatLng mTarget;
    private final LatLngBounds mBounds;
    private final int mPadding;
    private final Float mZoom;

    CameraUpdate(LatLng target, LatLngBounds bounds, int padding, Float zoom) {
        mTarget = target;
        mBounds = bounds;
        mPadding = padding;
        mZoom = zoom;
    }

    /** Test hook: the point to centre on; for a bounds move, the centre of the bounds; null for a zoom-only move. */
    public LatLng getTarget() {
        return mTarget != null ? mTarget : (mBounds != null ? mBounds.getCenter() : null);
    }

    /** Test hook: the bounds to fit, or null. */
    public LatLngBounds getBounds() {
        return mBounds;
    }

    /** Test hook: the padding in px of a bounds move. */
    public int getPadding() {
        return mPadding;
    }

    /** Test hook: the zoom level, or null when the move leaves the zoom to the map (bounds). */
    public Float getZoom() {
        return mZoom;
    }
}
