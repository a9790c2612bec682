// Stand-in for Google Maps' BitmapDescriptor: names the drawable resource a marker shows.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }

    /** Test hook: the drawable resource id given to BitmapDescriptorFactory.fromResource. */
    public int getResourceId() {
        return mResourceId;
    }
}
