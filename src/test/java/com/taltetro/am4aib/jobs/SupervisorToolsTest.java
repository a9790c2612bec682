/*
 * Drives the supervisor features end to end under Robolectric: each test seeds the in-memory
 * database from a JSON file, signs in, opens a tile on the Supervisor tab, and then reads rows,
 * badges, toasts, written files and the database tree back. Every interaction goes through
 * runner.settle, so queued work finishes before anything is asserted. The shared runner field is
 * set only by start, so start or openTile must run before any helper that settles. Some tests
 * build screens under their own ActivityController so they can recreate or destroy them. Those
 * tests count the database's persistent listeners through reflection to show that screens release
 * what they register.
 */
package com.taltetro.am4aib.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cn.nekocode.badge.BadgeDrawable;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.taltetro.am4aib.AppRunner;
import com.taltetro.am4aib.EmployeeSecondaryActivity;
import com.taltetro.am4aib.EmployeeHomeFragment;
import com.taltetro.am4aib.MarkScannedActivity;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.SupMarkAttendanceActivity;
import com.taltetro.am4aib.employee.SupMonthlyReportActivity;
import com.taltetro.am4aib.pojo.BusinessUnit;
import com.taltetro.am4aib.employee.SupervisorQRScanner;
import com.taltetro.am4aib.util.DateUtil;

import info.androidhive.barcode.BarcodeReader;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The supervisor's tools, used as Ravi (u2, supervisor of unit bu1 with Asha) from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class SupervisorToolsTest {

    /**
     * Replaced on every call to start. It is null until then, so click, scan, answer and pickUnit
     * throw a NullPointerException if they are used first.
     */
    private AppRunner runner;

    @Before
    public void seed() throws Exception {
        // Called ahead of the seeding so that the sample data and the extra unit are written into
        // whatever backend this sets up for the test.
        AppRunner.freshBackend();
        FirebaseDatabase.seedFromFile("src/test/resources/sample.json");
        // Adds a second unit, bu2 named "Branch", under emp1. The leave filter uses it as a unit
        // to pick, and the transfer test uses it as the target unit.
        put("BusinessUnits/emp1/bu2", map("uid", "bu2", "buName", "Branch"));
    }

    // ---- helpers --------------------------------------------------------------------------------

    private static void put(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    /**
     * Reads the arguments as alternating key and value, so map("uid", "bu2", "buName", "Branch")
     * gives two entries. An odd count throws ArrayIndexOutOfBoundsException at keyValues[i + 1], a
     * non-String key throws ClassCastException, and a repeated key keeps its last value.
     */
    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** Asha's attendance node of that day. */
    private static String ashaDay(Calendar day) {
        // The day key is "D" plus the unpadded day of month, so the 5th becomes ".../D5". The
        // month part comes from DateUtil.getYearMonth for the same Calendar.
        return "AppUser/emp1/Employees/e1/Attendance/" + DateUtil.getYearMonth(day) + "/D" + day.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Serialises the whole tree on each call, so the result is a snapshot taken at that moment and
     * is not updated afterwards. optJSONObject returns null both for a missing key and for a
     * non-object value, so a path that ends at a string leaf also yields null.
     */
    private static JSONObject db(String path) throws Exception {
        JSONObject node = new JSONObject(FirebaseDatabase.toJson());
        for (String key : path.split("/")) {
            node = node.optJSONObject(key);
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    /**
     * Uses the current time in the default zone. Adding to DATE rolls across month ends: on the
     * 1st, -1 gives the last day of the previous month.
     */
    private static Calendar daysFromNow(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, days);
        return calendar;
    }

    /**
     * Each call makes a new AppRunner, so a test that calls start twice drops the earlier runner.
     * The sign-in email is built from the uid.
     */
    private Activity start(String uid) {
        FirebaseAuth.setSignInAccount(uid, uid + "@example.com", uid);
        runner = new AppRunner();
        return runner.start();
    }

    /** Signs in as Ravi, opens the "Supervisor" tab and taps a tile there. */
    private Activity openTile(int tileId) {
        // Settles after switching pages so the fragment and its view exist before the search. The
        // first EmployeeHomeFragment found receives the click, and the activity returned is
        // whatever is on top after settling.
        Activity main = start("u2");
        ViewPager pager = main.findViewById(R.id.viewPager);
        // The Supervisor tab is expected to be the last page, so the assertion fails if another
        // tab is added after it.
        int last = pager.getAdapter().getCount() - 1;
        assertEquals("Supervisor", pager.getAdapter().getPageTitle(last));
        pager.setCurrentItem(last);
        runner.settle();
        for (Fragment fragment : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof EmployeeHomeFragment) {
                fragment.getView().findViewById(tileId).performClick();
                return runner.settle();
            }
        }
        throw new AssertionError("no supervisor home");
    }

    private Activity click(View view) {
        // performClick returns true only when a click listener is attached, so a button that is
        // not wired fails here rather than silently doing nothing.
        assertTrue(view.performClick());
        return runner.settle();
    }

    private static RecyclerView list(Activity activity, int id) {
        RecyclerView recycler = activity.findViewById(id);
        // Measures the list with an exact width of 1080 and a height of at most 4000, then lays it
        // out so the RecyclerView binds its view holders. Without the layout,
        // findViewHolderForAdapterPosition returns null. Items that fall below 4000 pixels stay
        // unbound and make row or rows throw a NullPointerException.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        recycler.layout(0, 0, 1080, 4000);
        return recycler;
    }

    private static View row(Activity activity, int listId, int position) {
        // Lays the list out again on every call, so it reflects the adapter's current data.
        return list(activity, listId).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Walks the views depth first in child order. Visibility is checked only on the TextView
     * itself, so a visible TextView inside a hidden ViewGroup is still collected.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static List<String> rows(Activity activity, int listId) {
        RecyclerView recycler = list(activity, listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            // Joins one row's texts with "|", giving strings such as "Name|Not Marked|Shift :
            // General|In : NA|Out : NA".
            rows.add(String.join("|", texts(recycler.findViewHolderForAdapterPosition(i).itemView)));
        }
        return rows;
    }

    /** A badge's two texts, "text1|text2". */
    private static String badge(Activity activity, int id) {
        Spanned text = (Spanned) ((TextView) activity.findViewById(id)).getText();
        // Expects the text to be a Spanned holding at least one ImageSpan and reads only the first
        // one. Plain text throws ClassCastException, and text with no span throws
        // ArrayIndexOutOfBoundsException.
        BadgeDrawable badge = (BadgeDrawable) text.getSpans(0, text.length(), ImageSpan.class)[0].getDrawable();
        return badge.getText1() + "|" + badge.getText2();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Dialog dialog() {
        // Returns the most recently shown dialog, which may be an older one if the last click
        // opened none.
        return ShadowDialog.getLatestDialog();
    }

    /** Picks the spinner's item 1 as a user does in its drop-down (the drop-down leaves out the shown item 0). */
    private void pickFirstItem(MaterialSpinner spinner) {
        // Opens the drop-down before clicking position 0 of its list, because the clicked entry
        // belongs to that list. Settling afterwards lets the selection listeners run.
        spinner.expand();
        ListView items = spinner.getListView();
        items.performItemClick(null, 0, 0);
        runner.settle();
    }

    /** A tile's screen under a controller of the test's own, so that it can be recreated and closed. */
    private ActivityController<? extends Activity> screen(Class<? extends Activity> cls, String extra, Object value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        // Only Integer and String extras are supported; any other value type fails the cast to
        // String.
        intent = value instanceof Integer ? intent.putExtra(extra, (int) value) : intent.putExtra(extra, (String) value);
        // setup() takes the activity through create, start and resume, and the settle that follows
        // lets its first data load arrive.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        runner.settle();
        return controller;
    }

    /** How many persistent listeners the database replacement holds at that path. */
    @SuppressWarnings("unchecked")
    private static int listeners(String path) throws Exception {
        // Reads the static sRegistrations list of the database class by reflection. Each
        // registration's path is a list of segments, joined with "/" and compared exactly. For
        // example, ["Leaves", "emp1"] matches "Leaves/emp1", while listeners on a parent or child
        // path are not counted.
        Field registrations = Class.forName("com.google.firebase.database.JsonTree").getDeclaredField("sRegistrations");
        registrations.setAccessible(true);
        int count = 0;
        for (Object registration : (List<Object>) registrations.get(null)) {
            Field at = registration.getClass().getDeclaredField("path");
            at.setAccessible(true);
            count += path.equals(String.join("/", (List<String>) at.get(registration))) ? 1 : 0;
        }
        return count;
    }

    // ---- jobs -------------------------------------------------------------------------------------

    @Test
    public void onlySupervisorsGetTheSupervisorTab() {
        // u1 is signed in as a non-supervisor, so no page title may equal "Supervisor".
        // contentEquals is used because page titles are CharSequence.
        Activity main = start("u1");
        ViewPager pager = main.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            assertFalse("Supervisor".contentEquals(pager.getAdapter().getPageTitle(i)));
        }
    }

    @Test
    public void dailyReportShowsUnitWithShiftNamesCountsAndFilters() {
        // Today is Present with a punch-in time in milliseconds stored as a string, yesterday is
        // Absent and tomorrow is WP. The shift s2, named Night, is assigned to the first employee
        // so that the row shows a shift name other than the default.
        put(ashaDay(Calendar.getInstance()), map("status", "P", "punchInTime", String.valueOf(System.currentTimeMillis())));
        put(ashaDay(daysFromNow(-1)), map("status", "A"));
        put(ashaDay(daysFromNow(1)), map("status", "WP"));
        put("Shifts/emp1/s2", map("uid", "s2", "shiftName", "Night"));
        put("AppUser/emp1/Employees/e1/shiftId", "s2");
        Activity report = openTile(R.id.dailyAttendance);

        List<String> rows = rows(report, R.id.employeeList);
        // Two employees are in the unit. The second has no attendance and no shift, so the row
        // shows "Not Marked", the General shift and NA times.
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("Asha Rao|Present|Shift : Night|In : "));
        assertFalse(rows.get(0).contains("In : NA"));
        assertEquals("Ravi Kumar|Not Marked|Shift : General|In : NA|Out : NA", rows.get(1));
        assertEquals("2", text(report, R.id.totalEmployees));
        assertEquals("1", text(report, R.id.presentEmployees));
        assertEquals("1", text(report, R.id.unMarkedEmployees));

        // The present filter keeps only the present employee. The absent filter on today leaves no
        // rows and shows the empty view.
        click(report.findViewById(R.id.presentEmployeesLayout));
        assertEquals(1, rows(report, R.id.employeeList).size());
        click(report.findViewById(R.id.absentEmployeesLayout));
        assertEquals(0, rows(report, R.id.employeeList).size());
        assertEquals(View.VISIBLE, report.findViewById(R.id.noEmployee).getVisibility());

        // previousDay moves the shown date back one day to yesterday, where the only record is
        // Absent.
        click(report.findViewById(R.id.previousDay));
        assertEquals(DateUtil.getReadableDate(daysFromNow(-1).getTime()), text(report, R.id.presentDate));
        assertEquals("1", text(report, R.id.absentEmployees));
        assertTrue(rows(report, R.id.employeeList).get(0).startsWith("Asha Rao|Absent|"));

        // present at work on a week off: counted in the tile that lists her
        click(report.findViewById(R.id.nextDay));
        // The date is on yesterday at this point, so two taps are needed to reach tomorrow and its
        // WP record.
        click(report.findViewById(R.id.nextDay));
        assertEquals("1", text(report, R.id.presentEmployees));
        click(report.findViewById(R.id.presentEmployeesLayout));
        assertEquals(1, rows(report, R.id.employeeList).size());
    }

    @Test
    public void weeklyReportOnASundayInASundayFirstLocaleShowsTheWeekEndingThatDay() {
        // Both defaults are JVM-wide, so they are saved here and restored in finally to keep them
        // from leaking into other tests.
        Locale locale = Locale.getDefault();
        TimeZone zone = TimeZone.getDefault();
        try {
            Locale.setDefault(Locale.US);
            long now = System.currentTimeMillis();
            // Counts the days up to the coming Sunday. On a Wednesday (DAY_OF_WEEK 4) this is (1 -
            // 4 + 7) % 7 = 3, and on a Sunday it is 0.
            int toSunday = (Calendar.SUNDAY - Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 7) % 7;
            // a clock showing Sunday: the device's zone is moved on to the coming Sunday
            TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(now) + toSunday * 24 * 3600 * 1000, "Sunday"));
            Activity report = openTile(R.id.weeklyAttendance);
            Calendar sunday = Calendar.getInstance();
            assertEquals(Calendar.SUNDAY, sunday.get(Calendar.DAY_OF_WEEK));
            Calendar monday = (Calendar) sunday.clone();
            // In Locale.US the week starts on Sunday, yet the expected label runs from the Monday
            // six days earlier up to this Sunday.
            monday.add(Calendar.DATE, -6);
            assertEquals(DateUtil.getReadableWeek(monday, sunday), text(report, R.id.currentWeek));
        } finally {
            Locale.setDefault(locale);
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void weeklyReportShowsTheWeekAndMovesByWeeks() {
        Calendar monday = Calendar.getInstance();
        // Setting DAY_OF_WEEK picks the Monday of the current week as counted from the default
        // locale's first day of the week.
        monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        Calendar mondayBefore = (Calendar) monday.clone();
        mondayBefore.add(Calendar.DATE, -7);
        put(ashaDay(monday), map("status", "P"));
        put(ashaDay(mondayBefore), map("status", "L"));
        Activity report = openTile(R.id.weeklyAttendance);

        Calendar sunday = (Calendar) monday.clone();
        sunday.add(Calendar.DATE, 6);
        assertEquals(DateUtil.getReadableWeek(monday, sunday), text(report, R.id.currentWeek));
        String asha = rows(report, R.id.employeeList).get(0);
        // Each day cell reads as "Mon 12" then a newline then the status. The row's last cell,
        // Sunday, has no record and shows "-".
        assertTrue(asha, asha.startsWith("Asha Rao|Mon " + monday.get(Calendar.DAY_OF_MONTH) + "\nP|Tue "));
        assertTrue(asha, asha.endsWith("\n-"));

        // Moving back one week shows the earlier Monday with its Leave status.
        click(report.findViewById(R.id.previousWeek));
        asha = rows(report, R.id.employeeList).get(0);
        assertTrue(asha, asha.startsWith("Asha Rao|Mon " + mondayBefore.get(Calendar.DAY_OF_MONTH) + "\nL|"));
    }

    @Test
    public void monthlyReportCountsDownloadsAndMarksAttendance() throws Exception {
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        String month = "AppUser/emp1/Employees/e1/Attendance/" + DateUtil.getYearMonth(first);
        // D1 is Present with one present day, D2 is Absent and D3 is H. The expected counts show
        // that H adds 0.5 to present (1 + 0.5 = 1.5) and 0.5 to leave.
        put(month + "/D1", map("status", "P", "presentDays", "1"));
        put(month + "/D2", map("status", "A"));
        put(month + "/D3", map("status", "H"));
        Activity list = openTile(R.id.monthlyAttendance);
        assertEquals(2, rows(list, R.id.listServants).size());

        Activity report = click(row(list, R.id.listServants, 0));
        assertTrue(report instanceof SupMonthlyReportActivity);
        int days = first.getActualMaximum(Calendar.DAY_OF_MONTH);
        assertEquals("Asha Rao", text(report, R.id.name));
        // For a 30-day month the total reads "30.0", and the unmarked count reads "27.0" because
        // three days carry a status.
        assertEquals(days + ".0", text(report, R.id.totalDays));
        assertEquals("1.5", text(report, R.id.presentDays));
        assertEquals("1.0", text(report, R.id.absentDays));
        assertEquals("0.5", text(report, R.id.leaveDays));
        assertEquals((days - 3) + ".0", text(report, R.id.unMarkedDays));

        Calendar last = (Calendar) first.clone();
        last.set(Calendar.DAY_OF_MONTH, days);
        // The report files are named after the first and last day of the current month and end in
        // ".xls".
        String range = DateUtil.getReadableDateForFile(first.getTime()) + "_To_" + DateUtil.getReadableDateForFile(last.getTime()) + ".xls";
        File reports = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Reports");
        click(report.findViewById(R.id.downloadReport));
        assertEquals("File Downloaded in Downloads > Reports Folder", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(reports, "AttendanceReport_From" + range).isFile());
        click(report.findViewById(R.id.timeSheet));
        // The timesheet name puts the employee's name directly before the range string. Column 1
        // should hold that name once for each day of the month.
        try (FileInputStream in = new FileInputStream(new File(reports, "TimeSheet_Asha Rao" + range))) {
            int ashaRows = 0;
            for (Row sheetRow : new HSSFWorkbook(in).getSheetAt(0)) {
                ashaRows += sheetRow.getCell(1) != null && "Asha Rao".equals(sheetRow.getCell(1).toString()) ? 1 : 0;
            }
            assertEquals(days, ashaRows);
        }

        // marking: the chosen day gets the status; Present needs the present days first
        Activity mark = click(report.findViewById(R.id.markAttendance));
        assertTrue(mark instanceof SupMarkAttendanceActivity);
        MaterialCalendarView calendar = mark.findViewById(R.id.calendarView);
        CalendarDay today = CalendarDay.today();
        // The listener is called directly alongside the programmatic selection so that the
        // activity records the chosen date.
        calendar.setDateSelected(today, true);
        ((SupMarkAttendanceActivity) mark).onDateSelected(calendar, today, true);
        click(mark.findViewById(R.id.submitButton));
        Dialog dialog = dialog();
        ((TextView) dialog.findViewById(R.id.comment)).setText("on site");
        click(dialog.findViewById(R.id.presentButton));
        // Pressing Present before a present-days value is chosen writes nothing and shows a toast.
        assertEquals("Please select Present Days", ShadowToast.getTextOfLatestToast());
        pickFirstItem((MaterialSpinner) dialog.findViewById(R.id.presentDays));
        click(dialog.findViewById(R.id.presentButton));

        JSONObject day = db(ashaDay(Calendar.getInstance()));
        assertEquals("P", day.getString("status"));
        assertEquals("1", day.getString("presentDays"));
        // The supervisor's comment is stored with a "Supervisor: [name]" prefix, and buName is
        // copied from the employee's unit.
        assertEquals("Supervisor: [Ravi Kumar] on site", day.getString("comment"));
        assertEquals("Head Office", day.getString("buName"));
        assertFalse(dialog.isShowing());
        // After a successful write the dialog closes and the calendar selection is cleared.
        assertTrue(calendar.getSelectedDates().isEmpty());

        // the same day marked absent no longer counts as present
        calendar.setDateSelected(today, true);
        ((SupMarkAttendanceActivity) mark).onDateSelected(calendar, today, true);
        click(mark.findViewById(R.id.submitButton));
        click(dialog().findViewById(R.id.absentButton));
        day = db(ashaDay(Calendar.getInstance()));
        assertEquals("A", day.getString("status"));
        // Re-marking the day as Absent removes the presentDays field as well as changing the
        // status.
        assertFalse(day.has("presentDays"));
    }

    @Test
    public void claimsOfTheTeamAreApprovedRejectedAndPaidInTheirOwnMonth() throws Exception {
        Calendar lastMonth = Calendar.getInstance();
        // The day is set to 5 before stepping back a month, so the date is never clamped. For
        // example, March 31 minus one month would otherwise become the end of February, while the
        // 5th exists in every month.
        lastMonth.set(Calendar.DAY_OF_MONTH, 5);
        lastMonth.add(Calendar.MONTH, -1);
        String month = "Claims/emp1/" + DateUtil.getYearMonth(lastMonth);
        long when = lastMonth.getTimeInMillis();
        // The first employee has three claims: 500 pending, 200 approved and 80 pending. The
        // supervisor u2 has one of his own for 900.
        put(month + "/u1/c1", map("employeeAppUserId", "u1", "employeeName", "Asha Rao", "type", "Travel", "amount", 500,
                "claimDate", when, "expenseDate", when, "status", "Pending"));
        put(month + "/u1/c2", map("employeeAppUserId", "u1", "employeeName", "Asha Rao", "type", "Food", "amount", 200,
                "claimDate", when - 1000, "expenseDate", when, "status", "Approved"));
        put(month + "/u1/c3", map("employeeAppUserId", "u1", "employeeName", "Asha Rao", "type", "Stay", "amount", 80,
                "claimDate", when - 2000, "expenseDate", when, "status", "Pending"));
        put(month + "/u2/c4", map("employeeAppUserId", "u2", "employeeName", "Ravi Kumar", "type", "Travel", "amount", 900,
                "claimDate", when, "expenseDate", when, "status", "Pending"));
        Activity claims = openTile(R.id.empClaims);
        // All claims are in last month, so the list for the current month starts empty.
        assertEquals(0, rows(claims, R.id.listClaims).size());

        click(claims.findViewById(R.id.previousMonth));
        assertEquals(3, rows(claims, R.id.listClaims).size()); // not the supervisor's own claim
        // The pending badge sums 500 + 80 = 580 over two claims. The ".*" in the pattern accepts
        // whatever text follows the amount.
        assertTrue(badge(claims, R.id.pending).matches("580 .*\\|2"));
        assertTrue(badge(claims, R.id.approved).matches("200 .*\\|1"));

        // Each entry holds the claim id, its list position, the name of the button id and the
        // expected status. The positions assume newest claimDate first, which puts c1 at 0, c2 at
        // 1 and c3 at 2.
        String[][] actions = {{"c1", "0", "approveClaim", "Approved"}, {"c2", "1", "payClaim", "Paid"}, {"c3", "2", "rejectClaim", "Rejected"}};
        for (String[] action : actions) {
            click(row(claims, R.id.listClaims, Integer.parseInt(action[1])));
            Dialog dialog = dialog();
            ((TextView) dialog.findViewById(R.id.comment)).setText("ok");
            // Looks up the button's resource id from its name at run time, so one loop can cover
            // all three actions.
            int button = claims.getResources().getIdentifier(action[2], "id", claims.getPackageName());
            click(dialog.findViewById(button));
            assertEquals("Claim Updated Successfully", ShadowToast.getTextOfLatestToast());
            JSONObject claim = db(month + "/u1/" + action[0]);
            assertEquals(action[3], claim.getString("status"));
            assertEquals("Supervisor : ok", claim.getString("employerComment"));
            assertEquals("Asha Rao", claim.getString("employeeName"));
        }
        // The current month must still have no node, which shows that the updates are written
        // under the claim's own month.
        assertEquals(null, db("Claims/emp1/" + DateUtil.getYearMonth(Calendar.getInstance())));
        assertTrue(badge(claims, R.id.paid).matches("200 .*\\|1"));

        // back on this month, a change in the month left does not refill the list shown
        click(claims.findViewById(R.id.nextMonth));
        put(month + "/u1/c5", map("employeeAppUserId", "u1", "employeeName", "Asha Rao", "type", "Food", "amount", 70,
                "claimDate", when, "expenseDate", when, "status", "Pending"));
        runner.settle();
        // The list and the pending badge must stay at zero, so the old month's listener is not
        // still refilling the screen.
        assertEquals(0, rows(claims, R.id.listClaims).size());
        assertTrue(badge(claims, R.id.pending).matches("0 .*\\|0"));
    }

    private void pickUnit(Activity activity, String name) {
        // Searches the items linearly by buName, assuming each one is a BusinessUnit. It settles
        // after selecting and throws if no item has that name.
        Spinner spinner = activity.findViewById(R.id.buSpinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (name.equals(((BusinessUnit) spinner.getItemAtPosition(i)).getBuName())) {
                spinner.setSelection(i);
                runner.settle();
                return;
            }
        }
        throw new AssertionError("no unit " + name);
    }

    @Test
    public void leavesOfTheUnitAreFilteredAndActedOn() throws Exception {
        // All leaves fall three days ahead. l1 is stored both under emp1 and under u1, so an
        // approval can be checked in both copies.
        long day = daysFromNow(3).getTimeInMillis();
        Map<String, Object> pending = map("employeeAppUserId", "u1", "employeeName", "Asha Rao", "businessUnitId", "bu1",
                "type", "Casual", "leaveDate", day, "appliedDate", day - 5000, "status", "Pending");
        put("Leaves/emp1/l1", pending);
        put("Leaves/u1/l1", pending);
        put("Leaves/emp1/l2", map("employeeAppUserId", "u1", "employeeName", "Asha Rao", "businessUnitId", "bu1",
                "type", "Sick", "leaveDate", day, "appliedDate", day - 9000, "status", "Approved"));
        put("Leaves/emp1/l3", map("employeeAppUserId", "u9", "employeeName", "Other Unit", "businessUnitId", "bu2",
                "type", "Casual", "leaveDate", day, "appliedDate", day, "status", "Pending"));
        Activity leaves = openTile(R.id.empLeaves);
        // Before any unit is picked, the All badge counts all three leaves, including the one from
        // bu2.
        assertEquals("All|3", badge(leaves, R.id.allLeaves));

        pickUnit(leaves, "Branch");
        assertEquals(1, rows(leaves, R.id.listLeave).size());
        pickUnit(leaves, "Head Office");
        List<String> rows = rows(leaves, R.id.listLeave);
        assertEquals(2, rows.size());
        // Row 0 is the pending Casual leave. The row order assumes later applied dates come first:
        // l1 at day - 5000 is ahead of l2 at day - 9000.
        assertTrue(rows.get(0), rows.get(0).startsWith("Asha Rao [ Head Office ]|Pending|Casual"));
        click(leaves.findViewById(R.id.pendingLeaves));
        assertEquals(1, rows(leaves, R.id.listLeave).size());
        click(leaves.findViewById(R.id.rejectedLeaves));
        assertEquals(0, rows(leaves, R.id.listLeave).size());
        assertEquals(View.VISIBLE, leaves.findViewById(R.id.noRecordFound).getVisibility());

        click(leaves.findViewById(R.id.allLeaves));
        // Tapping the already approved leave at row 1 opens no dialog; only a toast is shown.
        click(row(leaves, R.id.listLeave, 1));
        assertEquals("Leave is already Approved", ShadowToast.getTextOfLatestToast());
        click(row(leaves, R.id.listLeave, 0));
        Dialog dialog = dialog();
        ((TextView) dialog.findViewById(R.id.comment)).setText("enjoy");
        click(dialog.findViewById(R.id.approveLeave));
        assertEquals("Leave Updated Successfully", ShadowToast.getTextOfLatestToast());
        for (String copy : new String[]{"Leaves/emp1/l1", "Leaves/u1/l1"}) {
            assertEquals("Approved", db(copy).getString("status"));
            assertEquals("Supervisor : enjoy", db(copy).getString("employerComment"));
        }
        // The approved count rises from 1 to 2 after l1 is approved.
        assertEquals("Approved|2", badge(leaves, R.id.approvedLeaves));
    }

    @Test
    public void unitEmployeesAreCountedAndOneIsTransferred() throws Exception {
        Activity manage = openTile(R.id.manageProjectEmployees);
        // The project badge's first text is empty and its second text holds the unit's name. The
        // count badge works the same way.
        assertEquals("|Head Office", badge(manage, R.id.projectName));
        assertEquals("|2", badge(manage, R.id.totalEmployees));

        click(row(manage, R.id.employeeList, 0));
        Dialog dialog = dialog();
        click(dialog.findViewById(R.id.updateProject));
        // Pressing update without choosing a project shows a toast and opens no confirmation.
        assertEquals("Please select the new project", ShadowToast.getTextOfLatestToast());
        // The first entry in the drop-down is bu2, which the confirmation below names as Branch.
        pickFirstItem((MaterialSpinner) dialog.findViewById(R.id.projectsSpinner));
        click(dialog.findViewById(R.id.updateProject));
        AlertDialog confirm = (AlertDialog) dialog();
        assertTrue(((TextView) confirm.findViewById(android.R.id.message)).getText().toString()
                .contains("Asha Rao from Head Office Project to Branch"));
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));

        assertEquals("bu2", db("AppUser/emp1/Employees/e1").getString("businessUnitId"));
        JSONObject feeds = db("EmployeeFeed/emp1/" + DateUtil.getYearMonthDay(Calendar.getInstance()));
        // Reads the first child under today's feed key. This relies on the transfer being the only
        // feed entry written today.
        JSONObject feed = feeds.getJSONObject(feeds.keys().next());
        assertEquals("Transfer", feed.getString("type"));
        assertEquals("Employee Transfer \nRavi Kumar transferred Asha Rao from Head Office to Branch", feed.getString("feedText"));
        // The unit's count drops from 2 to 1 because the employee now belongs to bu2.
        assertEquals("|1", badge(manage, R.id.totalEmployees));
    }

    private Activity scan(String value) {
        // Feeds the value to the reader that is currently shown and fails if none is shown. The
        // activity returned is the one on top after settling.
        assertTrue(BarcodeReader.scanShown(value));
        return runner.settle();
    }

    /** The scanned screen's button closes it; its result goes back to the scanner as the system would. */
    private Activity answer(Activity scanned, Activity scanner, int button) {
        click(scanned.findViewById(button));
        // The result code and intent are taken from the closed screen and delivered to the
        // scanner.
        shadowOf(scanner).receiveResult(new Intent(scanner, MarkScannedActivity.class), shadowOf(scanned).getResultCode(),
                shadowOf(scanned).getResultIntent());
        return runner.settle();
    }

    @Test
    public void qrScanPunchesTheScannedEmployeeInThenOut() throws Exception {
        // The camera permission is granted before the tile opens so that the scanner can start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity scanner = openTile(R.id.qrScan);
        assertTrue(scanner instanceof SupervisorQRScanner);

        // A code with qrn e1 and qrm emp1 matches the first employee of this employer. The first
        // scan of the day records a punch-in marked by Supervisor.
        Activity scanned = scan("{\"qrn\":\"e1\",\"qrm\":\"emp1\"}");
        assertEquals("Punch in time updated for Asha Rao", text(scanned, R.id.message));
        JSONObject day = db(ashaDay(Calendar.getInstance()));
        assertEquals("P", day.getString("status"));
        assertEquals("Supervisor", day.getString("markedBy"));
        assertFalse(day.has("punchOutTime"));

        assertEquals(scanner, answer(scanned, scanner, R.id.reScan));
        // Scanning the same code again on the same day records a punch-out instead.
        scanned = scan("{\"qrn\":\"e1\",\"qrm\":\"emp1\"}");
        assertEquals("Punch out time updated for Asha Rao", text(scanned, R.id.message));
        assertTrue(db(ashaDay(Calendar.getInstance())).has("punchOutTime"));

        answer(scanned, scanner, R.id.doneScanning);
        // doneScanning closes the scanner itself as well as the scanned screen.
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void qrScanRefusesForeignOwnAndUnknownCodes() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity scanner = openTile(R.id.qrScan);
        // The cases are: text that is not JSON, a code from another employer (emp9), the
        // supervisor's own record (e2), and an employee id (e9) that does not exist.
        String[][] cases = {
                {"not a code", "Error : Invalid QR Code Scanned"},
                {"{\"qrn\":\"e1\",\"qrm\":\"emp9\"}", "Error : Invalid QR Code Scanned"},
                {"{\"qrn\":\"e2\",\"qrm\":\"emp1\"}", "Error : Can not scan own QR Code"},
                {"{\"qrn\":\"e9\",\"qrm\":\"emp1\"}", "Error : Not a valid QR Code. Please try other QR Code"}};
        for (String[] c : cases) {
            Activity scanned = scan(c[0]);
            assertEquals(c[0], c[1], text(scanned, R.id.message));
            assertEquals(View.VISIBLE, scanned.findViewById(R.id.failureMessageImage).getVisibility());
            answer(scanned, scanner, R.id.reScan);
        }
        // None of the refused scans may create an Attendance node for either employee.
        assertFalse(db("AppUser/emp1/Employees/e1").has("Attendance"));
        assertFalse(db("AppUser/emp1/Employees/e2").has("Attendance"));
    }

    @Test
    public void closedAndRemadeScreensKeepOneListener() throws Exception {
        start("u2");
        String employees = "AppUser/emp1/Employees";
        // Each tile is paired with the path it listens on. The claims tile listens only on the
        // current month's node.
        Object[][] tiles = {{R.id.dailyAttendance, employees}, {R.id.weeklyAttendance, employees},
                {R.id.manageProjectEmployees, employees}, {R.id.empLeaves, "Leaves/emp1"},
                {R.id.empClaims, "Claims/emp1/" + DateUtil.getYearMonth(Calendar.getInstance())}};
        for (Object[] tile : tiles) {
            String path = (String) tile[1];
            int before = listeners(path);
            ActivityController<? extends Activity> screen = screen(EmployeeSecondaryActivity.class, "viewId", tile[0]);
            // Opening the screen must add exactly one listener at that path.
            assertEquals(path, before + 1, listeners(path));
            // its view destroyed and made again, as on coming back from the back stack
            FragmentManager fragments = ((FragmentActivity) screen.get()).getSupportFragmentManager();
            fragments.beginTransaction().replace(R.id.container, new Fragment()).addToBackStack(null).commit();
            runner.settle();
            fragments.popBackStack();
            runner.settle();
            // Rebuilding the fragment's view must not register a second listener.
            assertEquals(path, before + 1, listeners(path));
            screen.pause().stop().destroy();
            runner.settle();
            // Destroying the activity must remove the listener, bringing the count back to where
            // it started.
            assertEquals(path, before, listeners(path));
        }
        ActivityController<? extends Activity> report = screen(SupMonthlyReportActivity.class, "employeeId", "e1");
        // The report listens on a single employee's node, not on the whole employee list.
        assertEquals(1, listeners(employees + "/e1"));
        report.pause().stop().destroy();
        runner.settle();
        assertEquals(0, listeners(employees + "/e1"));
    }

    @Test
    public void remadeScreensCloseLostDialogsAndEarlyTapsWait() throws Exception {
        start("u2");
        ActivityController<? extends Activity> leaves = screen(EmployeeSecondaryActivity.class, "viewId", R.id.empLeaves);
        // After the recreate, the leave badges and the unit spinner's adapter must be set up again
        // on the new activity.
        leaves.recreate();
        runner.settle();
        assertEquals("All|0", badge(leaves.get(), R.id.allLeaves));
        assertTrue(((Spinner) leaves.get().findViewById(R.id.buSpinner)).getAdapter() != null);

        ActivityController<? extends Activity> manage = screen(EmployeeSecondaryActivity.class, "viewId", R.id.manageProjectEmployees);
        // The tap opens the transfer dialog, tagged "dialog", which must not come back after the
        // recreate.
        click(row(manage.get(), R.id.employeeList, 0));
        manage.recreate();
        runner.settle();
        assertEquals(null, ((FragmentActivity) manage.get()).getSupportFragmentManager().findFragmentByTag("dialog"));

        ActivityController<? extends Activity> mark = screen(SupMarkAttendanceActivity.class, "employeeId", "e1");
        MaterialCalendarView calendar = mark.get().findViewById(R.id.calendarView);
        calendar.setDateSelected(CalendarDay.today(), true);
        ((SupMarkAttendanceActivity) mark.get()).onDateSelected(calendar, CalendarDay.today(), true);
        click(mark.get().findViewById(R.id.submitButton));
        // The in-time selector opens a fragment tagged "timePicker", which must likewise be gone
        // after the recreate.
        click(dialog().findViewById(R.id.inTimeSelector));
        mark.recreate();
        runner.settle();
        assertEquals(null, ((FragmentActivity) mark.get()).getSupportFragmentManager().findFragmentByTag("timePicker"));

        // the report's buttons while the employee's record has not arrived
        Activity report = screen(SupMonthlyReportActivity.class, "employeeId", "e9").get();
        // e9 has no record, so these taps happen before any employee data exists. click still
        // requires each button to have a listener, and the test passes if none of the taps throws.
        for (int button : new int[]{R.id.timeSheet, R.id.downloadReport, R.id.shareReport}) {
            click(report.findViewById(button));
        }
    }

    @Test
    public void aUnitMissingFromTheCacheLeavesItsNameEmpty() throws Exception {
        // Both employees point to bu9, which is in neither seeded unit list.
        put("AppUser/emp1/Employees/e1/businessUnitId", "bu9");
        put("AppUser/emp1/Employees/e2/businessUnitId", "bu9");
        Activity manage = openTile(R.id.manageProjectEmployees);
        // With no matching unit, the project name is empty, but both employees are still counted.
        assertEquals("|", badge(manage, R.id.projectName));
        assertEquals("|2", badge(manage, R.id.totalEmployees));
        click(row(manage, R.id.employeeList, 0));
        // Tapping an employee opens no transfer dialog while the employee's unit is unknown.
        assertEquals(null, ((FragmentActivity) manage).getSupportFragmentManager().findFragmentByTag("dialog"));
    }
}
