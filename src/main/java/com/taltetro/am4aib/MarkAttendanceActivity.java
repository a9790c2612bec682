/*
 * Lets the user mark one employee's attendance on a calendar by picking a single day, several days
 * or a date range and then opening a dialog for the chosen dates. A Firebase listener on
 * AppUser/<uid>/Employees/<employeeId> loads the employee, sorts each stored day's status code
 * into one of eight lists and redraws the calendar decorators from them. The selectable dates are
 * bounded either by startDate/endDate extras or by the employee's own start and end dates. Radio
 * buttons switch the selection mode and selectedDates tracks what the calendar currently has
 * selected. onDestroy removes the listener.
 */
package com.taltetro.am4aib;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.util.CalendarDecorator;
import com.taltetro.am4aib.util.DateUtil;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;
import com.prolificinteractive.materialcalendarview.OnRangeSelectedListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;

public class MarkAttendanceActivity extends AppCompatActivity implements OnDateSelectedListener, OnMonthChangedListener {
    /**
     * One of "singleDay", "multipleDays" or "dateRange"; it picks the calendar's selection mode
     * and which listener keeps selectedDates current.
     */
    private String attendanceMode = "singleDay";
    /**
     * Kept in step with the calendar by onDateSelected, the range listener and
     * onRadioButtonClicked, and handed to the attendance dialog on submit.
     */
    List<CalendarDay> selectedDates = new ArrayList<>();
    MaterialCalendarView calendarView;
    TextView name;
    String employeeId;
    AppUser mAppUser;
    Employee mEmployee;
    Toolbar mToolbar;
    /**
     * One list per status code, reused across deliveries and emptied at the start of each one.
     */
    final List<CalendarDay> presentDays = new ArrayList<>();
    final List<CalendarDay> absentDays = new ArrayList<>();
    final List<CalendarDay> leaveDays = new ArrayList<>();
    final List<CalendarDay> halfLeaveDays = new ArrayList<>();
    final List<CalendarDay> holidays = new ArrayList<>();
    final List<CalendarDay> holidayPDays = new ArrayList<>();
    final List<CalendarDay> weekOffDays = new ArrayList<>();
    final List<CalendarDay> weekOffPDays = new ArrayList<>();
    DatabaseReference mDatabase;
    ValueEventListener mEmployeeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mark_attedance);
        setupToolbar();
        mAppUser = AMApp.getAppUser();
        Bundle bundle = getIntent().getExtras();
        // The employeeId extra is required; it selects which employee record is loaded.
        employeeId = bundle.get("employeeId").toString();
        calendarView = findViewById(R.id.calendarView);
        name = findViewById(R.id.name);
        initializeCalendar();
        // With both extras the bounds can be applied right away; without them setupRange needs the
        // employee, so it runs only once the first delivery arrives.
        if (bundle.containsKey("startDate") && bundle.containsKey("endDate")) {
            setupRange();
        }
        GAUtil.trackScreen(this, "MarkAttendance");
    }

    @Override
    protected void onDestroy() {
        // The listener is added by the background task, so it may not be there yet.
        if (mDatabase != null && mEmployeeListener != null) {
            mDatabase.removeEventListener(mEmployeeListener);
        }
        super.onDestroy();
    }

    public void setupToolbar() {
        mToolbar = findViewById(R.id.app_bar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Mark Attendance");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void initializeCalendar() {
        // Single selection matches the default attendanceMode of "singleDay".
        calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_SINGLE);
        calendarView.setOnDateChangedListener(this);
        calendarView.setOnMonthChangedListener(this);
        // Range selections arrive only here: onDateSelected has no branch for "dateRange", so this
        // is what fills selectedDates in that mode.
        calendarView.setOnRangeSelectedListener(new OnRangeSelectedListener() {
            @Override
            public void onRangeSelected(MaterialCalendarView widget, List<CalendarDay> dates) {
                selectedDates.clear();
                selectedDates.addAll(dates);
            }
        });
        // Uses its own single-thread executor, so this task does not queue behind other AsyncTasks
        // on the default serial executor.
        new ApiSimulator().executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    @Override
    public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
        // Single mode keeps just the tapped day, while multiple mode copies the calendar's whole
        // selection so that deselected days drop out too.
        if (StringUtils.equals(attendanceMode, "singleDay")) {
            selectedDates.clear();
            selectedDates.add(date);
        } else if (StringUtils.equals(attendanceMode, "multipleDays")) {
            selectedDates.clear();
            selectedDates.addAll(widget.getSelectedDates());
        }
    }

    @Override
    public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {

    }

    private void showDialog() {
        // Nothing to mark until the employee has loaded.
        if (mEmployee == null) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        // Create and show the dialog.
        DialogFragment newFragment = null;
        if (StringUtils.equals(attendanceMode, "singleDay")) {
            newFragment = AttendanceDialogFragment.newInstance(selectedDates, attendanceMode, mEmployee, calendarView);
        } else if (StringUtils.equals(attendanceMode, "multipleDays")) {
            newFragment = AttendanceDialogFragment.newInstance(selectedDates, attendanceMode, mEmployee, calendarView);
        } else if (StringUtils.equals(attendanceMode, "dateRange")) {
            newFragment = AttendanceDialogFragment.newInstance(selectedDates, attendanceMode, mEmployee, calendarView);
        }
        newFragment.show(ft, "dialog");

    }

    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch (view.getId()) {
            case R.id.singleDay:
                if (checked) {
                    calendarView.newState();
                    attendanceMode = "singleDay";
                    calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_SINGLE);
                }
                break;
            case R.id.multipleDays:
                if (checked) {
                    calendarView.newState();
                    attendanceMode = "multipleDays";
                    calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_MULTIPLE);
                }
                break;
            case R.id.dateRange:
                if (checked) {
                    calendarView.newState();
                    attendanceMode = "dateRange";
                    calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_RANGE);
                }
                break;

        }
        // The calendar may drop selected dates on a mode change (all of them for ranges), so only
        // those it still shows are kept.
        selectedDates.clear();
        selectedDates.addAll(calendarView.getSelectedDates());
    }

    public void submitDates(View view) {
        // The two ids are checked separately: submit opens the dialog and reset closes the
        // activity without saving anything here.
        if (view.getId() == R.id.submitButton)
            showDialog();
        if (view.getId() == R.id.resetButton)
            finish();
    }


    /**
     * onPostExecute does not wait for the data itself. It runs after the fixed 2-second pause,
     * whether or not onDataChange has been called, and again from onDataChange on each delivery.
     */
    private class ApiSimulator extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // Only registers the listener and returns at once; the sleep then delays the first
            // decoration by two seconds.
            getAttendanceData();
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The activity may be closing by the time the pause ends or a delivery arrives, and
            // then the calendar is not decorated.
            if (isFinishing()) {
                return;
            }
            // Each decorator gets one status code and a copy of the list for that code: P, A, L, H,
            // HO, HP, WO, WP. Those added before hold copies of earlier data, so they go first.
            calendarView.removeDecorators();
            calendarView.addDecorator(new CalendarDecorator("P", presentDays, MarkAttendanceActivity.this));
            calendarView.addDecorator(new CalendarDecorator("A", absentDays, MarkAttendanceActivity.this));
            calendarView.addDecorator(new CalendarDecorator("L", leaveDays, MarkAttendanceActivity.this));
            calendarView.addDecorator(new CalendarDecorator("H", halfLeaveDays, MarkAttendanceActivity.this));
            calendarView.addDecorator(new CalendarDecorator("HO", holidays, MarkAttendanceActivity.this));
            calendarView.addDecorator(new CalendarDecorator("HP", holidayPDays, MarkAttendanceActivity.this));
            calendarView.addDecorator(new CalendarDecorator("WO", weekOffDays, MarkAttendanceActivity.this));
            calendarView.addDecorator(new CalendarDecorator("WP", weekOffPDays, MarkAttendanceActivity.this));
        }

        public void getAttendanceData() {
            // For uid "u1" and employee "e1" this reads "AppUser/u1/Employees/e1".
            String path = "AppUser"
                    + "/" + mAppUser.getUid()
                    + "/Employees"
                    + "/" + employeeId;

            mDatabase = FirebaseDatabase.getInstance().getReference(path);
            // Attach a listener to read the employee and its attendance
            mDatabase.addValueEventListener(mEmployeeListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    mEmployee = dataSnapshot.getValue(Employee.class);
                    // No record (missing or deleted): nothing to show.
                    if (mEmployee == null) {
                        return;
                    }
                    // The key is not part of the stored value, so the id is copied onto the object
                    // from the snapshot.
                    mEmployee.setEmployeeId(dataSnapshot.getKey());
                    HashMap<String, Object> attendance = mEmployee.getAttendance();
                    name.setText(mEmployee.getName());
                    try {
                        // Runs again on every delivery, so changed employee start or end dates
                        // move the calendar bounds; with extras it reapplies the same bounds.
                        setupRange();
                        // Each delivery holds the whole attendance, so the lists start empty.
                        for (List<CalendarDay> days : Arrays.asList(presentDays, absentDays, leaveDays, halfLeaveDays,
                                holidays, holidayPDays, weekOffDays, weekOffPDays)) {
                            days.clear();
                        }
                        if (attendance == null) {
                            return;
                        }

                        // Each month key is decoded by DateUtil into a year and a 1-based month;
                        // its value maps day keys such as "D15" to a map holding that day's
                        // status.
                        Set<String> monthAttsendanceKeys = attendance.keySet();
                        for (String monthKey : monthAttsendanceKeys) {
                            int year = DateUtil.getYearFromKey(monthKey);
                            int month = DateUtil.getMonthFromKey(monthKey);
                            HashMap<String, Object> monthMap = (HashMap<String, Object>) attendance.get(monthKey);
                            Set<String> monthKeys = monthMap.keySet();
                            // One Calendar is reused per month; set overwrites year, month and
                            // day, and Calendar months are 0-based, so a decoded month 3 becomes
                            // 2.
                            Calendar calendar = Calendar.getInstance();
                            for (String key : monthKeys) {
                                // Only keys starting with "D" are days; any other entries in the
                                // month map are skipped.
                                if (key.startsWith("D")) {
                                    HashMap<String, String> dayMap = (HashMap<String, String>) monthMap.get(key);

                                    // Removing every "D" leaves the day number, so "D15" gives 15.
                                    int day = Integer.valueOf(key.replace("D", ""));
                                    calendar.set(year, month - 1, day);
                                    CalendarDay calendarDay = CalendarDay.from(calendar);
                                    // Status codes are matched exactly and null-safely; a missing
                                    // or unknown status leaves the day undecorated.
                                    String status = dayMap.get("status");
                                    if (StringUtils.equals(status, "P")) {
                                        presentDays.add(calendarDay);
                                    } else if (StringUtils.equals(status, "A")) {
                                        absentDays.add(calendarDay);
                                    } else if (StringUtils.equals(status, "L")) {
                                        leaveDays.add(calendarDay);
                                    } else if (StringUtils.equals(status, "H")) {
                                        halfLeaveDays.add(calendarDay);
                                    } else if (StringUtils.equals(status, "HO")) {
                                        holidays.add(calendarDay);
                                    } else if (StringUtils.equals(status, "HP")) {
                                        holidayPDays.add(calendarDay);
                                    } else if (StringUtils.equals(status, "WP")) {
                                        weekOffPDays.add(calendarDay);
                                    } else if (StringUtils.equals(status, "WO")) {
                                        weekOffDays.add(calendarDay);
                                    }

                                }
                            }
                        }
                    } catch (Exception e) {

                    }
                    // Redraws straight away on the main thread instead of waiting for another task
                    // run, using the lists just rebuilt.
                    onPostExecute(null);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.w("Report", "loadPost:onCancelled", databaseError.toException());
                }
            });
        }

    }

    /**
     * Sets Monday as the first weekday, then bounds the selectable dates either from the
     * startDate/endDate extras or from the employee record.
     */
    public void setupRange() {
        // Show Monday as first day of the week
        calendarView.state().edit()
                .setFirstDayOfWeek(Calendar.MONDAY)
                .commit();
        Bundle bundle = getIntent().getExtras();
        if (bundle.containsKey("startDate") && bundle.containsKey("endDate")) {
            Date minDate = (Date) bundle.get("startDate");
            Date maxDate = (Date) bundle.get("endDate");
            calendarView.state().edit().setMaximumDate(maxDate).setMinimumDate(minDate).commit();
            calendarView.setCurrentDate(minDate);
        } else {
            // This branch needs mEmployee set; it is reached only from onDataChange after the null
            // check, because onCreate calls this only when both extras are present.
            if (mEmployee.getStartDate() != null) {
                Date minDate = new Date();
                minDate.setTime(mEmployee.getStartDate());
                calendarView.state().edit().setMinimumDate(minDate).commit();
            }
            Date today = new Date();
            Date maxDate = new Date();
            // The upper bound is whichever is earlier, the employee's end date or now: an end date
            // in the past becomes the maximum, while a future or missing one leaves it at today.
            if (mEmployee.getEndDate() != null && mEmployee.getEndDate() < today.getTime()) {
                maxDate.setTime(mEmployee.getEndDate());
            }
            calendarView.state().edit().setMaximumDate(maxDate).commit();
        }
    }
}
