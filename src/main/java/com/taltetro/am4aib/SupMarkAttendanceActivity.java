/*
 * Lets a supervisor pick days for one employee and hand them to SupAttendanceDialogFragment, which
 * records a status for each day. onCreate reads the employee key and looks up the business unit
 * stored in preferences. initializeCalendar then wires the selection listeners and attaches a live
 * listener to the employee node. Each snapshot refreshes mEmployee, sets the allowed date range on
 * the first load only, and redraws one decorator per status. The date and range listeners fill
 * selectedDates according to attendanceMode, a mode change clears it, and showDialog hands it to
 * the dialog together with mEmployee, which stays null until the first snapshot arrives.
 */
package com.taltetro.am4aib;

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
import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.dialog.SupAttendanceDialogFragment;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.BusinessUnit;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.util.CalendarDecorator;
import com.taltetro.am4aib.util.DateUtil;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnRangeSelectedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The supervisor's twin of MarkAttendanceActivity: pick dates for one employee of the
 * supervisor's business unit and set their status in SupAttendanceDialogFragment. Stored statuses
 * are drawn on the calendar. Requires the extra "employeeId" (employee node key).
 */
public class SupMarkAttendanceActivity extends AppCompatActivity implements OnDateSelectedListener {
    /**
     * "singleDay", "multipleDays" or "dateRange", as the dialog expects.
     */
    private String attendanceMode = "singleDay";
    /**
     * Filled by onDateSelected in single and multiple mode and by the range listener in range
     * mode. Emptied whenever the mode changes.
     */
    List<CalendarDay> selectedDates = new ArrayList<>();
    MaterialCalendarView calendarView;
    TextView name;
    String employeeId;
    AppUser mAppUser;
    /**
     * The null before the first snapshot is how onDataChange recognises the first load.
     */
    Employee mEmployee;
    /**
     * Stays null when the lookup by the stored "buId" returns nothing.
     */
    BusinessUnit mBusinessUnit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sup_mark_attendance);
        setupToolbar();
        mAppUser = AMApp.getAppUser();
        // The intent must carry extras, because getExtras() returns null without them and this
        // line would throw.
        employeeId = getIntent().getExtras().getString("employeeId");
        // The supervisor's business unit names the unit on each marked day.
        List<BusinessUnit> buList = DBUtil.getBuListById(AMApp.readFromPreferences(this, "buId", null));
        if (buList != null && !buList.isEmpty()) {
            // Only the first unit in the returned list is used.
            mBusinessUnit = buList.get(0);
        }
        calendarView = findViewById(R.id.calendarView);
        name = findViewById(R.id.name);
        initializeCalendar();
        GAUtil.trackScreen(this, "SupMarkAttendance");
    }

    public void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Mark Attendance");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void initializeCalendar() {
        // Single selection matches the initial value of attendanceMode.
        calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_SINGLE);
        calendarView.setOnDateChangedListener(this);
        // In range mode the whole range is the selection.
        calendarView.setOnRangeSelectedListener(new OnRangeSelectedListener() {
            @Override
            public void onRangeSelected(@NonNull MaterialCalendarView widget, @NonNull List<CalendarDay> dates) {
                selectedDates.clear();
                selectedDates.addAll(dates);
            }
        });
        // Attaches the live listener; its first snapshot fills in the name, the range and the
        // decorations.
        getAttendanceData();
    }

    @Override
    public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
        // Single mode keeps only the tapped day. Range mode is ignored here because the range
        // listener supplies the whole span.
        if (StringUtils.equals(attendanceMode, "singleDay")) {
            selectedDates.clear();
            selectedDates.add(date);
        } else if (StringUtils.equals(attendanceMode, "multipleDays")) {
            selectedDates.clear();
            // The list is rebuilt from the widget rather than appended to, so tapping an already
            // selected day removes it. For example, picking days 3, 4 and 5 and then tapping 4
            // again leaves 3 and 5.
            selectedDates.addAll(widget.getSelectedDates());
        }
    }

    private void showDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Removing any earlier "dialog" fragment in the same transaction keeps a single dialog on
        // screen.
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // Back dismisses the dialog by popping this transaction.
        ft.addToBackStack(null);
        // The dialog clears selectedDates after writing and redraws the marked days on this calendar.
        DialogFragment newFragment = SupAttendanceDialogFragment.newInstance(selectedDates, attendanceMode, mEmployee, mBusinessUnit, calendarView);
        newFragment.show(ft, "dialog");
    }

    public void onRadioButtonClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        // Taps that leave a button unchecked change nothing.
        if (!checked) {
            return;
        }
        // Clears both the widget and the list, so days picked in one mode don't carry over. For
        // example, three days picked in multiple mode would otherwise stay selected after
        // switching to single mode.
        calendarView.clearSelection();
        selectedDates.clear();
        if (view.getId() == R.id.singleDay) {
            attendanceMode = "singleDay";
            calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_SINGLE);
        } else if (view.getId() == R.id.multipleDays) {
            attendanceMode = "multipleDays";
            calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_MULTIPLE);
        } else if (view.getId() == R.id.dateRange) {
            attendanceMode = "dateRange";
            calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_RANGE);
        }
    }

    /**
     * Shared click handler: submit opens the dialog and reset closes the activity.
     */
    public void submitDates(View view) {
        // The two ids are checked independently; a view with neither id does nothing.
        if (view.getId() == R.id.submitButton)
            showDialog();
        if (view.getId() == R.id.resetButton)
            finish();
    }

    /**
     * Reads AppUser/<employerId>/Employees/<employeeId>; the listener stays attached, so a marking
     * redraws the calendar.
     */
    public void getAttendanceData() {
        // The employee lives under the employer's node, so the path uses the app user's employer
        // id rather than their own uid.
        String path = "AppUser/" + mAppUser.getEmployerId() + "/Employees/" + employeeId;
        DatabaseReference databaseRef = FirebaseDatabase.getInstance().getReference(path);
        databaseRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Employee employee = dataSnapshot.getValue(Employee.class);
                // A missing node leaves the calendar and mEmployee as they were.
                if (employee == null) {
                    return;
                }
                // The range is set once: setting it again moves the calendar back to the selection
                // or today.
                boolean firstLoad = mEmployee == null;
                mEmployee = employee;
                // The node key is not part of the stored value, so it is copied from the snapshot
                // for the dialog to use.
                mEmployee.setEmployeeId(dataSnapshot.getKey());
                name.setText(mEmployee.getName());
                if (firstLoad) {
                    setupRange();
                }
                // Runs on every change, so statuses written by the dialog appear without a reload.
                decorateCalendar(mEmployee.getAttendance());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w("Report", "loadPost:onCancelled", databaseError.toException());
            }
        });
    }

    /**
     * One decorator per status code, built from every month of the attendance map.
     */
    private void decorateCalendar(HashMap<String, Object> attendance) {
        // Groups days by status code. For example, D5 with status "P" and D6 with status "A" in
        // one month give two lists of one day each.
        HashMap<String, List<CalendarDay>> statusDays = new HashMap<>();
        if (attendance != null) {
            // One Calendar is reused for every day, and each CalendarDay is built from it right
            // after set.
            Calendar calendar = Calendar.getInstance();
            for (String monthKey : attendance.keySet()) {
                // Month keys are "yyyyMM".
                if (!StringUtils.isNumeric(monthKey)) {
                    continue;
                }
                // Assumes every numeric entry is a map of day entries.
                HashMap<String, Object> monthMap = (HashMap<String, Object>) attendance.get(monthKey);
                for (String key : monthMap.keySet()) {
                    // Only "D<day>" keys are days.
                    if (key.startsWith("D")) {
                        HashMap<String, String> dayMap = (HashMap<String, String>) monthMap.get(key);
                        String status = dayMap.get("status");
                        if (StringUtils.isEmpty(status)) {
                            continue;
                        }
                        // The -1 turns the key's month into Calendar's zero-based month. The day
                        // is the key with "D" removed, so "D15" gives 15.
                        calendar.set(DateUtil.getYearFromKey(monthKey), DateUtil.getMonthFromKey(monthKey) - 1, Integer.valueOf(key.replace("D", "")));
                        if (!statusDays.containsKey(status)) {
                            statusDays.put(status, new ArrayList<CalendarDay>());
                        }
                        statusDays.get(status).add(CalendarDay.from(calendar));
                    }
                }
            }
        }
        // Old decorators are dropped first, so a status that was changed or deleted no longer
        // shows.
        calendarView.removeDecorators();
        for (String status : statusDays.keySet()) {
            calendarView.addDecorator(new CalendarDecorator(status, statusDays.get(status), this));
        }
    }

    /**
     * Days can be marked from the employee's start date up to today, or up to the end date when
     * that is earlier.
     */
    public void setupRange() {
        calendarView.state().edit()
                .setFirstDayOfWeek(Calendar.MONDAY)
                .commit();
        if (mEmployee.getStartDate() != null) {
            // The start date is stored as epoch milliseconds.
            calendarView.state().edit().setMinimumDate(new Date(mEmployee.getStartDate())).commit();
        }
        Date maxDate = new Date();
        // An end date a week ago caps the range at that day, while a future end date leaves the
        // cap at now.
        if (mEmployee.getEndDate() != null && mEmployee.getEndDate() < maxDate.getTime()) {
            maxDate.setTime(mEmployee.getEndDate());
        }
        calendarView.state().edit().setMaximumDate(maxDate).commit();
    }
}
