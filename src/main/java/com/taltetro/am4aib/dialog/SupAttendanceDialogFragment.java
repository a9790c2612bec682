/*
 * Lets a supervisor mark one employee's attendance on the chosen calendar days and save it to the
 * Firebase Realtime Database. The static newInstance stores the days, mode, employee and current
 * app user. onCreateDialog ties each status button to markAttendance with a status code, and in
 * "singleDay" mode it first fills the comment, overtime and punch-time fields from the first day's
 * stored metadata. markAttendance writes one entry per day into a copy of the employee's
 * attendance map and sends it in a single update. On success it decorates the calendar, clears the
 * shared day list and closes. The nested TimePickerFragment writes the chosen times back into this
 * dialog's fields, and markAttendance reads them from there.
 */
package com.taltetro.am4aib.dialog;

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

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.BusinessUnit;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.util.CalendarDecorator;
import com.taltetro.am4aib.util.DateUtil;
import com.taltetro.am4aib.util.LoadingProcessDialog;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SupAttendanceDialogFragment extends DialogFragment {
    /**
     * inTime and outTime show the chosen or stored punch times. The text in overTime is what
     * markAttendance saves.
     */
    TextView overTime, inTime, outTime;
    LinearLayout inTimeContainer, outTimeContainer;
    /**
     * Holds the caller's own list. populateData may add to it and a successful write clears it, so
     * the caller sees both changes.
     */
    static List<CalendarDay> mDays;
    /**
     * These fields are static, so every instance shares them, and each newInstance call replaces
     * them for any dialog already open.
     */
    static AppUser mAppUser;
    /**
     * Only the value "singleDay" has an effect: it makes onCreateDialog prefill the fields.
     */
    static String mMode;
    EditText comment;
    /**
     * Time strings in "hour:minute" form set by TimePickerFragment.onTimeSet, for example "9:5".
     * An empty string means no time was picked, so markAttendance writes no punch time for that
     * side.
     */
    String inTimeStr = "", outTimeStr = "";
    /**
     * Set only by the second newInstance overload. When it is null, a successful save leaves the
     * calendar untouched.
     */
    MaterialCalendarView mMaterialCalendarView;
    private MaterialSpinner spinner;
    /**
     * Null until a real spinner item is picked. It must be set before P, WP or HP can be saved.
     */
    private String presentDays;
    /**
     * When non-null, its name is stored as buName on every day written.
     */
    BusinessUnit mBusinessUnit;


    LoadingProcessDialog loadingProcessDialog = null;

    /**
     * Supplies the existing attendance map and day metadata, and its id forms the database path.
     */
    static Employee mEmployee;




    public SupAttendanceDialogFragment() {
    }

    /**
     * days must not be null, because its size is logged. The list is stored as given, not copied.
     */
    public static SupAttendanceDialogFragment newInstance(List<CalendarDay> days, String mode, Employee employee, BusinessUnit businessUnit) {
        Log.i("AttendanceDialog", "Total Days :" + days.size() + " Mode : " + mode);
        mDays = days;
        mMode = mode;
        mAppUser = AMApp.getAppUser();
        mEmployee = employee;

        SupAttendanceDialogFragment attendanceDialogFragment = new SupAttendanceDialogFragment();
        attendanceDialogFragment.mBusinessUnit=businessUnit;

        return attendanceDialogFragment;
    }

    /**
     * Also keeps the calendar view, so a successful save can clear its selection and add a status
     * decorator.
     */
    public static SupAttendanceDialogFragment newInstance(List<CalendarDay> days, String mode, Employee employee, BusinessUnit businessUnit, MaterialCalendarView materialCalendarView) {
        SupAttendanceDialogFragment attendanceDialogFragment = newInstance(days, mode, employee, businessUnit);
        attendanceDialogFragment.mMaterialCalendarView = materialCalendarView;
        return attendanceDialogFragment;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // The view is inflated with no parent because the AlertDialog provides the container
        // through setView.
        View dialogView = inflater.inflate(R.layout.fragment_attendance_dialog, null);
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(dialogView);

        builder.setTitle(getActivity().getString(R.string.markAttendance)).setCancelable(true);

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
        comment = dialogView.findViewById(R.id.comment);
        spinner = dialogView.findViewById(R.id.presentDays);


        inTimeContainer = dialogView.findViewById(R.id.inTimeSelector);
        outTimeContainer = dialogView.findViewById(R.id.outTimeSelector);
        overTime = dialogView.findViewById(R.id.overTime);
        inTime = dialogView.findViewById(R.id.inTime);
        outTime = dialogView.findViewById(R.id.outTime);

        loadingProcessDialog = new LoadingProcessDialog(getContext());

        // Runs before any listener is attached. populateData may add today to mDays, so this
        // dialog can end up marking today.
        if (StringUtils.equals(mMode, "singleDay")) {
            populateData();
        }

        setupPresentDaysSpinner();

        // Button-to-code mapping: present P, absent A, half-day leave H, full-day leave L, holiday
        // HO, holiday present HP, week off WO, week-off present WP, unmark N.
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

        // Both selectors open the same picker. The picker uses the id of the view passed in to
        // decide which time to set.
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

        // Closes without writing anything, and mDays keeps its content.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
            }
        });

        // "N" still writes a day entry, with status N and presentDays removed; it does not delete
        // the entry.
        unMarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markAttendance("N");
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Uses mDays.get(0), so with no day selected it first adds today to the caller's shared list.
     * Only the first day's metadata is shown, however many days are selected.
     */
    public void populateData() {
        if (mDays.isEmpty()) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            mDays.add(CalendarDay.from(calendar));
        }
        Map<String, String> metaData = mEmployee.getAttendanceMetaData(mDays.get(0));
        if (metaData != null) {
            // A missing or empty value clears the field instead of leaving stale text.
            comment.setText(StringUtils.isNotEmpty(metaData.get("comment")) ? metaData.get("comment") : "");
            overTime.setText(StringUtils.isNotEmpty(metaData.get("overTime")) ? metaData.get("overTime") : "");
            // Punch times are stored as epoch milliseconds, the form markAttendance writes. Values
            // containing ":" are skipped. Minutes are not zero-padded, so 09:05 shows as "9:5".
            // This sets only the label, not inTimeStr, so saving again without picking keeps the
            // stored punch time through the copied day map.
            if(StringUtils.isNotEmpty(metaData.get("punchInTime"))&&!metaData.get("punchInTime").contains(":")) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(Long.parseLong(metaData.get("punchInTime")));
                inTime.setText(c.get(Calendar.HOUR_OF_DAY)+":"+c.get(Calendar.MINUTE));
            }
            if(StringUtils.isNotEmpty(metaData.get("punchOutTime"))&&!metaData.get("punchOutTime").contains(":")) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(Long.parseLong(metaData.get("punchOutTime")));
                outTime.setText(c.get(Calendar.HOUR_OF_DAY)+":"+c.get(Calendar.MINUTE));
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Builds the full Attendance map from the employee's local copy and writes it back under one
     * key. Months and days not selected are carried over unchanged from that local copy.
     */
    public void markAttendance(String status) {
        if (mDays != null && !mDays.isEmpty()) {
            // Statuses that count presence need a present-days value. The check runs before the
            // progress dialog, so nothing is shown or written when it fails.
            if (StringUtils.equalsAnyIgnoreCase(status, "P", "WP", "HP") && StringUtils.isEmpty(presentDays)) {
                L.T(getContext(), "Please select Present Days");
                return;
            }
            // Shown here and dismissed in both completion branches below.
            loadingProcessDialog.showProgressDialog();
            // Writes to AppUser/<employerId>/Employees/<employeeId>.
            String employeeRef = "AppUser" + "/" + mAppUser.getEmployerId() + "/Employees/" + mEmployee.getEmployeeId();
            FirebaseDatabase mFR = FirebaseDatabase.getInstance();
            // A copy of the employee's own map is edited, so a failed write leaves the employee as
            // it was.
            HashMap<String, Object> attendance = mEmployee.getAttendance();
            if (attendance == null) {
                attendance = new HashMap<>();
            }
            // Copies only the top level. Each month map is copied again before it is edited.
            attendance = new HashMap<>(attendance);
            for (CalendarDay day : mDays) {
                // Each day is stored at [yearMonth]["D" + day number]; day 7 gives the key "D7".
                String yearMonth = DateUtil.getYearMonth(day);
                if (!attendance.containsKey(yearMonth)) {
                    attendance.put(yearMonth, new HashMap<>());
                }
                // Copying the month map before putting it back keeps the employee's own nested
                // maps unchanged until the write succeeds.
                HashMap<String, Object> mData = new HashMap<>((HashMap<String, Object>) attendance.get(yearMonth));
                attendance.put(yearMonth, mData);
                HashMap<String, String> attendanceD = (HashMap<String, String>) mData.get("D" + day.getDay());
                if (attendanceD == null) {
                    attendanceD = new HashMap<>();
                }
                // Starting from a copy of the existing day entry keeps fields not set below, such
                // as earlier punch times or overtime.
                attendanceD = new HashMap<>(attendanceD);
                attendanceD.put("status", status);
                // The supervisor's name is prefixed on every save, for example "Supervisor: [name]
                // late bus". An empty comment still gets the prefix.
                attendanceD.put("comment", "Supervisor: [" + mAppUser.getName() + "] " + comment.getText().toString());
                // Date.toString text in the device's default time zone, not a millisecond value.
                attendanceD.put("time", new Date().toString());
                if (AMApp.empLocation != null && StringUtils.isNotEmpty(AMApp.empLocation.getLastKnownLocation())) {
                    attendanceD.put("address", AMApp.empLocation.getLastKnownLocation());
                }
                if(mBusinessUnit!=null){
                    attendanceD.put("buName", mBusinessUnit.getBuName());
                }
                // "9:5" splits into hour 9 and minute 5, which are set on that day's calendar and
                // stored as milliseconds. The ":" check ensures split yields two parts. The same
                // chosen time is applied to every selected day.
                if (StringUtils.isNotEmpty(inTimeStr) && inTimeStr.contains(":")) {
                    String[] times = inTimeStr.split(":");
                    Calendar c = day.getCalendar();
                    c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(times[0]));
                    c.set(Calendar.MINUTE, Integer.parseInt(times[1]));
                    attendanceD.put("punchInTime", String.valueOf(c.getTimeInMillis()));

                }
                if (StringUtils.isNotEmpty(outTimeStr) && outTimeStr.contains(":")) {
                    String[] times = outTimeStr.split(":");
                    Calendar c = day.getCalendar();

                    c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(times[0]));
                    c.set(Calendar.MINUTE, Integer.parseInt(times[1]));
                    attendanceD.put("punchOutTime", String.valueOf(c.getTimeInMillis()));
                }
                // Overtime is only written when the field has text, so clearing the field leaves
                // any earlier value in the copied entry.
                if (StringUtils.isNotEmpty(overTime.getText().toString())) {
                    attendanceD.put("overTime", overTime.getText().toString());
                }
                attendanceD.put("markedBy", mAppUser.getUserType());
                // P, WP, HP and H set presentDays; N and the statuses without presence (A, L, HO,
                // WO) remove it.
                if (StringUtils.equalsAnyIgnoreCase(status, "P", "WP", "HP")) {
                    attendanceD.put("presentDays", presentDays);
                }
                if (StringUtils.equalsAnyIgnoreCase(status, "H")) {
                    attendanceD.put("presentDays", ".5");
                }
                if (StringUtils.equalsAnyIgnoreCase(status, "N", "A", "L", "HO", "WO")) {
                    attendanceD.put("presentDays", null);
                }
                mData.put("D" + day.getDay(), attendanceD);


            }
            // All selected days go out in one updateChildren call, so they are saved together or
            // not at all.
            DatabaseReference databaseReference = mFR.getReference(employeeRef);
            Map<String, Object> employeeUpdate = new HashMap<>();
            employeeUpdate.put("Attendance", attendance);

            databaseReference.updateChildren(employeeUpdate, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    // A failed write keeps the selection and the dialog open and says so.
                    if (databaseError != null) {
                        // mDays and the local employee data are unchanged here, so the user can
                        // simply try again.
                        Log.e("Update Error", databaseError.getMessage());
                        L.T(getContext(), "Something went wrong. Please try later");
                        loadingProcessDialog.dismissLoadingProcessDialog();
                        return;
                    } else {
                        Log.i("Successful", "Data updated Successfully");

                    }
                    // The decorator is built from mDays before the list is cleared below, so the
                    // order of these steps matters.
                    if (mMaterialCalendarView != null) {
                        mMaterialCalendarView.clearSelection();
                        mMaterialCalendarView.addDecorator(new CalendarDecorator(status, mDays, getContext()));

                    }
                    loadingProcessDialog.dismissLoadingProcessDialog();
                    mDays.clear();
                    dismiss();


                }
            });


        } else {
            L.T(getContext(), "Please select Days");
        }

    }

    /**
     * Passes the clicked selector along so onTimeSet knows whether to set the in time or the out
     * time.
     */
    public void showTimePickerDialog(View v) {
        DialogFragment newFragment = TimePickerFragment.getTimePickerInstance(v, this);

        newFragment.show(getFragmentManager(), "timePicker");
    }

    /**
     * The opening view and the parent dialog are kept in plain fields rather than arguments, so
     * the picker depends on this instance still holding them; a recreated picker closes.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        /**
         * Its id, inTimeSelector or outTimeSelector, picks which time onTimeSet updates. Any other
         * id is ignored.
         */
        View aView;
        SupAttendanceDialogFragment attendanceDialogFragment;


        /**
         * Instead of using arguments, the view and parent dialog are set directly on the new
         * instance.
         */
        public static TimePickerFragment getTimePickerInstance(View v, SupAttendanceDialogFragment dialogFragment) {
            TimePickerFragment timePickerFragment = new TimePickerFragment();
            timePickerFragment.aView = v;
            timePickerFragment.attendanceDialogFragment = dialogFragment;
            return timePickerFragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Recreated by the system without what getTimePickerInstance hands in: close instead
            // of showing it.
            if (attendanceDialogFragment == null) {
                setShowsDialog(false);
                dismissAllowingStateLoss();
            }
        }

        /**
         * Opens at the current time. The 12- or 24-hour display follows the device setting.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        /**
         * Picking 9:05 sets the label "In : 9:5" and inTimeStr "9:5", which markAttendance later
         * splits back into 9 and 5.
         */
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Show the chosen time on the selector that opened the picker and keep it for saving
            if (aView.getId() == R.id.inTimeSelector) {
                attendanceDialogFragment.inTime.setText("In : " + hourOfDay + ":" + minute);
                attendanceDialogFragment.inTimeStr = hourOfDay + ":" + minute;
            } else if (aView.getId() == R.id.outTimeSelector) {
                attendanceDialogFragment.outTime.setText("Out : " + hourOfDay + ":" + minute);
                attendanceDialogFragment.outTimeStr = hourOfDay + ":" + minute;
            }
        }
    }


    /**
     * Item 0 of present_days_array is the prompt and clears presentDays. Any other item's text is
     * stored as is and written as presentDays for P, WP and HP.
     */
    private void setupPresentDaysSpinner() {
        spinner.setItems(Arrays.asList(getResources().getStringArray(R.array.present_days_array)));
        spinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {

            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, String item) {

                if (position == 0)
                    presentDays = null;
                else
                    presentDays = item;
            }
        });

    }
}
