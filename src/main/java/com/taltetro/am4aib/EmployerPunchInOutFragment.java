/*
 * Runs an employee's attendance screen for the current day, with a map of the device location,
 * shift times, and buttons for punch in, punch out, lunch and tea breaks. onCreateView works out a
 * day bucket and key from the default time zone and subscribes to the employee record in Firebase
 * Realtime Database. Each change to that record reruns populateData, which re-arms the buttons and
 * then disables or relabels them from the day's attendance map. A press goes through a
 * confirmation dialog or the selfie picker, then hitServer and update build an AttendanceRequest
 * for AttendanceDao along with the shared clock array.
 */
package com.taltetro.am4aib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.taltetro.am4aib.dao.AttendanceDao;
import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.AttendanceRequest;
import com.taltetro.am4aib.pojo.EmpLocation;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.pojo.Shift;
import com.taltetro.am4aib.util.DateUtil;
import com.taltetro.am4aib.util.LoadingProcessDialog;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.enums.EPickType;
import com.vansuita.pickimage.listeners.IPickResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

public class EmployerPunchInOutFragment extends Fragment implements View.OnClickListener, OnMapReadyCallback {
    static final String TAG = "EmployerPunchInPunchOut";
    /**
     * Shift punch-in and punch-out limits in minutes after midnight, copied from the Shift in
     * loadShift. They stay 0 until a shift loads, and hitServer copies them only when it first
     * builds attendanceRequest.
     */
    long maxInTime = 0;
    long maxOutTime = 0;
    /**
     * When true, punch in opens a camera picker and uploads a selfie instead of showing the
     * confirmation dialog. Nothing shown here sets it.
     */
    Boolean selfieEnabled = false;
    private Context mContext;
    private TextView punchInText, punchOutText, address, lunchText, teaText, shiftName, shiftFrom, shiftTo;
    private View punchIn, punchOut, onLunchBreak, onTeaBreak;
    private Shift mShift;
    AppUser mAppUser;
    /**
     * mBucket is the year followed by a two-digit month, and mKey is "D" plus the unpadded day.
     * For the third month and the 7th day, the bucket ends in "03" and the key is "D7". Both
     * select the day's entry through getAttendanceMetaData.
     */
    String mTimeZoneId = "", mBucket = "", mKey = "";
    Calendar mCalendar = null;
    /**
     * Created once per fragment instance. It ticks mTimer once a second on its own background
     * thread.
     */
    private Timer localTimer;
    Employee mEmployee;
    private GoogleMap mMap;
    Bitmap profileBitmap;
    AttendanceRequest attendanceRequest;
    FusedLocationProviderClient client;
    LocationCallback locationCallback;
    View layout;
    /**
     * Stays null until the first location fix. Punch in and punch out refuse to continue while it
     * is null, which is what lets update dereference it for actions 1 and 2.
     */
    EmpLocation mCurrentLocation;
    /**
     * The single marker for the current location. setMarker creates it once and then only moves
     * it.
     */
    Marker mMarker;
    LoadingProcessDialog serverProcessDialog;
    /**
     * Replaced by each setupLocalBucket call. AttendanceDao gets whichever array is current when
     * update runs.
     */
    long[] mTimer = new long[1];
    /**
     * Kept as fields so onDestroyView can detach the persistent listener that loadEmployee
     * registers.
     */
    DatabaseReference mEmployeeReference;
    ValueEventListener mEmployeeListener;


    /**
     * The activity argument is not used. Each call returns a new fragment with no arguments.
     */
    public static EmployerPunchInOutFragment getInstance(Activity activity) {
        return new EmployerPunchInOutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_employer_punchin_out, container, false);
        mAppUser = AMApp.getAppUser();
        punchIn = layout.findViewById(R.id.punchIn);
        punchInText = layout.findViewById(R.id.punchInText);
        punchOut = layout.findViewById(R.id.punchOut);
        punchOutText = layout.findViewById(R.id.punchOutText);
        onLunchBreak = layout.findViewById(R.id.onLunchBreak);
        lunchText = layout.findViewById(R.id.lunchText);
        onTeaBreak = layout.findViewById(R.id.onTeaBreak);
        teaText = layout.findViewById(R.id.teaText);
        address = layout.findViewById(R.id.address);
        shiftName = layout.findViewById(R.id.shiftName);
        shiftFrom = layout.findViewById(R.id.shiftFrom);
        shiftTo = layout.findViewById(R.id.shiftTo);
        // The layout must contain a SupportMapFragment with this id, otherwise this cast yields
        // null and getMapAsync throws. Location requests start only once the map is ready.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        // Order matters: the bucket and key must exist before populateData. loadEmployee is
        // asynchronous, so at this point mEmployee is still null and punchInOutSetup returns
        // early. The buttons are narrowed later, when the listener calls populateData again.
        setupLocalBucket();
        loadEmployee();
        populateData();

        GAUtil.trackScreen(getActivity(), TAG);
        return layout;
    }

    /**
     * Takes the device's default zone id, or "Asia/Kolkata" when the id is empty. It derives
     * today's bucket and key from a calendar in that zone. It also resets the shared clock array
     * to the current time.
     */
    public void setupLocalBucket() {
        final TimeZone t = TimeZone.getDefault();
        if (t != null) {
            mTimeZoneId = t.getID();
        }
        if (StringUtils.isEmpty(mTimeZoneId)) {
            mTimeZoneId = "Asia/Kolkata";
        }
        mCalendar = Calendar.getInstance(TimeZone.getTimeZone(mTimeZoneId));
        int year = mCalendar.get(Calendar.YEAR);
        int month = mCalendar.get(Calendar.MONTH) + 1;
        int day = mCalendar.get(Calendar.DATE);
        StringBuilder sb = new StringBuilder();
        sb.append(year);
        // The month is padded to two digits, so month 3 gives "03" and month 11 gives "11". The
        // day key is left unpadded.
        if (month < 10) {
            sb.append("0");
        }
        sb.append(month);
        mBucket = sb.toString();
        mKey = "D" + day;
        // mTimer is a one-element array so the timer task, uploadImage and AttendanceDao all share
        // one mutable clock. It starts at the calendar's current millis and is advanced by the
        // task below; hitServer calls this method again, which re-reads it from the device.
        mTimer = new long[]{mCalendar.getTimeInMillis()};
        // Only the first call creates the timer. The task reads the mTimer field on every tick, so
        // after hitServer replaces the array, the new array is the one that keeps advancing.
        if (localTimer == null) {
            localTimer = new Timer();
            localTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    mTimer[0] += 1000;
                }
            }, 0, 1000);
        }

    }

    /**
     * Installs the default listener on every button, then lets punchInOutSetup remove or replace
     * them from today's data. Because each employee update calls this again, a listener that was
     * removed earlier is restored before the rules run again.
     */
    public void populateData() {
        layout.findViewById(R.id.refreshLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestLocationUpdates();
            }
        });
        // Punch in goes through takeAttendance, which can take the selfie path. Punch out goes
        // straight to the confirmation dialog.
        punchIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GAUtil.trackEvent(getActivity(), "EmployerPunchIn");
                takeAttendance();
            }
        });
        punchOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GAUtil.trackEvent(getActivity(), "EmployerPunchOut");
                confirmActivity(2);
            }
        });
        onLunchBreak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 3 and 5 only pick the break family. updateBreak decides whether the break is
                // starting or ending.
                updateBreak(3);
            }
        });
        onTeaBreak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateBreak(5);
            }
        });

        punchInOutSetup();
    }

    /**
     * With no shift id, the "not available" container is shown. Otherwise the shift comes from the
     * local cache in DBUtil, or from a one-time read of Shifts/<current uid>/<shiftId> that is
     * then saved to the cache. Either way, its minute values fill maxInTime and maxOutTime and the
     * From and To labels.
     */
    public void loadShift() {

        if (StringUtils.isEmpty(mEmployee.getShiftId())) {
            layout.findViewById(R.id.shiftContainer).setVisibility(View.GONE);
            layout.findViewById(R.id.shiftNAContainer).setVisibility(View.VISIBLE);
        } else {
            mShift = DBUtil.getShiftById1(mEmployee.getShiftId());
            if (mShift == null) {
                String path = "Shifts/" + mAppUser.getUid() + "/" + mEmployee.getShiftId();
                DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference(path);
                ValueEventListener postListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Shift shift = dataSnapshot.getValue(Shift.class);
                        // A shift without a name counts as missing and shows the not-available
                        // container.
                        if (shift != null && !StringUtils.isEmpty(shift.getShiftName())) {
                            layout.findViewById(R.id.shiftContainer).setVisibility(View.VISIBLE);
                            layout.findViewById(R.id.shiftNAContainer).setVisibility(View.GONE);
                            DBUtil.saveShift(shift);
                            mShift = shift;
                            maxInTime = mShift.getPunchInTime();
                            maxOutTime = mShift.getPunchOutTime();
                            shiftName.setText(mShift.getShiftName());
                            // Minutes after midnight become hour:minute, with the minute
                            // zero-padded and AM chosen when the hour is below 12. For example,
                            // 545 gives hour 9 and minute 5, shown as "9:05 AM".
                            long hour = mShift.getPunchInTime() / 60;
                            long minute = (mShift.getPunchInTime() % 60);
                            StringBuilder sb = new StringBuilder();
                            sb.append(hour);
                            sb.append(":");
                            if (minute < 10) {
                                sb.append("0");
                            }
                            sb.append(minute);
                            if (hour < 12) {
                                sb.append(" AM");
                            } else {
                                sb.append(" PM");
                            }
                            shiftFrom.setText(sb.toString());
                            hour = mShift.getPunchOutTime() / 60;
                            minute = (mShift.getPunchOutTime() % 60);
                            sb = new StringBuilder();
                            sb.append(hour);
                            sb.append(":");
                            if (minute < 10) {
                                sb.append("0");
                            }
                            sb.append(minute);
                            if (hour < 12) {
                                sb.append(" AM");
                            } else {
                                sb.append(" PM");
                            }
                            shiftTo.setText(sb.toString());
                        } else {
                            layout.findViewById(R.id.shiftContainer).setVisibility(View.GONE);
                            layout.findViewById(R.id.shiftNAContainer).setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        Log.e(TAG, "Error while fetching Data");
                    }
                };
                // This is a single-value read, so no listener is left to remove afterwards.
                databaseReference.addListenerForSingleValueEvent(postListener);
            } else {
                layout.findViewById(R.id.shiftContainer).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.shiftNAContainer).setVisibility(View.GONE);
                maxInTime = mShift.getPunchInTime();
                maxOutTime = mShift.getPunchOutTime();
                shiftName.setText(mShift.getShiftName());
                // Uses the same formatting as the fetched-shift branch, written inline. 570 gives
                // "9:30 AM".
                shiftFrom.setText(maxInTime / 60 + ":" + (maxInTime % 60 < 10 ? "0" : "") + maxInTime % 60 + (maxInTime / 60 < 12 ? " AM" : " PM"));
                shiftTo.setText(maxOutTime / 60 + ":" + (maxOutTime % 60 < 10 ? "0" : "") + maxOutTime % 60 + (maxOutTime / 60 < 12 ? " AM" : " PM"));
            }
        }
    }

    /**
     * Needs the employee, bucket and key. Without them it returns and leaves populateData's
     * listeners in place. With no entry for today, only punch in stays active. Otherwise each
     * recorded time disables its button and shows that time.
     */
    public void punchInOutSetup() {

        if (mEmployee == null || StringUtils.isEmpty(mBucket) || StringUtils.isEmpty(mKey)) {
            return;
        }

        Map<String, Object> dataMap = mEmployee.getAttendanceMetaData(mBucket, mKey);
        if (dataMap == null) {
            punchOut.setOnClickListener(null);
            onLunchBreak.setOnClickListener(null);
            onTeaBreak.setOnClickListener(null);
            return;
        }

        // If employee is already Punched In then Disable Punch In Button
        if (dataMap.containsKey("status") && (StringUtils.equals((String) dataMap.get("status"), "P") || StringUtils.equals((String) dataMap.get("status"), "WP") || StringUtils.equals((String) dataMap.get("status"), "HP"))) {
            if (dataMap.containsKey("punchInTime")) {
                try {
                    punchIn.setOnClickListener(null);
                    String msg = "In Time : " + DateUtil.getTime(new Date(Long.parseLong((String) dataMap.get("punchInTime"))));
                    if (dataMap.containsKey("arrival")) {
                        msg += "\n(" + dataMap.get("arrival") + ")";
                    }
                    punchInText.setText(msg);
                    onLunchBreak.setVisibility(View.VISIBLE);
                    onTeaBreak.setVisibility(View.VISIBLE);
                    punchInText.setText(msg);
                } catch (Exception e) {
                    L.T(mContext, e.getMessage());
                }

            }
        }

        // A recorded punch-out disables the button. A parse failure here is silently ignored, so
        // the listener is already removed but the label keeps its old text.
        if (dataMap.containsKey("punchOutTime")) {
            try {
                punchOut.setOnClickListener(null);
                String msg = "Out Time : " + DateUtil.getTime(new Date(Long.parseLong((String) dataMap.get("punchOutTime"))));
                if (dataMap.containsKey("departure")) {
                    msg += "\n(" + dataMap.get("departure") + ")";
                }
                punchOutText.setText(msg);
            } catch (Exception e) {
            }
        }

        // Both lunch times recorded means the lunch is done and its button is disabled. If only
        // the start is recorded and there is no punch-out, the lunch button stays active so it can
        // end the break, and punch out is swapped for a listener that only shows a toast.
        if (dataMap.containsKey("lunchStartTime") && dataMap.containsKey("lunchEndTime")) {
            onLunchBreak.setOnClickListener(null);
            String msg = "Lunch Done : " + DateUtil.getTime(new Date(Long.parseLong((String) dataMap.get("lunchStartTime"))));
            msg = msg + " To " + DateUtil.getTime(new Date(Long.parseLong((String) dataMap.get("lunchEndTime"))));
            lunchText.setText(msg);
            punchOut.setVisibility(View.VISIBLE);
        } else if (dataMap.containsKey("lunchStartTime") && !dataMap.containsKey("punchOutTime")) {
            Date lunchStartTime = new Date(Long.parseLong((String) dataMap.get("lunchStartTime")));
            lunchText.setText("On Lunch Break from " + DateUtil.getTime(lunchStartTime));
            punchOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    L.T(mContext, "Please complete Lunch Break before Punch Out");
                }
            });
        }

        // Runs after the lunch block. If both breaks are open, the tea listener replaces the lunch
        // listener on punch out, and the toast mentions tea.
        if (dataMap.containsKey("teaStartTime") && dataMap.containsKey("teaEndTime")) {
            onTeaBreak.setOnClickListener(null);
            String msg = "Tea Break Done : " + DateUtil.getTime(new Date(Long.parseLong((String) dataMap.get("teaStartTime"))));
            msg = msg + " To " + DateUtil.getTime(new Date(Long.parseLong((String) dataMap.get("teaEndTime"))));
            teaText.setText(msg);
            punchOut.setVisibility(View.VISIBLE);
        } else if (dataMap.containsKey("teaStartTime") && !dataMap.containsKey("punchOutTime")) {
            Date teaStartTime = new Date(Long.parseLong((String) dataMap.get("teaStartTime")));
            teaText.setText("On Tea Break from " + DateUtil.getTime(teaStartTime));
            punchOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    L.T(mContext, "Please complete Tea Break before Punch Out");
                }
            });
        }

        // After punch out, both break buttons are disabled, whatever break state was shown above.
        if (dataMap.containsKey("punchInTime") && dataMap.containsKey("punchOutTime")) {
            onTeaBreak.setOnClickListener(null);
            onLunchBreak.setOnClickListener(null);
        }
    }

    /**
     * Chooses start or end from today's record. If the family's start key is present, the end
     * action is confirmed, otherwise the start action. For example, tapping lunch after
     * lunchStartTime was saved confirms 4.
     */
    public void updateBreak(int breakValue) {
        if (mEmployee == null) {
            L.T(mContext, "Please Wait an retry..");
            return;
        }

        Map<String, Object> dataMap = mEmployee.getAttendanceMetaData(mBucket, mKey);
        // With no entry for today, for example before punch in, tapping a break does nothing.
        if (dataMap == null) {
            return;
        }
        // 3/4: lunch start/end, 5/6: tea start/end
        if (3 == breakValue || 4 == breakValue) {
            if (dataMap.containsKey("lunchStartTime")) {
                confirmActivity(4);
            } else {
                confirmActivity(3);
            }
        } else if (5 == breakValue || 6 == breakValue) {
            if (dataMap.containsKey("teaStartTime")) {
                confirmActivity(6);
            } else {
                confirmActivity(5);
            }
        }

    }

    private void loadEmployee() {
        mAppUser = AMApp.getAppUser();
        // Employees are stored under the signed-in user's uid. For the "Admin" user type, the
        // employer's id is used as the parent node instead.
        String path = "AppUser/" + mAppUser.getUid() + "/Employees/" + mAppUser.getEmployeeId();
        if (StringUtils.equals(mAppUser.getUserType(), "Admin")) {
            path = "AppUser/" + mAppUser.getEmployerId() + "/Employees/" + mAppUser.getEmployeeId();
        }
        mEmployeeReference = FirebaseDatabase.getInstance().getReference(path);
        mEmployeeListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                mEmployee = dataSnapshot.getValue(Employee.class);
                if (mEmployee != null) {
                    if (StringUtils.isNotEmpty(mEmployee.getName())) {
                        // The employee id is the node name and is not a stored field, so it is
                        // copied from the snapshot key. loadShift runs again only while mShift is
                        // still null, which includes the case where the employee has no shift id.
                        mEmployee.setEmployeeId(dataSnapshot.getKey());
                        if (mShift == null) {
                            loadShift();
                        }
                        populateData();
                    } else {
                        mEmployee = null;
                    }
                } else {
                    mEmployee = null;
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Employee Detail", "Error while fetching Data");
            }
        };
        // This is a persistent listener, so every server change to the employee reloads the
        // buttons through populateData. A record with no name is treated as not loaded. It is
        // removed with the view.
        mEmployeeReference.addValueEventListener(mEmployeeListener);
    }

    /**
     * A location fix is required first. With selfies on, a successful picked bitmap starts the
     * upload and hitServer(1) together, with no confirmation dialog, and the attendance call does
     * not wait for the upload. A picker error or a null bitmap does nothing.
     */
    private void takeAttendance() {
        if (mCurrentLocation == null) {
            L.T(mContext, "Location not Available. Check your GPS and Mobile Data Settings");
            return;
        }

        if (selfieEnabled) {
            PickImageDialog.build(new PickSetup().setMaxSize(500).setPickTypes(EPickType.CAMERA).setGalleryIcon(R.mipmap.gallery_colored)
                    .setCameraIcon(R.mipmap.camera_colored))
                    .setOnPickResult(new IPickResult() {
                        @Override
                        public void onPickResult(PickResult r) {
                            if (r.getError() == null) {
                                profileBitmap = r.getBitmap();
                                if (profileBitmap != null) {
                                    uploadImage();
                                    hitServer(1);
                                }
                            }
                        }
                    }).show(getFragmentManager());
        } else {
            confirmActivity(1);
        }
    }

    /**
     * Stores the selfie as a JPEG at quality 40 under selfieImages/<day from the shared clock in
     * mTimeZoneId>/<Firebase uid>.jpg. The path is the same for every upload by one user on one
     * day, so a later upload writes over it. A signed-in Firebase user is needed because the uid
     * names the file.
     */
    public void uploadImage() {
        Calendar mlocalCalendar = Calendar.getInstance(TimeZone.getTimeZone(mTimeZoneId));
        mlocalCalendar.setTimeInMillis(mTimer[0]);
        String dateStr = DateUtil.getYearMonthDay(mlocalCalendar);
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();
        StorageReference ref = storageRef.child("selfieImages/" + dateStr + "/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + ".jpg");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        profileBitmap.compress(Bitmap.CompressFormat.JPEG, 40, baos);
        byte[] data = baos.toByteArray();

        UploadTask uploadTask = ref.putBytes(data);
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                L.T(mContext, "Selfie Captured Successfully");
            }
        });
    }


    /**
     * A null location clears the map and forgets the marker. Otherwise the single marker is
     * created or moved, the camera is fitted around its one point with 100 px padding, and
     * location updates are removed. Each request therefore ends after one successful fix, and the
     * refresh button asks again.
     */
    private void setMarker(EmpLocation location) {

        if (location == null) {
            mMarker = null;
            mMap.clear();
            return;
        }

        LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
        address.setText(location.getLastKnownLocation());

        if (mMarker == null) {
            MarkerOptions marker = new MarkerOptions()
                    .title(mAppUser.getName())
                    .snippet(location.getLastKnownLocation())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_radius))
                    .position(point);
            mMarker = mMap.addMarker(marker);
        } else {
            mMarker.setPosition(point);
            mMarker.setSnippet(location.getLastKnownLocation());
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(mMarker.getPosition());
        LatLngBounds bounds = builder.build();
        int padding = 100; // offset from edges of the map in pixels
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        mMap.animateCamera(cu);
        mMarker.showInfoWindow();
        // This runs only if the earlier steps succeed. If setMarker throws, the caller logs the
        // error to Crashlytics and updates continue, so the next fix tries again.
        client.removeLocationUpdates(locationCallback);
    }


    /**
     * Location is requested only after the map exists, so the first fix has somewhere to draw.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMaxZoomPreference(24);
        requestLocationUpdates();
    }

    /**
     * Asks for high-accuracy fixes every 10 s, and no faster than every 5 s. Without the
     * fine-location permission no request is made and no prompt appears here, so mCurrentLocation
     * stays null and punch in or out shows the location toast.
     */
    void requestLocationUpdates() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(5000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Each call builds a new client and callback, so the earlier callback is removed first.
        // onStop removes only the callback assigned last.
        if (client != null && locationCallback != null) {
            client.removeLocationUpdates(locationCallback);
        }
        client = LocationServices.getFusedLocationProviderClient(mContext);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Location location = locationResult.getLastLocation();
                if (location != null) {
                    if (mCurrentLocation == null) {
                        mCurrentLocation = new EmpLocation();
                    }
                    mCurrentLocation.setLatitude(location.getLatitude());
                    mCurrentLocation.setLongitude(location.getLongitude());
                    // The fix time comes from the device clock, not from the shared mTimer clock.
                    mCurrentLocation.setLastKnownLocationTime(new Date().getTime());
                    String locName = getAddress(location);
                    if (StringUtils.isNotEmpty(locName)) {
                        mCurrentLocation.setLastKnownLocation(locName);
                    } else {
                        mCurrentLocation.setLastKnownLocation("Unknown Location");
                    }
                    try {
                        setMarker(mCurrentLocation);
                    } catch (Exception e) {
                        Crashlytics.log(1, TAG, "Error in Setting Up Marker");
                    }
                }
            }
        };
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // With a null Looper, callbacks arrive on the calling thread's looper. That is the
            // main thread here, so geocoding and marker updates run on it.
            client.requestLocationUpdates(locationRequest, locationCallback, null /* Looper */);
        }
    }

    private String getAddress(Location location) {
        StringBuilder strAdd = new StringBuilder();
        try {
            Geocoder geo = new Geocoder(mContext, Locale.getDefault());
            List<Address> addresses = geo.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && addresses.size() > 0) {
                Address currentAddress = addresses.get(0);
                if (StringUtils.isNotEmpty(currentAddress.getAddressLine(0))) {
                    strAdd.append(currentAddress.getAddressLine(0));
                } else {
                    int currentAddressLineIndex = currentAddress.getMaxAddressLineIndex();
                    for (int i = 0; i < currentAddressLineIndex; i++) {
                        strAdd.append(currentAddress.getAddressLine(i) + " ");
                    }
                }
            }
        } catch (IOException e) {
        }
        return strAdd.toString();
    }

    /**
     * Updates stop here and are not restarted on resume. They resume only when refresh is pressed,
     * and mCurrentLocation keeps its last fix until then.
     */
    @Override
    public void onStop() {
        if (client != null && locationCallback != null) {
            client.removeLocationUpdates(locationCallback);
        }
        super.onStop();
    }

    /**
     * Detaches the persistent employee listener so later updates do not touch the views of a
     * destroyed layout. This relies on loadEmployee having run in onCreateView.
     */
    @Override
    public void onDestroyView() {
        mEmployeeReference.removeEventListener(mEmployeeListener);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * The buttons use their own anonymous listeners, and the fragment itself is not set as a
     * listener on any view here.
     */
    @Override
    public void onClick(View v) {

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This context backs the toasts, dialogs, geocoder, location client and progress dialog.
        // It is null before attach, so those calls need the fragment to be attached.
        mContext = context;
    }


    /**
     * Shows the progress dialog, then, for codes 1 to 6, fills attendanceRequest and calls update.
     * Codes from the confirmation dialog and the selfie path are always in range.
     */
    public void hitServer(final int requestCode) {

        if (serverProcessDialog == null) {
            serverProcessDialog = new LoadingProcessDialog(mContext);
        }
        serverProcessDialog.showProgressDialog();
        final FirebaseUser fbuser = FirebaseAuth.getInstance().getCurrentUser();

        // valid actions: 1 punch in .. 6 tea end
        if ((requestCode >= 1) && (requestCode <= 6)) {
            // The request object is reused across actions. Ids, shift limits and the selfie flag
            // are set only on first use, so a shift that loads later does not reach an existing
            // request. The name and uid are refreshed on every call, and the Firebase uid
            // overrides the app user's uid.
            if (attendanceRequest == null) {
                attendanceRequest = new AttendanceRequest();
                attendanceRequest.setEmployerId(mAppUser.getEmployerId());
                attendanceRequest.setEmployeeId(mAppUser.getEmployeeId());
                attendanceRequest.setEmployeeUId(mAppUser.getUid());
                attendanceRequest.setMaxInTime(maxInTime);
                attendanceRequest.setMaxOutTime(maxOutTime);
                attendanceRequest.setSelfieEnabled(selfieEnabled);
            }
            if (mEmployee != null) {
                attendanceRequest.setName(mEmployee.getName());
            } else {
                attendanceRequest.setName(fbuser != null ? fbuser.getDisplayName() : "Unnamed");
            }
            if (fbuser != null) {
                attendanceRequest.setEmployeeUId(fbuser.getUid());
            }
            // The day may have changed since the screen opened (past midnight): bucket and key
            // are taken anew.
            setupLocalBucket();
            attendanceRequest.setTimeZoneId(mTimeZoneId);
            attendanceRequest.setBucket(mBucket);
            attendanceRequest.setKey(mKey);
            // Break actions may run without a fix. In that case the reused request keeps the
            // address and coordinates from its previous action.
            if (mCurrentLocation != null) {
                attendanceRequest.setAddress(mCurrentLocation.getLastKnownLocation());
                attendanceRequest.setLat(mCurrentLocation.getLatitude());
                attendanceRequest.setLng(mCurrentLocation.getLongitude());
            }
            attendanceRequest.setAction(requestCode);
            update();
        }
    }

    /**
     * Starts from today's attendance map on the employee, or an empty map. It adds the fields for
     * the chosen action, then passes the request, the shared clock array, the context and the
     * progress dialog to AttendanceDao.
     */
    public void update() {
        Map<String, Object> dataMap = null;
        if (mEmployee != null) {
            dataMap = mEmployee.getAttendanceMetaData(mBucket, mKey);
        }
        if (dataMap == null) {
            dataMap = new HashMap<>();
        }

        switch (attendanceRequest.getAction()) {

            case 1:
                attendanceRequest.setAction(1);
                // The status depends on the existing one. "HO" becomes "HP" and "WO" becomes "WP",
                // and anything else, including no status, becomes "P". For example, a week-off day
                // marked "WO" ends as "WP" with the comment "Present on Week Off".
                String currentStatus = "P";
                if (dataMap.containsKey("status")) {
                    currentStatus = (String) dataMap.get("status");
                }
                if (StringUtils.equals(currentStatus, "HO")) {
                    dataMap.put("status", "HP");
                    dataMap.put("comment", "Present on Holiday");
                } else if (StringUtils.equals(currentStatus, "WO")) {
                    dataMap.put("status", "WP");
                    dataMap.put("comment", "Present on Week Off");
                } else {
                    dataMap.put("status", "P");
                    dataMap.put("comment", "Employee Punch In");
                }

                // mCurrentLocation is non-null here because takeAttendance and confirmActivity
                // both reject punch in and out without a fix.
                dataMap.put("address", mCurrentLocation.getLastKnownLocation());
                dataMap.put("markedBy", "Employee");
                break;

            case 2:
                attendanceRequest.setAction(2);
                dataMap.put("punchOutAddress", mCurrentLocation.getLastKnownLocation());
                break;

            // Break actions add nothing to the map, so only the action code differs between them.
            case 3:
                attendanceRequest.setAction(3);
                break;

            case 4:
                attendanceRequest.setAction(4);
                break;

            case 5:
                attendanceRequest.setAction(5);
                break;
            case 6:
                attendanceRequest.setAction(6);
                break;
        }
        // The map must really be a HashMap, otherwise this cast throws ClassCastException.
        attendanceRequest.setAttendanceMetaData((HashMap) dataMap);
        AttendanceDao.updateAttendance(attendanceRequest, mTimer, mContext, serverProcessDialog);
    }

    /**
     * Needs a loaded employee, and needs a location only for punch in and punch out. The dialog
     * title matches the action, and Continue sends the same code to hitServer. Any exception while
     * building the dialog is swallowed, so the tap appears to do nothing.
     */
    private void confirmActivity(final int type) {

        try {
            if (mEmployee == null) {
                return;
            }

            if (mCurrentLocation == null && (1 == type || 2 == type)) {
                L.T(mContext, "Location not available. Try Refresh or check GPS ");
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setIcon(R.mipmap.ic_launcher);

            switch (type) {

                case 1:
                    builder.setTitle("Continue to Punch In");
                    break;
                case 2:
                    builder.setTitle("Continue to Punch Out");
                    break;
                case 3:
                    builder.setTitle("Continue to Lunch Start");
                    break;
                case 4:
                    builder.setTitle("Continue to Lunch End");
                    break;
                case 5:
                    builder.setTitle("Continue to Tea Start");
                    break;
                case 6:
                    builder.setTitle("Continue to Tea End");
                    break;
            }
            builder.setCancelable(true);
            builder.setPositiveButton("Continue",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            hitServer(type);
                        }
                    }).setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.show();
        } catch (Exception e) {
        }
    }
}
