/*
 * Robolectric tests that mark attendance the way a user would: they click views, settle the
 * runner, then read back what the database holds through stored(dayPath(...)). Each test begins
 * with startEmployer from AttendanceReportsTest, which resets the backend, loads the sample data
 * and signs in emp1. Every later path is therefore under that employer. The local helpers dayView
 * and tap find and click the calendar cell for a date by reflection. setTime opens a time picker,
 * sets it and confirms it. Navigation goes through click, which returns the activity in front
 * after settling, so each step uses the screen the previous one opened.
 */
package com.taltetro.am4aib.jobs;

import static com.taltetro.am4aib.jobs.AttendanceReportsTest.at;
import static com.taltetro.am4aib.jobs.AttendanceReportsTest.att;
import static com.taltetro.am4aib.jobs.AttendanceReportsTest.click;
import static com.taltetro.am4aib.jobs.AttendanceReportsTest.day;
import static com.taltetro.am4aib.jobs.AttendanceReportsTest.dayPath;
import static com.taltetro.am4aib.jobs.AttendanceReportsTest.decorations;
import static com.taltetro.am4aib.jobs.AttendanceReportsTest.listeners;
import static com.taltetro.am4aib.jobs.AttendanceReportsTest.pick;
import static com.taltetro.am4aib.jobs.AttendanceReportsTest.pickDate;
import static com.taltetro.am4aib.jobs.AttendanceReportsTest.row;
import static com.taltetro.am4aib.jobs.AttendanceReportsTest.startEmployer;
import static com.taltetro.am4aib.jobs.AttendanceReportsTest.stored;
import static com.taltetro.am4aib.jobs.AttendanceReportsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.taltetro.am4aib.AppRunner;
import com.taltetro.am4aib.MarkAttendanceActivity;
import com.taltetro.am4aib.MarkScannedActivity;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.employee.SupervisorQRScanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Calendar;

import info.androidhive.barcode.BarcodeReader;

/** Marking attendance (from the monthly report and from unmarked days of a pay range) and QR attendance. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceMarkingTest {

    /**
     * Each test instance gets its own runner; click, settle and launch all go through it, and the
     * activity they return is the one now in front.
     */
    AppRunner runner = new AppRunner();

    /** The calendar's day view showing the date. */
    static View dayView(View view, CalendarDay date) throws Exception {
        // The cell class is matched by its simple name and its date is read through a reflected
        // getDate call. A DayView whose date differs returns null at once, so its children are
        // never searched.
        if (view.getClass().getSimpleName().equals("DayView")) {
            Method getDate = view.getClass().getMethod("getDate");
            getDate.setAccessible(true);
            return date.equals(getDate.invoke(view)) ? view : null;
        }
        // Depth-first search over the children; the instanceof test in the loop condition stops at
        // a leaf that is not a DayView without casting it, and the first match found is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = dayView(((ViewGroup) view).getChildAt(i), date);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void tap(MaterialCalendarView calendar, Calendar day) throws Exception {
        // If the date is not on the calendar's current page, dayView returns null and performClick
        // throws a NullPointerException.
        dayView(calendar, CalendarDay.from(day)).performClick();
    }

    /**
     * The selector must open a TimePickerDialog as the latest dialog, or the cast fails. The
     * positive button is pressed after updateTime so the dialog's listener gets the new hour and
     * minute.
     */
    static void setTime(AppRunner runner, View selector, int hour, int minute) {
        click(runner, selector);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        click(runner, picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void markingSeveralDaysWritesStatusTimesAndPresentDays() throws Exception {
        // The path is home, then the attendance screen, then the monthly list, then the first
        // employee's report, then its Mark Attendance button.
        Activity a = startEmployer(runner);
        a = click(runner, a.findViewById(R.id.attendance));
        a = click(runner, a.findViewById(R.id.monthly));
        a = click(runner, row((RecyclerView) a.findViewById(R.id.listServants), 0));
        MarkAttendanceActivity m = (MarkAttendanceActivity) click(runner, a.findViewById(R.id.markAttendance));
        assertEquals("Mark Attendance", m.getSupportActionBar().getTitle());
        assertEquals("Asha Rao", text(m, R.id.name));

        // Multiple-days mode lets both taps below add to one selection instead of replacing each
        // other.
        click(runner, m.findViewById(R.id.multipleDays));
        MaterialCalendarView calendar = m.findViewById(R.id.calendarView);
        Calendar today = day(0), before = day(-1);
        tap(calendar, before);
        tap(calendar, today);
        click(runner, m.findViewById(R.id.submitButton));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Pressing Present before choosing present days only shows a toast and leaves the dialog
        // open, so the same dialog is filled in below.
        click(runner, dialog.findViewById(R.id.presentButton));
        assertEquals("Please select Present Days", ShadowToast.getTextOfLatestToast());
        pick((MaterialSpinner) dialog.findViewById(R.id.presentDays), "1");
        setTime(runner, dialog.findViewById(R.id.inTimeSelector), 9, 30);
        setTime(runner, dialog.findViewById(R.id.outTimeSelector), 18, 5);
        ((TextView) dialog.findViewById(R.id.overTime)).setText("2");
        ((TextView) dialog.findViewById(R.id.comment)).setText("Site visit");
        // The second press saves the selection and closes the dialog.
        click(runner, dialog.findViewById(R.id.presentButton));
        assertFalse(dialog.isShowing());
        // Both selected days must carry identical values.
        for (Calendar d : new Calendar[]{before, today}) {
            JSONObject day = stored(dayPath("e1", d));
            // The six fields are joined with spaces, so one comparison checks status, present
            // days, overtime, comment, markedBy and buName together.
            assertEquals("P 1 2 Site visit Employer Head Office", day.getString("status") + " "
                    + day.getString("presentDays") + " " + day.getString("overTime") + " " + day.getString("comment")
                    + " " + day.getString("markedBy") + " " + day.getString("buName"));
            // The punch times are each day's own date at 09:30 and 18:05; at() zeroes seconds and
            // milliseconds, so the stored times must be exact minutes.
            assertEquals(at(d, 9, 30).getTimeInMillis(), day.getLong("punchInTime"));
            assertEquals(at(d, 18, 5).getTimeInMillis(), day.getLong("punchOutTime"));
        }

        // one day unmarked again: its present days go, the other day stays
        click(runner, m.findViewById(R.id.singleDay));
        // In single-day mode this tap selects only today; unmarking it writes status N and drops
        // presentDays, while yesterday keeps P.
        tap(calendar, today);
        click(runner, m.findViewById(R.id.submitButton));
        click(runner, ShadowDialog.getLatestDialog().findViewById(R.id.unMarkButton));
        assertEquals("N", stored(dayPath("e1", today)).getString("status"));
        assertFalse(stored(dayPath("e1", today)).has("presentDays"));
        assertEquals("P", stored(dayPath("e1", before)).getString("status"));

        // a present day marked absent: no present days stay, and the calendar shows it absent only
        tap(calendar, before);
        click(runner, m.findViewById(R.id.submitButton));
        click(runner, ShadowDialog.getLatestDialog().findViewById(R.id.absentButton));
        assertEquals("A", stored(dayPath("e1", before)).getString("status"));
        assertFalse(stored(dayPath("e1", before)).has("presentDays"));
        assertFalse(decorations(calendar, before).contains("P"));
    }

    @Test
    public void unmarkedDaysOfAPayRangeLeadToMarkingWithinTheRange() throws Exception {
        Activity a = startEmployer(runner);
        // The path goes from the payments list to the first employee's pay slip dialog, where a
        // start and an end date are picked.
        a = click(runner, a.findViewById(R.id.payments));
        click(runner, row((RecyclerView) a.findViewById(R.id.listServants), 0).findViewById(R.id.paySlipButton));
        Dialog pay = ShadowDialog.getLatestDialog();
        Calendar start = day(-6), end = day(-2);
        click(runner, pay.findViewById(R.id.startDateContainer));
        pickDate(runner, start);
        click(runner, pay.findViewById(R.id.endDateContainer));
        pickDate(runner, end);
        click(runner, pay.findViewById(R.id.salarySlipButton));
        // The salary slip step shows a second dialog, whose button opens marking limited to the
        // chosen range.
        Activity m = click(runner, ShadowDialog.getLatestDialog().findViewById(R.id.markAttendanceButton));

        MaterialCalendarView calendar = m.findViewById(R.id.calendarView);
        // The calendar's minimum and maximum dates are the range ends, here six and two days
        // before today.
        assertEquals(CalendarDay.from(start), calendar.getMinimumDate());
        assertEquals(CalendarDay.from(end), calendar.getMaximumDate());
        tap(calendar, start);
        click(runner, m.findViewById(R.id.submitButton));
        click(runner, ShadowDialog.getLatestDialog().findViewById(R.id.absentButton));
        assertEquals("A", stored(dayPath("e1", start)).getString("status"));

        // a day tapped before switching to ranges is no longer selected
        tap(calendar, end);
        click(runner, m.findViewById(R.id.dateRange));
        click(runner, m.findViewById(R.id.submitButton));
        click(runner, ShadowDialog.getLatestDialog().findViewById(R.id.absentButton));
        assertEquals("Please select Days", ShadowToast.getTextOfLatestToast());
        assertNull(stored(dayPath("e1", end)));
    }

    @Test
    public void recreatedScreenClosesTheTimePickerAndClosedOnesLetGoOfTheirListener() throws Exception {
        startEmployer(runner);
        // The screen is built directly with an employee id extra; setup() runs create, start and
        // resume before the data is settled.
        ActivityController<MarkAttendanceActivity> c = Robolectric.buildActivity(MarkAttendanceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MarkAttendanceActivity.class).putExtra("employeeId", "e1"))
                .setup();
        runner.settle();
        // Submit with no day tapped still opens the marking dialog, and its in-time selector shows
        // a picker fragment tagged "timePicker".
        click(runner, c.get().findViewById(R.id.submitButton));
        click(runner, ShadowDialog.getLatestDialog().findViewById(R.id.inTimeSelector));
        // Recreating the activity must leave no time picker fragment behind.
        c.recreate();
        runner.settle();
        assertNull(c.get().getSupportFragmentManager().findFragmentByTag("timePicker"));
        // The open screen holds one lasting listener of its own inner classes, and none once it is
        // destroyed.
        assertEquals(1, listeners(MarkAttendanceActivity.class));
        c.pause().stop().destroy();
        assertEquals(0, listeners(MarkAttendanceActivity.class));

        // a missing (deleted) employee: nothing to mark, and no crash
        Activity m = runner.launch(new Intent(RuntimeEnvironment.getApplication(), MarkAttendanceActivity.class)
                .putExtra("employeeId", "e404"));
        click(runner, m.findViewById(R.id.submitButton));
        assertNull(((FragmentActivity) m).getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void scannedEmployeeCodePunchesInThenOut() throws Exception {
        // The camera permission is granted before the scanner screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity a = startEmployer(runner);
        a = click(runner, a.findViewById(R.id.qrScan));
        assertTrue(a instanceof SupervisorQRScanner);
        Calendar today = day(0);

        // another employer's card is refused
        assertTrue(BarcodeReader.scanShown("{\"qrn\":\"e1\",\"qrm\":\"emp9\",\"name\":\"Asha Rao\"}"));
        a = runner.settle();
        assertEquals("Error : Invalid QR Code Scanned", text(a, R.id.message));
        assertNull(stored(dayPath("e1", today)));
        // reScan returns to scanning so the next code can be read.
        click(runner, a.findViewById(R.id.reScan));

        // The first valid scan of the day writes punch in and status P, with no punch-out time
        // yet.
        assertTrue(BarcodeReader.scanShown("{\"qrn\":\"e1\",\"qrm\":\"emp1\",\"name\":\"Asha Rao\"}"));
        a = runner.settle();
        assertTrue(a instanceof MarkScannedActivity);
        assertEquals("Punch in time updated for Asha Rao", text(a, R.id.message));
        JSONObject day = stored(dayPath("e1", today));
        assertEquals("P", day.getString("status"));
        assertFalse(day.has("punchOutTime"));
        a = click(runner, a.findViewById(R.id.reScan));
        assertTrue(a instanceof SupervisorQRScanner);

        // A second scan of the same employee on the same day fills punchOutTime. Both times come
        // from the clock at scan time, so out is at least in.
        assertTrue(BarcodeReader.scanShown("{\"qrn\":\"e1\",\"qrm\":\"emp1\",\"name\":\"Asha Rao\"}"));
        a = runner.settle();
        assertEquals("Punch out time updated for Asha Rao", text(a, R.id.message));
        day = stored(dayPath("e1", today));
        assertTrue(day.getLong("punchOutTime") >= day.getLong("punchInTime"));

        // a day already marked absent gets its punch in
        att("e2", today, "status", "A");
        click(runner, a.findViewById(R.id.reScan));
        assertTrue(BarcodeReader.scanShown("{\"qrn\":\"e2\",\"qrm\":\"emp1\",\"name\":\"Ravi Kumar\"}"));
        a = runner.settle();
        assertEquals("Punch in time updated for Ravi Kumar", text(a, R.id.message));
        assertEquals("P", stored(dayPath("e2", today)).getString("status"));
        assertTrue(stored(dayPath("e2", today)).has("punchInTime"));
    }
}
