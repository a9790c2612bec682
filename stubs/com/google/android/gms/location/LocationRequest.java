// Stand-in for Google Play services' LocationRequest (play-services-location does not run here): takes the settings
// the app sets; the stand-in client hands over every fix the device reports, so they are not kept.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    public LocationRequest() {
    }

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
