/*
 * Runs the employee's daily attendance screen: punching in and out with a camera selfie, starting
 * and ending lunch and tea breaks, showing the shift, and showing the current location on a map
 * with its distance from the business unit. onCreateView wires the views, starts location updates
 * and builds a date bucket and key from a local clock. Once the map is ready, a persistent
 * listener on the employee node runs populateData on each change, which sets the buttons from that
 * day's attendance map. User actions carry codes 1 to 6 and end in hitServer, which fills one
 * reused AttendanceRequest. update then passes that request and the shared mTimer clock to
 * AttendanceDao.
 */
package com.taltetro.am4aib.employee;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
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
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.dao.AttendanceDao;
import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.AttendanceRequest;
import com.taltetro.am4aib.pojo.BucketResponse;
import com.taltetro.am4aib.pojo.BusinessUnit;
import com.taltetro.am4aib.pojo.EmpLocation;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.pojo.Shift;
import com.taltetro.am4aib.util.DateUtil;
import com.taltetro.am4aib.util.EmployeeFeedUtil;
import com.taltetro.am4aib.util.LoadingProcessDialog;
import com.taltetro.am4aib.util.PictureUtil;
import com.taltetro.am4aib.util.UtilActions;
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

public class EmployeePunchInOutFragment extends Fragment implements View.OnClickListener, OnMapReadyCallback {

    /**
     * Log tag, also used for the Crashlytics entry written when placing the marker fails.
     */
    static final String TAG = "EmpPunchInPunchOut";
    private View onLunchBreak, onTeaBreak;
    private Bitmap profileBitmap;
    private TextView latLong;
    /**
     * Single map marker for the device position; it is created on the first fix and moved on later
     * ones, and setMarker resets it to null when the map is cleared.
     */
    private Marker mMarker;
    private TextView punchInText, punchOutText, lunchText, teaText;
    private GoogleMap mMap;
    private Context mContext;
    /**
     * Signed-in user from AMApp; its employer and employee ids build every Firebase path used
     * here.
     */
    AppUser mAppUser;
    /**
     * Employee loaded by loadEmployee; it stays null until a snapshot with a non-empty name
     * arrives, and most actions return early while it is null.
     */
    Employee mEmployee;
    /**
     * First business unit of the employee, filled asynchronously by loadBUnit; it is used for the
     * distance text and is copied into the attendance request when present.
     */
    private BusinessUnit mBusinessUnit;
    private TextView shiftName, shiftFrom, shiftTo;
    /**
     * Shift from the local DB or Firebase; loadEmployee calls loadShift only while this is still
     * null.
     */
    private Shift mShift;
    private View locationSender;
    View layout;
    /**
     * Shift punch-in and punch-out limits in minutes of the day, copied from the shift and sent
     * with the first AttendanceRequest.
     */
    long maxInTime = 0;
    long maxOutTime = 0;
    private LoadingProcessDialog serverProcessDialog;
    /**
     * Built once on the first hitServer call and then reused, so its ids and time limits keep
     * their first values while other fields are overwritten on each action.
     */
    private AttendanceRequest attendanceRequest;
    /**
     * The zone, the bucket ("yyyyMM") and the key ("D" plus the day of month) together pick the
     * day's entry from the employee's attendance data; punchInOutSetup does nothing while the
     * bucket or key is empty.
     */
    String mTimeZoneId="";
    String mBucket="";
    String mKey="";
    Calendar mCalendar = null;
    /**
     * Current time in milliseconds, held in a one-element array so the same array can be ticked by
     * localTimer or swapped for a remote one, and is passed to AttendanceDao.updateAttendance.
     */
    long[] mTimer = new long[1];
    /**
     * Ticks mTimer[0] every second; it is created at most once per fragment instance and cancelled
     * when a remote bucket takes over.
     */
    private Timer localTimer;
    boolean remoteTimerSet;

    /**
     * Latest device location, built from the first fix and then updated in place; while it is
     * null, punch in and punch out are refused with a toast.
     */
    EmpLocation mCurrentLocation;
    private FusedLocationProviderClient client;
    /**
     * The callback registered with client; requestLocationUpdates and onStop remove it.
     */
    private LocationCallback locationCallback;
    // The employee's reference and listener, removed before another is added and when the view goes.
    private DatabaseReference mEmployeeRef;
    private ValueEventListener mEmployeeListener;
    private View punchIn, punchOut;

    /**
     * The activity argument is not read; each call returns a new fragment.
     */
    public static EmployeePunchInOutFragment getInstance(Activity activity) {
        return new EmployeePunchInOutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On a first creation mEmployee is still null, so the populateData call below only wires
        // the click listeners; the attendance state is drawn once loadEmployee delivers the
        // employee.
        layout = inflater.inflate(R.layout.fragment_employee_punchin_out, container, false);
        mAppUser = AMApp.getAppUser();

        punchIn = layout.findViewById(R.id.punchIn);
        punchInText = layout.findViewById(R.id.punchInText);
        punchOut = layout.findViewById(R.id.punchOut);
        punchOutText = layout.findViewById(R.id.punchOutText);
        onLunchBreak = layout.findViewById(R.id.onLunchBreak);
        lunchText = layout.findViewById(R.id.lunchText);
        onTeaBreak = layout.findViewById(R.id.onTeaBreak);
        teaText = layout.findViewById(R.id.teaText);
        latLong = layout.findViewById(R.id.latLong);
        shiftName = layout.findViewById(R.id.shiftName);
        shiftFrom = layout.findViewById(R.id.shiftFrom);
        shiftTo = layout.findViewById(R.id.shiftTo);
        locationSender = layout.findViewById(R.id.locationSender);

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        supportMapFragment.getMapAsync(this);
        // Location updates and the local bucket are started before populateData, so the bucket and
        // key exist by the time punchInOutSetup checks them.
        requestLocationUpdates();
        setupLocalBucket();

        populateData();
        GAUtil.trackScreen(getActivity(), "EmpPunchInPunchOut");
        return layout;
    }

    public void setupLocalBucket() {
        // Uses the device default zone, falling back to a fixed zone id when the default has an
        // empty id.
        TimeZone tz = TimeZone.getDefault();
        // getting TIMEZONE ID
        if (tz != null) {
            mTimeZoneId = tz.getID();
        }
        if (StringUtils.isEmpty(mTimeZoneId)) {
            mTimeZoneId = "Asia/Kolkata";
        }
        mCalendar = Calendar.getInstance(TimeZone.getTimeZone(mTimeZoneId));
        int year = mCalendar.get(Calendar.YEAR);
        // Calendar months start at 0, hence the +1; a single-digit month is zero-padded, so month
        // 3 becomes "03" after the four-digit year, and day 7 gives key "D7".
        int month = mCalendar.get(Calendar.MONTH) + 1;
        int day = mCalendar.get(Calendar.DATE);
        StringBuilder sb = new StringBuilder();
        sb.append(year);
        if (month < 10) {
            sb.append(0).append(month);
        } else {
            sb.append(month);
        }
        mBucket = sb.toString();
        mKey = "D" + day;
        // The clock starts at the device's current time and from then on is advanced only by the
        // timer task below.
        mTimer = new long[]{mCalendar.getTimeInMillis()};
        if (localTimer == null) {
            // Creating a Timer object
            localTimer = new Timer();
            // The task adds 1000 ms to whatever array mTimer points to when it runs, starting
            // immediately and repeating each second.
            localTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() { // Increment value in every 1 second.
                    mTimer[0] += 1000;
                }
                // This line defines TimerTask delay as '0' and timer period as '1000' milliseconds (1 second)
            }, 0, 1000);
        }
    }

    /**
     * Replaces the local date bucket, key, zone and clock with the given values; the remoteTimer
     * array becomes mTimer itself, so later reads see whatever updates its owner makes.
     */
    public void setupRemoteBucket(BucketResponse bucketResponse, long[] remoteTimer) {
        remoteTimerSet = true;
        mTimer = remoteTimer;
        mTimeZoneId = bucketResponse.getTimeZoneId();
        mBucket = bucketResponse.getBucket();
        mKey = bucketResponse.getKey();
        mCalendar = Calendar.getInstance(TimeZone.getTimeZone(mTimeZoneId));
        // Cancelling stops the local ticking, so only the remote clock value is used afterwards.
        if (localTimer != null) {
            localTimer.cancel();
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Re-run on every employee change: all five listeners are attached first, and punchInOutSetup
     * then removes or replaces the ones the day's state does not allow, so this order matters.
     */
    public void populateData() {
        layout.findViewById(R.id.refreshLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestLocationUpdates();
            }
        });
        punchIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GAUtil.trackEvent(getActivity(), "EmployeePunchIn");
                // Code 1 is punch in and 2 is punch out; both go through the selfie camera rather
                // than a confirm dialog.
                takePunchInOutAttendance(1);
            }
        });
        punchOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GAUtil.trackEvent(getActivity(), "EmployeePunchOut");
                takePunchInOutAttendance(2);
            }
        });
        onLunchBreak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 3 is passed for the lunch button and 5 for the tea button; updateBreak
                // decides from the day's map whether the break starts or ends.
                updateBreak(3);
            }
        });
        onTeaBreak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateBreak(5);
            }
        });
        this.punchInOutSetup();
    }

    private void loadBUnit() {
        // businessUnitId may hold several ids joined by "_@@@_". The first one becomes
        // mBusinessUnit, and all of them are cached locally. The caller checks that the id is
        // non-empty, because buArr[0] needs at least one element. The whole "_@@@_" string is
        // the separator, so ids holding '_' stay whole.
        final String[] buArr = StringUtils.splitByWholeSeparator(mEmployee.getBusinessUnitId(), "_@@@_");
        String employerId = mAppUser.getEmployerId();
        final String bUnitsRootPath = "BusinessUnits/" + employerId + "/" + buArr[0];
        // This single-value read sets mBusinessUnit whenever it completes; until then
        // punchInOutSetup sees null and calls loadBUnit again on its next run.
        FirebaseDatabase.getInstance().getReference(bUnitsRootPath).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                mBusinessUnit = dataSnapshot.getValue(BusinessUnit.class);
            }

            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // Caching all business units of the employee
        for (String bun : buArr) {
            // One read per id, including the first again; each unit found is saved locally, and
            // save errors are ignored.
            FirebaseDatabase.getInstance().getReference("BusinessUnits/" + employerId + "/" + bun).addListenerForSingleValueEvent(new ValueEventListener() {
                public void onDataChange(DataSnapshot dataSnapshot) {

                    BusinessUnit businessUnit = dataSnapshot.getValue(BusinessUnit.class);
                    if (businessUnit != null) {
                        try {
                            BusinessUnit.save(businessUnit);
                        } catch (Exception e) {

                        }
                    }
                }

                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
    }

    public void loadShift() {
        // An empty shift id shows the "not available" container instead of the shift details.
        if (StringUtils.isEmpty(mEmployee.getShiftId())) {
            layout.findViewById(R.id.shiftContainer).setVisibility(View.GONE);
            layout.findViewById(R.id.shiftNAContainer).setVisibility(View.VISIBLE);
            return;
        }
        // The local DB is tried first; Firebase is read only when the shift is not stored there,
        // and a fetched shift is saved locally for next time.
        mShift = DBUtil.getShiftById1(mEmployee.getShiftId());
        if (mShift == null) {
            final String shiftRootPath = "Shifts/" + mAppUser.getEmployerId() + "/" + mEmployee.getShiftId();
            FirebaseDatabase.getInstance().getReference(shiftRootPath).addListenerForSingleValueEvent(new ValueEventListener() {
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Shift shift = dataSnapshot.getValue(Shift.class);
                    // A shift without a name is treated the same as a missing shift.
                    if (shift != null && !StringUtils.isEmpty(shift.getShiftName())) {
                        layout.findViewById(R.id.shiftContainer).setVisibility(View.VISIBLE);
                        layout.findViewById(R.id.shiftNAContainer).setVisibility(View.GONE);
                        DBUtil.saveShift(shift);
                        mShift = shift;
                        maxInTime = mShift.getPunchInTime();
                        maxOutTime = mShift.getPunchOutTime();
                        shiftName.setText(mShift.getShiftName());
                        // shift times are stored as minutes of the day
                        long hours = mShift.getPunchInTime() / 60;
                        long minutes = mShift.getPunchInTime() % 60;
                        // Minutes are split into hours and minutes with the minutes zero-padded;
                        // for example 545 gives 9 and 5, shown as "9:05 AM".
                        shiftFrom.setText(hours + ":" + (minutes < 10 ? "0" + minutes : minutes) + (hours < 12 ? " AM" : " PM"));

                        hours = mShift.getPunchOutTime() / 60;
                        minutes = mShift.getPunchOutTime() % 60;
                        shiftTo.setText(hours + ":" + (minutes < 10 ? "0" + minutes : minutes) + (hours < 12 ? " AM" : " PM"));
                    } else {
                        layout.findViewById(R.id.shiftContainer).setVisibility(View.GONE);
                        layout.findViewById(R.id.shiftNAContainer).setVisibility(View.VISIBLE);
                    }

                }

                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "Error while fetching Data");
                }
            });
        } else {
            // Same display as the Firebase branch, for a shift found in the local DB.
            layout.findViewById(R.id.shiftContainer).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.shiftNAContainer).setVisibility(View.GONE);
            maxInTime = mShift.getPunchInTime();
            maxOutTime = mShift.getPunchOutTime();
            shiftName.setText(mShift.getShiftName());
            long hours = mShift.getPunchInTime() / 60;
            long minutes = mShift.getPunchInTime() % 60;
            shiftFrom.setText(hours + ":" + (minutes < 10 ? "0" + minutes : minutes) + (hours < 12 ? " AM" : " PM"));
            hours = mShift.getPunchOutTime() / 60;
            minutes = mShift.getPunchOutTime() % 60;
            shiftTo.setText(hours + ":" + (minutes < 10 ? "0" + minutes : minutes) + (hours < 12 ? " AM" : " PM"));
        }
    }


    public void punchInOutSetup() {
        // This returns early until both the employee and the day's bucket and key are known, so
        // calls made before loading leave the screen unchanged.
        if (mEmployee == null || StringUtils.isEmpty(mBucket) || StringUtils.isEmpty(mKey)) {
            return;
        }
        if (StringUtils.isNotEmpty(mEmployee.getBusinessUnitId()) && mBusinessUnit == null) {
            loadBUnit();
        }
        // The day's attendance map; the times in it are stored as strings of epoch milliseconds,
        // which is why each one goes through Long.parseLong.
        Map<String, Object> attendanceMetaData = mEmployee.getAttendanceMetaData(mBucket, mKey);
        // No entry for today: only punch in stays wired; location sending only asks the user to
        // punch in, the location service is stopped, and punch out and both breaks are
        // disconnected.
        if (attendanceMetaData == null) {
            locationSender.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    L.T(mContext, "Please Punch in to Work");
                }
            });
            UtilActions.stopLocationService(mContext);
            punchOut.setOnClickListener(null);
            onLunchBreak.setOnClickListener(null);
            onTeaBreak.setOnClickListener(null);
            
            return;
        }
        // A present status (P, WP or HP) with a punch-in time means the employee is at work: punch
        // in is disabled, the in time and any arrival note are shown, and the break buttons are
        // made visible.
        if (attendanceMetaData.containsKey("status")
                && (StringUtils.equals((String) attendanceMetaData.get("status"), "P")
                || StringUtils.equals((String) attendanceMetaData.get("status"), "WP") || StringUtils.equals((String) attendanceMetaData.get("status"), "HP"))
                && attendanceMetaData.containsKey("punchInTime")) {
            try {
                punchIn.setOnClickListener(null);
                Date date = new Date(Long.parseLong((String) attendanceMetaData.get("punchInTime")));
                String inTimeText = "In Time : " + DateUtil.getTime(date);
                if (attendanceMetaData.containsKey("arrival")) {
                    inTimeText = inTimeText + "\n(" + attendanceMetaData.get("arrival") + ")";
                }
                punchInText.setText(inTimeText);
                onLunchBreak.setVisibility(View.VISIBLE);
                onTeaBreak.setVisibility(View.VISIBLE);
                punchInText.setText(inTimeText);

            } catch (Exception e) {
                // A parse or cast failure is shown as a toast instead of ending the setup.
                L.T(mContext, e.getMessage());
            }
        }

        // Once a punch-out time exists, punch out is disabled and the out time, with any departure
        // note, is shown; errors here are ignored.
        if (attendanceMetaData.containsKey("punchOutTime")) {
            try {
                punchOut.setOnClickListener(null);
                Date date = new Date(Long.parseLong((String) attendanceMetaData.get("punchOutTime")));
                String outTimeText = "Out Time : " + DateUtil.getTime(date);
                if (attendanceMetaData.containsKey("departure")) {
                    outTimeText = outTimeText + "\n(" + attendanceMetaData.get("departure") + ")";
                }
                punchOutText.setText(outTimeText);
            } catch (Exception e) {
            }
        }
        // Both lunch times mean the break is done and the button is disabled; a start without an
        // end, before punch out, shows the break as running and makes punch out only show a
        // reminder.
        if (attendanceMetaData.containsKey("lunchStartTime") && attendanceMetaData.containsKey("lunchEndTime")) {
            onLunchBreak.setOnClickListener(null);
            Date date = new Date(Long.parseLong((String) attendanceMetaData.get("lunchStartTime")));
            String lunchTxt = "Lunch Done : " + DateUtil.getTime(date);
            date = new Date(Long.parseLong((String) attendanceMetaData.get("lunchEndTime")));
            lunchTxt = lunchTxt + " To " + DateUtil.getTime(date);
            lunchText.setText(lunchTxt);
            punchOut.setVisibility(View.VISIBLE);
        } else if (attendanceMetaData.containsKey("lunchStartTime") && !attendanceMetaData.containsKey("punchOutTime")) {
            Date date = new Date(Long.parseLong((String) attendanceMetaData.get("lunchStartTime")));
            String lunchTxt = "On Lunch Break from " + DateUtil.getTime(date);
            lunchText.setText(lunchTxt);
            punchOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    L.T(mContext, "Please complete Lunch Break before Punch Out");
                }
            });
        }
        // Tea break follows the same rules as lunch; if both breaks are running, this reminder
        // replaces the lunch one on punch out.
        if (attendanceMetaData.containsKey("teaStartTime") && attendanceMetaData.containsKey("teaEndTime")) {
            onTeaBreak.setOnClickListener(null);
            Date date = new Date(Long.parseLong((String) attendanceMetaData.get("teaStartTime")));
            String teaTxt = "Tea Break Done : " + DateUtil.getTime(date);
            date = new Date(Long.parseLong((String) attendanceMetaData.get("teaEndTime")));
            teaTxt = teaTxt + " To " + DateUtil.getTime(date);
            teaText.setText(teaTxt);
            punchOut.setVisibility(View.VISIBLE);
        } else if (attendanceMetaData.containsKey("teaStartTime") && !attendanceMetaData.containsKey("punchOutTime")) {
            Date date = new Date(Long.parseLong((String) attendanceMetaData.get("teaStartTime")));
            String teaTxt = "On Tea Break from " + DateUtil.getTime(date);
            teaText.setText(teaTxt);
            punchOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    L.T(mContext, "Please complete Tea Break before Punch Out");
                }
            });
        }

        // After a punch out, neither break can be started or ended.
        if (attendanceMetaData.containsKey("punchInTime") && attendanceMetaData.containsKey("punchOutTime")) {
            onTeaBreak.setOnClickListener(null);
            onLunchBreak.setOnClickListener(null);
        }
        if (attendanceMetaData.containsKey("punchInTime") && !attendanceMetaData.containsKey("punchOutTime")) {
            // While punched in and not yet out, the background location service is started with
            // the shift id and the punch-in epoch time, and location sending opens the share
            // dialog once a fix exists.
            UtilActions.startEmployeeLocationService(mContext, mEmployee.getShiftId(), Long.parseLong((String) attendanceMetaData.get("punchInTime")));
            locationSender.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCurrentLocation != null) {
                        shareLocationAlert();
                    } else {
                        L.T(mContext, "Location not available. Please check your Settings");
                    }
                }
            });

        }
        if (attendanceMetaData.containsKey("punchInTime") && attendanceMetaData.containsKey("punchOutTime")) {
            // After a punch out, the location service stops and location sending only reports that
            // the day is over.
            UtilActions.stopLocationService(mContext);
            locationSender.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    L.T(mContext, "You have punched out from Work");
                }
            });
        }
        // An entry for the day with no punch times, such as a holiday or week-off status set
        // elsewhere, behaves like no entry at all for location sending.
        if (!attendanceMetaData.containsKey("punchInTime") && !attendanceMetaData.containsKey("punchOutTime")) {
            UtilActions.stopLocationService(mContext);
            locationSender.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    L.T(mContext, "Please Punch in to Work");
                }
            });
        }
        // The selfie pictures are refreshed on each run that gets past the early returns.
        this.setupPics();
    }

    public void updateBreak(int action) {
        if (mEmployee == null) {
            L.T(mContext, "Please Wait an retry.");
            return;
        }
        // A null map means the employee has not punched in today, so the break press does nothing.
        Map<String, Object> attendanceMetaData = mEmployee.getAttendanceMetaData(mBucket, mKey);
        if (attendanceMetaData == null) {
            return;
        }
        switch (action) {
            case 3:
            case 4:
                // A recorded lunch start turns the press into an end (4), otherwise a start (3);
                // when both times exist, punchInOutSetup has already removed this button's
                // listener.
                if (attendanceMetaData.containsKey("lunchStartTime")) {
                    confirmActivity(4);
                } else {
                    confirmActivity(3);
                }
                break;
            case 5:
            case 6:
                // Same choice for tea: 6 ends a started break, 5 starts one.
                if (attendanceMetaData.containsKey("teaStartTime")) {
                    confirmActivity(6);
                } else {
                    confirmActivity(5);
                }
                break;
        }
    }

    private void loadEmployee() {
        mAppUser = AMApp.getAppUser();
        String employeesRootPath = "AppUser/" + mAppUser.getEmployerId() + "/Employees/" + mAppUser.getEmployeeId();
        // This is a persistent listener, so every change to the employee node re-runs
        // populateData, until the view goes. A snapshot with no name is treated as no employee.
        if (mEmployeeRef != null) {
            mEmployeeRef.removeEventListener(mEmployeeListener);
        }
        mEmployeeRef = FirebaseDatabase.getInstance().getReference(employeesRootPath);
        // A snapshot without a name clears mEmployee instead of keeping stale data; otherwise the
        // node key becomes the employee id, the shift is loaded once, and the screen is redrawn.
        mEmployeeListener = mEmployeeRef.addValueEventListener(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                mEmployee = dataSnapshot.getValue(Employee.class);
                if (mEmployee == null || StringUtils.isEmpty(mEmployee.getName())) {
                    mEmployee = null;
                } else {
                    mEmployee.setEmployeeId(dataSnapshot.getKey());
                    if (mShift == null) {
                        loadShift();
                    }
                    populateData();
                }
            }

            public void onCancelled(DatabaseError databaseError) {
                Log.e("Employee Detail", "Error while fetching Data");
            }
        });
    }


    private void takePunchInOutAttendance(int action) {
        // A punch needs a location fix, because update writes the current address into the day's
        // map for codes 1 and 2.
        if (mCurrentLocation == null) {
            L.T(mContext, "Location not Available. Check your GPS and Mobile Data Settings");
            return;
        }
        // Camera only, with the picture capped at 500 by the picker's max size setting; the lambda
        // captures action so the result is tied to the button that was pressed.
        PickImageDialog.build(new PickSetup()
                .setMaxSize(500).setPickTypes(EPickType.CAMERA).setGalleryIcon(R.mipmap.gallery_colored).setCameraIcon(R.mipmap.camera_colored)).setOnPickResult(new IPickResult() {
            @Override public void onPickResult(PickResult r) {
                if (r.getError() == null) {
                    profileBitmap = r.getBitmap();
                    if (profileBitmap != null) {
                        // The upload and the attendance request start together, and hitServer does
                        // not wait for the upload to finish.
                        uploadPunchInOutImage(action);
                        hitServer(action);
                    }
                }
            }
        }).show(getFragmentManager());
    }

    public void uploadPunchInOutImage(int action) {
        // The day directory comes from the shared clock in the bucket's zone, the same way
        // setupPics builds it, so an uploaded selfie lands where the screen later looks for it.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(mTimeZoneId));
        cal.setTimeInMillis(mTimer[0]);
        String dateDir = DateUtil.getYearMonthDay(cal);
        StorageReference storageReference = FirebaseStorage.getInstance().getReference();
        StorageReference profileImageRef;
        // A punch-out selfie is stored as "<uid>_1.jpg" and any other action's selfie as
        // "<uid>.jpg"; a second upload for the same day and action overwrites the first.
        if (2 == action) {
            profileImageRef = storageReference.child("selfieImages/" + dateDir + "/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "_1.jpg");
        } else {
            profileImageRef = storageReference.child("selfieImages/" + dateDir + "/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + ".jpg");
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 40 keeps the upload small; failures are ignored and only success shows a
        // toast.
        this.profileBitmap.compress(Bitmap.CompressFormat.JPEG, 40, baos);
        profileImageRef.putBytes(baos.toByteArray()).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                L.T(mContext, "Selfie Captured Successfully");
            }
        });
    }

    /**
     * Writes profileBitmap to the same "<uid>_1.jpg" path that uploadPunchInOutImage uses for code
     * 2.
     */
    public void uploadPunchOutImage() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(mTimeZoneId));
        cal.setTimeInMillis(mTimer[0]);
        String dateDir = DateUtil.getYearMonthDay(cal);
        StorageReference profileImageRef = FirebaseStorage.getInstance().getReference().child("selfieImages/" + dateDir + "/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "_1.jpg");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        this.profileBitmap.compress(Bitmap.CompressFormat.JPEG, 40, baos);
        profileImageRef.putBytes(baos.toByteArray()).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                L.T(mContext, "Selfie Captured Successfully");
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // After the zoom limit is set, employee loading starts, so the attendance state, the shift
        // and the business unit all load only once the map exists.
        mMap.setMaxZoomPreference(24);
        new TaskLoadSettings().execute();
    }

    private void setMarker(EmpLocation location) {
        // A null location clears every map overlay and forgets the marker, so the next fix creates
        // a new one.
        if (location == null) {
            mMarker = null;
            mMap.clear();
            return;
        }
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        latLong.setText(String.valueOf(latLng));
        // A unit latitude or longitude of exactly 0 counts as unset, and the raw coordinates are
        // kept instead of the distance.
        if (mBusinessUnit != null && mBusinessUnit.getLat() != 0 && mBusinessUnit.getLng() != 0) {

            Location office = new Location("l1");
            office.setLatitude(mBusinessUnit.getLat());
            office.setLongitude(mBusinessUnit.getLng());
            Location currentLocation = new Location("l2");
            currentLocation.setLatitude(location.getLatitude());
            currentLocation.setLongitude(location.getLongitude());
            // Distance in meters
            double distanceInMeters = office.distanceTo(currentLocation);
            // Above 1000 m the distance is shown in kilometres; for example 2500 m passes 2.5 to
            // formatDouble, while 800 m is shown in meters.
            latLong.setText(String.valueOf((distanceInMeters > 1000 ? UtilActions.formatDouble(distanceInMeters / 1000) + " KM " : UtilActions.formatDouble(distanceInMeters) + " Meters ") + "  from " + mBusinessUnit.getBuName()));
        }
        // The marker is added once and then moved, and its snippet shows the latest address.
        if (mMarker == null) {
            mMarker = mMap.addMarker(new MarkerOptions().title(mAppUser.getName()).snippet(location.getLastKnownLocation()).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_radius)).position(latLng));
        } else {
            mMarker.setPosition(latLng);
            mMarker.setSnippet(location.getLastKnownLocation());
        }

        // Bounds around the single marker point with 100 px padding center the camera on it.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(mMarker.getPosition());
        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
        mMarker.showInfoWindow();
    }

    /**
     * Runs loadEmployee from doInBackground; loadEmployee only registers a listener, and its
     * results come back through the listener callback.
     */
    public class TaskLoadSettings extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            mAppUser = AMApp.getAppUser();
            loadEmployee();
            return null;
        }
    }


    // LOCATION UPDATES
    void requestLocationUpdates() {
        LocationRequest locationRequest = new LocationRequest();
        // Updates every 10 seconds, no faster than every 5, at high accuracy.
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // The previous callback (an earlier refresh or view) stops before the new one starts.
        if (client != null && locationCallback != null) {
            client.removeLocationUpdates(locationCallback);
        }
        client = LocationServices.getFusedLocationProviderClient(mContext);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // The same EmpLocation object is updated in place, with the fix time taken from
                // the device clock instead of mTimer.
                Location location = locationResult.getLastLocation();
                if (location != null) {
                    if (mCurrentLocation == null) {
                        mCurrentLocation = new EmpLocation();
                    }
                    mCurrentLocation.setLatitude(location.getLatitude());
                    mCurrentLocation.setLongitude(location.getLongitude());
                    mCurrentLocation.setLastKnownLocationTime(new Date().getTime());
                    String address = getAddress(location);
                    // An empty geocoder result is stored as "Unknown Location", so the share
                    // dialog and the attendance address are never empty text.
                    if (StringUtils.isNotEmpty(address)) {
                        mCurrentLocation.setLastKnownLocation(address);
                    } else {
                        mCurrentLocation.setLastKnownLocation("Unknown Location");
                    }
                    // setMarker dereferences mMap, which is still null before onMapReady; such
                    // errors are logged to Crashlytics instead of stopping later updates.
                    try {
                        setMarker(mCurrentLocation);
                    } catch (Exception e) {
                        Crashlytics.log(1, TAG, "Error in Setting Up Marker");
                    }
                }
            }
        };
        // Without fine location permission no updates are requested, mCurrentLocation stays null,
        // and punching is refused.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            client.requestLocationUpdates(locationRequest, locationCallback, null /* Looper */);
        }
    }

    /**
     * Try to get the 'best' address for the given latitude & longitude.
     *
     * @param location A not-null Location object.
     * @return A string containing the 'best' address, or an empty string if no address could be found or if the Geocoder is unavailable on this device.
     */
    private String getAddress(Location location) {
        String streetAddress = "";
        try {
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                StringBuilder stringBuilder = new StringBuilder();
                if (StringUtils.isNotEmpty(address.getAddressLine(0))) {
                    stringBuilder.append(address.getAddressLine(0));
                } else {
                    for (int lineNo = 0; lineNo < address.getMaxAddressLineIndex(); lineNo++) {
                        stringBuilder.append(address.getAddressLine(lineNo) + " ");
                    }
                }
                streetAddress = stringBuilder.toString();
            }
        } catch (IOException ignored) {
            //do nothing
        }
        return streetAddress;
    }

    public void shareLocationAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Current Location");
        builder.setIcon(R.drawable.map_marker_radius);
        // The dialog is only opened from the location sender when mCurrentLocation is non-null, as
        // punchInOutSetup checks.
        builder.setMessage(mCurrentLocation.getLastKnownLocation());

        builder.setCancelable(true);
        builder
                .setPositiveButton("Share", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        EmployeeFeedUtil.addNotifyLocationFeed(mEmployee, mCurrentLocation.getLastKnownLocation());
                        L.T(mContext, "Location shared to Employer");
                        GAUtil.trackEvent(getActivity(), "ShareLocation");
                        // The marked flag is true only for this save and is reset afterwards, so
                        // later fixes saved from the same object are not marked; save errors are
                        // ignored.
                        mCurrentLocation.setMarkedLocation(true);
                        try {
                            EmpLocation.save(mCurrentLocation);
                        } catch (Exception e) {

                        }
                        mCurrentLocation.setMarkedLocation(false);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    @Override
    public void onStop() {
        // Updates stop here and restart only when requestLocationUpdates runs again, from
        // onCreateView or the refresh button.
        if (client != null && locationCallback != null) {
            client.removeLocationUpdates(locationCallback);
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the persistent listener stops onDataChange from calling populateData against a
        // view that is gone.
        if (mEmployeeRef != null) {
            mEmployeeRef.removeEventListener(mEmployeeListener);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This context is used for the location client, toasts, the geocoder and dialogs, so it
        // must be set before onCreateView.
        this.mContext = context;
    }

    public void hitServer(int action) {
        // One progress dialog is created per fragment and reused; AttendanceDao.updateAttendance
        // receives it along with the request.
        if (serverProcessDialog == null) {
            serverProcessDialog = new LoadingProcessDialog(mContext);
        }
        serverProcessDialog.showProgressDialog();
        FirebaseUser fbUser = FirebaseAuth.getInstance().getCurrentUser();
        // Only codes 1 to 6 fill the request and reach update.
        if (action >= 1 && action <= 6) {
            if (attendanceRequest == null) {
                attendanceRequest = new AttendanceRequest();
                attendanceRequest.setEmployerId(mAppUser.getEmployerId());
                attendanceRequest.setEmployeeId(mAppUser.getEmployeeId());
                attendanceRequest.setEmployeeUId(mAppUser.getUid());
                attendanceRequest.setMaxInTime(maxInTime);
                attendanceRequest.setMaxOutTime(maxOutTime);
                attendanceRequest.setSelfieEnabled(true);
            }
            // The name comes from the loaded employee, then from the Firebase display name, and
            // then "Unnamed".
            if (mEmployee != null) {
                attendanceRequest.setName(mEmployee.getName());
            } else {
                attendanceRequest.setName(fbUser != null ? fbUser.getDisplayName() : "Unnamed");
            }
            if (fbUser != null) {
                attendanceRequest.setEmployeeUId(fbUser.getUid());
            }
            // A business unit from an earlier call stays in the reused request when mBusinessUnit
            // is null now.
            if (mBusinessUnit != null) {
                attendanceRequest.setBusinessUnit(mBusinessUnit);
            }
            attendanceRequest.setTimeZoneId(mTimeZoneId);
            attendanceRequest.setBucket(mBucket);
            attendanceRequest.setKey(mKey);
            // The location fields are refreshed when a fix exists; otherwise the previous
            // request's values remain.
            if (mCurrentLocation != null) {
                attendanceRequest.setAddress(mCurrentLocation.getLastKnownLocation());
                attendanceRequest.setLat(mCurrentLocation.getLatitude());
                attendanceRequest.setLng(mCurrentLocation.getLongitude());
            }
            attendanceRequest.setAction(action);
            update();
        }
    }

    public void update() {
        Map<String, Object> dailyAttendance = null;
        if (mEmployee != null) {
            // The day's map is taken from the employee, or a new empty map is used when there is
            // no entry yet.
            dailyAttendance = mEmployee.getAttendanceMetaData(mBucket, mKey);
        }
        if (dailyAttendance == null) {
            dailyAttendance = new HashMap<>();
        }
        switch (attendanceRequest.getAction()) {
            case 1:
                attendanceRequest.setAction(1);
                String sts = "P";
                if (dailyAttendance.containsKey("status")) {
                    sts = (String) dailyAttendance.get("status");
                }
                // Punching in on a holiday (HO) records HP, and on a week off (WO) records WP; any
                // other or missing status becomes P. This relies on takePunchInOutAttendance
                // having required a location for the address below.
                if (StringUtils.equals(sts, "HO")) {
                    dailyAttendance.put("status", "HP");
                    dailyAttendance.put("comment", "Present on Holiday");
                } else if (StringUtils.equals(sts, "WO")) {
                    dailyAttendance.put("status", "WP");
                    dailyAttendance.put("comment", "Present on Week Off");
                } else {
                    dailyAttendance.put("status", "P");
                    dailyAttendance.put("comment", "Employee Punch In");
                }
                dailyAttendance.put("address", mCurrentLocation.getLastKnownLocation());
                dailyAttendance.put("markedBy", "Employee");
                if (mBusinessUnit != null) {
                    dailyAttendance.put("buName", mBusinessUnit.getBuName());
                }
                break;
            case 2:
                attendanceRequest.setAction(2);
                // Only punch in and punch out add fields to the map; break codes send the map
                // unchanged and rely on the action code alone.
                dailyAttendance.put("punchOutAddress", mCurrentLocation.getLastKnownLocation());
                break;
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
            default:
                break;
        }
        attendanceRequest.setAttendanceMetaData((HashMap<String, Object>) dailyAttendance);
        // The request carries the day's map and goes out with the shared clock array, so the time
        // it records comes from mTimer.
        AttendanceDao.updateAttendance(attendanceRequest, mTimer, mContext, serverProcessDialog);
    }

    private void confirmActivity(final int action) {
    try {
        if (mEmployee == null) {
            return;
        }
        // Breaks can be confirmed without a location; only codes 1 and 2 require one.
        if (mCurrentLocation == null && (action == 1 || action == 2)) {
            L.T(mContext, "Location not available. Try Refresh or check GPS ");
            return;

        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setIcon(R.mipmap.ic_launcher);
        // The title names the action, which documents the codes: 3 and 4 start and end lunch, 5
        // and 6 start and end tea.
        switch (action) {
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
        builder
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only Continue sends the action; Cancel or dismissing the dialog sends
                        // nothing.
                        hitServer(action);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    } catch (Exception e){

    }
    }

    private void setupPics() {
        // The day directory is built from mTimer in the bucket's zone, as in the uploads, so it
        // follows the remote clock once one is set.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(mTimeZoneId));
        cal.setTimeInMillis(mTimer[0]);
        String dateDir = DateUtil.getYearMonthDay(cal);
        // Slot 1 fills the punch-in picture and slot 2 the punch-out picture for the signed-in
        // user's uid on that day.
        PictureUtil.setSelfiePictureEmployer(layout.findViewById(R.id.punchInPicture), dateDir, FirebaseAuth.getInstance().getCurrentUser().getUid(), 1);
        PictureUtil.setSelfiePictureEmployer(layout.findViewById(R.id.punchOutPicture), dateDir, FirebaseAuth.getInstance().getCurrentUser().getUid(), 2);
    }
}
