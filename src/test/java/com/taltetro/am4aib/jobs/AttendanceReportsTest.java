/*
 * Robolectric tests of the employer's report screens, plus static helpers that
 * AttendanceMarkingTest also imports. startEmployer resets the backend and seeds it from
 * sample.json and a few extra records before signing in and starting the app. Tests write data
 * with set and att and read it back with stored, which parses the database's full JSON on each
 * call. Written Excel reports are read back from Downloads/Reports with Apache POI HSSF. Two
 * reflection helpers read private state: the calendar's decorators, and the database's listener
 * registrations, which show whether screens release their listeners.
 */
package com.taltetro.am4aib.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.taltetro.am4aib.AppRunner;
import com.taltetro.am4aib.DailyReportFragment;
import com.taltetro.am4aib.MonthlyReportActivity;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.ScheduledReportsActivity;
import com.taltetro.am4aib.pojo.BusinessUnit;
import com.taltetro.am4aib.pojo.UserSubscription;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.json.JSONObject;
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
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The employer's daily, weekly and monthly reports, downloaded and scheduled reports, holidays. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceReportsTest {

    /**
     * One runner per test instance; all clicks and settles go through it.
     */
    AppRunner runner = new AppRunner();

    /** Sample data, a third employee in a second unit, a paid subscription (report limit 2); signs in emp1. */
    static Activity startEmployer(AppRunner runner) throws Exception {
        // The order matters: the backend is reset first so seeding starts from nothing, the extra
        // records are set after the file so they add to it, and sign-in comes before the app
        // starts.
        AppRunner.freshBackend();
        FirebaseDatabase.seedFromFile("src/test/resources/sample.json");
        // The subscription started one day ago and ends 30 days from now. 30 * 86400000L is
        // computed as a long, because 2,592,000,000 would overflow an int.
        long now = System.currentTimeMillis();
        set("AppUser/emp1/Subscription", new UserSubscription("am_yearly", "Active", "Paid", now - 86400000L,
                now + 30 * 86400000L, 50, 2, "emp1"));
        set("BusinessUnits/emp1/bu2", new BusinessUnit("bu2", "Plant"));
        set("AppUser/emp1/Employees/e3", map("name", "Meena Das", "status", "Active", "businessUnitId", "bu2",
                "employeeCode", "AC-03"));
        // Signing in as emp1 makes every AppUser/emp1 path below this employer's data.
        FirebaseAuth.setSignInAccount("emp1", "owner@example.com", "Owner");
        // The activity returned is the first screen, from which the tests navigate.
        return runner.start();
    }

    static void set(String path, Object value) {
        // The path is slash-separated, as in the dayPath results.
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    static Map<String, Object> map(Object... kv) {
        // Arguments are read as key, value pairs. Keys must be Strings, an odd count throws on
        // kv[i + 1], and a repeated key keeps its last value.
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static Calendar day(int offset) {
        // Shifts the current moment by whole days and keeps the time of day; Calendar.add carries
        // over into the previous or next month or year.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return c;
    }

    static Calendar at(Calendar day, int hour, int minute) {
        // The clone leaves the argument untouched. Calendar is lenient, so an hour of 24 or more
        // rolls forward: at(d1, 72, 0) is midnight on day 4 of d1's month.
        Calendar c = (Calendar) day.clone();
        c.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE), hour, minute, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    static String ms(Calendar day, int hour, int minute) {
        // Epoch milliseconds as a String, the form att stores punch times in.
        return String.valueOf(at(day, hour, minute).getTimeInMillis());
    }

    static String dayPath(String employee, Calendar c) {
        // For a day 5 the path ends in /Attendance/<yyyyMM>/D5; the day number is not zero-padded,
        // unlike the month.
        return "AppUser/emp1/Employees/" + employee + "/Attendance/"
                + new SimpleDateFormat("yyyyMM", Locale.US).format(c.getTime()) + "/D" + c.get(Calendar.DATE);
    }

    /**
     * The whole day node is replaced by these pairs, so fields not given are gone.
     */
    static void att(String employee, Calendar c, Object... kv) {
        set(dayPath(employee, c), map(kv));
    }

    static JSONObject stored(String path) throws Exception {
        // Each call parses the full database. A missing segment, or one that is not an object,
        // yields null, and null then passes through the remaining segments. Callers can therefore
        // assertNull instead of catching.
        JSONObject node = new JSONObject(FirebaseDatabase.toJson());
        for (String key : path.split("/")) {
            node = node == null ? null : node.optJSONObject(key);
        }
        return node;
    }

    static List<String> texts(Activity a, int... ids) {
        List<String> texts = new ArrayList<>();
        // Texts come back in the order of the ids; each view must be a TextView.
        for (int id : ids) {
            texts.add(((TextView) a.findViewById(id)).getText().toString());
        }
        return texts;
    }

    static String text(Activity a, int id) {
        return texts(a, id).get(0);
    }

    static Activity click(AppRunner runner, View v) {
        // Settling after the click lets the listeners and any started activity run; the activity
        // returned is used as the current screen.
        v.performClick();
        return runner.settle();
    }

    /** The text of one view of each row of a list. */
    static List<String> rows(RecyclerView r, int id) {
        // A fixed measure and layout of 1080 by 8000 pixels makes the RecyclerView bind view
        // holders, so rows can be read without a real window.
        r.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        r.layout(0, 0, 1080, 8000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < r.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) row(r, i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    static View row(RecyclerView r, int i) {
        // Layout runs only when the holder for position i is not bound yet.
        if (r.findViewHolderForAdapterPosition(i) == null) {
            rows(r, R.id.name);
        }
        return r.findViewHolderForAdapterPosition(i).itemView;
    }

    /** Picks an item of a MaterialSpinner as a tap in its drop-down does (the shown item is left out of it). */
    static void pick(MaterialSpinner spinner, String item) {
        // The drop-down omits the selected item, so items after it sit one place lower. With index
        // 0 selected, the item at index 2 is clicked at list position 1; items before the
        // selection keep their index.
        int index = spinner.getItems().indexOf(item);
        int position = index > spinner.getSelectedIndex() ? index - 1 : index;
        spinner.getListView().performItemClick(null, position, position);
    }

    static void pickDate(AppRunner runner, Calendar c) {
        // Calendar months and updateDate months are both zero-based, so the fields are passed as
        // they are.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        click(runner, picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** The rows of a written report (Download/Reports/name), each row's cells as text. */
    static List<List<String>> xls(String name) throws Exception {
        // The file must already exist; the assert names the path it looked for.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Reports/" + name);
        assertTrue("written: " + file, file.isFile());
        List<List<String>> rows = new ArrayList<>();
        try (FileInputStream in = new FileInputStream(file); HSSFWorkbook workbook = new HSSFWorkbook(in)) {
            for (Row row : workbook.getSheetAt(0)) {
                // Missing row numbers get empty lists, so sheet.get(n) is always sheet row n.
                while (rows.size() <= row.getRowNum()) {
                    rows.add(new ArrayList<String>());
                }
                for (Cell cell : row) {
                    // Each cell is read as a string; a numeric cell would make getStringCellValue
                    // fail.
                    rows.get(row.getRowNum()).add(cell.getStringCellValue());
                }
            }
        }
        return rows;
    }

    static String fileDate(Calendar c) {
        // English month abbreviations with underscores, the form used in report file names.
        return new SimpleDateFormat("dd_MMM_yyyy", Locale.ENGLISH).format(c.getTime());
    }

    static String readable(Calendar c) {
        // The default locale is used here because this is the form the screens display.
        return new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(c.getTime());
    }

    /** The statuses whose CalendarDecorator colours the day (read from the calendar's own decorator list). */
    static List<String> decorations(MaterialCalendarView calendar, Calendar day) throws Exception {
        // The decorator list is private in MaterialCalendarView, so it is read by reflection.
        // Every decorator in it must declare an mStatus field, or getDeclaredField throws.
        Field f = MaterialCalendarView.class.getDeclaredField("dayViewDecorators");
        f.setAccessible(true);
        List<String> statuses = new ArrayList<>();
        for (Object decorator : (List<?>) f.get(calendar)) {
            Field status = decorator.getClass().getDeclaredField("mStatus");
            status.setAccessible(true);
            // A decorator's status counts only if its own shouldDecorate accepts the day.
            if ((Boolean) decorator.getClass().getMethod("shouldDecorate", CalendarDay.class)
                    .invoke(decorator, CalendarDay.from(day))) {
                statuses.add((String) status.get(decorator));
            }
        }
        return statuses;
    }

    /** How many lasting listeners declared in the class (its inner classes) the database replacement holds. */
    static int listeners(Class<?> owner) throws Exception {
        // The static registration list is copied before iterating, so changes to it during the
        // loop cannot disturb the count.
        Field registrations = Class.forName("com.google.firebase.database.JsonTree").getDeclaredField("sRegistrations");
        registrations.setAccessible(true);
        int n = 0;
        for (Object r : new ArrayList<>((List<?>) registrations.get(null))) {
            Field listener = r.getClass().getDeclaredField("listener"), once = r.getClass().getDeclaredField("once");
            listener.setAccessible(true);
            once.setAccessible(true);
            // A registration counts when it is not a one-shot and its listener's class name starts
            // with the owner's name plus "$", meaning an inner or anonymous class. A listener that
            // is the owner class itself is not counted.
            n += !once.getBoolean(r) && listener.get(r).getClass().getName().startsWith(owner.getName() + "$") ? 1 : 0;
        }
        return n;
    }

    /**
     * The expected order of the employer's lists: alphabetical, with "Owner", the display name
     * given at sign-in, listed among the employees.
     */
    static final List<String> STAFF = Arrays.asList("Asha Rao", "Meena Das", "Owner", "Ravi Kumar");

    @Test
    public void dailyReportCountsFiltersDaysSelfieAndExcel() throws Exception {
        Activity a = startEmployer(runner);
        Calendar today = day(0), yesterday = day(-1);
        // Today e1 is present with times and an address, e2 absent and e3 on leave; yesterday only
        // e2 is marked, as present.
        att("e1", today, "status", "P", "punchInTime", ms(today, 9, 5), "punchOutTime", ms(today, 18, 10),
                "address", "MG Road");
        att("e2", today, "status", "A");
        att("e3", today, "status", "L");
        att("e2", yesterday, "status", "P");
        // The selfie is stored under today's yyyyMMdd folder using the placeholder image's bytes.
        // The later check that the drawable was not made from the placeholder resource shows the
        // image came from storage.
        FirebaseStorage.getInstance().getReference().child("selfieImages/" + new SimpleDateFormat("yyyyMMdd",
                Locale.US).format(today.getTime()) + "/u1.jpg")
                .putBytes(Files.readAllBytes(Paths.get("src/main/res/drawable/placeholder.png")));

        a = click(runner, a.findViewById(R.id.attendance));
        RecyclerView list = a.findViewById(R.id.employeeList);
        // The total of 4 is three employees plus Owner; each status count is 1, and Owner is the
        // unmarked one.
        assertEquals(Arrays.asList("4", "1", "1", "1", "1"), texts(a, R.id.totalEmployees, R.id.presentEmployees,
                R.id.absentEmployees, R.id.onLeaveEmployees, R.id.unMarkedEmployees));
        assertEquals(STAFF, rows(list, R.id.name));
        // The statuses follow the STAFF order: Asha present, Meena on leave, Owner not marked,
        // Ravi absent.
        assertEquals(Arrays.asList("Present", "On Leave", "Not Marked", "Absent"), rows(list, R.id.status));
        click(runner, a.findViewById(R.id.presentEmployeesLayout));
        assertEquals(Arrays.asList("Asha Rao"), rows(list, R.id.name));
        click(runner, a.findViewById(R.id.unmarkedEmployeesLayout));
        assertEquals(Arrays.asList("Owner"), rows(list, R.id.name));
        Spinner units = a.findViewById(R.id.buSpinner);
        // The Plant unit is found by name rather than by position; after settling, only Meena is
        // left.
        for (int i = 0; i < units.getCount(); i++) {
            if ("Plant".equals(((BusinessUnit) units.getItemAtPosition(i)).getBuName())) {
                units.setSelection(i);
            }
        }
        runner.settle();
        assertEquals(Arrays.asList("Meena Das"), rows(list, R.id.name));
        // The unit and total filters are reset so later rows again start with Asha.
        units.setSelection(0);
        click(runner, a.findViewById(R.id.totalEmployeesLayout));

        click(runner, row(list, 0).findViewById(R.id.inSelfie));
        assertTrue(runner.screenTexts().contains("Asha Rao Punch In Selfie"));
        ImageView selfie = ShadowDialog.getLatestDialog().findViewById(R.id.profilePicture);
        assertNotEquals(R.drawable.placeholder, shadowOf(selfie.getDrawable()).getCreatedFromResId());
        ShadowDialog.getLatestDialog().dismiss();

        // the day's Excel file: 4 heading rows, then one row per employee
        click(runner, a.findViewById(R.id.downloadReport));
        assertEquals("File Downloaded in Downloads > Reports Folder", ShadowToast.getTextOfLatestToast());
        List<List<String>> sheet = xls("AttendanceReport" + fileDate(today) + ".xls");
        // There are 4 heading rows, then rows 4 to 7 hold one employee each in STAFF order.
        assertEquals(8, sheet.size());
        assertEquals(Arrays.asList("1", "Asha Rao", "AC-01", "9800000002", "Present", "09:05 AM", "MG Road", "06:10 PM"),
                sheet.get(4).subList(0, 8));
        // Column 4 is the status; the file uses Leave and Unmarked where the screen shows On Leave
        // and Not Marked.
        assertEquals(Arrays.asList("Leave", "Unmarked", "Absent"),
                Arrays.asList(sheet.get(5).get(4), sheet.get(6).get(4), sheet.get(7).get(4)));
        // No settle before peeking, so the share intent is still queued. The chooser carries the
        // real intent in EXTRA_INTENT, whose stream points at the written file.
        a.findViewById(R.id.shareReport).performClick();
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        Uri stream = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.toString().endsWith("/AttendanceReport" + fileDate(today) + ".xls"));
        runner.settle();

        // Yesterday only e2 is present, so the counts are 1, 0, 0 and 3 unmarked.
        click(runner, a.findViewById(R.id.previousDay));
        assertEquals(readable(yesterday), text(a, R.id.presentDate));
        assertEquals(Arrays.asList("1", "0", "0", "3"), texts(a, R.id.presentEmployees, R.id.absentEmployees,
                R.id.onLeaveEmployees, R.id.unMarkedEmployees));

        // its view made again (as back from the back stack): one listener, and the unit filter is there
        FragmentManager reports = ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager();
        Fragment daily = reports.findFragmentById(R.id.report_container);
        // Detaching and attaching rebuilds the fragment's view. It must still hold one listener,
        // and its unit spinner must be filled again with three entries.
        reports.beginTransaction().detach(daily).commitNow();
        reports.beginTransaction().attach(daily).commitNow();
        runner.settle();
        assertEquals(1, listeners(DailyReportFragment.class));
        assertEquals(3, ((Spinner) daily.getView().findViewById(R.id.buSpinner)).getAdapter().getCount());
        // a selfie shown when the screen is recreated (rotation) closes instead of crashing
        click(runner, row((RecyclerView) daily.getView().findViewById(R.id.employeeList), 0).findViewById(R.id.inSelfie));
        // A selfie dialog left open across the recreation must end up closed.
        a.recreate();
        runner.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void weeklyReportShowsEachEmployeesWeek() throws Exception {
        Activity a = startEmployer(runner);
        Calendar monday = Calendar.getInstance();
        // Monday is set as the first day of the week before jumping to Monday, so the date is this
        // week's Monday.
        monday.setFirstDayOfWeek(Calendar.MONDAY);
        monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        att("e1", monday, "status", "P");
        Calendar wednesday = (Calendar) monday.clone(), mondayBefore = (Calendar) monday.clone();
        wednesday.add(Calendar.DATE, 2);
        mondayBefore.add(Calendar.DATE, -7);
        att("e1", wednesday, "status", "A");
        att("e1", mondayBefore, "status", "L");

        a = click(runner, a.findViewById(R.id.attendance));
        a = click(runner, a.findViewById(R.id.weekly));
        RecyclerView list = a.findViewById(R.id.employeeList);
        assertEquals(STAFF, rows(list, R.id.name));
        // Each day cell's text ends with a newline and the status; "-" marks a day with no record.
        assertTrue(rows(list, R.id.day1).get(0).endsWith("\nP") && rows(list, R.id.day2).get(0).endsWith("\n-")
                && rows(list, R.id.day3).get(0).endsWith("\nA"));
        // Going back one week, Monday shows the L written seven days earlier and Wednesday shows
        // no record.
        click(runner, a.findViewById(R.id.previousWeek));
        assertTrue(rows(list, R.id.day1).get(0).endsWith("\nL") && rows(list, R.id.day3).get(0).endsWith("\n-"));
    }

    @Test
    public void monthlyReportCountsDecoratesAndWritesReportsForOneAndAll() throws Exception {
        Activity a = startEmployer(runner);
        Calendar d1 = Calendar.getInstance(), last = Calendar.getInstance();
        d1.set(Calendar.DATE, 1);
        // The month's length sets the expected row and column counts below; for a 30-day month,
        // the time sheet for all staff has 5 + 4 * 30 = 125 rows.
        int days = d1.getActualMaximum(Calendar.DATE);
        last.set(Calendar.DATE, days);
        String month = fileDate(d1) + "_To_" + fileDate(last) + ".xls";
        // The i-th status lands on day i + 1, because at(d1, i * 24, 0) adds i whole days from
        // midnight on day 1.
        String[] statuses = {"P", "P", "HP", "WP", "A", "L", "H", "HO", "WO"}; // days 1 to 9 (at(d1, i * 24, 0))
        for (int i = 0; i < statuses.length; i++) {
            // Only day 2 has presentDays 0.5, and only day 1 has punch times; the other fields are
            // written as empty strings.
            att("e1", at(d1, i * 24, 0), "status", statuses[i], "presentDays", i == 1 ? "0.5" : "",
                    "punchInTime", i == 0 ? ms(d1, 9, 0) : "", "punchOutTime", i == 0 ? ms(d1, 17, 30) : "");
        }
        a = click(runner, a.findViewById(R.id.attendance));
        a = click(runner, a.findViewById(R.id.monthly));
        RecyclerView list = a.findViewById(R.id.listServants);
        assertEquals(STAFF, rows(list, R.id.name));

        // the whole staff: the month's report and time sheet (the dialogs offer this month first)
        click(runner, a.findViewById(R.id.downloadReport));
        // The dialog's action button accepts the month it offers first, which is this one.
        click(runner, ShadowDialog.getLatestDialog().findViewById(R.id.actionButton));
        List<List<String>> sheet = xls("AttendanceReport_From" + month);
        // There are 5 heading rows, then one row per employee; Ravi is the last, at row 8.
        assertEquals(9, sheet.size());
        assertEquals("Ravi Kumar", sheet.get(8).get(1));
        click(runner, a.findViewById(R.id.downloadBulkTimesheet));
        click(runner, ShadowDialog.getLatestDialog().findViewById(R.id.actionButton));
        assertEquals(5 + 4 * days, xls("TimeSheet_From" + month).size());

        // one employee: counts (a WP day is present once), calendar, report, time sheet
        Activity m = click(runner, row(list, 0));
        assertEquals("Asha Rao", text(m, R.id.name));
        // Unmarked is days - 9 because nine days are marked; in a 31-day month the first and last
        // values are "31.0" and "22.0".
        assertEquals(Arrays.asList(days + ".0", "4.0", "1.0", "1.5", "1.0", "1.0", (days - 9) + ".0"),
                texts(m, R.id.totalDays, R.id.presentDays, R.id.absentDays, R.id.leaveDays, R.id.holidayDays,
                        R.id.weekOffDays, R.id.unMarkedDays));
        for (int i = 0; i < statuses.length; i++) {
            assertTrue(decorations((MaterialCalendarView) m.findViewById(R.id.calendarView), at(d1, i * 24, 0))
                    .contains(statuses[i]));
        }
        click(runner, m.findViewById(R.id.downloadReport));
        sheet = xls("AttendanceReport_From" + month);
        // The sheet has 5 heading rows and one row for this employee.
        assertEquals(6, sheet.size());
        assertEquals(Arrays.asList("1", "Asha Rao", "AC-01", "P", "P", "HP", "WP", "A", "L", "H", "HO", "WO"),
                sheet.get(5).subList(0, 12));
        // the counts of P, A, L, H, HO, HP, WO, WP, N
        assertEquals(Arrays.asList("2", "1", "1", "1", "1", "1", "1", "1", String.valueOf(days - 9)),
                sheet.get(5).subList(3 + days, 12 + days));
        click(runner, m.findViewById(R.id.timeSheet));
        sheet = xls("TimeSheet_Asha Rao" + month);
        // One row per day of the month after the 5 heading rows.
        assertEquals(5 + days, sheet.size());
        // Day 1 runs from 09:00 to 17:30, so the worked time is 8:30.
        assertEquals(Arrays.asList("1", "Asha Rao", readable(d1), "Present", "09:00 AM", "05:30 PM", "8:30"),
                sheet.get(5).subList(0, 7));
    }

    @Test
    public void closedReportScreensLetGoOfTheirListeners() throws Exception {
        startEmployer(runner);
        // Both screens get the missing employee e404, which must not stop them from registering,
        // and later releasing, exactly one lasting listener.
        for (Class<? extends Activity> screen : Arrays.asList(MonthlyReportActivity.class, ScheduledReportsActivity.class)) {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(screen,
                    new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("employeeId", "e404")).setup();
            runner.settle();
            if (screen == MonthlyReportActivity.class) { // a missing employee's: nothing to export, no crash
                // Exporting for a missing employee must not crash.
                click(runner, c.get().findViewById(R.id.timeSheet));
                click(runner, c.get().findViewById(R.id.downloadReport));
            }
            assertEquals(1, listeners(screen));
            c.pause().stop().destroy();
            assertEquals(0, listeners(screen));
        }
    }

    @Test
    public void downloadedReportKeepsOnlyTheChosenPunchStatus() throws Exception {
        Activity a = startEmployer(runner);
        Calendar today = day(0);
        // Each employee's arrival value decides which punch report lists them.
        att("e1", today, "status", "P", "arrival", "Late Punch In", "punchInTime", ms(today, 9, 40));
        att("e2", today, "status", "P", "arrival", "Early Punch In", "punchInTime", ms(today, 8, 50));

        a = click(runner, a.findViewById(R.id.reports));
        click(runner, a.findViewById(R.id.latePunchIn));
        List<List<String>> sheet = xls("AttendanceReportLate Punch In" + fileDate(today) + ".xls");
        // There are 4 heading rows and only the late employee; the empty punch-out cell reads as
        // "".
        assertEquals(5, sheet.size());
        assertEquals(Arrays.asList("1", "Asha Rao", "AC-01", "9800000002", "09:40 AM", "", "Late Punch In"), sheet.get(4));
        click(runner, a.findViewById(R.id.earlyPunchIn));
        sheet = xls("AttendanceReportEarly Punch In" + fileDate(today) + ".xls");
        assertEquals(5, sheet.size());
        assertEquals("Ravi Kumar", sheet.get(4).get(1));
    }

    @Test
    public void scheduledReportsAreCreatedUpToTheSubscriptionsLimit() throws Exception {
        Activity a = startEmployer(runner);
        set("ReportSchedules/emp1/s0", map("scheduleId", "s0", "reportType", "Monthly Attendance Report",
                "deliveryDay", "Last Day of Month", "deliveryTime", "07:00 PM", "status", "Active", "createDate", 1L));
        a = click(runner, a.findViewById(R.id.reports));
        Activity s = click(runner, a.findViewById(R.id.scheduledReports));
        assertEquals("Scheduled Reports(1/2)", text(s, R.id.scheduleCount));

        ((TextView) s.findViewById(R.id.recipient)).setText("owner@example.com");
        pick((MaterialSpinner) s.findViewById(R.id.reportTypeSpinner), "Daily Attendance Report");
        pick((MaterialSpinner) s.findViewById(R.id.deliveryTimeSpinner), "09:00 AM");
        // The submit click returns the screen the next asserts read.
        s = click(runner, s.findViewById(R.id.submitButton));

        JSONObject schedules = stored("ReportSchedules/emp1");
        // Once s0 is removed, the only key left is the one generated for the new schedule.
        schedules.remove("s0");
        JSONObject added = schedules.getJSONObject(schedules.keys().next());
        // A daily report is stored with delivery day "Every Day" even though no day was picked.
        assertEquals(Arrays.asList("Daily Attendance Report", "Every Day", "09:00 AM", "owner@example.com", "Active"),
                Arrays.asList(added.getString("reportType"), added.getString("deliveryDay"),
                        added.getString("deliveryTime"), added.getString("recipients"), added.getString("status")));
        assertEquals("Scheduled Reports(2/2)", text(s, R.id.scheduleCount));
        assertEquals(2, rows((RecyclerView) s.findViewById(R.id.listScheduledReports), R.id.reportType).size());

        // at the limit nothing more is written
        ((TextView) s.findViewById(R.id.recipient)).setText("owner@example.com");
        click(runner, s.findViewById(R.id.submitButton));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Max limit exceeded"));
        assertEquals(2, stored("ReportSchedules/emp1").length());
    }

    @Test
    public void holidaysAndWeeklyOffsAreStored() throws Exception {
        Activity a = startEmployer(runner);
        set("Setting/emp1/sundayHoliday", true);
        Activity h = click(runner, a.findViewById(R.id.holidays));
        assertTrue(((CheckBox) h.findViewById(R.id.checkboxSunday)).isChecked());
        assertFalse(((CheckBox) h.findViewById(R.id.checkboxSaturday)).isChecked());

        ((TextView) h.findViewById(R.id.holidayName)).setText("Founders Day");
        Calendar date = day(20);
        click(runner, h.findViewById(R.id.holidayDate));
        pickDate(runner, date);
        click(runner, h.findViewById(R.id.addHoliday));
        assertEquals("Holiday Added", ShadowToast.getTextOfLatestToast());
        JSONObject holidays = stored("Holidays/emp1");
        JSONObject holiday = holidays.getJSONObject(holidays.keys().next());
        assertEquals("Founders Day", holiday.getString("name"));
        // The holiday date is stored as midnight of the chosen day in milliseconds.
        assertEquals(at(date, 0, 0).getTimeInMillis(), holiday.getLong("date"));
        assertEquals(Arrays.asList(readable(date)), rows((RecyclerView) h.findViewById(R.id.holidayList), R.id.holidayDate));

        // Each checkbox click writes its own boolean: Saturday becomes true and Sunday becomes
        // false.
        click(runner, h.findViewById(R.id.checkboxSaturday));
        click(runner, h.findViewById(R.id.checkboxSunday));
        assertTrue(stored("Setting/emp1").getBoolean("saturdayHoliday"));
        assertFalse(stored("Setting/emp1").getBoolean("sundayHoliday"));
    }
}
