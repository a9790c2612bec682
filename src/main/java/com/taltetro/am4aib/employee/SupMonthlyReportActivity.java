/*
 * Shows one employee's attendance for a month. On creation it reads the employee ID from the
 * intent and attaches a lasting database listener to that employee's record. Each snapshot it
 * delivers becomes mEmployee and triggers populateBucketData for the current month.
 * populateBucketData sorts the month's day entries into per-status day lists and sets the summary
 * counters, then an AsyncTask adds calendar decorators from those lists on the main thread.
 * Changing the shown month reruns populateBucketData on the cached record without a new read, and
 * the buttons do nothing until mEmployee is loaded.
 */
package com.taltetro.am4aib.employee;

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
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.SupMarkAttendanceActivity;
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

import org.apache.commons.lang3.StringUtils;

public class SupMonthlyReportActivity extends AppCompatActivity implements OnMonthChangedListener {

    LinearLayout reportContainer;
    MaterialCalendarView calendarView;
    /**
     * Node key of the employee to show, taken from the "employeeId" intent extra in onCreate and
     * used to build the database path.
     */
    public String employeeId;
    AppUser mAppUser;
    /**
     * Last employee record delivered by the listener, with its node key copied into employeeId;
     * stays null until the first usable snapshot, and every button handler checks it first.
     */
    public Employee mEmployee;
    TextView name,totalDaysText, unmarkedDaysText,presentDaysText, absentDaysText, leaveDaysText, weekoffDaysText,holidayDaysText;
    Toolbar mToolbar;
    /**
     * Reused as a one-element list so the single employee can be passed to the report helpers,
     * which take a list of employees.
     */
    private List<Employee> mEmployeeList = new ArrayList<>();
    DatabaseReference databaseRef;
    /**
     * Kept so onDestroy can detach the same listener instance that getAttendanceData registered.
     */
    ValueEventListener mValueEventListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sup_monthly_report);
        setupToolbar();
        mAppUser = AMApp.getAppUser();
        // getExtras() returns null when the intent carries no extras, so starting this screen
        // without the "employeeId" extra throws a NullPointerException here.
        employeeId = getIntent().getExtras().getString("employeeId");

        name =findViewById(R.id.name);
        totalDaysText = findViewById(R.id.totalDays);
        presentDaysText =  findViewById(R.id.presentDays);
        absentDaysText =  findViewById(R.id.absentDays);
        leaveDaysText =  findViewById(R.id.leaveDays);
        weekoffDaysText =  findViewById(R.id.weekOffDays);
        holidayDaysText =  findViewById(R.id.holidayDays);
        unmarkedDaysText =  findViewById(R.id.unMarkedDays);
        reportContainer = findViewById(R.id.reportContainer);

        mAppUser = AMApp.getAppUser();
        calendarView = findViewById(R.id.calendarView);
        calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_NONE);
        calendarView.setOnMonthChangedListener(this);

        // Only starts the asynchronous read; the name, counters and calendar are filled later in
        // onDataChange.
        initializeCalendar(employeeId);
        setupReportListeners(this);
        GAUtil.trackScreen(this, "MonthlyAttendance");
    }

    @Override
    protected void onDestroy() {
        // databaseRef stays null when getAttendanceData returned early because there was no app
        // user, so there is then no listener to remove.
        if (databaseRef != null) {
            // Without this the value listener would stay registered after the activity is gone and
            // keep running onDataChange against its views.
            databaseRef.removeEventListener(mValueEventListener);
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
        // The toolbar's up arrow (android.R.id.home) closes this screen; other items go to the
        // default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void initializeCalendar(String employeeId) {
        getAttendanceData(employeeId);
    }

    /**
     * The activity argument is used only for the analytics events; each handler works on the month
     * the calendar currently shows.
     */
    public void setupReportListeners(final Activity activity) {
        LinearLayout downloadReportLayout = findViewById(R.id.downloadReport);
        LinearLayout shareReportLayout = findViewById(R.id.shareReport);
        LinearLayout markAttendanceLayout = findViewById(R.id.markAttendance);
        LinearLayout timeSheetLayout = findViewById(R.id.timeSheet);
        downloadReportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GAUtil.trackEvent(activity, "Download Monthly Report");
                // Returns silently while the employee record has not loaded yet, so nothing is
                // downloaded.
                if (mEmployee == null) {
                    return;
                }
                mEmployeeList.clear();
                mEmployeeList.add(mEmployee);
                CalendarDay calendarDate = calendarView.getCurrentDate();
                final Calendar calendarStart = Calendar.getInstance();
                // The range covers the whole shown month: start is day 1 and end is
                // getActualMaximum of DAY_OF_MONTH, so a February 2024 view gives the 1st to the
                // 29th and an April view the 1st to the 30th.
                calendarStart.setTime(calendarDate.getDate());
                calendarStart.set(Calendar.DATE, 1);
                final Calendar calendarEnd = Calendar.getInstance();
                calendarEnd.setTime(calendarDate.getDate());
                calendarEnd.set(Calendar.DATE, calendarEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
                String fileName = "AttendanceReport_From" +
                        DateUtil.getReadableDateForFile(calendarStart.getTime()) + "_To_" +
                        DateUtil.getReadableDateForFile(calendarEnd.getTime()) + ".xls";
                // The null argument is passed in the position where the share handler also passes
                // null; the date range comes from the two Calendars built above.
                DownloadFileUtill.downloadExcelFileDateRange(
                        SupMonthlyReportActivity.this, mEmployeeList, null,
                        fileName, calendarStart.getTime(), calendarEnd.getTime());
            }
        });

        timeSheetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GAUtil.trackEvent(activity, "Download Time Sheet");
                if (mEmployee == null) {
                    return;
                }
                mEmployeeList.clear();
                mEmployeeList.add(mEmployee);
                CalendarDay calendarDate = calendarView.getCurrentDate();
                final Calendar calendarStart = Calendar.getInstance();
                calendarStart.setTime(calendarDate.getDate());
                calendarStart.set(Calendar.DATE, 1);
                final Calendar calendarEnd = Calendar.getInstance();
                calendarEnd.setTime(calendarDate.getDate());
                calendarEnd.set(Calendar.DATE, calendarEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
                // The employee's name goes into the file name; the record is loaded by now.
                String fileName = "TimeSheet_" + mEmployee.getName() +
                        DateUtil.getReadableDateForFile(calendarStart.getTime()) + "_To_" +
                        DateUtil.getReadableDateForFile(calendarEnd.getTime()) + ".xls";
                DownloadFileUtill.downloadTimeSheetDateRange(
                        SupMonthlyReportActivity.this, mEmployeeList,
                        fileName, calendarStart.getTime(), calendarEnd.getTime());
            }
        });

        shareReportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GAUtil.trackEvent(activity, "Share Monthly Report");
                if (mEmployee == null) {
                    return;
                }
                mEmployeeList.clear();
                mEmployeeList.add(mEmployee);
                CalendarDay calendarDate = calendarView.getCurrentDate();
                final Calendar calendarStart = Calendar.getInstance();
                calendarStart.setTime(calendarDate.getDate());
                calendarStart.set(Calendar.DATE, 1);
                final Calendar calendarEnd = Calendar.getInstance();
                calendarEnd.setTime(calendarDate.getDate());
                calendarEnd.set(Calendar.DATE, calendarEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
                String fileName = "AttendanceReport_From" +
                        DateUtil.getReadableDateForFile(calendarStart.getTime()) + "_To_" +
                        DateUtil.getReadableDateForFile(calendarEnd.getTime()) + ".xls";
                // Builds the same file name and date range as the download handler, but hands them
                // to the share helper instead.
                DownloadFileUtill.shareExcelFileDateRange(SupMonthlyReportActivity.this, mEmployeeList, null, fileName, calendarStart.getTime(), calendarEnd.getTime());
            }
        });

        markAttendanceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mEmployee != null) {
                    // Opens the marking screen for the loaded employee, passing the node key that
                    // onDataChange stored on the record.
                    Intent intent = new Intent(SupMonthlyReportActivity.this, SupMarkAttendanceActivity.class);
                    intent.putExtra("employeeId", mEmployee.getEmployeeId());
                    // The address extra is added only when a current address string is available,
                    // so the receiving screen may get no "address" extra.
                    if (StringUtils.isNotEmpty(UtilActions.getCurrentAddress())) {
                        intent.putExtra("address", UtilActions.getCurrentAddress());
                    }
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
        // Recomputes the counters and day lists for the newly shown month from the cached
        // mEmployee; no new database read happens.
        populateBucketData(date);
    }

    /**
     * Per-status day buckets shared by populateBucketData, which clears and refills them, and
     * ApiSimulator, which builds decorators from them. The P/A/L/H/HO/WO/WP/HP status codes map to
     * these lists.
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
     * Reads AppUser/<employerId>/Employees/<empId>. The listener stays attached until onDestroy, so
     * every change under that node runs onDataChange again. Returns without loading when there is
     * no app user.
     */
    public void getAttendanceData(String empId) {
        if(AMApp.getAppUser() == null) {
            return;
        }
        String path = "AppUser/" + mAppUser.getEmployerId() + "/Employees/" + empId;
        databaseRef = FirebaseDatabase.getInstance().getReference(path);
        databaseRef.addValueEventListener(mValueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Get the employee and use the values to update the UI
                mEmployee = dataSnapshot.getValue(Employee.class);
                if(mEmployee != null && StringUtils.isNotEmpty(mEmployee.getName())) {
                    name.setText(mEmployee.getName());
                    // The record's node key is stored as its employee ID, and the mark-attendance
                    // button passes that ID on.
                    mEmployee.setEmployeeId(dataSnapshot.getKey());
                    Calendar calendar = Calendar.getInstance();
                    CalendarDay defaultDate = CalendarDay.from(calendar);
                    // Counts are built for the month containing today's date right after each
                    // load.
                    populateBucketData(defaultDate);
                    setupRange();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Loading failed, log a message
                Log.w("Report", "loadPost:onCancelled", databaseError.toException());
            }
        });
    }

    /**
     * Resets every bucket and counter, then tallies the day entries of the given month from
     * mEmployee's attendance map. If there is no record, no attendance map or no entry for that
     * month, it returns right after the reset, so counts show 0, unmarked equals the month length,
     * and no decorators are added. Example for a 30-day month with 20 "P" days lacking
     * presentDays, one "P" with presentDays "0.5", two "A", one "H" and four "WO": present = 20 +
     * 0.5 + 0.5 = 21.0, marked = 23, halfDay = 5, unmarked = 30 − 23 − 5 = 2.0.
     */
    public void populateBucketData(CalendarDay date) {
        presentDays.clear();
        halfLeaveDays.clear();
        leaveDays.clear();
        absentDays.clear();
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
        // Month length of the given date; held as a double, so the texts show values such as
        // "31.0".
        double totalDays = date.getCalendar().getActualMaximum(Calendar.DATE);
        unmarkedDaysText.setText(String.valueOf(totalDays));
        totalDaysText.setText(String.valueOf(totalDays));
        double present = 0;
        double absent = 0;
        double leave = 0;
        double weekOff = 0;
        double holiday = 0;
        int halfDay = 0;
        int marked = 0;
        // Key of this month inside the attendance map, built by DateUtil; the year and month are
        // parsed back from it below.
        final String yearMonth = DateUtil.getYearMonth(date);
        if(mEmployee != null) {
            final HashMap<String, Object> yearMonthMap = mEmployee.getAttendance();
            if(yearMonthMap == null) {
                return;
            }
            // The code expects each month value to be a map from day keys to per-day maps; any
            // other stored type fails this cast.
            final HashMap<String, Object> monthData = (HashMap<String, Object>) yearMonthMap.get(yearMonth);
            if(monthData == null) {
                return;
            }
            final Calendar calendar = Calendar.getInstance();
            for (String dateStr : monthData.keySet()) {
                // Only keys starting with "D" are day entries; other keys in the month map are
                // skipped.
                if (dateStr.startsWith("D")) {
                    // Calendar months are zero-based, hence the −1. The day number is the key with
                    // its "D" removed, so "D07" gives day 7.
                    calendar.set(DateUtil.getYearFromKey(yearMonth), DateUtil.getMonthFromKey(yearMonth) - 1, Integer.valueOf(dateStr.replace("D", "")));
                    CalendarDay calendarDay = CalendarDay.from(calendar);
                    final HashMap<String, String> dayData = (HashMap<String, String>) monthData.get(dateStr);
                    final String status = dayData.get("status");
                    if (StringUtils.equals(status, "P")) {
                        if(StringUtils.isNotEmpty(dayData.get("presentDays"))) {
                            // A stored presentDays value replaces the default of one full day; a
                            // value that is not a number makes parseDouble throw
                            // NumberFormatException.
                            present = present + Double.parseDouble(dayData.get("presentDays"));
                        } else {
                            present = present + 1;
                        }
                        marked = marked + 1;
                        presentDays.add(calendarDay);
                    } else if (StringUtils.equals(status, "HP")) {
                        if(StringUtils.isNotEmpty(dayData.get("presentDays"))) {
                            present = present + Double.parseDouble(dayData.get("presentDays"));
                        } else {
                            present = present + 1;
                        }
                        marked = marked + 1;
                        holidayPDays.add(calendarDay);
                    } else if (StringUtils.equals(status, "WP")) {
                        if(StringUtils.isNotEmpty(dayData.get("presentDays"))) {
                            present = present + Double.parseDouble(dayData.get("presentDays"));
                        } else {
                            present = present + 1;
                        }
                        marked = marked + 1;
                        weekOffPDays.add(calendarDay);
                    } else if (StringUtils.equals(status, "A")) {
                        absent = absent + 1;
                        marked = marked + 1;
                        absentDays.add(calendarDay);
                    } else if (StringUtils.equals(status, "A")) {
                        absent = absent + 1;
                        marked = marked + 1;
                        absentDays.add(calendarDay);
                    } else if (StringUtils.equals(status, "L")) {
                        leave = leave + 1;
                        marked = marked + 1;
                        leaveDays.add(calendarDay);
                    } else if (StringUtils.equals(status, "H")) {
                        // A half-day splits one day as 0.5 leave and 0.5 present and adds to
                        // halfDay instead of marked.
                        leave = leave + 0.5;
                        present = present + 0.5;
                        halfDay = halfDay + 1;
                        halfLeaveDays.add(calendarDay);
                    } else if (StringUtils.equals(status, "HO")) {
                        // Holidays and week-offs add nothing to present or marked; they reduce the
                        // unmarked figure only through halfDay.
                        holidays.add(calendarDay);
                        holiday = holiday + 1;
                        halfDay = halfDay + 1;
                    } else if (StringUtils.equals(status, "WO")) {
                        weekOffDays.add(calendarDay);
                        weekOff = weekOff + 1;
                        halfDay = halfDay + 1;
                    }
                }
            }
        }
        // The task does nothing in the background, so onPostExecute adds the decorators on the
        // main thread after this method has returned.
        new ApiSimulator().execute();
        totalDaysText.setText(String.valueOf(totalDays));
        presentDaysText.setText(String.valueOf(present));
        absentDaysText.setText(String.valueOf(absent));
        leaveDaysText.setText(String.valueOf(leave));
        weekoffDaysText.setText(String.valueOf(weekOff));
        holidayDaysText.setText(String.valueOf(holiday));
        leaveDaysText.setText(String.valueOf(leave));
        // Days with no entry of any recognised status are what remain after taking marked and
        // halfDay away from the month length.
        unmarkedDaysText.setText(String.valueOf(totalDays-marked-halfDay));
    }

    public void setupRange() {
        // Makes weeks start on Monday; it runs again after every successful load.
        calendarView.state().edit()
                .setFirstDayOfWeek(Calendar.MONDAY)
                .commit();
    }

    /**
     * Used only to run onPostExecute later on the main thread; doInBackground does no work.
     */
    private class ApiSimulator extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Each decorator receives a status code and the matching bucket list filled by the
            // preceding populateBucketData run.
            calendarView.addDecorator(new CalendarDecorator("P", presentDays, SupMonthlyReportActivity.this));
            calendarView.addDecorator(new CalendarDecorator("A", absentDays, SupMonthlyReportActivity.this));
            calendarView.addDecorator(new CalendarDecorator("L", leaveDays, SupMonthlyReportActivity.this));
            calendarView.addDecorator(new CalendarDecorator("H", halfLeaveDays, SupMonthlyReportActivity.this));
            calendarView.addDecorator(new CalendarDecorator("HO", holidays, SupMonthlyReportActivity.this));
            calendarView.addDecorator(new CalendarDecorator("WO", weekOffDays, SupMonthlyReportActivity.this));
            calendarView.addDecorator(new CalendarDecorator("WP", weekOffPDays, SupMonthlyReportActivity.this));
            calendarView.addDecorator(new CalendarDecorator("HP", holidayPDays, SupMonthlyReportActivity.this));
            calendarView.addDecorator(new CalendarDecorator("HO", holidays, SupMonthlyReportActivity.this));
        }
    }

}
