/*
 * Shows one employee's monthly attendance. onCreate reads the employee id from the launching
 * intent, and getAttendanceData subscribes to that employee's record in the Firebase Realtime
 * Database. Each snapshot refreshes mEmployee and passes today's month through populateBucketData,
 * which counts statuses into the summary text views and fills the per-status CalendarDay lists.
 * When the user pages the calendar, onMonthChanged runs the same count again from the cached
 * mEmployee. ApiSimulator's onPostExecute then turns those lists into CalendarDecorators. The
 * action rows export or share a spreadsheet for the displayed month, or open
 * MarkAttendanceActivity, and each of them does nothing while mEmployee is still null.
 */
package com.taltetro.am4aib;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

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
import com.taltetro.am4aib.util.DownloadFileUtill;
import com.taltetro.am4aib.util.UtilActions;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements OnMonthChangedListener so that paging the calendar recounts the newly shown month
 * without a new database read.
 */
public class MonthlyReportActivity extends AppCompatActivity implements OnMonthChangedListener {
    /**
     * Used only to build the database path in getAttendanceData.
     */
    public String employeeId;
    TextView absentDaysText;
    TextView presentDaysText;
    TextView leaveDaysText;
    TextView totalDaysText;
    TextView holidayDaysText;
    TextView weekoffDaysText;
    TextView unmarkedDaysText;

    MaterialCalendarView calendarView;
    TextView name;
    LinearLayout reportContainer;
    AppUser mAppUser;
    /**
     * Replaced by every database update. It stays null until a snapshot arrives, and it is null if
     * the employee node does not exist.
     */
    public Employee mEmployee;
    /**
     * Scratch list reused by the export handlers. Each of them clears it and adds mEmployee, so it
     * holds one employee when it is passed on.
     */
    private List<Employee> mEmployeeList = new ArrayList<>();
    Toolbar mToolbar;

    /**
     * These day lists are rebuilt by populateBucketData and read later by
     * ApiSimulator.onPostExecute. They are final, so the list objects stay the same and only their
     * contents change.
     */
    final List<CalendarDay> presentDays = new ArrayList<>();
    final List<CalendarDay> absentDays = new ArrayList<>();
    final List<CalendarDay> leaveDays = new ArrayList<>();
    final List<CalendarDay> halfLeaveDays = new ArrayList<>();
    final List<CalendarDay> holidays = new ArrayList<>();
    final List<CalendarDay> holidayPDays = new ArrayList<>();
    final List<CalendarDay> weekOffDays = new ArrayList<>();
    final List<CalendarDay> weekOffPDays = new ArrayList<>();
    /**
     * Kept in fields so that onDestroy can detach the same listener from the same reference.
     */
    DatabaseReference mEmployeeReference;
    ValueEventListener employeeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monthly_report);
        setupToolbar();
        mAppUser = AMApp.getAppUser();
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras, or this line throws. A missing "employeeId" key
        // gives null, which ends up in the path.
        employeeId = extras.getString("employeeId");
        name = findViewById(R.id.name);
        totalDaysText = findViewById(R.id.totalDays);
        presentDaysText = findViewById(R.id.presentDays);
        absentDaysText = findViewById(R.id.absentDays);
        leaveDaysText = findViewById(R.id.leaveDays);
        weekoffDaysText = findViewById(R.id.weekOffDays);
        holidayDaysText = findViewById(R.id.holidayDays);
        unmarkedDaysText = findViewById(R.id.unMarkedDays);
        reportContainer = findViewById(R.id.reportContainer);
        mAppUser = AMApp.getAppUser();

        calendarView = findViewById(R.id.calendarView);

        // The calendar is for display only, so the user cannot select days.
        calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_NONE);
        calendarView.setOnMonthChangedListener(this);
        // The views are looked up before this call because the listener writes to them. The data
        // arrives asynchronously, after onCreate returns.
        initializeCalendar(employeeId);
        setupReportListeners(this);
        GAUtil.trackScreen(this, "MonthlyAttendance");

    }

    @Override
    protected void onDestroy() {
        // Not added when no user was signed in.
        if (mEmployeeReference != null) {
            mEmployeeReference.removeEventListener(employeeListener);
        }
        super.onDestroy();
    }


    public void setupToolbar() {
        mToolbar = findViewById(R.id.app_bar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Monthly Report");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow simply closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void initializeCalendar(String employeeId) {
        getAttendanceData(employeeId);
    }

    public void setupReportListeners(final Activity activity) {
        LinearLayout downloadReport = findViewById(R.id.downloadReport);
        LinearLayout shareReport = findViewById(R.id.shareReport);
        LinearLayout markAttendance = findViewById(R.id.markAttendance);
        LinearLayout timeSheet = findViewById(R.id.timeSheet);

        downloadReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GAUtil.trackEvent(activity, "Download Monthly Report");
                // Nothing to export until the employee has loaded.
                if (mEmployee == null) {
                    return;
                }
                // The shared list is cleared on every click so the export holds exactly one entry,
                // mEmployee.
                mEmployeeList.clear();
                mEmployeeList.add(mEmployee);
                // The range covers the whole month shown in the calendar, not today's month: day 1
                // through the month's last day.
                CalendarDay currentCalendar = calendarView.getCurrentDate();
                Calendar fromCal = Calendar.getInstance();
                fromCal.setTime(currentCalendar.getDate());
                fromCal.set(Calendar.DATE, 1);
                Calendar toCal = Calendar.getInstance();
                toCal.setTime(currentCalendar.getDate());

                // getActualMaximum gives the real length of that month, for example 30 or 31, or
                // 28 or 29 for February, so toCal lands on the month's last day.
                int fm = toCal.getActualMaximum(Calendar.DATE);
                toCal.set(Calendar.DATE, fm);
                String fileName = "AttendanceReport_From" + DateUtil.getReadableDateForFile(fromCal.getTime()) + "_To_" + DateUtil.getReadableDateForFile(toCal.getTime()) + ".xls";
                DownloadFileUtill.downloadExcelFileDateRange(MonthlyReportActivity.this, mEmployeeList, null, fileName, fromCal.getTime(), toCal.getTime());
            }
        });

        timeSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GAUtil.trackEvent(activity, "Download Time Sheet");
                // Nothing to export until the employee has loaded.
                if (mEmployee == null) {
                    return;
                }
                mEmployeeList.clear();
                mEmployeeList.add(mEmployee);
                CalendarDay currentCalendar = calendarView.getCurrentDate();
                Calendar fromCal = Calendar.getInstance();
                fromCal.setTime(currentCalendar.getDate());
                fromCal.set(Calendar.DATE, 1);
                Calendar toCal = Calendar.getInstance();
                toCal.setTime(currentCalendar.getDate());

                int fm = toCal.getActualMaximum(Calendar.DATE);
                toCal.set(Calendar.DATE, fm);
                // The employee's name is put straight into the file name, ahead of the date range.
                String fileName = "TimeSheet_" + mEmployee.getName() + DateUtil.getReadableDateForFile(fromCal.getTime()) + "_To_" + DateUtil.getReadableDateForFile(toCal.getTime()) + ".xls";
                DownloadFileUtill.downloadTimeSheetDateRange(MonthlyReportActivity.this, mEmployeeList, fileName, fromCal.getTime(), toCal.getTime());
            }
        });

        shareReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GAUtil.trackEvent(activity, "Share Monthly Report");
                // Nothing to export until the employee has loaded.
                if (mEmployee == null) {
                    return;
                }
                mEmployeeList.clear();
                mEmployeeList.add(mEmployee);
                CalendarDay currentCalendar = calendarView.getCurrentDate();
                Calendar fromCal = Calendar.getInstance();
                fromCal.setTime(currentCalendar.getDate());
                fromCal.set(Calendar.DATE, 1);
                Calendar toCal = Calendar.getInstance();
                toCal.setTime(currentCalendar.getDate());

                int fm = toCal.getActualMaximum(Calendar.DATE);
                toCal.set(Calendar.DATE, fm);
                String fileName = "AttendanceReport_From" + DateUtil.getReadableDateForFile(fromCal.getTime()) + "_To_" + DateUtil.getReadableDateForFile(toCal.getTime()) + ".xls";
                DownloadFileUtill.shareExcelFileDateRange(MonthlyReportActivity.this, mEmployeeList, null, fileName, fromCal.getTime(), toCal.getTime());
            }
        });

        markAttendance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mEmployee!=null){
                    Intent editEmployeeIntent = new Intent(MonthlyReportActivity.this, MarkAttendanceActivity.class);
                    editEmployeeIntent.putExtra("employeeId", mEmployee.getEmployeeId());
                    // The address extra is added only when a non-empty address is available.
                    if(StringUtils.isNotEmpty(UtilActions.getCurrentAddress())){
                        editEmployeeIntent.putExtra("address", UtilActions.getCurrentAddress());
                    }
                    startActivity(editEmployeeIntent);
                }
            }
        });

    }

    @Override
    public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
        // date is the newly shown month. The counts come from the mEmployee already loaded, and
        // they show as zero if it has not arrived yet.
        populateBucketData(date);
    }

    public void getAttendanceData(String mEmployeeId) {
        // The guard checks AMApp.getAppUser(), but the path below uses the mAppUser field set in
        // onCreate. With no user, no listener is attached and the screen keeps its initial values.
        if (AMApp.getAppUser() == null) {
            return;
        }
        final FirebaseDatabase mFirebaseDatabase = FirebaseDatabase.getInstance();
        // Builds the path AppUser/<uid>/Employees/<employeeId>, which points at a single
        // employee's node.
        String employeePath = "AppUser" + "/" + mAppUser.getUid() + "/Employees/" + mEmployeeId;

        mEmployeeReference = mFirebaseDatabase.getReference(employeePath);
        employeeListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Fires once on attach and again on every later change to the node, replacing the
                // cached employee each time.
                mEmployee = dataSnapshot.getValue(Employee.class);
                if (mEmployee != null) {
                    if (StringUtils.isNotEmpty(mEmployee.getName())) {
                        name.setText(mEmployee.getName());
                        // The node key is the employee id, which the export handlers and
                        // MarkAttendanceActivity rely on. It is set only on this path, when a
                        // non-empty name is present.
                        mEmployee.setEmployeeId(dataSnapshot.getKey());
                        Calendar calendar = Calendar.getInstance();
                        // This always counts the current month from Calendar.getInstance(),
                        // whatever month the calendar is showing.
                        populateBucketData(CalendarDay.from(calendar));
                        setupRange();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w("Report", "loadPost:onCancelled", databaseError.toException());
            }
        };
        mEmployeeReference.addValueEventListener(employeeListener);


    }

    /**
     * Resets the counters and lists, then reads mEmployee's attendance map for the month given by
     * calendarDay. Each "D" entry is sorted by status into a list and a running total, and the
     * results are written to the text views.
     */
    public void populateBucketData(CalendarDay calendarDay) {
        presentDays.clear();
        absentDays.clear();
        leaveDays.clear();
        halfLeaveDays.clear();
        holidays.clear();
        weekOffDays.clear();
        weekOffPDays.clear();
        holidayPDays.clear();
        totalDaysText.setText(String.valueOf(0));
        presentDaysText.setText(String.valueOf(0));
        absentDaysText.setText(String.valueOf(0));
        leaveDaysText.setText(String.valueOf(0));
        weekoffDaysText.setText(String.valueOf(0));
        holidayDaysText.setText(String.valueOf(0));
        leaveDaysText.setText(String.valueOf(0));
        // This is the number of days in the month, for example 30, kept as a double.
        // String.valueOf therefore prints "30.0".
        double totalDays = calendarDay.getCalendar().getActualMaximum(Calendar.DAY_OF_MONTH);
        unmarkedDaysText.setText(String.valueOf(totalDays));

        totalDaysText.setText(String.valueOf(totalDays));
        double presentDays = 0;
        double absentDays = 0;
        double leaveDays = 0;
        double holidays = 0;
        // Both counters are subtracted from totalDays to get the unmarked count. The code adds HO
        // and WO days to halfLeaveMarked as well.
        int attendanceMarked = 0;
        int halfLeaveMarked = 0;
        double weekOff = 0;
        // The key picks this month's sub-map out of the attendance map. Its year and month are
        // parsed back out below.
        String calKey = DateUtil.getYearMonth(calendarDay);
        if (mEmployee != null) {
            HashMap<String, Object> attendance = mEmployee.getAttendance();
            // If there is no attendance map, or none for this month, the method returns here. The
            // texts keep the zero counts and the unmarked total set above, and the decorator pass
            // below does not run.
            if(attendance==null) {
                return;
            }
            HashMap<String, Object> thisMonthAttendance = (HashMap<String, Object>) attendance.get(calKey);
            if(thisMonthAttendance==null) {
                return;
            }
            Calendar calendar = Calendar.getInstance();
            // Only keys starting with "D" count as day entries. Other keys in the month map are
            // ignored.
            for (String s : thisMonthAttendance.keySet()) {
                // day entries are keyed "D<dayOfMonth>"
                if (s.startsWith("D")) {
                    int year = DateUtil.getYearFromKey(calKey);
                    // The key's month is turned into Calendar's zero-based month number before
                    // calendar.set.
                    int month = DateUtil.getMonthFromKey(calKey) - 1;
                    String numberOnly = s.replace("D", "");
                    // "D7" becomes 7. A remainder that is not a number throws
                    // NumberFormatException.
                    int day = Integer.valueOf(numberOnly).intValue();
                    calendar.set(year, month, day);
                    CalendarDay calDay = CalendarDay.from(calendar);
                    // Each day entry is a map of strings, and its "status" value picks the branch.
                    // A status that matches no branch is counted nowhere.
                    Map<String, String> dayAtt = (HashMap<String, String>) thisMonthAttendance.get(s);
                    String status = dayAtt.get("status");
                    if (StringUtils.equals(status, "P")) {
                        // presentDays may hold a fraction such as "0.5", which is added as it is.
                        // If it is missing or empty, a full day is counted.
                        if (StringUtils.isNotEmpty(dayAtt.get("presentDays"))) {
                            presentDays = presentDays + Double.parseDouble(dayAtt.get("presentDays"));
                        } else {
                            presentDays = presentDays + 1;
                        }
                        attendanceMarked++;
                        this.presentDays.add(calDay);
                    } else if (StringUtils.equals(status, "HP")) {
                        if (StringUtils.isNotEmpty(dayAtt.get("presentDays"))) {
                            presentDays = presentDays + Double.parseDouble(dayAtt.get("presentDays"));
                        } else {
                            presentDays = presentDays + 1;
                        }
                        attendanceMarked++;
                        holidayPDays.add(calDay);
                    } else if (StringUtils.equals(status, "WP")) {
                        if (StringUtils.isNotEmpty(dayAtt.get("presentDays"))) {
                            presentDays = presentDays + Double.parseDouble(dayAtt.get("presentDays"));
                        } else {
                            presentDays = presentDays + 1;
                        }
                        attendanceMarked++;
                        weekOffPDays.add(calDay);
                    } else if (StringUtils.equals(status, "A")) {
                        absentDays = absentDays + 1;
                        attendanceMarked++;
                        this.absentDays.add(calDay);
                    } else if (StringUtils.equals(status, "A")) {
                        absentDays = absentDays + 1;
                        attendanceMarked++;
                        this.absentDays.add(calDay);
                    } else if (StringUtils.equals(status, "L")) {
                        leaveDays = leaveDays + 1;
                        attendanceMarked++;
                        this.leaveDays.add(calDay);
                    } else if (StringUtils.equals(status, "H")) {
                        leaveDays = leaveDays + 0.5;
                        presentDays = presentDays + 0.5;
                        halfLeaveMarked++;
                        this.halfLeaveDays.add(calDay);
                    } else if (StringUtils.equals(status, "HO")) {
                        halfLeaveMarked++;
                        this.holidays.add(calDay);
                        holidays++;
                    } else if (StringUtils.equals(status, "WO")) {
                        halfLeaveMarked++;
                        this.weekOffDays.add(calDay);
                        weekOff++;
                    }
                }
            }
        }

        // doInBackground returns at once, and onPostExecute then runs on the main thread after the
        // lists above have been filled.
        new ApiSimulator().execute();

        totalDaysText.setText(String.valueOf(totalDays));
        // Totals print as decimals, for example 20 full present days plus one "H" day prints
        // "20.5".
        presentDaysText.setText(String.valueOf(presentDays));

        absentDaysText.setText(String.valueOf(absentDays));
        leaveDaysText.setText(String.valueOf(leaveDays));
        weekoffDaysText.setText(String.valueOf(weekOff));
        holidayDaysText.setText(String.valueOf(holidays));

        leaveDaysText.setText(String.valueOf(leaveDays));
        // Worked example: a 30-day month with 20 P, 2 A, 1 H and 4 WO gives 30 - 22 - 5 = 3.0
        // unmarked.
        unmarkedDaysText.setText(String.valueOf(totalDays - attendanceMarked - halfLeaveMarked));

    }


    /**
     * doInBackground does no work. The class only moves the decorator step into onPostExecute, so
     * it runs after populateBucketData has returned.
     */
    private class ApiSimulator extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... strings) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Each decorator is built from the status code and one of the activity's day lists.
            // The decorators are added on every run of populateBucketData that reaches execute.
            calendarView.addDecorator(new CalendarDecorator("P", presentDays, MonthlyReportActivity.this));
            calendarView.addDecorator(new CalendarDecorator("A", absentDays, MonthlyReportActivity.this));
            calendarView.addDecorator(new CalendarDecorator("L", leaveDays, MonthlyReportActivity.this));
            calendarView.addDecorator(new CalendarDecorator("H", halfLeaveDays, MonthlyReportActivity.this));
            calendarView.addDecorator(new CalendarDecorator("HO", holidays, MonthlyReportActivity.this));
            calendarView.addDecorator(new CalendarDecorator("WO", weekOffDays, MonthlyReportActivity.this));
            calendarView.addDecorator(new CalendarDecorator("WP", weekOffPDays, MonthlyReportActivity.this));
            calendarView.addDecorator(new CalendarDecorator("HP", holidayPDays, MonthlyReportActivity.this));
            calendarView.addDecorator(new CalendarDecorator("HO", holidays, MonthlyReportActivity.this));
        }
    }

    public void setupRange(){
        // Makes weeks start on Monday. It runs on every data update, after the count.
        calendarView.state().edit()
                .setFirstDayOfWeek(Calendar.MONDAY)
                .commit();
    }

}
