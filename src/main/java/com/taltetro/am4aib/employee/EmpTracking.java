/*
 * Shows the signed-in user's stored location as a map marker and moves it as the location changes.
 * onCreate asks the map fragment for its map, and onMapReady calls subscribeToUpdates, which
 * attaches a continuing listener on AppUser/<uid>/EmpLocation. Each update goes to setMarker,
 * which creates or moves a marker and fits the camera to all markers. The reference and listener
 * are kept in fields so onDestroy can detach them. The inner TaskGetEmployee loads the matching
 * Employee record into mEmployee.
 */
package com.taltetro.am4aib.employee;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.EmpLocation;
import com.taltetro.am4aib.pojo.Employee;

import java.util.HashMap;

public class EmpTracking extends FragmentActivity implements OnMapReadyCallback {

    private static final String TAG = EmpTracking.class.getSimpleName();

    private GoogleMap mMap;

    /**
     * Markers are keyed by snapshot key. The listener sits on a single node whose key is always
     * "EmpLocation", so this map holds at most one marker.
     */
    private HashMap<String, Marker> mMarkers = new HashMap<>();

    Employee mEmployee;
    AppUser mAppUser;
    // The location listener, removed when the screen goes.
    DatabaseReference mLocationRef;
    ValueEventListener mLocationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_emp_map_tracking);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mLocationRef stays null if the map never became ready or there was no app user, and in
        // that case no listener was attached.
        if (mLocationRef != null) {
            mLocationRef.removeEventListener(mLocationListener);
        }
    }


    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;
        // Caps zoom at level 16. This also limits how far newLatLngBounds zooms in around a single
        // marker, whose bounds are just one point.
        mMap.setMaxZoomPreference(16);
        subscribeToUpdates();
    }

    private void subscribeToUpdates() {
        // This is a continuing listener. Every change at the node calls onDataChange again and
        // moves the marker, until the screen goes. Without a signed-in user there is nothing to show.
        if (AMApp.getAppUser() == null) {
            return;
        }
        DatabaseReference locationRef = FirebaseDatabase.getInstance().getReference("AppUser/" + AMApp.getAppUser().getUid() + "/EmpLocation");
        // The reference is stored before the listener is added so that onDestroy can find both.
        mLocationRef = locationRef;
        mLocationListener = locationRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                EmpLocation location = dataSnapshot.getValue(EmpLocation.class);
                if (location != null) {
                    // The key is the node name "EmpLocation" on every update, so each later update
                    // moves the same marker instead of adding one.
                    String key = dataSnapshot.getKey();
                    setMarker(key, location);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void setMarker(String key, EmpLocation location) {
        // If a marker with this key doesn't already exist in markers hash map, it
        // doesn't yet exist on the map.
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        if (!mMarkers.containsKey(key)) {
            // Create a new marker.
            MarkerOptions markerOptions = new MarkerOptions()
                    .title(key)
                    .position(latLng);
            // Add the new marker to the hash map & map.
            mMarkers.put(key, mMap.addMarker(markerOptions));
        } else {
            // An existing marker is moved to the new position rather than replaced.
            mMarkers.get(key).setPosition(latLng);
        }
        // The bounds cover every marker. With one marker they collapse to that point, and the zoom
        // cap of 16 decides how close the camera gets.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Marker marker : mMarkers.values()) {
            builder.include(marker.getPosition());
        }
        // 300 is the padding in pixels kept between the bounds and the edges of the map.
        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 300));
    }

    public class TaskGetEmployee extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... nothing) {

            mAppUser = AMApp.getAppUser();
            if (mAppUser == null) {
                return null;
            }
            // Unlike the one-time read in ActivityEmpId, this is a continuing listener, so
            // mEmployee is replaced every time the record changes.
            String path = "AppUser/" + mAppUser.getEmployerId() + "/Employees/" + mAppUser.getEmployeeId();
            FirebaseDatabase.getInstance().getReference(path).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // mEmployee becomes null if the node is missing; the id is set only when the
                    // value mapped to an Employee.
                    mEmployee = dataSnapshot.getValue(Employee.class);
                    if (mEmployee != null) {
                        mEmployee.setEmployeeId(dataSnapshot.getKey());
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("Employee Detail", "Error while fetching Data");
                }
            });
            return null;
        }
    }
}
