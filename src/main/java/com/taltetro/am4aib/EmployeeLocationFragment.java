/*
 * Shows a map where the signed-in user sees their own last known position and the positions of
 * linked, active employees read from Firebase Realtime Database. onCreateView builds the employee
 * list and the business-unit spinner, then asks for the map; onMapReady gets a device location and
 * places the user's own marker. The adapter is given this fragment, and the public
 * addMarkerForEmployee follows one employee through a persistent listener, while the "track all"
 * button drops that listener and places one-shot markers for every loaded employee. The employee
 * lists are static, and the user's own position is cached in AMApp.empLocation, so both outlive
 * this fragment instance. Methods that draw markers use mMap, which is only set once onMapReady
 * has run.
 */
package com.taltetro.am4aib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.adapter.BuSpinnerAdapter;
import com.taltetro.am4aib.adapter.EmployeeLocationAdapter;
import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.BusinessUnit;
import com.taltetro.am4aib.pojo.EmpLocation;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.util.DateUtil;
import com.taltetro.am4aib.util.LoadingProcessDialog;
import com.taltetro.am4aib.util.UtilActions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements OnMapReadyCallback so onMapReady receives the map, and OnItemSelectedListener so the
 * business-unit spinner can filter the employee list. setMarker, setEmployeeMarker and
 * setupAllMarker all dereference mMap, which stays null until the map is ready.
 */
public class EmployeeLocationFragment extends Fragment implements OnMapReadyCallback, AdapterView.OnItemSelectedListener {

    private static final String TAG = "LocationTrackerFragment";

    /**
     * Root view kept so that setupSpinner and setupFab, which run after inflation, can look up
     * child views.
     */
    View layout;
    /**
     * The signed-in user's own marker; while null, the next setMarker adds a new marker instead of
     * moving this one.
     */
    private Marker mMarker;

    String name;
    Context mContext;
    private AppUser mAppUser;
    private GoogleMap mMap;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Reused across fixes: getCurrentLocation overwrites its fields in place and then publishes it
     * as AMApp.empLocation.
     */
    private EmpLocation mCurrentLocation;
    private EmployeeLocationAdapter mAdapter;
    private View empListContainer;
    /**
     * Set on the first setupSpinner call, so an employee reload does not rebuild the spinner or
     * prepend a second placeholder.
     */
    private boolean isSpinnerSetup;
    /**
     * Whether empListContainer is showing; flipped both by the list button and by
     * addMarkerForEmployee.
     */
    private boolean empListVisible;
    List<BusinessUnit> buList;

    /**
     * Listener and reference for the one employee being followed, kept together so the old
     * listener can be detached before a new one is attached or when the view is destroyed.
     */
    private ValueEventListener mLocationUpdateListener;
    private Marker mEmpMarker;
    private DatabaseReference employeeAppUserRef;

    /**
     * Static, so the loaded employees survive a new fragment instance; loadEmployees clears and
     * refills both lists on every load.
     */
    private static List<Employee> mEmployeeList = new ArrayList<>();
    /**
     * Holds the same sorted employees as mEmployeeList and is passed to the adapter's filter as
     * the full set to filter from.
     */
    private static List<Employee> searchList = new ArrayList<>();

    public EmployeeLocationFragment() {
    }

    public static EmployeeLocationFragment getInstance() {
        return new EmployeeLocationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it.
        layout = inflater.inflate(R.layout.fragment_employee_location, container, false);

        mAppUser = AMApp.getAppUser();

        RecyclerView locationList = layout.findViewById(R.id.employeeList);
        locationList.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new EmployeeLocationAdapter(getActivity(), this);
        locationList.setAdapter(mAdapter);

        mContext = getContext();

        // The adapter gets the static list before any load finishes; loadEmployees later refills
        // it and calls notifyDataSetChanged.
        mAdapter.setEmployeeList(mEmployeeList);

        // The map is a child fragment declared in the layout; getMapAsync calls onMapReady later,
        // not during this call.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        name = mAppUser.getName();


        Button empListBtn = layout.findViewById(R.id.empListButton);
        View lastKnownLocation = layout.findViewById(R.id.myLocation);
        View viewAll = layout.findViewById(R.id.trackAll);

        empListContainer = layout.findViewById(R.id.empListContainer);

        empListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label and visibility follow the current flag, and the flag is flipped only
                // afterwards, so every tap alternates show and hide.
                if (!empListVisible) {
                    empListBtn.setText("Hide Employee List");
                    empListContainer.setVisibility(View.VISIBLE);
                } else {
                    empListBtn.setText("Show Employee List");
                    empListContainer.setVisibility(View.GONE);
                }
                empListVisible = !empListVisible;
            }
        });

        lastKnownLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A manual request shows the progress dialog (load true), unlike the silent
                // request from onMapReady.
                requestLocationUpdates(true,true);
            }
        });

        viewAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupAllMarker();
                L.T(mContext, "Locations shown are last known locations.");
            }
        });

        // The first load is silent: with load false there is no dialog and no completion toast.
        loadEmployees(false);
        setupFab();

        return layout;
    }

    @Override
    public void onResume() {
        // Redraws the user's own marker from the app-wide cached fix, so returning to the screen
        // shows it without waiting for a new location.
        if (AMApp.empLocation != null) {
            setMarker(AMApp.empLocation, true);
        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the persistent employee listener so database changes stop reaching a destroyed
        // view.
        if (employeeAppUserRef != null && mLocationUpdateListener != null) {
            employeeAppUserRef.removeEventListener(mLocationUpdateListener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Reads AppUser/<uid>/Employees once and keeps only children whose linking status is "Linked"
     * and whose status is "Active". For example, with three children of which one is "Unlinked",
     * two employees end up in both lists. With load true, a progress dialog and a result toast
     * bracket the read.
     */
    private void loadEmployees(boolean load) {
        LoadingProcessDialog process = new LoadingProcessDialog(mContext);
        if (load) {
            process.showProgressDialog();
        }
        String url = "AppUser/" + mAppUser.getUid() + "/Employees";

        FirebaseDatabase.getInstance().getReference(url).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                mEmployeeList.clear();
                searchList.clear();

                for (DataSnapshot dsp : dataSnapshot.getChildren()) {
                    Employee employee = dsp.getValue(Employee.class);
                    // StringUtils.equals treats a null status as unequal, so employees missing
                    // either field are skipped rather than causing an error.
                    if (StringUtils.equals(employee.getLinkingStatus(), "Linked")
                            && StringUtils.equals(employee.getStatus(), "Active")) {
                        // The database key identifies the employee, so it is copied onto the
                        // object, which is read from the child's value.
                        employee.setEmployeeId(dsp.getKey());
                        mEmployeeList.add(employee);
                    }
                }
                if (!mEmployeeList.isEmpty()) {
                    // Sorting uses Employee's own Comparable ordering; the sorted list is then
                    // copied into searchList so both hold the same order.
                    Collections.sort(mEmployeeList);
                    searchList.addAll(mEmployeeList);
                }
                // Only the first successful load builds the spinner; later reloads just refresh
                // the list.
                if (!isSpinnerSetup) {
                    setupSpinner();
                }
                mAdapter.notifyDataSetChanged();
                if (load) {
                    process.dismissLoadingProcessDialog();
                    L.T(mContext, "Employee Reload Complete");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                if (load) {
                    process.dismissLoadingProcessDialog();
                    L.T(mContext, "Error While Loading Employees.");
                }
            }
        });
    }

    /**
     * Places or moves the user's own marker and centres the camera on it. A null location instead
     * clears the whole map, which also removes any employee markers, and resets mMarker.
     */
    private void setMarker(EmpLocation location, boolean animate) {
        if (location == null) {
            mMarker = null;
            mMap.clear();
            return;
        }

        GAUtil.trackScreen(getActivity(), "TrackEmployer");

        LatLng currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        try {

            // The first fix adds a marker; later fixes move the existing one and update its
            // address snippet.
            if (mMarker == null) {
                mMarker = mMap.addMarker(new MarkerOptions()
                        .title(mAppUser.getName())
                        .snippet(location.getLastKnownLocation())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_radius))
                        .position(currentLatLng));
            } else {
                mMarker.setPosition(currentLatLng);
                mMarker.setSnippet(location.getLastKnownLocation());
            }

            // The bounds contain a single point. Both branches animate, and the flag only chooses
            // the padding around it, 200 or 100 pixels.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(mMarker.getPosition());
            if (animate) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 200));
            } else {
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
            }
            mMarker.showInfoWindow();
        } catch (Exception e) {
        }
    }

    /**
     * Stores the map, enables its controls and gestures, then requests one location fix without a
     * dialog so the user's marker appears once the map is usable.
     */
    @Override
    public void onMapReady(GoogleMap map) {

        mMap = map;
        // Caps zoom at level 24, so newLatLngBounds on a single point cannot zoom in further than
        // that.
        mMap.setMaxZoomPreference(24.0f);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setAllGesturesEnabled(true);
        mMap.getUiSettings().setMapToolbarEnabled(true);
        requestLocationUpdates(true,false);
    }

    private void requestLocationUpdates(boolean animate, boolean load) {
        getCurrentLocation(animate, load);
    }

    /**
     * Follows one employee from EmpLocation/<employeeId>. It first flips the list's visibility, so
     * a call made while the list is showing hides it. Any earlier listener is removed first, so at
     * most one employee is followed at a time.
     */
    public void addMarkerForEmployee(String employeeId, String name) {
        if (!empListVisible) {
            empListContainer.setVisibility(View.VISIBLE);
        } else {
            empListContainer.setVisibility(View.GONE);
        }
        empListVisible = !empListVisible;

        if (employeeAppUserRef != null && mLocationUpdateListener != null) {
            employeeAppUserRef.removeEventListener(mLocationUpdateListener);
        }
        employeeAppUserRef = FirebaseDatabase.getInstance().getReference(String.format("EmpLocation/%s", employeeId));
         mLocationUpdateListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // getValue returns null when the path holds no data, and such an update is
                // ignored, leaving the marker as it was.
                EmpLocation empLocation = dataSnapshot.getValue(EmpLocation.class);
                if (empLocation != null) {
                    setEmployeeMarker(empLocation, name);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };
        // A persistent listener: the marker moves on every change at this path until it is
        // replaced here or removed in setupAllMarker or onDestroyView.
        employeeAppUserRef.addValueEventListener(mLocationUpdateListener);
    }

    /**
     * Adds or updates the followed employee's marker. Its title joins the name, the formatted
     * last-seen time and the battery level, for example "Ana [Last Seen:<time>,80% Battery]" for a
     * battery level of 80. The camera always animates to the point with 200 pixels of padding.
     */
    private void setEmployeeMarker(EmpLocation location, String employeeName) {
        if (location == null) {
            mEmpMarker = null;
            mMap.clear();
            return;
        }

        GAUtil.trackScreen(getActivity(), "TrackEmployee");

        LatLng currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());

        if (mEmpMarker == null) {
            mEmpMarker = mMap.addMarker(new MarkerOptions()
                    .title(employeeName + " [Last Seen:" + DateUtil.getTime(new Date(location.getLastKnownLocationTime())) + "," + location.getBatteryPercentage() + "% Battery]")
                    .snippet(location.getLastKnownLocation())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_radius))
                    .position(currentLatLng));
        } else {
            mEmpMarker.setPosition(currentLatLng);
            mEmpMarker.setTitle(employeeName + " [Last Seen:" + DateUtil.getTime(new Date(location.getLastKnownLocationTime())) + "," + location.getBatteryPercentage() + "% Battery]");
            // Updates also reset the icon, so a reused marker always shows the standard drawable.
            mEmpMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_radius));
            mEmpMarker.setSnippet(location.getLastKnownLocation());
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(mEmpMarker.getPosition());
        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 200));

        mEmpMarker.showInfoWindow();
    }

    /**
     * Shows everyone at once: it removes both single markers, stops following any employee, clears
     * the map, then adds a one-shot marker per loaded employee plus the user's own cached
     * position. None of these markers are kept in fields, so the next clear removes them.
     */
    private void setupAllMarker() {
        if (mEmpMarker != null) {
            mEmpMarker.remove();
        }
        if (mMarker != null) {
            mMarker.remove();
        }
        if (employeeAppUserRef != null && mLocationUpdateListener != null) {
            employeeAppUserRef.removeEventListener(mLocationUpdateListener);
        }
        mMap.clear();
        // Both markers are gone from the map, so my location and a followed employee add new ones.
        mMarker = null;
        mEmpMarker = null;

        FirebaseDatabase database = FirebaseDatabase.getInstance();

        GAUtil.trackScreen(getActivity(), "TrackAllEmployee");

        // Each employee gets its own single read of EmpLocation/<appUserId>; the markers appear
        // asynchronously, in whatever order the replies arrive, and employees with no stored
        // location get none.
        for (Employee emp : mEmployeeList) {
            database.getReference(String.format("EmpLocation/%s", emp.getAppUserId()))
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            EmpLocation empLocation = dataSnapshot.getValue(EmpLocation.class);
                            if (empLocation != null) {
                                mMap.addMarker(new MarkerOptions()
                                        .title(emp.getName() + " [Last Seen:" + DateUtil.getTime(new Date(empLocation.getLastKnownLocationTime())) + "," + empLocation.getBatteryPercentage() + "% Battery]")
                                        .snippet(empLocation.getLastKnownLocation())
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_radius))
                                        .position(new LatLng(empLocation.getLatitude(), empLocation.getLongitude())));
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });
        }
        // Uses the cached last fix instead of asking for a new one; this marker is not stored in
        // mMarker.
        mCurrentLocation = AMApp.empLocation;
        if (mCurrentLocation != null) {
            mMap.addMarker(new MarkerOptions()
                    .title(mAppUser.getName())
                    .snippet(mCurrentLocation.getLastKnownLocation())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_radius))
                    .position(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude())));
        }
        // zoomTo keeps the current centre and only changes the zoom level, and it runs before the
        // per-employee reads have returned.
        mMap.animateCamera(CameraUpdateFactory.zoomTo(5.0f));
    }

    /**
     * Fills the business-unit spinner, with a "Select BUnit" placeholder always at index 0. It
     * uses the list from DBUtil when one is available, and otherwise fetches BusinessUnits/<uid>
     * once. A null context also forces the fetch path.
     */
    private void setupSpinner() {
        isSpinnerSetup = true;
        Spinner spinner = layout.findViewById(R.id.buSpinner);
        spinner.setOnItemSelectedListener(this);

        BusinessUnit dummyBu = new BusinessUnit("001", "Select BUnit");

        buList = DBUtil.getBuList();
        if (buList == null || buList.isEmpty() || mContext == null) {
            buList = new ArrayList<>();
            String url = "BusinessUnits/" + mAppUser.getUid();

            FirebaseDatabase.getInstance().getReference(url).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    buList.clear();
                    for (DataSnapshot dsp : dataSnapshot.getChildren()) {
                        BusinessUnit bu = dsp.getValue(BusinessUnit.class);
                        if (bu != null) {
                            buList.add(bu);
                        }
                    }
                    // Saved before the sort and before the placeholder is inserted, so the stored
                    // list holds only the fetched units in their read order.
                    DBUtil.saveBUList(buList);

                    Collections.sort(buList);

                    // The placeholder at index 0 is what onItemSelected turns into a null filter.
                    buList.add(0, dummyBu);

                    if (mContext != null) {
                        BuSpinnerAdapter adapter = new BuSpinnerAdapter(mContext, buList);
                        spinner.setAdapter(adapter);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        } else {
            Collections.sort(buList);
            buList.add(0, dummyBu);
            BuSpinnerAdapter adapter = new BuSpinnerAdapter(mContext, buList);
            spinner.setAdapter(adapter);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        // Position 0 is the placeholder and maps to null, which the adapter receives as "no unit
        // chosen". Any other position indexes buList directly, because the spinner adapter was
        // built from that same list, so position 2 is the second real unit after sorting.
        BusinessUnit selectedBu = position == 0 ? null : buList.get(position);
        mAdapter.filter(selectedBu, searchList);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Asks the fused provider for its last known location, not a fresh fix, and only when
     * fine-location permission is already granted; no permission request is made here. With load
     * true, the dialog is dismissed on every path: permission missing, null location, or success.
     */
    private void getCurrentLocation(boolean zoom, boolean load) {
        LoadingProcessDialog process = new LoadingProcessDialog(mContext);
        if (load) {
            process.showProgressDialog();
        }
        if (mFusedLocationClient == null) {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);
        }
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if (location != null) {
                                if (mCurrentLocation == null)
                                    mCurrentLocation = new EmpLocation();
                                mCurrentLocation.setLatitude(location.getLatitude());
                                mCurrentLocation.setLongitude(location.getLongitude());
                                // The stored time is when this callback ran, not the time carried
                                // by the Location fix.
                                mCurrentLocation.setLastKnownLocationTime(new Date().getTime());
                                // The address text becomes the marker snippet, through setMarker.
                                mCurrentLocation.setLastKnownLocation(UtilActions.getAddress(location, mContext));
                                try {
                                    setMarker(mCurrentLocation, zoom);
                                    // The cache is updated only after setMarker returns, so
                                    // onResume and setupAllMarker reuse this same fix.
                                    AMApp.empLocation = mCurrentLocation;
                                } catch (Exception e) {
                                    Crashlytics.log(1, TAG, "Error in Setting Up Marker");
                                }
                                if (load) {
                                    process.dismissLoadingProcessDialog();
                                }
                            } else {
                                if (load) {
                                    process.dismissLoadingProcessDialog();
                                }
                            }
                        }
                    });
        } else {
            if (load) {
                process.dismissLoadingProcessDialog();
            }
            L.T(mContext, "Location Permission or GPS missing");
        }
    }

    /**
     * The reload button calls loadEmployees with load true, so a manual reload shows the dialog
     * and the completion or error toast, unlike the silent first load.
     */
    private void setupFab() {
        FloatingActionButton reload = layout.findViewById(R.id.reloadEmployees);
        reload.setOnClickListener(v -> {
            loadEmployees(true);
        });
    }
}
