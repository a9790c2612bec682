/*
 * Loads the signed-in employee's record from Firebase Realtime Database and shows their attendance
 * on a month calendar, with per-status day totals. onCreateView starts TaskGetEmployee, which
 * registers a value listener. Each database callback stores the employee and runs
 * initializeCalendar: week setup, a scan of all attendance, then a count for the month shown.
 * Paging months reruns populateBucketData. The eight per-status day lists are filled by the scans
 * and read later by ApiSimulator, which decorates the calendar. onDestroyView detaches the
 * listener.
 */
package com.taltetro.am4aib.employee;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.util.CalendarDecorator;
import com.taltetro.am4aib.util.DateUtil;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The fragment is both month-change and date-selection listener of the calendar, so paging to
 * another month recounts that month.
 */
public class EmployeeMonthlyReportFragment extends Fragment implements OnDateSelectedListener, OnMonthChangedListener {

    MaterialCalendarView calendarView;
    TextView totalDaysText;
    TextView presentDaysText;
    TextView absentDaysText;
    TextView leaveDaysText;
    TextView holidayDaysText;
    TextView weekoffDaysText;
    TextView unmarkedDaysText;

    LinearLayout reportContainer;

    private static final String TAG = "EmpMonthlyReport";

    /**
     * Shared per-status day lists. The two scan methods fill them, and ApiSimulator reads whatever
     * they hold when its main-thread step runs.
     */
    final List<CalendarDay> presentDays = new ArrayList<>();
    final List<CalendarDay> absentDays = new ArrayList<>();
    final List<CalendarDay> leaveDays = new ArrayList<>();
    final List<CalendarDay> halfLeaveDays = new ArrayList<>();
    final List<CalendarDay> holidays = new ArrayList<>();
    final List<CalendarDay> holidayPDays = new ArrayList<>();
    final List<CalendarDay> weekOffDays = new ArrayList<>();
    final List<CalendarDay> weekOffPDays = new ArrayList<>();

    AppUser mAppUser;
    Employee mEmployee;
    String addressStr;

    /**
     * Kept so initializeCalendar, called later from the database callback, can still find the
     * calendar view inside the inflated layout.
     */
    View layout;

    // The employee's reference and listener, removed when the view goes.
    DatabaseReference mEmployeeRef;
    ValueEventListener mEmployeeListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        layout = inflater.inflate(R.layout.fragment_employee_montly_report,
                container, false);

        totalDaysText = layout.findViewById(R.id.totalDays);
        presentDaysText = layout.findViewById(R.id.presentDays);
        absentDaysText = layout.findViewById(R.id.absentDays);
        leaveDaysText = layout.findViewById(R.id.leaveDays);
        weekoffDaysText = layout.findViewById(R.id.weekOffDays);
        holidayDaysText = layout.findViewById(R.id.holidayDays);
        unmarkedDaysText = layout.findViewById(R.id.unMarkedDays);
        reportContainer = layout.findViewById(R.id.reportContainer);

        mAppUser = AMApp.getAppUser();

        // The calendar is configured only when the first database callback arrives, so
        // calendarView stays null until then.
        new TaskGetEmployee().execute();

        GAUtil.trackScreen(getActivity(), TAG);

        return layout;
    }

    public class TaskGetEmployee extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // This value is read again here because the database path is built from it. With no
            // app user, no listener is registered and the calendar is never set up.
            mAppUser = AMApp.getAppUser();
            if (mAppUser == null) {
                return null;
            }
            // Example: employer E1 and employee 7 give the path AppUser/E1/Employees/7.
            String path = "AppUser" + "/" + mAppUser.getEmployerId() + "/Employees/" + mAppUser.getEmployeeId();
            DatabaseReference employeeRef = FirebaseDatabase.getInstance().getReference(path);
            ValueEventListener eventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A missing node gives null. initializeCalendar still runs, but then it only
                    // wires the listeners.
                    mEmployee = dataSnapshot.getValue(Employee.class);
                    if (mEmployee != null) {
                        mEmployee.setEmployeeId(dataSnapshot.getKey());
                    }
                    initializeCalendar();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("Employee Detail", "Error while fetching Data");
                }

            };
            // This listener fires again on every later change at this path, so initializeCalendar
            // and the list rebuild run once per update, not just once, until the view goes.
            employeeRef.addValueEventListener(eventListener);
            // Stored so onDestroyView can detach this exact listener.
            mEmployeeRef = employeeRef;
            mEmployeeListener = eventListener;

            return null;
        }
    }

    public void initializeCalendar() {
        // Runs on every database update, so the mode and both listeners are set again each time.
        calendarView = layout.findViewById(R.id.calendarView);
        calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_SINGLE);
        calendarView.setOnMonthChangedListener(EmployeeMonthlyReportFragment.this);
        calendarView.setOnDateChangedListener(EmployeeMonthlyReportFragment.this);

        // Without an employee record, no counts or decorators are produced.
        if (mEmployee != null) {
            setupRange();
            getAttendanceData();
            // Counts the month shown first; later months are counted in onMonthChanged.
            populateBucketData(calendarView.getCurrentDate());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        GAUtil.trackScreen(getActivity(), TAG);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The reference is null when the background task returned before registering anything.
        if (mEmployeeRef != null) {
            mEmployeeRef.removeEventListener(mEmployeeListener);
        }
    }

    /**
     * Get attendance data for employee.
     */
    public void getAttendanceData() {
        presentDays.clear();
        absentDays.clear();
        leaveDays.clear();
        halfLeaveDays.clear();
        holidays.clear();

        HashMap<String, Object> attendance = mEmployee.getAttendance();
        if (attendance == null) {
            return;
        }

        for (String key : attendance.keySet()) {

            // Skip keys that are empty or not numeric
            if (StringUtils.isEmpty(key) || !StringUtils.isNumeric(key)) {
                continue;
            }

            // Each numeric key holds a year and a one-based month, both read by DateUtil. Calendar
            // months are zero-based, hence the minus one below: month 3 becomes index 2, March.
            int year = DateUtil.getYearFromKey(key);
            int month = DateUtil.getMonthFromKey(key);

            HashMap<String, Object> monthData = (HashMap<String, Object>) attendance.get(key);

            // A null month ends the whole scan at once. Later months are skipped and no decorator
            // pass is queued.
            if (monthData == null) {
                return;
            }

            Calendar calendar = Calendar.getInstance();

            // Only entries prefixed with D are days, and D15 becomes day 15. One Calendar instance
            // is set afresh for each day.
            for (String day : monthData.keySet()) {
                if (day.startsWith("D")) {

                    HashMap<String, Object> dayData = (HashMap<String, Object>) monthData.get(day);
                    String status = (String) dayData.get("status");
                    calendar.set(year,
                            month - 1,
                            Integer.valueOf(day.replace("D", "")));
                    CalendarDay calendarDay = CalendarDay.from(calendar);

                    // A status outside these eight codes lands in no list.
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

        // The empty background task only delays adding decorators until after this main-thread
        // callback finishes. By then populateBucketData, called next in initializeCalendar, has
        // refilled the lists for the month shown.
        new ApiSimulator().execute();
    }

    /**
     * Populate bucket data.
     */
    public void populateBucketData(CalendarDay date) {
        // Clearing all eight lists leaves them holding only the given month's days.
        presentDays.clear();
        absentDays.clear();
        leaveDays.clear();
        halfLeaveDays.clear();
        holidays.clear();
        weekOffDays.clear();
        weekOffPDays.clear();
        holidayPDays.clear();

        // Counters are zeroed first. A month with no attendance map or month entry returns early
        // below, so it shows zero counts with every day unmarked and gets no decorator pass.
        totalDaysText.setText(String.valueOf(0));
        presentDaysText.setText(String.valueOf(0));
        absentDaysText.setText(String.valueOf(0));
        leaveDaysText.setText(String.valueOf(0));
        weekoffDaysText.setText(String.valueOf(0));
        holidayDaysText.setText(String.valueOf(0));
        leaveDaysText.setText(String.valueOf(0));
        // Day count of the month shown, for example 29 for February in a leap year. Because it is
        // a double, it displays as 29.0.
        double totalDays = date.getCalendar().getActualMaximum(Calendar.DAY_OF_MONTH);
        unmarkedDaysText.setText(String.valueOf(totalDays));

        totalDaysText.setText(String.valueOf(totalDays));

        double presentDays = 0;
        double absentDays = 0;
        double leaveDays = 0;
        double holidayDays = 0;
        double weekDays = 0;
        int idleDays = 0;
        int defaultAction = 0;

        // The lookup below finds data only if this key matches the attendance map's month keys.
        String yearMonth = DateUtil.getYearMonth(date);

        if (mEmployee != null) {

            HashMap<String, Object> attendance = mEmployee.getAttendance();
            if (attendance == null) {
                return;
            }

            HashMap<String, Object> monthData = (HashMap<String, Object>) attendance.get(yearMonth);

            if (monthData == null) {
                return;
            }

            Calendar calendar = Calendar.getInstance();

            // Classifies each day entry. P, HP and WP count as present and marked. A and L count
            // as absent and leave, also marked. H splits half to leave and half to present and
            // counts as idle. HO and WO add to the holiday and week-off totals and count as idle.
            for (String key : monthData.keySet()) {
                if (key.startsWith("D")) {

                    calendar.set(DateUtil.getYearFromKey(yearMonth),
                            DateUtil.getMonthFromKey(yearMonth) - 1,
                            Integer.valueOf(key.replace("D", "")));
                    CalendarDay calendarDay = CalendarDay.from(calendar);

                    HashMap<String, Object> dayData = (HashMap<String, Object>) monthData.get(key);
                    String status = (String) dayData.get("status");

                    if (StringUtils.equals(status, "P")) {
                        presentDays++;
                        defaultAction++;
                        this.presentDays.add(calendarDay);
                    } else if (StringUtils.equals(status, "HP")) {
                        presentDays++;
                        defaultAction++;
                        this.holidayPDays.add(calendarDay);
                    } else if (StringUtils.equals(status, "WP")) {
                        presentDays++;
                        defaultAction++;
                        this.weekOffPDays.add(calendarDay);
                    } else if (StringUtils.equals(status, "A")) {
                        absentDays++;
                        defaultAction++;
                        this.absentDays.add(calendarDay);
                    } else if (StringUtils.equals(status, "A")) {
                        absentDays++;
                        defaultAction++;
                        this.absentDays.add(calendarDay);
                    } else if (StringUtils.equals(status, "L")) {
                        leaveDays++;
                        defaultAction++;
                        this.leaveDays.add(calendarDay);
                    } else if (StringUtils.equals(status, "H")) {
                        // A half day shows as 0.5 in both the leave and present totals. It is
                        // counted once, as idle, so it is not reported as unmarked.
                        leaveDays = leaveDays + 0.5;
                        presentDays = presentDays + 0.5;
                        idleDays++;
                        this.halfLeaveDays.add(calendarDay);
                    } else if (StringUtils.equals(status, "HO")) {
                        this.holidays.add(calendarDay);
                        holidayDays++;
                        idleDays++;
                    } else if (StringUtils.equals(status, "WO")) {
                        this.weekOffDays.add(calendarDay);
                        weekDays++;
                        idleDays++;
                    }
                }
            }
        }

        // This is queued before the texts below are set, but its decorators are added only after
        // this method returns to the main loop.
        new ApiSimulator().execute();

        totalDaysText.setText(String.valueOf(totalDays));
        presentDaysText.setText(String.valueOf(presentDays));
        absentDaysText.setText(String.valueOf(absentDays));
        leaveDaysText.setText(String.valueOf(leaveDays));
        weekoffDaysText.setText(String.valueOf(weekDays));
        holidayDaysText.setText(String.valueOf(holidayDays));
        leaveDaysText.setText(String.valueOf(leaveDays));
        // Unmarked days are the month's days minus marked and idle ones. Example: a 30-day month
        // with 20 P, 2 A, 1 H and 4 WO gives present 20.5, leave 0.5, marked 22, idle 5, and
        // unmarked 30.0 - 22 - 5 = 3.0.
        unmarkedDaysText.setText(String.valueOf(totalDays - defaultAction - idleDays));
    }

    @Override
    public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {

    }

    @Override
    public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
        // Each month page is recounted from the cached employee record, without a new fetch.
        populateBucketData(date);
    }

    public void setupRange() {
        // Makes weeks start on Monday. The state edit takes effect on commit.
        calendarView.state().edit()
                .setFirstDayOfWeek(Calendar.MONDAY)
                .commit();
    }

    /**
     * doInBackground does nothing. onPostExecute runs on the main thread and adds one decorator
     * per status list, tagged with that list's status code.
     */
    private class ApiSimulator extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... strings) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            calendarView.addDecorator(new CalendarDecorator("P", presentDays, getContext()));
            calendarView.addDecorator(new CalendarDecorator("A", absentDays, getContext()));
            calendarView.addDecorator(new CalendarDecorator("L", leaveDays, getContext()));
            calendarView.addDecorator(new CalendarDecorator("H", halfLeaveDays, getContext()));
            calendarView.addDecorator(new CalendarDecorator("HO", holidays, getContext()));
            calendarView.addDecorator(new CalendarDecorator("HP", holidayPDays, getContext()));
            calendarView.addDecorator(new CalendarDecorator("WO", weekOffDays, getContext()));
            calendarView.addDecorator(new CalendarDecorator("WP", weekOffPDays, getContext()));
        }
    }

}
