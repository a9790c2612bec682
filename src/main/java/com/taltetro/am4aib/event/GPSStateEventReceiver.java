/*
 * On each broadcast, reads whether the GPS and network location providers are enabled and posts a
 * GPSStateEvent to the default EventBus: true if either provider is on, false only when both are
 * off.
 */
package com.taltetro.am4aib.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import org.greenrobot.eventbus.EventBus;

public class GPSStateEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        // Each provider is queried in its own try so a failure on one still lets the other be
        // read; any exception, including one from a missing location service, leaves that flag
        // false.
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
        if (!gpsEnabled && !networkEnabled) {
            // everything is off
            EventBus.getDefault().post(new GPSStateEvent(false));
        } else {
            // one of them is on
            EventBus.getDefault().post(new GPSStateEvent(true));
        }
    }
}
