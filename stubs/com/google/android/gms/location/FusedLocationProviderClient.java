// Stand-in for Google Play services' FusedLocationProviderClient, built on Android's LocationManager: the fixes the
// device's providers report (on Robolectric: ShadowLocationManager.simulateLocation / setLastKnownLocation) reach
// requestLocationUpdates callbacks and getLastLocation(). Tasks come from the real play-services-tasks.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    /** One registration per callback, process-wide, as with the real location service. */
    private static final Map<LocationCallback, Registration> sRegistrations = new IdentityHashMap<>();

    private final Context mContext;

    FusedLocationProviderClient(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private LocationManager locationManager() {
        return (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The newest last-known fix over the device's providers (by fix time), or null. Fails with
     * the SecurityException the platform throws when location permission is missing.
     */
    public Task<Location> getLastLocation() {
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        try {
            source.setResult(newestKnownLocation(locationManager()));
        } catch (SecurityException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    /**
     * Listens on every provider of the device except the passive one, and hands each fix to the
     * callback as a LocationResult on the given looper (null: the calling thread's looper, else
     * the main looper). Like the fused provider, it first hands over the newest fix the device
     * already knows, if any. Requesting again with the same callback replaces the registration.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        Looper target = looper;
        if (target == null) {
            target = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        }
        removeRegistration(callback);
        LocationManager manager = locationManager();
        final Registration registration = new Registration(manager, callback);
        try {
            for (String provider : manager.getAllProviders()) {
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    manager.requestLocationUpdates(provider, 0L, 0f, registration, target);
                }
            }
            synchronized (sRegistrations) {
                sRegistrations.put(callback, registration);
            }
            final Location known = newestKnownLocation(manager);
            if (known != null) {
                new Handler(target).post(new Runnable() {
                    @Override
                    public void run() {
                        registration.deliver(known);
                    }
                });
            }
            source.setResult(null);
        } catch (SecurityException e) {
            manager.removeUpdates(registration);
            source.setException(e);
        }
        return source.getTask();
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        removeRegistration(callback);
        source.setResult(null);
        return source.getTask();
    }

    private static void removeRegistration(LocationCallback callback) {
        Registration old;
        synchronized (sRegistrations) {
            old = sRegistrations.remove(callback);
        }
        if (old != null) {
            old.mActive = false;
            old.mManager.removeUpdates(old);
        }
    }

    private static Location newestKnownLocation(LocationManager manager) {
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    private static final class Registration implements LocationListener {
        final LocationManager mManager;
        final LocationCallback mCallback;
        volatile boolean mActive = true;

        Registration(LocationManager manager, LocationCallback callback) {
            mManager = manager;
            mCallback = callback;
        }

        void deliver(Location location) {
            if (mActive) {
                mCallback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
