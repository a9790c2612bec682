/*
 * Robolectric tests for salary slips and the bulk salary sheet, plus static helpers that
 * PaymentsAdvanceTest also imports. setUp pins the default time zone to UTC, seeds employer emp1
 * and sets month to the first day of the previous month; tearDown restores the zone. Tests first
 * write Finance, Attendance and Advance nodes with the helpers, then open the payments list. They
 * pick a date range in the slip or sheet dialog and compare the shown or exported amounts with
 * values worked out from the day rate. For monthly salaries that rate is salary divided by the
 * number of days in the month, and money() formats the expected strings.
 */
package com.taltetro.am4aib.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.taltetro.am4aib.AppRunner;
import com.taltetro.am4aib.PayslipActivity;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.dialog.UnmarkedAttendanceDialogFragment;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.pojo.Finance;
import com.taltetro.am4aib.pojo.UserSubscription;
import com.taltetro.am4aib.util.CurrencyUtil;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.After;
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** Salary slips and the bulk salary sheet, on attendance written into the database replacement. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsSalaryTest {

    AppRunner runner = new AppRunner();
    /**
     * Set in setUp and used as the base for every range; day() derives other dates from it without
     * changing it.
     */
    Calendar month; // first day of the previous month
    /**
     * The day count of month, which is the divisor for the monthly day rate.
     */
    int days;
    /**
     * The default zone saved before setUp replaces it, so that tearDown can restore it.
     */
    TimeZone zone;

    /** Employer emp1 with a paid subscription, signed in; external storage mounted at one fixed folder. */
    static void employerWithPaidSubscription() throws Exception {
        // Clears the backend before seeding, so data written by an earlier test does not carry
        // over.
        AppRunner.freshBackend();
        FirebaseDatabase.seedFromFile("src/test/resources/sample.json");
        long now = System.currentTimeMillis();
        // The subscription runs from one day before now to 30 days after (86400000 ms is one day),
        // so the current time lies inside it.
        FirebaseDatabase.getInstance().getReference("AppUser/emp1/Subscription").setValue(new UserSubscription(
                "am_yearly", "Active", "Paid", now - 86400000L, now + 30 * 86400000L, 50, 5, "emp1"));
        FirebaseAuth.setSignInAccount("emp1", "owner@example.com", "Owner");
    }

    /** From the app's start: home -> Payments tile -> the payments list. */
    static FragmentActivity openPayments(AppRunner runner) {
        // Starts at the home screen and taps the Payments tile; settle returns the payments list
        // activity.
        runner.start().findViewById(R.id.payments).performClick();
        return (FragmentActivity) runner.settle();
    }

    static View row(Activity a, String name) {
        RecyclerView list = a.findViewById(R.id.listServants);
        // Same measure and layout pass as advanceRow: without it no view holder is bound and the
        // lookup returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            if (name.equals(((TextView) item.findViewById(R.id.name)).getText().toString())) {
                return item;
            }
        }
        // A missing name fails the test with the name in the message, instead of returning null.
        throw new AssertionError("no row " + name);
    }

    /**
     * Runs everything queued on the main looper, so posted work such as dialog commits and
     * database callbacks has run before the next assertion.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Writes the values exactly as given; tests pass null or "" to leave a field without a value,
     * for example no overtime rate.
     */
    static void finance(String employeeId, String mode, String salary, String leaves, String overtime, String ta) {
        Finance finance = new Finance();
        finance.setSalaryMode(mode);
        finance.setSalaryAmount(salary);
        finance.setNumLeaves(leaves);
        finance.setHourlyOverTimeAmount(overtime);
        finance.setMonthlyTA(ta);
        FirebaseDatabase.getInstance().getReference("AppUser/emp1/Employees/" + employeeId + "/Finance").setValue(finance);
    }

    /** Every day of the month "P", except marks "day:status" or "day:status:overtimeHours". */
    static void attendance(String employeeId, Calendar monthStart, String... marks) {
        Map<String, Object> month = new HashMap<>();
        // Marks every day of the month first, so any day not in marks counts as present; keys run
        // "D1" to "D" plus the month's last day.
        for (int d = 1; d <= monthStart.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
            Map<String, Object> day = new HashMap<>();
            day.put("status", "P");
            month.put("D" + d, day);
        }
        for (String mark : marks) {
            // "8:P:2" gives day 8 status P with 2 overtime hours; a mark replaces the default
            // entry for its day.
            String[] p = mark.split(":");
            Map<String, Object> day = new HashMap<>();
            day.put("status", p[1]);
            if (p.length > 2) {
                day.put("overTime", p[2]);
            }
            month.put("D" + p[0], day);
        }
        // setValue replaces the whole month node; the yyyyMM key is formatted in the default zone,
        // which setUp pins to UTC.
        FirebaseDatabase.getInstance().getReference("AppUser/emp1/Employees/" + employeeId + "/Attendance/"
                + new SimpleDateFormat("yyyyMM").format(monthStart.getTime())).setValue(month);
    }

    /**
     * The date is in milliseconds; the advance tests show the list ordered by it, newest first.
     */
    static void advance(String employeeId, String id, double amount, String status, long date) {
        Map<String, Object> advance = new HashMap<>();
        advance.put("id", id);
        advance.put("employeeId", employeeId);
        advance.put("amount", amount);
        advance.put("status", status);
        advance.put("advanceDate", date);
        FirebaseDatabase.getInstance().getReference("Advance/emp1/" + employeeId + "/" + id).setValue(advance);
    }

    static Calendar day(Calendar monthStart, int monthsLater, int day) {
        // Works on a clone, so the caller's month start is left unchanged.
        Calendar c = (Calendar) monthStart.clone();
        c.add(Calendar.MONTH, monthsLater);
        // The day is set after the months are added; day(month, -1, 27) is the 27th of the month
        // before month.
        c.set(Calendar.DAY_OF_MONTH, day);
        return c;
    }

    /** A date picker the app shows: set the date and press OK. */
    static void setDate(DatePickerDialog picker, Calendar date) {
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        // Pressing OK is what passes the date to the app's listener; updateDate alone only moves
        // the picker.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Before
    public void setUp() throws Exception {
        // the app counts days as 24-hour spans (its own comments say a DST change loses a day): no DST here
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        employerWithPaidSubscription();
        // Goes back one month from now and then sets day 1 at 00:00:00.000, so month is midnight
        // on the first of the previous month.
        month = Calendar.getInstance();
        month.add(Calendar.MONTH, -1);
        month.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1, 0, 0, 0);
        month.set(Calendar.MILLISECOND, 0);
        // For example a 30-day month gives days = 30, and a monthly salary of 30000 then pays 1000
        // a day.
        days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    @After
    public void tearDown() {
        // Restores the saved zone so that later tests run in the machine's own zone.
        TimeZone.setDefault(zone);
    }

    /** Salary Slip on a row -> pick the range in the dialog -> Salary Slip button; returns the screen then. */
    Activity requestSlip(FragmentActivity payments, String name, Calendar start, Calendar end) {
        return generate(payments, openSlipDialog(payments, name), start, end);
    }

    static View openSlipDialog(FragmentActivity payments, String name) {
        // Opens the slip dialog for the named row; idle lets the fragment commit before it is
        // looked up.
        row(payments, name).findViewById(R.id.paySlipButton).performClick();
        idle();
        return ((DialogFragment) payments.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog()
                .getWindow().getDecorView();
    }

    Activity generate(FragmentActivity payments, View dialog, Calendar start, Calendar end) {
        // Picks the start date, then the end date, each through its container and the picker
        // fragment tagged "datePicker".
        for (Object[] pick : new Object[][]{{R.id.startDateContainer, start}, {R.id.endDateContainer, end}}) {
            dialog.findViewById((Integer) pick[0]).performClick();
            idle();
            setDate((DatePickerDialog) ((DialogFragment) payments.getSupportFragmentManager()
                    .findFragmentByTag("datePicker")).getDialog(), (Calendar) pick[1]);
        }
        dialog.findViewById(R.id.salarySlipButton).performClick();
        // Returns the screen in front: a PayslipActivity when the range is accepted, otherwise
        // still the payments list.
        return runner.settle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String money(double value) {
        // Locale.US keeps the decimal point whatever the default locale; money(1000) is "1000.00".
        return String.format(Locale.US, "%.2f", value);
    }

    @Test
    public void fullMonthSlipIsShownSavedAndShared() throws Exception {
        // Monthly mode: 30000 salary, 1 leave allowed, 100 an hour overtime and 1000 travel
        // allowance.
        finance("e1", "M", "30000", "1", "100", "1000");
        // 1 absent + 1 leave + a half day = 2.5 days off, 1 allowed: 1.5 days loss of pay; a worked week off is extra
        attendance("e1", month, "2:A", "3:L", "4:H", "5:WP", "6:WO", "7:HO", "8:P:2", "9:P:1.5");
        long now = System.currentTimeMillis();
        advance("e1", "a1", 2000, "Open", now - 3000);
        advance("e1", "a2", 500, "Open", now - 2000);
        // a3 is closed, so only a1 and a2 are deducted: 2000 + 500 = 2500.
        advance("e1", "a3", 1000, "Closed", now - 1000);
        FragmentActivity payments = openPayments(runner);

        Activity slip = requestSlip(payments, "Asha Rao", month, day(month, 0, days));

        assertTrue(slip instanceof PayslipActivity);
        // Overtime is 2 + 1.5 = 3.5 hours at 100, which is 350. With 30 days the day rate is 1000,
        // so lop = 1500 and total = 30000 - 1500 + 1000 + 350 + 1000 = 30850.
        double daily = 30000.0 / days, lop = 1.5 * daily, extra = daily, total = 30000 - lop + 1000 + 350 + extra;
        String currency = " " + CurrencyUtil.getCurrency(slip);
        assertEquals(money(30000 - lop) + currency, text(slip, R.id.paymentAmount));
        // The marks on days 2, 3, 5, 6 and 7 take one day each off the present count and the half
        // day takes 0.5, so 5.5 in all; days 8 and 9 stay present.
        assertEquals(money(days - 5.5), text(slip, R.id.presentDays));
        assertEquals("1.50", text(slip, R.id.lopDaysText));
        assertEquals("1000", text(slip, R.id.taAmount));
        assertEquals("3.50", text(slip, R.id.overTimeHours));
        assertEquals("350.00", text(slip, R.id.overTimePayment));
        assertEquals(money(total) + currency, text(slip, R.id.totalSalaryAmount));
        assertEquals("2500.00", text(slip, R.id.advanceBalance)); // open advances only
        // The balance is what remains of the total after the open advances, for example 30850 -
        // 2500 = 28350.
        assertEquals(money(total - 2500), text(slip, R.id.balancePaymentAmount));

        String name = "Payslip" + "Asha Rao" + month.getTimeInMillis();
        File image = new File(Environment.getExternalStorageDirectory(), "Pictures/AM_PaySlips/" + name + ".jpg");
        // The old image is deleted first, so a non-empty file proves this click wrote it.
        image.delete();
        slip.findViewById(R.id.downloadPaySlip).performClick();
        assertTrue(image.length() > 0);

        slip.findViewById(R.id.sharePaySlip).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The share goes out through a chooser whose wrapped intent carries the image stream.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file is named with an underscore after Payslip and is checked as a separate
        // file on external storage.
        assertEquals("/pictures/AM_PaySlips/Payslip_Asha Rao" + month.getTimeInMillis() + ".jpg", uri.getPath());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Pictures/AM_PaySlips/Payslip_Asha Rao" + month.getTimeInMillis() + ".jpg").exists());
    }

    @Test
    public void partialMonthPaysPresentWeekOffAndHolidayDaysLessLossOfPay() {
        // An empty leave allowance and a null overtime rate; travel allowance 3000 for the month.
        finance("e1", "M", "30000", "", null, "3000");
        attendance("e1", month, "2:A", "3:WO", "4:HP", "5:HO");
        FragmentActivity payments = openPayments(runner);

        Activity slip = requestSlip(payments, "Asha Rao", month, day(month, 0, 10));

        double daily = 30000.0 / days;
        // 6 present + 1 week off + 1 holiday + 1 absent day paid, less that absent day's loss of pay (no leaves
        // allowed, so it is not taken twice); the worked holiday is extra
        assertEquals(money(8 * daily) + " " + CurrencyUtil.getCurrency(slip), text(slip, R.id.paymentAmount));
        // The range runs from the 1st to the 10th, 10 days.
        assertEquals("10.00", text(slip, R.id.totalDays));
        assertEquals("1.00", text(slip, R.id.lopDaysText));
        assertEquals(money(daily), text(slip, R.id.extraPaymentAmount));
        // The travel allowance is prorated by the range: 3000 × 10 / days, which is 1000 in a
        // 30-day month.
        assertEquals(money(3000.0 * 10 / days), text(slip, R.id.taAmount));
        // With no overtime rate the pay field shows NA.
        assertEquals("NA", text(slip, R.id.overTimePayment));
        // With 30 days: 8000 basic + 1000 extra + 1000 travel allowance = 10000.
        assertEquals(money(9 * daily + 3000.0 * 10 / days) + " " + CurrencyUtil.getCurrency(slip),
                text(slip, R.id.totalSalaryAmount));
    }

    @Test
    public void dailyPaidSlipAcrossTwoMonthsPaysPresentDaysAtTheDayRate() {
        // Daily mode at 800 a day, with no leaves, overtime rate or travel allowance.
        finance("e1", "D", "800", null, null, null);
        Calendar before = day(month, -1, 1);
        // Marks in the earlier month: the 27th absent and the 28th a half day.
        attendance("e1", before, "28:H", "27:A");
        attendance("e1", month, "1:L", "2:WP:3");
        FragmentActivity payments = openPayments(runner);

        // The range starts on the 27th of the earlier month and ends on the 3rd of month, crossing
        // a month boundary.
        Activity slip = requestSlip(payments, "Asha Rao", day(month, -1, 27), day(month, 0, 3));

        // From the 27th to the end of the earlier month, plus days 1 to 3: in a 30-day month that
        // is 4 + 3 = 7.
        int span = before.getActualMaximum(Calendar.DAY_OF_MONTH) - 27 + 1 + 3;
        double present = span - 4 + 0.5; // absent and leave days are not paid; a half day is half
        // Marks on the 27th, the 28th, the 1st and the 2nd leave the present count, and the half
        // day adds 0.5 back. For span 7 that is 3.5 × 800 = 2800.
        assertEquals(money(800 * present) + " " + CurrencyUtil.getCurrency(slip), text(slip, R.id.paymentAmount));
        assertEquals(money(span), text(slip, R.id.totalDays));
        // The worked week off on the 2nd is paid as one extra day at 800.
        assertEquals("800.00", text(slip, R.id.extraPaymentAmount));
        // The 3 overtime hours are counted, although there is no rate to pay them.
        assertEquals("3.00", text(slip, R.id.overTimeHours));
        assertEquals(money(800 * present + 800) + " " + CurrencyUtil.getCurrency(slip),
                text(slip, R.id.totalSalaryAmount));
    }

    @Test
    public void slipRangeIsCheckedAndUnmarkedDaysOfferMarking() {
        finance("e1", "M", "30000", "1", null, null);
        // Day 5 is marked "N", so it is an unmarked day.
        attendance("e1", month, "5:N");
        FragmentActivity payments = openPayments(runner);
        View dialog = openSlipDialog(payments, "Asha Rao");

        // The 10th to the 1st of the next month crosses a month boundary and is refused.
        generate(payments, dialog, day(month, 0, 10), day(month, 1, 1));
        assertEquals("Please select date range in same month", ShadowToast.getTextOfLatestToast());
        generate(payments, dialog, day(month, 0, 10), day(month, 0, 5));
        assertEquals("End date should be greater than start date", ShadowToast.getTextOfLatestToast());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // A range starting tomorrow is refused before any attendance is checked.
        generate(payments, dialog, tomorrow, tomorrow);
        assertEquals("Start date can not be future date", ShadowToast.getTextOfLatestToast());

        // day 5 is unmarked ("N"): the marking dialog instead of a slip
        assertTrue(generate(payments, dialog, month, day(month, 0, 6)) == payments);
        assertTrue(payments.getSupportFragmentManager().findFragmentByTag("dialog") instanceof UnmarkedAttendanceDialogFragment);
        // the days before it are all marked: the slip opens
        Activity slip = generate(payments, dialog, month, day(month, 0, 4));
        assertTrue(slip instanceof PayslipActivity);
        // Days 1 to 4 are all present by default.
        assertEquals("4.00", text(slip, R.id.presentDays));
        // the next slip's dialog starts with no range
        slip.finish();
        // Settling after finish brings the payments list back in front before the dialog is opened
        // again.
        runner.settle();
        openSlipDialog(payments, "Asha Rao").findViewById(R.id.salarySlipButton).performClick();
        // A freshly opened dialog has no dates, so pressing the button straight away is refused.
        assertEquals("Please select start and End Dates", ShadowToast.getTextOfLatestToast());
    }

    /** Download Pay Sheet on the payments list for a range: the sheet written into Downloads/Reports. */
    Sheet salarySheet(FragmentActivity payments, Calendar start, Calendar end) throws Exception {
        // The file name is built from both dates in English month form, the same way the app names
        // the .xls file.
        String fileName = "SalarySheet_From_" + new SimpleDateFormat("dd_MMM_yyyy", Locale.ENGLISH).format(start.getTime()) + "_To_"
                + new SimpleDateFormat("dd_MMM_yyyy", Locale.ENGLISH).format(end.getTime()) + ".xls";
        File sheetFile = new File(Environment.getExternalStorageDirectory(), "Download/Reports/" + fileName);
        // Deleting any old file first means the workbook read below was written by this download.
        sheetFile.delete();

        payments.findViewById(R.id.downloadPaySheet).performClick();
        idle();
        View dialog = ((DialogFragment) payments.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog()
                .getWindow().getDecorView();
        dialog.findViewById(R.id.startDateContainer).performClick();
        // Here the picker is taken as the latest dialog, not through the "datePicker" tag used in
        // generate.
        setDate((DatePickerDialog) ShadowDialog.getLatestDialog(), start);
        dialog.findViewById(R.id.endDateContainer).performClick();
        setDate((DatePickerDialog) ShadowDialog.getLatestDialog(), end);
        dialog.findViewById(R.id.downloadButton).performClick();
        runner.settle();

        assertEquals("File Downloaded in Downloads > Reports Folder", ShadowToast.getTextOfLatestToast());
        // HSSF reads the old binary .xls format, and the sheet is looked up by its name.
        return new HSSFWorkbook(new FileInputStream(sheetFile)).getSheet("Salary Payment Sheet");
    }

    @Test
    public void bulkSalarySheetListsEmployeesWithFinanceAndTheirAdvance() throws Exception {
        // Asha is monthly with no leaves allowed and 50 an hour overtime; Ravi below is daily at
        // 500 with an open advance of 1200.
        finance("e1", "M", "30000", "", "50", null);
        attendance("e1", month, "2:A", "3:WO", "4:P:4");
        finance("e2", "D", "500", null, null, null);
        attendance("e2", month, "2:H");
        advance("e2", "b1", 1200, "Open", 1L);
        FragmentActivity payments = openPayments(runner);

        Sheet sheet = salarySheet(payments, month, day(month, 0, 10));
        assertEquals(6, sheet.getLastRowNum()); // heading row 4, then Asha and Ravi; Owner has no finance
        Row asha = sheet.getRow(5), ravi = sheet.getRow(6); // sorted by name
        double daily = 30000.0 / days;
        // partial month: 8 present + 1 week off + 1 absent day paid, less that absent day's loss of pay
        assertEquals(money(9 * daily), asha.getCell(17).getStringCellValue());
        // 4 overtime hours on day 4 at 50 an hour = 200.
        assertEquals("200.00", asha.getCell(24).getStringCellValue());
        assertEquals(money(9 * daily + 200), asha.getCell(25).getStringCellValue());
        // Asha has no advances, so cell 26 holds zero.
        assertEquals("0.00", asha.getCell(26).getStringCellValue());
        assertEquals("Daily", ravi.getCell(16).getStringCellValue());
        // Ten days with one half day: 9.5 × 500 = 4750.
        assertEquals("4750.00", ravi.getCell(25).getStringCellValue());
        assertEquals("1200.00", ravi.getCell(26).getStringCellValue());
        // Cell 27 is the total less the advance: 4750 - 1200 = 3550.
        assertEquals("3550.00", ravi.getCell(27).getStringCellValue());
        // The download also posts a notification, with id 0.
        assertNotNull(shadowOf((android.app.NotificationManager) payments.getSystemService(
                android.content.Context.NOTIFICATION_SERVICE)).getNotification(0));
    }

    @Test
    public void monthlyPayCountsEveryDayOfARangeAcrossMonths() throws Exception {
        // leaves allowed 2 a month: the absent day lies within the share of the range; an empty overtime rate is none
        finance("e1", null, "30000", "2", "", null);
        Calendar before = day(month, -1, 1), twoBefore = day(month, -2, 1);
        attendance("e1", twoBefore, "3:A", "4:L");
        attendance("e1", before, "25:A");
        attendance("e1", month);
        FragmentActivity payments = openPayments(runner);
        double daily = 30000.0 / days; // the end month's day rate
        // From the 20th to the end of the earlier month, plus days 1 to 10: with a 31-day earlier
        // month that is 12 + 10 = 22.
        int span = before.getActualMaximum(Calendar.DAY_OF_MONTH) - 20 + 1 + 10;

        // the slip for the 20th to the 10th of the next month pays every day of the range
        Activity slip = requestSlip(payments, "Asha Rao", day(month, -1, 20), day(month, 0, 10));
        assertEquals(money(span), text(slip, R.id.totalDays));
        // The absent 25th is within the 2 allowed leaves, so no pay is lost.
        assertEquals("0.00", text(slip, R.id.lopDaysText));
        // Every day of the range is paid at the end month's rate: 22 × 1000 = 22000 when month has
        // 30 days.
        assertEquals(money(span * daily) + " " + CurrencyUtil.getCurrency(slip), text(slip, R.id.paymentAmount));
        assertEquals("NA", text(slip, R.id.overTimePayment));
        slip.finish();
        runner.settle();

        // the bulk sheet for monthly pay: the same range, then three whole months with three days off
        finance("e1", "M", "30000", "2", "", null);
        // idle lets the rewritten finance reach the open payments list before the sheet is
        // requested.
        idle();
        assertEquals(money(span * daily), salarySheet(payments, day(month, -1, 20), day(month, 0, 10)).getRow(5)
                .getCell(17).getStringCellValue());
        // Three whole months: the first of the two-months-earlier month through the last day of
        // month. The absent day and the leave there fall within that month's 2 leaves.
        int months = twoBefore.getActualMaximum(Calendar.DAY_OF_MONTH) + before.getActualMaximum(Calendar.DAY_OF_MONTH) + days;
        assertEquals(money(months * daily), salarySheet(payments, twoBefore, day(month, 0, days)).getRow(5)
                .getCell(17).getStringCellValue());

        // the employee's own pay for such ranges: every day, not a negative count or one month
        Employee asha = new Employee();
        asha.setSalaryAmount("30000");
        asha.setNumLeaves("2");
        // Employee.getSalary gives the same figures as the slip and the sheet for the same ranges.
        assertEquals(span * daily, asha.getSalary(day(month, -1, 20), day(month, 0, 10)), 0.001);
        assertEquals(months * daily, asha.getSalary(twoBefore, day(month, 0, days)), 0.001);
    }

    @Test
    public void employeesWithoutANameSortAfterNamedOnes() {
        // unnamed never gets setName, so its name is left unset.
        Employee named = new Employee(), unnamed = new Employee();
        named.setName("Asha Rao");
        assertTrue(named.compareTo(unnamed) < 0);
        assertTrue(unnamed.compareTo(named) > 0);
        // Two employees without names compare as equal.
        assertEquals(0, unnamed.compareTo(new Employee()));
    }

    ActivityController<PayslipActivity> slip(String employeeId) {
        // Builds the slip directly for the whole of month, with the dates passed as milliseconds
        // in the extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayslipActivity.class).putExtra("employeeId", employeeId)
                .putExtra("startDate", month.getTimeInMillis()).putExtra("endDate", day(month, 0, days).getTimeInMillis());
        ActivityController<PayslipActivity> slip = Robolectric.buildActivity(PayslipActivity.class, intent).setup();
        runner.settle();
        return slip;
    }

    @Test
    public void slipWaitsForItsEmployeeAndStopsListeningWhenClosed() {
        finance("e1", "M", "30000", "1", null, null);
        attendance("e1", month);
        openPayments(runner);
        ActivityController<PayslipActivity> slip = slip("e1");
        TextView pay = slip.get().findViewById(R.id.paymentAmount);
        String shown = pay.getText().toString();
        // All days are present, so the full monthly 30000 is shown, followed by the currency.
        assertTrue(shown.startsWith("30000.00"));

        // the record deleted while the slip is open: the slip stays as it was
        FirebaseDatabase.getInstance().getReference("AppUser/emp1/Employees/e1").setValue(null);
        idle();
        // Deleting the record while the slip is open leaves the shown pay unchanged.
        assertEquals(shown, pay.getText().toString());
        // a slip whose employee has not arrived: download and share do nothing
        ActivityController<PayslipActivity> empty = slip("e1");
        empty.get().findViewById(R.id.downloadPaySlip).performClick();
        // Neither click may throw while no employee is loaded.
        empty.get().findViewById(R.id.sharePaySlip).performClick();
        // closed, the slip no longer follows the record
        slip.pause().stop().destroy();
        finance("e1", "M", "40000", "1", null, null);
        idle();
        // After destroy the 40000 rewrite is not shown, so the slip's listener was removed.
        assertEquals(shown, pay.getText().toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void slipDialogClosesWhenItsScreenIsRecreated() {
        finance("e1", "M", "30000", "1", null, null);
        Activity started = openPayments(runner);
        // A second instance of the payments activity class, built under a controller so the test
        // can recreate it.
        ActivityController<FragmentActivity> payments = Robolectric.buildActivity(
                (Class<FragmentActivity>) started.getClass(), started.getIntent()).setup();
        runner.settle();
        openSlipDialog(payments.get(), "Asha Rao");
        // The empty-list view of this instance, kept so it can be checked after recreation.
        View oldEmpty = payments.get().findViewById(R.id.noRecordFound);

        payments.recreate(); // the system recreates the dialog without its employee
        runner.settle();
        // After recreation no fragment tagged "dialog" is left.
        assertNull(payments.get().getSupportFragmentManager().findFragmentByTag("dialog"));
        // the list's old view no longer follows the data
        FirebaseDatabase.getInstance().getReference("AppUser/emp1/Employees").setValue(null);
        idle();
        // The old instance's view stays hidden even though the list is now empty, while the new
        // instance shows its empty message.
        assertEquals(View.GONE, oldEmpty.getVisibility());
        assertEquals(View.VISIBLE, payments.get().findViewById(R.id.noRecordFound).getVisibility());
    }
}
