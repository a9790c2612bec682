// Stand-in for Google Maps' BitmapDescriptor: a marker icon; nothing is drawn here, so the resource is not kept.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
