// Stand-in for Google Maps' CameraUpdate: a camera move; the map stand-in (no renderer) records only its zoom.
package com.google.android.gms.maps;

public final class CameraUpdate {

    private final Float mZoom;

    CameraUpdate(Float zoom) {
        mZoom = zoom;
    }

    /** The zoom level, or null when the move leaves the zoom to the map (bounds). */
    Float getZoom() {
        return mZoom;
    }
}
