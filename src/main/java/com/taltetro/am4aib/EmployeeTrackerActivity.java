/*
 * Shows one employee's movement for one day on a Google Map. onCreate reads the employee id, day,
 * name, punch-out flag and optional distance from the launching intent and requests the map, and
 * onMapReady then picks a mode. For a day with a punch-out, it reads that day's stored track once,
 * drops milestone markers, draws a polyline and marks the first and last points after geocoding
 * them off the main thread. For today without a punch-out, it listens to the employee's current
 * location and re-centres on each update. That listener is kept in fields so that up-navigation
 * and onDestroy can remove it.
 */
package com.taltetro.am4aib;

import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.EmpLocation;
import com.taltetro.am4aib.util.DateUtil;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class EmployeeTrackerActivity extends AppCompatActivity
        implements OnMapReadyCallback {

    private String empName;

    /**
     * This list is filled from the day's track and then sorted in place before the polyline is
     * built. playEmployeeTrack walks it in that sorted order.
     */
    List<EmpLocation> mEmpLocationList = new ArrayList<>();
    /**
     * This default is shown as-is when the intent carries no travelDistance extra.
     */
    private String travelDistance = "0.00 Kms";
    private String mEmployeeId;
    private CalendarDay mCalendarDay;
    private GoogleMap mMap;
    DatabaseReference employeeAppUserRef;
    ValueEventListener mLocationUpdateListener;
    /**
     * These are written by the geocoding task in the background and read through setMarker in that
     * task's onPostExecute.
     */
    private String startAddress, endAddress;
    private boolean hasPunchedOut = false;
    Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employee_tracker);

        setupToolbar();

        // getExtras() is dereferenced directly, so the activity expects to be started with these
        // extras present.
        mEmployeeId = getIntent().getExtras().getString("employeeId");
        long dateForAttendance = getIntent().getExtras().getLong("timeStamp");
        empName = getIntent().getExtras().getString("employeeName");
        hasPunchedOut = getIntent().getExtras().getBoolean("hasPunchedOut");
        // The timestamp becomes a CalendarDay so that onMapReady can compare it with today and the
        // track path can use its calendar.
        mCalendarDay = CalendarDay.from(new Date(dateForAttendance));

        if (getIntent().hasExtra("travelDistance")) {
            // A unit is appended to the extra, so for example 12.4 is shown as "12.4 Kms".
            travelDistance = getIntent().getStringExtra("travelDistance") + " Kms";
        }

        // Get the SupportMapFragment and request notification
        // when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // All map drawing waits for onMapReady, because mMap stays null until then.
        mapFragment.getMapAsync(this);

        TextView nameTextView = findViewById(R.id.name);
        TextView dateTextView = findViewById(R.id.date);
        TextView travelDistanceTextView = findViewById(R.id.travelDistance);

        nameTextView.setText(empName);
        dateTextView.setText(DateUtil.getReadableDate(mCalendarDay));
        travelDistanceTextView.setText(travelDistance);

    }

    public void setupToolbar() {
        mToolbar = findViewById(R.id.app_bar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Employee Tracking");
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setAllGesturesEnabled(true);
        mMap.getUiSettings().setMapToolbarEnabled(true);

        // A day with a punch-out loads the stored track. Otherwise, only a day equal to today gets
        // the live marker, and any other day just passes a message to L.T.
        if (hasPunchedOut) {
            new TaskLoadTrip().execute();
        } else {
            if (mCalendarDay.equals(CalendarDay.from(new Date())))    {
                addMarkerForEmployee();
            } else {
                L.T(this, "Employee did not Punch Out");
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // The live listener is registered with addValueEventListener, so it is removed
                // before finishing; otherwise it keeps receiving updates.
                if (employeeAppUserRef != null && mLocationUpdateListener !=null) {
                    employeeAppUserRef.removeEventListener(mLocationUpdateListener);
                }
                finish();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (employeeAppUserRef != null && mLocationUpdateListener !=null) {
            employeeAppUserRef.removeEventListener(mLocationUpdateListener);
        }
    }

    /**
     * The marker snippets read startAddress and endAddress, so both must already be set. The
     * camera centres on the start point at zoom 15 and the start marker's info window opens. The
     * end marker is added without an open window.
     */
    private void setMarker(LatLng startPoint, LatLng endPoint, EmpLocation startEmpLocation, EmpLocation endEmpLocation) {
        Marker startMarker = mMap.addMarker(new MarkerOptions()
                .title("Punch In Location : " + startEmpLocation.getBatteryPercentage() + "% Battery]")
                .snippet(startAddress)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_flag))
                .position(startPoint));

        mMap.addMarker(new MarkerOptions()
                .title("Punch Out Location : " + endEmpLocation.getBatteryPercentage() + "% Battery]")
                .snippet(endAddress)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_radius))
                .position(endPoint));

        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(startPoint, 15));
        startMarker.showInfoWindow();
    }

    /**
     * Marks a point the track flagged as marked, titled with its time and battery level, with its
     * stored location text as the snippet. The camera is not moved.
     */
    private void setMilestoneMarker(EmpLocation empLocation) {

        LatLng point = new LatLng(empLocation.getLatitude(), empLocation.getLongitude());

        mMap.addMarker(new MarkerOptions()
                .title("Marked Location at " +
                        DateUtil.getTime(new Date(empLocation.getLastKnownLocationTime())) + " : " +
                        empLocation.getBatteryPercentage() + "% Battery]")
                .snippet(empLocation.getLastKnownLocation())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_radius))
                .position(point));

    }

    private String getAddress(LatLng latLng) {
        String address = StringUtils.EMPTY;

        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);

            if(addresses != null && addresses.size() > 0 ){

                Address addressResult = addresses.get(0);
                StringBuilder addressBuilder = new StringBuilder();

                if (StringUtils.isNotEmpty(addressResult.getAddressLine(0))) {
                    addressBuilder.append(addressResult.getAddressLine(0));
                } else {
                    for(int i=0; i<addressResult.getMaxAddressLineIndex(); i++)
                        addressBuilder.append(addressResult.getAddressLine(i)).append(" ");
                }

                address = addressBuilder.toString();

            }
        } catch (IOException ignored) {}
        return address;
    }

    public void addMarkerForEmployee() {

        // Detaching any earlier listener first keeps at most one live listener on the location
        // node.
        if (employeeAppUserRef != null && mLocationUpdateListener !=null) {
            employeeAppUserRef.removeEventListener(mLocationUpdateListener);
        }

        employeeAppUserRef = FirebaseDatabase.getInstance().
                getReference(String.format("EmpLocation/%s", mEmployeeId));

        mLocationUpdateListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                EmpLocation empLocation = snapshot.getValue(EmpLocation.class);
                if (empLocation != null) {
                    setEmployeeMarker(empLocation, empName);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        };

        // addValueEventListener fires once with the current value and again on every change, so
        // the marker follows each update until the listener is removed.
        employeeAppUserRef.addValueEventListener(mLocationUpdateListener);
    }

    /**
     * Adds a marker titled with the name, last-seen time and battery level, zooms to it at level
     * 15 and opens its info window.
     */
    private void setEmployeeMarker(EmpLocation empLocation, String employeeName) {

        if (empLocation==null) {
            return;
        }
        LatLng point = new LatLng(empLocation.getLatitude(), empLocation.getLongitude());

        Marker marker = mMap.addMarker(new MarkerOptions()
                .title(employeeName + " [Last Seen:" +
                        DateUtil.getTime(new Date(empLocation.getLastKnownLocationTime())) +
                        "," + empLocation.getBatteryPercentage() + "% Battery]")
                .snippet(empLocation.getLastKnownLocation())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_radius))
                .position(point));

        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 15));
        marker.showInfoWindow();
    }

    /**
     * Places a marker at a fixed starting point. Then, for each consecutive pair of tracked
     * locations, it sleeps 5000 ms on the calling thread and moves the marker to the first
     * location of the pair. With 3 locations, the loop runs for i = 0 and i = 1.
     */
    private void playEmployeeTrack() {

        final Handler handler = new Handler();

        final LatLng toPosition = new LatLng(45.320372, 2.460161);

        MarkerOptions markerOptions = new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_radius));

        markerOptions.position(toPosition);
        final Marker marker = mMap.addMarker(markerOptions);

        for (int i = 0; i < mEmpLocationList.size() - 1; i++) {
            try {
                Thread.sleep(5000);
                animateMarker(marker, mEmpLocationList.get(i), mEmpLocationList.get(i+1), handler);
            } catch (Exception e) {
            }
        }


    }

    /**
     * Only toEmpLocation is used here. The marker moves to its point, is anchored at the
     * bottom-right corner of its icon and made visible, and the camera zooms there at level 18.
     */
    public void animateMarker(final Marker marker, EmpLocation toEmpLocation, EmpLocation fromEmpLocation,
                              final Handler handler) {

        final LatLng toPoint = new LatLng(toEmpLocation.getLatitude(), toEmpLocation.getLongitude());

        marker.setPosition(toPoint);
        marker.setAnchor(1f, 1f);
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(toPoint, 18));
        marker.setVisible(true);
    }

    /**
     * doInBackground only registers a one-time read of EmployeeTracks/<employeeId>/<date>. The
     * data arrives through the listener callback, not through the task's own result.
     */
    public class TaskLoadTrip extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            FirebaseDatabase.getInstance().
                    getReference("EmployeeTracks/" + mEmployeeId + "/" +
                            DateUtil.getYearMonthDay(mCalendarDay.getCalendar()))
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {

                    // An empty node returns early and leaves the list and the map as they were.
                    if (!snapshot.hasChildren()) {
                        L.T(EmployeeTrackerActivity.this, "No Tracking Data Available");
                        return;
                    }
                    mEmpLocationList.clear();
                    for (DataSnapshot empLocationSnapshot: snapshot.getChildren()) {
                        EmpLocation empLocation = empLocationSnapshot.getValue(EmpLocation.class);
                        if (empLocation != null) {
                            mEmpLocationList.add(empLocation);
                            // Milestone markers are added as each entry is read, before the list
                            // is sorted.
                            if (empLocation.isMarkedLocation()) {
                                setMilestoneMarker(empLocation);
                            }
                        }
                    }

                    if (mEmpLocationList.isEmpty()) {
                        L.T(EmployeeTrackerActivity.this, "No Tracking Data available for Employee");
                    } else {
                        // The sort relies on EmpLocation's own ordering, so index 0 and the last
                        // index become the trip's start and end in that order.
                        Collections.sort(mEmpLocationList);
                        PolylineOptions polylineOptions = new PolylineOptions();
                        polylineOptions.color(Color.argb(255, 85, 166, 27));

                        LatLng startPoint = null, endPoint = null;
                        EmpLocation startEmpLocation = null, endEmpLocation = null;

                        for (int i=0; i<mEmpLocationList.size(); i++)  {
                            Double latitude = mEmpLocationList.get(i).getLatitude();
                            Double longitude = mEmpLocationList.get(i).getLongitude();

                            LatLng point = new LatLng(latitude, longitude);

                            // Both checks run for every index, so a track with one point gets the
                            // same point as both start and end.
                            if (i==0) {
                                startPoint = point;
                                startEmpLocation = mEmpLocationList.get(i);
                            }

                            if (i == mEmpLocationList.size() - 1) {
                                endPoint = point;
                                endEmpLocation = mEmpLocationList.get(i);
                            }

                            polylineOptions.add(point);
                        }

                        // The geocoder looks both addresses up over the network, so it runs off the
                        // main thread; the markers and the track are drawn once both are known.
                        final LatLng start = startPoint, end = endPoint;
                        final EmpLocation startLocation = startEmpLocation, endLocation = endEmpLocation;
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                if (start!=null) {
                                    startAddress = getAddress(start);
                                }
                                if (end!=null) {
                                    endAddress = getAddress(end);
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                // Blank geocoder results become "Unknown Location", so neither
                                // marker snippet is empty.
                                if (StringUtils.isEmpty(startAddress)) {
                                    startAddress = "Unknown Location";
                                }
                                if (StringUtils.isEmpty(endAddress)) {
                                    endAddress = "Unknown Location";
                                }

                                // This branch runs only for a non-empty list, where both points
                                // are always set. The polyline is then drawn with every sorted
                                // point.
                                if (start != null && end !=null)
                                    setMarker(start, end, startLocation, endLocation);
                                mMap.addPolyline(polylineOptions);
                            }
                        }.execute();

                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {

                }
            });
            // This returns at once, and the map work happens later in the listener and in the
            // nested task.
            return null;
        }
    }

}
