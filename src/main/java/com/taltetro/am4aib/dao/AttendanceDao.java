package com.taltetro.am4aib.dao;

import android.content.Context;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AttendanceRequest;
import com.taltetro.am4aib.util.LoadingProcessDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Writes punches and breaks into the employee's attendance:
 * AppUser/<employerId>/Employees/<employeeId>/Attendance/<yyyyMM>/D<day>.
 */
public class AttendanceDao {

    private static final String TAG = "AttendanceDao";

    /**
     * Writes the day's record the screen built (status, comment, address, ...) together with the
     * time of the request's action, taken from timer[0] (the synced clock) and stored as a String
     * of epoch ms: punchInTime (1), punchOutTime (2), lunchStartTime (3), lunchEndTime (4),
     * teaStartTime (5) or teaEndTime (6). A punch in / punch out is also marked as early or late
     * against the shift's maxInTime / maxOutTime (minutes since midnight in the request's time
     * zone) when a shift is known (non-zero). Only the record's own keys are written; the dialog
     * is dismissed and the outcome shown once the write completes.
     */
    public static void updateAttendance(AttendanceRequest attendanceRequest, long[] timer, final Context context,
                                        final LoadingProcessDialog dialog) {
        HashMap<String, Object> dayRecord = attendanceRequest.getAttendanceMetaData();
        String time = String.valueOf(timer[0]);
        final String message;
        switch (attendanceRequest.getAction()) {
            case 1:
                dayRecord.put("punchInTime", time);
                if (attendanceRequest.getMaxInTime() > 0) {
                    dayRecord.put("arrival", compare(timer[0], attendanceRequest, attendanceRequest.getMaxInTime(),
                            "Early Punch In", "On Time", "Late Punch In"));
                }
                message = "Punch In Successful";
                break;
            case 2:
                dayRecord.put("punchOutTime", time);
                if (attendanceRequest.getMaxOutTime() > 0) {
                    dayRecord.put("departure", compare(timer[0], attendanceRequest, attendanceRequest.getMaxOutTime(),
                            "Early Punch Out", "On Time", "Late Punch Out"));
                }
                message = "Punch Out Successful";
                break;
            case 3:
                dayRecord.put("lunchStartTime", time);
                message = "Lunch Break Started";
                break;
            case 4:
                dayRecord.put("lunchEndTime", time);
                message = "Lunch Break Ended";
                break;
            case 5:
                dayRecord.put("teaStartTime", time);
                message = "Tea Break Started";
                break;
            case 6:
                dayRecord.put("teaEndTime", time);
                message = "Tea Break Ended";
                break;
            default:
                message = "Attendance Updated";
                break;
        }

        String path = "AppUser/" + attendanceRequest.getEmployerId() + "/Employees/" + attendanceRequest.getEmployeeId()
                + "/Attendance/" + attendanceRequest.getBucket() + "/" + attendanceRequest.getKey();
        FirebaseDatabase.getInstance().getReference(path).updateChildren(dayRecord, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                dialog.dismissLoadingProcessDialog();
                if (databaseError == null) {
                    L.t(context, message);
                } else {
                    L.m(TAG + ": " + databaseError.getMessage());
                    L.T(context, "Attendance not updated. Please try again");
                }
            }
        });
    }

    /**
     * Minutes since midnight of the time, in the request's time zone, against the shift's limit.
     */
    private static String compare(long time, AttendanceRequest attendanceRequest, long limit, String before,
                                  String equal, String after) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(attendanceRequest.getTimeZoneId()));
        calendar.setTimeInMillis(time);
        long minutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        if (minutes < limit) {
            return before;
        } else if (minutes > limit) {
            return after;
        }
        return equal;
    }
}
