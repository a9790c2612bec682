// Stand-in for Google Maps' LatLngBounds and its Builder: the box spanning the points included. The map stand-in
// records no camera target, so the box itself is not kept.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    private LatLngBounds() {
    }

    public static final class Builder {
        private boolean mIncluded;

        public Builder() {
        }

        public Builder include(LatLng point) {
            mIncluded = true;
            return this;
        }

        /** Throws IllegalStateException when no point was included, as the real builder does. */
        public LatLngBounds build() {
            if (!mIncluded) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds();
        }
    }
}
