package com.taltetro.am4aib.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.database.FirebaseDatabase;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.EmpFuelLocation;
import com.taltetro.am4aib.pojo.EmpLocation;
import com.taltetro.am4aib.util.DateUtil;
import com.taltetro.am4aib.util.UtilActions;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Records the signed-in employee's location in the background.
 * <p>
 * Day tracking (started with no action, optionally with "punchInTime" in epoch ms, by
 * UtilActions.startEmployeeLocationService and EmpTrackerActivity): every fix becomes the latest
 * location at EmpLocation/&lt;uid&gt; and AppUser/&lt;uid&gt;/EmpLocation, and a point of the day's
 * track at EmployeeTracks/&lt;uid&gt;/&lt;DateUtil.getYearMonthDay(punch-in day)&gt;. Locations the employee
 * shared from the punch screen (saved locally, marked) are added to the track and then removed
 * locally. AMApp.empLocation always holds the latest fix.
 * <p>
 * Trip recording (action "startTrip" with "tripId", ended by action "stopTrip"): every fix is also
 * kept locally as an EmpFuelLocation of that trip; EmpTripActionDialog adds them up when the trip
 * is stopped.
 * <p>
 * stopService ends both.
 */
public class EmployeeTrackerService extends Service {

    private static final String TAG = "EmployeeTrackerService";
    private static final String CHANNEL_TRACKING = "ch003";
    private static final int NOTIFICATION_ID = 3001;

    private FusedLocationProviderClient mClient;
    private LocationCallback mLocationCallback;
    private boolean mTracking;
    private long mPunchInTime;
    private String mTripId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppUser appUser = AMApp.getAppUser();
        // Nothing is recorded without a signed-in user or the location permission.
        if (appUser == null || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String action = intent != null ? intent.getAction() : null;
        if (StringUtils.equals(action, "startTrip")) {
            mTripId = intent.getStringExtra("tripId");
        } else if (StringUtils.equals(action, "stopTrip")) {
            mTripId = null;
            if (!mTracking) {
                stopSelf();
                return START_NOT_STICKY;
            }
        } else {
            mTracking = true;
            if (intent != null) {
                mPunchInTime = intent.getLongExtra("punchInTime", mPunchInTime);
            }
        }
        startForeground(NOTIFICATION_ID, buildNotification());
        requestLocationUpdates();
        return START_NOT_STICKY;
    }

    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_TRACKING, "Location Tracking",
                    NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_TRACKING)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(StringUtils.isNotEmpty(mTripId) ? "Recording your trip" : "Sharing your location with your employer")
                .setOngoing(true)
                .build();
    }

    /**
     * Updates are requested once per service instance; later starts only change what is recorded.
     */
    private void requestLocationUpdates() {
        if (mClient != null) {
            return;
        }
        mClient = LocationServices.getFusedLocationProviderClient(this);
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Location location = locationResult.getLastLocation();
                if (location != null) {
                    onLocation(location);
                }
            }
        };
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.getMainLooper());
    }

    private void onLocation(Location location) {
        AppUser appUser = AMApp.getAppUser();
        if (appUser == null) {
            return;
        }
        long now = new Date().getTime();
        EmpLocation empLocation = new EmpLocation();
        empLocation.setLatitude(location.getLatitude());
        empLocation.setLongitude(location.getLongitude());
        empLocation.setLastKnownLocationTime(now);
        empLocation.setLastKnownLocation(UtilActions.getAddress(location, this));
        empLocation.setBatteryPercentage(batteryPercentage());
        AMApp.empLocation = empLocation;

        if (StringUtils.isNotEmpty(mTripId)) {
            EmpFuelLocation fuelLocation = new EmpFuelLocation();
            fuelLocation.setTripId(mTripId);
            fuelLocation.setLatitude(location.getLatitude());
            fuelLocation.setLongitude(location.getLongitude());
            fuelLocation.setTime(now);
            try {
                EmpFuelLocation.save(fuelLocation);
            } catch (Exception e) {
                L.m(TAG + " trip point not saved: " + e.getMessage());
            }
        }

        if (mTracking) {
            String uid = appUser.getUid();
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            database.getReference("EmpLocation/" + uid).setValue(empLocation);
            database.getReference("AppUser/" + uid + "/EmpLocation").setValue(empLocation);

            // The track belongs to the day of the punch-in, so a shift past midnight stays one track.
            Calendar trackDay = Calendar.getInstance();
            if (mPunchInTime > 0) {
                trackDay.setTimeInMillis(mPunchInTime);
            }
            String trackPath = "EmployeeTracks/" + uid + "/" + DateUtil.getYearMonthDay(trackDay);
            // Shared (marked) locations saved by the punch screen join the track first.
            List<EmpLocation> sharedLocations = EmpLocation.listAll(EmpLocation.class);
            for (EmpLocation shared : sharedLocations) {
                database.getReference(trackPath).push().setValue(shared);
            }
            if (!sharedLocations.isEmpty()) {
                EmpLocation.deleteAll(EmpLocation.class);
            }
            database.getReference(trackPath).push().setValue(empLocation);
        }
    }

    private float batteryPercentage() {
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return 0;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return 0;
        }
        return level * 100f / scale;
    }

    @Override
    public void onDestroy() {
        if (mClient != null && mLocationCallback != null) {
            mClient.removeLocationUpdates(mLocationCallback);
        }
        super.onDestroy();
    }
}
