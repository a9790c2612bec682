/*
 * Marks attendance for one or more selected calendar days of an employee and writes it to the
 * Firebase Realtime Database. newInstance stores the days, mode, current user and employee in
 * static fields shared by every instance, and the constructor starts loading business unit names
 * into buMap. onCreateDialog builds the form, fills it from stored data in "singleDay" mode and
 * binds each button to a status code for markAttendance. Picked in and out times come back from
 * the nested TimePickerFragment as "hour:minute" strings. markAttendance merges the new status
 * into a copy of the employee's attendance map and writes it; on success it decorates the calendar
 * and dismisses the dialog.
 */
package com.taltetro.am4aib;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.BusinessUnit;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.util.CalendarDecorator;
import com.taltetro.am4aib.util.DateUtil;
import com.taltetro.am4aib.util.LoadingProcessDialog;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AttendanceDialogFragment extends DialogFragment {

    /**
     * This is the very list passed to newInstance, not a copy. populateData may add today to it
     * and a successful markAttendance clears it, and the caller sees both changes.
     */
    static List<CalendarDay> mDays;
    EditText comment;
    /**
     * Only "singleDay" changes behaviour, by prefilling the form in onCreateDialog.
     */
    static String mMode;
    static AppUser mAppUser;
    static Employee mEmployee;
    LoadingProcessDialog loadingProcessDialog;
    LinearLayout inTimeContainer, outTimeContainer;
    TextView inTime, outTime, overTime;
    /**
     * These stay empty until a time is picked, and an empty string makes markAttendance leave any
     * stored punch time unchanged.
     */
    String inTimeStr = "", outTimeStr = "";
    private MaterialSpinner spinner;
    /**
     * Null until a spinner entry other than the first is chosen, and present statuses are refused
     * while it is null.
     */
    private String presentDays;
    /**
     * Maps business unit uid to name and is used to add buName to each day entry. It may still be
     * filling from the asynchronous read when markAttendance runs.
     */
    private Map<String, String> buMap;
    /**
     * Set only by the four-argument newInstance. When it is null, the calendar is not redrawn
     * after saving.
     */
    MaterialCalendarView mMaterialCalendarView;

    public AttendanceDialogFragment() {
        // Runs on every construction, including when the system recreates the fragment.
        loadBUnit();
    }

    /**
     * Each call overwrites the static fields, so the latest call decides the days, mode and
     * employee for any instance that is open.
     */
    public static AttendanceDialogFragment newInstance(final List<CalendarDay> days, String mode, Employee employee, MaterialCalendarView materialCalendarView) {
        Log.i("AttendanceDialog", "Total Days :" + days.size() + " Mode : " + mode);
        mDays = days;
        mMode = mode;
        mAppUser = AMApp.getAppUser();
        mEmployee = employee;
        AttendanceDialogFragment fragment = new AttendanceDialogFragment();
        fragment.mMaterialCalendarView = materialCalendarView;
        return fragment;

    }

    public static AttendanceDialogFragment newInstance(final List<CalendarDay> days, String mode, Employee employee) {
        Log.i("AttendanceDialog", "Total Days :" + days.size() + " Mode : " + mode);
        mDays = days;
        mMode = mode;
        mAppUser = AMApp.getAppUser();
        mEmployee = employee;
        return new AttendanceDialogFragment();

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.fragment_attendance_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setTitle(getActivity().getString(R.string.markAttendance))
                .setCancelable(true);
        comment = dialogView.findViewById(R.id.comment);
        spinner = dialogView.findViewById(R.id.presentDays);
        TextView presentButton = dialogView.findViewById(R.id.presentButton);
        TextView absentButton = dialogView.findViewById(R.id.absentButton);
        TextView halfDayLeaveButton = dialogView.findViewById(R.id.halfdayLeaveButton);
        TextView fullDayLeaveButton = dialogView.findViewById(R.id.fullDayLeaveButton);
        TextView cancelButton = dialogView.findViewById(R.id.cancelButton);
        TextView unMarkButton = dialogView.findViewById(R.id.unMarkButton);
        TextView holidayButton = dialogView.findViewById(R.id.holidayButton);
        TextView holidayPresentButton = dialogView.findViewById(R.id.holidayPresentButton);
        TextView weekOffButton = dialogView.findViewById(R.id.weekOffButton);
        TextView weekOffPresentButton = dialogView.findViewById(R.id.weekOffPresentButton);
        inTimeContainer = dialogView.findViewById(R.id.inTimeSelector);
        outTimeContainer = dialogView.findViewById(R.id.outTimeSelector);
        overTime = dialogView.findViewById(R.id.overTime);
        inTime = dialogView.findViewById(R.id.inTime);
        outTime = dialogView.findViewById(R.id.outTime);
        loadingProcessDialog = new LoadingProcessDialog(getContext());

        // Runs before the listeners are set, so the prefilled comment and overtime become the
        // values the next button press saves.
        if (StringUtils.equals(mMode, "singleDay")) {
            populateData();
        }

        setupPresentDaysSpinner();
        // Each button passes its own code: P for present, A absent, H and L half and full day
        // leave, HO and HP holiday and holiday present, WO and WP week off and week off present,
        // and N unmark.
        presentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markAttendance("P");
            }
        });

        absentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markAttendance("A");
            }
        });

        inTimeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePickerDialog(v);
            }
        });
        outTimeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePickerDialog(v);
            }
        });

        halfDayLeaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markAttendance("H");
            }
        });

        fullDayLeaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markAttendance("L");
            }
        });

        holidayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markAttendance("HO");
            }
        });

        holidayPresentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markAttendance("HP");
            }
        });

        weekOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markAttendance("WO");
            }
        });

        weekOffPresentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markAttendance("WP");
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AttendanceDialogFragment.this.dismiss();
            }
        });

        unMarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markAttendance("N");
            }
        });
        return builder.create();
    }

    /**
     * Fills the form with the stored attendance details of the first selected day.
     */
    public void populateData() {
        // With no day selected, today is added to the shared list, so the form and a later save
        // both target today.
        if (mDays.isEmpty()) {
            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            mDays.add(CalendarDay.from(c));
        }
        // Only the first selected day's stored details are shown, even when several days are
        // selected.
        Map<String, String> metadata = mEmployee.getAttendanceMetaData(mDays.get(0));
        if (metadata != null) {
            comment.setText(StringUtils.isNotEmpty(metadata.get("comment")) ? metadata.get("comment") : "");
            overTime.setText(StringUtils.isNotEmpty(metadata.get("overTime")) ? metadata.get("overTime") : "");
            // Punch times are stored as epoch milliseconds in a string. A value that contains ":"
            // is skipped and leaves the label as laid out.
            if (StringUtils.isNotEmpty(metadata.get("punchInTime")) && !metadata.get("punchInTime").contains(":")) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(Long.parseLong(metadata.get("punchInTime")));
                // Hour and minute are not padded, so 9:05 shows as "9:5". The label gets no "In :
                // " prefix and inTimeStr stays empty, so saving without a new pick keeps the
                // stored time.
                inTime.setText(c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE));
            }
            if (StringUtils.isNotEmpty(metadata.get("punchOutTime")) && !metadata.get("punchOutTime").contains(":")) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(Long.parseLong(metadata.get("punchOutTime")));
                outTime.setText(c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE));
            }

        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    public void markAttendance(final String status) {
        // Both checks run before the progress dialog is shown, so a rejected call only shows a
        // toast.
        if (mDays == null || mDays.isEmpty()) {
            L.T(getContext(), "Please select Days");
            return;
        }
        if (StringUtils.equalsAnyIgnoreCase(status, "P", "WP", "HP") && StringUtils.isEmpty(presentDays)) {
            L.T(getContext(), "Please select Present Days");
            return;
        }
        loadingProcessDialog.showProgressDialog();
        // Path of the employee under the signed-in user's node; the Attendance child is written
        // beneath it.
        String ref = "AppUser/" + mAppUser.getUid() + "/Employees/" + mEmployee.getEmployeeId();
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        // A copy of the employee's map is changed, so a failed write leaves the employee as it was.
        // The whole of it is then written as the "Attendance" child, which replaces what is stored
        // there.
        HashMap<String, Object> attendance = mEmployee.getAttendance();
        if (attendance == null) {
            attendance = new HashMap<>();
        }
        attendance = new HashMap<>(attendance);

        for (final CalendarDay c : mDays) {
            // Days are grouped under a year-month key from DateUtil, and each group holds entries
            // named "D" plus the day of the month, such as "D7".
            String yearMonth = DateUtil.getYearMonth(c);
            if (!attendance.containsKey(yearMonth)) {
                attendance.put(yearMonth, new HashMap<String, String>());
            }

            // The month map is copied and put back, so the employee's own nested map is not
            // changed before the write.
            HashMap attStatus = new HashMap((HashMap) attendance.get(yearMonth));
            attendance.put(yearMonth, attStatus);

            // An existing day entry is reused, so fields this call does not set (punch times,
            // overTime, buName, address) keep their earlier values.
            HashMap statusData = (HashMap) attStatus.get("D" + c.getDay());
            if (statusData == null) {
                statusData = new HashMap();
            }
            statusData = new HashMap(statusData);
            statusData.put("status", status);
            statusData.put("comment", comment.getText().toString());
            // Records when the mark was made, as the Date's default string, not the day being
            // marked.
            statusData.put("time", new Date().toString());
            // buName is added only once unit names have loaded. If the employee's id has no entry,
            // the put stores null, which writes nothing.
            if (StringUtils.isNotEmpty(mEmployee.getBusinessUnitId()) && !buMap.isEmpty()) {
                statusData.put("buName", buMap.get(mEmployee.getBusinessUnitId()));
            }

            // The address is the app-wide last known location and is added only when one is known;
            // otherwise any stored address stays.
            if (AMApp.empLocation != null && StringUtils.isNotEmpty(AMApp.empLocation.getLastKnownLocation())) {
                statusData.put("address", AMApp.empLocation.getLastKnownLocation());
            }

            // An inTimeStr of "9:30" sets the day's calendar to 09:30 and stores its epoch
            // milliseconds as a string, the same form populateData reads back.
            if (StringUtils.isNotEmpty(inTimeStr) && inTimeStr.contains(":")) {
                String[] str = inTimeStr.split(":");
                Calendar cal = c.getCalendar();
                cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(str[0]));
                cal.set(Calendar.MINUTE, Integer.parseInt((str[1])));
                statusData.put("punchInTime", String.valueOf(cal.getTimeInMillis()));
            }
            if (StringUtils.isNotEmpty(outTimeStr) && outTimeStr.contains(":")) {
                String[] str = outTimeStr.split(":");
                Calendar cal = c.getCalendar();
                cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(str[0]));
                cal.set(Calendar.MINUTE, Integer.parseInt(str[1]));
                statusData.put("punchOutTime", String.valueOf(cal.getTimeInMillis()));
            }
            // Overtime is taken from the text field as typed, and an empty field keeps any stored
            // value.
            if (StringUtils.isNotEmpty(overTime.getText().toString())) {
                statusData.put("overTime", overTime.getText().toString());
            }
            // Records the signed-in user's type as the one who marked the day.
            statusData.put("markedBy", mAppUser.getUserType());
            if (StringUtils.equalsAnyIgnoreCase(status, "P", "WP", "HP")) {
                statusData.put("presentDays", presentDays);
            }

            // A half-day leave always counts as half a present day, whatever the spinner shows.
            if (StringUtils.equalsAnyIgnoreCase(status, "H")) {
                statusData.put("presentDays", ".5");
            }

            // Putting null writes no value, so unmarking, or a status without presence, removes
            // the stored presentDays.
            if (StringUtils.equalsAnyIgnoreCase(status, "N", "A", "L", "HO", "WO")) {
                statusData.put("presentDays", null);
            }
            attStatus.put("D" + c.getDay(), statusData);
        }
        // updateChildren replaces the whole Attendance child in one write with the merged map,
        // which includes months and days this call did not touch.
        DatabaseReference mDatabase = database.getReference(ref);
        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("Attendance", attendance);

        // The calendar update and the cleanup run only once the write succeeded.
        mDatabase.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                // On failure the dialog stays open with the days still selected, so the user can
                // try again.
                if (databaseError != null) {
                    Log.e("Update Error", databaseError.getMessage());
                    loadingProcessDialog.dismissLoadingProcessDialog();
                    L.ET(getContext(), "Attendance not updated. Please try again");
                    return;
                } else {
                    Log.i("Successful", "Data updated Successfully");
                }
                if (mMaterialCalendarView != null) {
                    mMaterialCalendarView.clearSelection();
                    // The decorator is built from mDays before the list is cleared below.
                    mMaterialCalendarView.addDecorator(new CalendarDecorator(status, mDays, getContext()));
                }
                loadingProcessDialog.dismissLoadingProcessDialog();
                // This also clears the caller's selection list, since mDays is that same list.
                mDays.clear();
                AttendanceDialogFragment.this.dismiss();
            }
        });
    }

    public void showTimePickerDialog(View view) {
        // The factory passes the clicked container and this fragment to the picker, so onTimeSet
        // can tell in from out and write the result back.
        DialogFragment newFragment = TimePickerFragment.getTimePickerInstance(view, AttendanceDialogFragment.this);
        newFragment.show(getFragmentManager(), "timePicker");
    }

    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {
        View anchorView;
        AttendanceDialogFragment attendanceDialogFragment;

        /**
         * Both references are plain fields, not fragment arguments, so a recreated instance has
         * them null; onCreate handles that case.
         */
        public static TimePickerFragment getTimePickerInstance(View view, AttendanceDialogFragment fragment) {
            TimePickerFragment timePickerFragment = new TimePickerFragment();
            timePickerFragment.anchorView = view;
            timePickerFragment.attendanceDialogFragment = fragment;
            return timePickerFragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Recreated by the system without the anchor and the parent: close instead of showing it.
            if (attendanceDialogFragment == null) {
                setShowsDialog(false);
                dismissAllowingStateLoss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
        }

        /**
         * The anchor's id picks the target. Hour 9 and minute 5 give "9:5", which markAttendance
         * splits back into 9 and 5.
         */
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (anchorView.getId() == R.id.inTimeSelector) {
                attendanceDialogFragment.inTime.setText("In : " + hourOfDay + ":" + minute);
                attendanceDialogFragment.inTimeStr = (hourOfDay + ":" + minute);
            } else if (anchorView.getId() == R.id.outTimeSelector) {
                attendanceDialogFragment.outTime.setText("Out : " + hourOfDay + ":" + minute);
                attendanceDialogFragment.outTimeStr = (hourOfDay + ":" + minute);
            }
        }
    }

    private void loadBUnit() {
        buMap = new HashMap<>();
        // Cached units from DBUtil are used when present. Otherwise they are read once from
        // BusinessUnits/<uid> and saved to the cache.
        List<BusinessUnit> businessUnitList = DBUtil.getBuList();

        if (businessUnitList == null || businessUnitList.isEmpty()) {
            final List<BusinessUnit> businessUnits = new ArrayList<>();
            String path = "BusinessUnits/" + AMApp.getAppUser().getUid();
            DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference(path);

            mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Each child that maps to a BusinessUnit is kept, and children that give null
                    // are skipped.
                    businessUnits.clear();
                    Iterable<DataSnapshot> it = dataSnapshot.getChildren();
                    Iterator<DataSnapshot> iterator = it.iterator();

                    while (iterator.hasNext()) {
                        DataSnapshot snapshot1 = iterator.next();
                        BusinessUnit businessUnit = snapshot1.getValue(BusinessUnit.class);
                        if (businessUnit != null) {
                            businessUnits.add(businessUnit);
                        }
                    }
                    DBUtil.saveBUList(businessUnits);
                    for (BusinessUnit b : businessUnits) {
                        buMap.put(b.getUid(), b.getBuName());
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        } else {
            for (BusinessUnit b : businessUnitList) {
                buMap.put(b.getUid(), b.getBuName());
            }
        }
    }

    private void setupPresentDaysSpinner() {
        spinner.setItems(Arrays.asList(getResources().getStringArray(R.array.present_days_array)));
        spinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, String item) {
                // Position 0 counts as no choice, so present statuses are refused until a real
                // value is picked.
                if (position == 0) {
                    presentDays = null;
                } else {
                    presentDays = item;
                }
            }
        });
    }
}
