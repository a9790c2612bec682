/*
 * Records attendance from a scanned QR code. The code's JSON payload from the launching intent is
 * checked against the signed-in account. The named employee is then read once from Firebase
 * Realtime Database, and today's day entry gets a punch-in time, or a punch-out time if a punch-in
 * already exists. processAttendance does the checks and hands off to markAttendance, whose read
 * and write finish in asynchronous callbacks. Each outcome except a cancelled read ends in
 * confirmScanAgain, which fills the result screen and returns result code 2 to scan again or 1
 * when done. The shared mEmployee field decides whether that screen shows the success or the
 * failure look.
 */
package com.taltetro.am4aib;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.util.DateUtil;
import com.taltetro.am4aib.util.LoadingProcessDialog;
import com.taltetro.am4aib.util.PictureUtil;
import com.taltetro.am4aib.util.UtilActions;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MarkScannedActivity extends AppCompatActivity {

    /**
     * Taken from AMApp at creation; it supplies the uid, user type, employer id and employee id
     * used by the checks and the database path.
     */
    AppUser mAppUser;
    /**
     * Set by the database read and cleared when the write fails; confirmScanAgain shows the
     * failure look whenever it is null or has no name.
     */
    Employee mEmployee;
    LoadingProcessDialog loadingProcessDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mark_scanned);
        mAppUser = AMApp.getAppUser();

        // Expects the intent to carry a "param" string extra holding the scanned QR text.
        String param = getIntent().getExtras().getString("param");
        loadingProcessDialog = new LoadingProcessDialog(MarkScannedActivity.this);
        // Every path that follows dismisses this dialog: the early returns in processAttendance,
        // both database callbacks and the write's completion.
        loadingProcessDialog.showProgressDialog();
        processAttendance(param);
    }



    /**
     * The payload must be a JSON object with string fields "qrn" (employee id) and "qrm" (account
     * id); malformed text or a missing key throws JSONException and takes the invalid-code path.
     */
    public void processAttendance(String param) {
        String employeeId;
        String appUserId;
        try {
           JSONObject qrContent = new JSONObject(param);
           employeeId = qrContent.getString("qrn");
           appUserId = qrContent.getString("qrm");
        } catch (JSONException e) {
            confirmScanAgain("Error : Invalid QR Code Scanned");
            loadingProcessDialog.dismissLoadingProcessDialog();
            return;
        }

        // An Employee user scans codes issued by their employer, so the expected account is
        // employerId; others must match their own uid. E.g. employerId "E1" accepts only a code
        // whose "qrm" is "E1".
        String authenticatedAppUserId = mAppUser.getUid();
        if(StringUtils.equals(mAppUser.getUserType(), "Employee")){
            authenticatedAppUserId = mAppUser.getEmployerId();
        }
        if(!StringUtils.equals(appUserId, authenticatedAppUserId)){
            confirmScanAgain("Error : Invalid QR Code Scanned");
            loadingProcessDialog.dismissLoadingProcessDialog();
            return;
        }

        // An employee may not mark their own attendance, judged by comparing "qrn" with the user's
        // own employee id.
        if(StringUtils.equals(mAppUser.getUserType(), "Employee")){
            if(StringUtils.equals(employeeId, mAppUser.getEmployeeId())){
                confirmScanAgain("Error : Can not scan own QR Code");
                loadingProcessDialog.dismissLoadingProcessDialog();
                return;
            }
        }

        // On the early returns above mEmployee is still null, so the result screen shows the
        // failure look.
        markAttendance(employeeId);

    }
    public void markAttendance(final String employeeId) {

        // A one-element array lets the anonymous callbacks below set the message, since captured
        // locals must be effectively final.
        final String[] message = new String[1];

        // Employees record attendance under their employer's account
        final String currentAppuserId = StringUtils.equals(mAppUser.getUserType(), "Employee")
                ? mAppUser.getEmployerId() : mAppUser.getUid();

        String reference = "AppUser/"+currentAppuserId+ "/Employees/" + employeeId;
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference(reference);
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                mEmployee = dataSnapshot.getValue(Employee.class);
                // A missing or nameless record sets the error message and falls through to the
                // dismissal and result screen after the else branch.
                if(mEmployee == null || (StringUtils.isEmpty(mEmployee.getName()))) {
                    message[0] = "Error : Not a valid QR Code. Please try other QR Code";
                }
                else{
                    mEmployee = dataSnapshot.getValue(Employee.class);
                    mEmployee.setEmployeeId(dataSnapshot.getKey());

                    HashMap<String, Object> attendanceData = mEmployee.getAttendance();
                    if(attendanceData == null){
                        attendanceData = new HashMap<>();
                    }
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date());
                    CalendarDay calendarDay = CalendarDay.from(calendar);
                    // The month key comes from DateUtil.getYearMonth for today's date; a month
                    // with no entries gets an empty map so the lookup below is never null.
                    String monthkey = DateUtil.getYearMonth(calendarDay);
                    if(!attendanceData.containsKey(monthkey)){
                        attendanceData.put(monthkey, new HashMap<String, Object>());
                    }
                    HashMap<String, Object> monthAttendanceData = (HashMap<String, Object>) attendanceData.get(monthkey);
                    HashMap<String, Object> dayAttendanceData;

                    // The day key has no zero padding: on the 7th it is "D7". A day without a
                    // punch-in (e.g. marked absent) gets one below, like a day with no record.
                    if (monthAttendanceData.containsKey("D"+calendarDay.getDay()) && ((HashMap<String, Object>)
                            monthAttendanceData.get("D"+calendarDay.getDay())).containsKey("punchInTime")) {
                        dayAttendanceData = (HashMap<String, Object>) monthAttendanceData.get("D"+calendarDay.getDay());
                        if (dayAttendanceData.containsKey("punchInTime")) {
                            // Each later scan on the same day replaces punchOutTime with the
                            // current epoch milliseconds; punchInTime stays as first recorded.
                            dayAttendanceData.put("punchOutTime", String.valueOf(calendar.getTimeInMillis()));
                            message[0] = "Punch out time updated for "+mEmployee.getName();
                        }

                    } else {
                        // updateChildren merges these fields into the stored day node, so fields
                        // already stored there but not in this map are kept.
                        dayAttendanceData = new HashMap<>();
                        dayAttendanceData.put("status", "P");
                        dayAttendanceData.put("comment", "Marked by Supervisor with QR Code Scan");
                        dayAttendanceData.put("time", calendar.getTime().toString());
                        dayAttendanceData.put("punchInTime", String.valueOf(calendar.getTimeInMillis()));
                        // The address is added only when UtilActions reports a non-empty current
                        // address.
                        if (StringUtils.isNotEmpty(UtilActions.getCurrentAddress())) {
                            dayAttendanceData.put("address", UtilActions.getCurrentAddress());
                        }
                        dayAttendanceData.put("markedBy", "Supervisor");
                        monthAttendanceData.put("D" + calendarDay.getDay(), dayAttendanceData);
                        message[0] = "Punch in time updated for "+mEmployee.getName();
                    }
                    // Points at the day node, e.g.
                    // "AppUser/<account>/Employees/<id>/Attendance/<monthkey>/D7" on the 7th.
                    final String attendanceReference = "AppUser/" + currentAppuserId + "/Employees/" + employeeId + "/Attendance/" + monthkey + "/D" + calendarDay.getDay();
                    // The write completes asynchronously. The result screen is shown once it has.
                    FirebaseDatabase.getInstance().getReference(attendanceReference).updateChildren(dayAttendanceData, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            if (databaseError != null) {
                                message[0] = "Error While update please retry";
                                // Nothing was saved: shown with the failure look.
                                mEmployee = null;
                            }
                            loadingProcessDialog.dismissLoadingProcessDialog();
                            confirmScanAgain(message[0]);
                        }
                    });
                    // Returns so the dismissal and result screen below do not run early; the
                    // completion listener handles both once the write ends.
                    return;

                }
                loadingProcessDialog.dismissLoadingProcessDialog();
                confirmScanAgain(message[0]);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                loadingProcessDialog.dismissLoadingProcessDialog();
            }
        });


    }

    /**
     * Also reached from the validation failures in processAttendance, before any database access.
     */
    public void confirmScanAgain(String message) {
        TextView name = findViewById(R.id.name);
        ImageView successMessageImage = findViewById(R.id.successMessageImage);
        ImageView failureMessageImage = findViewById(R.id.failureMessageImage);
        ImageView profilePicture = findViewById(R.id.profilePicture);
        TextView messageText = findViewById(R.id.message);
        Button reScan = findViewById(R.id.reScan);
        Button doneScanning = findViewById(R.id.doneScanning);
        // Failure look: the name and success image are hidden and the picture falls back to the
        // launcher icon.
        if(mEmployee == null || (StringUtils.isEmpty(mEmployee.getName()))){
            name.setVisibility(View.GONE);
            successMessageImage.setVisibility(View.GONE);
            failureMessageImage.setVisibility(View.VISIBLE);
            PictureUtil.setAppUserPicture(profilePicture, null, R.mipmap.ic_launcher);
        }
        else{
            name.setVisibility(View.VISIBLE);
            name.setText(mEmployee.getName());
            successMessageImage.setVisibility(View.VISIBLE);
            failureMessageImage.setVisibility(View.GONE);
            // The profile picture is loaded by the employee's app user id when one is set;
            // otherwise the launcher icon is used.
            if(StringUtils.isNotEmpty(mEmployee.getAppUserId())) {
                PictureUtil.setAppUserPicture(profilePicture, mEmployee.getAppUserId(), R.mipmap.ic_launcher);
            }else{
                PictureUtil.setAppUserPicture(profilePicture, null, R.mipmap.ic_launcher);
            }
        }
        messageText.setText(message);
        reScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Result code 2 tells the caller the user chose to scan again.
                setResult(2, intent);
                finish();//finishing activity
            }
        });

        doneScanning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Result code 1 tells the caller scanning is finished.
                setResult(1, intent);
                finish();//finishing activity
            }
        });

    }

}
