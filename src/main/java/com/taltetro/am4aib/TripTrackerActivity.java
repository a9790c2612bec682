/*
 * Displays one recorded trip. onCreate reads the trip id, start time and employee name from the
 * intent, fills the header and requests the map asynchronously. onMapReady configures the map and
 * only then calls loadTrip, because drawing needs mMap. loadTrip reads the trip's points once,
 * sorts them and passes them to drawTrip. drawTrip joins the points with a green line, puts a flag
 * at the first and a radius marker at the last, and centres the camera on the start.
 */
package com.taltetro.am4aib;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.EmpFuelLocation;
import com.taltetro.am4aib.util.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Shows one trip's recorded path on a map: the points uploaded when the trip ended
 * (TripLocations/<tripId>/S_<i>) as a line, with start and end markers.
 */
public class TripTrackerActivity extends AppCompatActivity implements OnMapReadyCallback {

    private String mTripId;
    /**
     * Set in onMapReady before loadTrip runs, so drawTrip always has a map.
     */
    private GoogleMap mMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_tracker);

        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Trip Tracking");

        mTripId = getIntent().getStringExtra("tripId");
        // The trip's start time; null for a trip that never started.
        Long timeStamp = (Long) getIntent().getSerializableExtra("timeStamp");

        ((TextView) findViewById(R.id.name)).setText(getIntent().getStringExtra("employeeName"));
        ((TextView) findViewById(R.id.date)).setText(timeStamp != null
                ? DateUtil.getReadableDateWithTime(new Date(timeStamp)) : "NA");

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady is called back once the map is ready.
        mapFragment.getMapAsync(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        loadTrip();
    }

    private void loadTrip() {
        FirebaseDatabase.getInstance().getReference("TripLocations/" + mTripId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        List<EmpFuelLocation> locations = new ArrayList<>();
                        for (DataSnapshot child : snapshot.getChildren()) {
                            EmpFuelLocation location = child.getValue(EmpFuelLocation.class);
                            // Children that can't be mapped to a location are skipped.
                            if (location != null) {
                                locations.add(location);
                            }
                        }
                        if (locations.isEmpty()) {
                            L.T(TripTrackerActivity.this, "No Trip Data Available");
                            return;
                        }
                        // Keys S_0, S_1 ... do not sort as numbers, so the points are put in
                        // recording order.
                        Collections.sort(locations);
                        drawTrip(locations);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                    }
                });
    }

    private void drawTrip(List<EmpFuelLocation> locations) {
        PolylineOptions polylineOptions = new PolylineOptions();
        // Opaque green, with alpha 255.
        polylineOptions.color(Color.argb(255, 85, 166, 27));
        for (EmpFuelLocation location : locations) {
            polylineOptions.add(new LatLng(location.getLatitude(), location.getLongitude()));
        }
        mMap.addPolyline(polylineOptions);

        EmpFuelLocation start = locations.get(0);
        // With a single point, the start and end markers share one position.
        EmpFuelLocation end = locations.get(locations.size() - 1);
        LatLng startPoint = new LatLng(start.getLatitude(), start.getLongitude());
        mMap.addMarker(new MarkerOptions()
                .title("Trip Start : " + DateUtil.getTime(new Date(start.getTime())))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_flag))
                .position(startPoint));
        mMap.addMarker(new MarkerOptions()
                .title("Trip End : " + DateUtil.getTime(new Date(end.getTime())))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_radius))
                .position(new LatLng(end.getLatitude(), end.getLongitude())));
        // Zoom 15 centres on the start only, so a long trip may run off screen.
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(startPoint, 15));
    }
}
