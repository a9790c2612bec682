// Stand-in for Google Play services' LocationCallback: the app subclasses it to receive fixes from FusedLocationProviderClient.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
