/*
 * Builds pay slips for one employee over a date range from the employee's finance settings and a
 * nested per-day attendance map, and exports them as a JPEG of a rendered view or as an .xls sheet
 * covering many slips. populateSalary sends a range that is exactly one calendar month to
 * getMonthSalary and any other range to getSalaryBetweenDates. Both fill in allowances, then pass
 * a shared PaySlip and a one-element overtime accumulator to a day-by-day walker:
 * findDailySalaryPayment for mode "D", otherwise getFullMonthSalary or getPartialMonthSalary. The
 * walker sets the day counts and paymentAmount, which the caller then adds to allowances and
 * overtime. The image path runs convertViewToBitmap, then savePaySlipInGallery, then a
 * notification or share chooser; the sheet path runs createPaymentSheet, then a notification or
 * share chooser.
 */
package com.taltetro.am4aib.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.taltetro.am4aib.R;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.pojo.Finance;
import com.taltetro.am4aib.pojo.PaySlip;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Only static methods and no fields, so the only state shared between steps is the PaySlip,
 * Calendar and array objects passed in.
 */
public class PaySlipUtil {

    /**
     * The view must already be laid out, because a width or height of zero makes
     * Bitmap.createBitmap throw IllegalArgumentException, which this method passes on.
     */
    public static Bitmap convertViewToBitmap(View v) throws Exception {
        try {
            Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Drawable drawable = v.getBackground();
            // The background or plain white is painted first because the result is later
            // compressed to JPEG, which has no alpha channel, so transparent areas need a defined
            // color.
            if (drawable != null)
                drawable.draw(canvas);
            else
                canvas.drawColor(Color.WHITE);
            // Drawn after the background so the view's content sits on top of it.
            v.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Writes to Pictures/AM_PaySlips/<fileName>.jpg at JPEG quality 90 and returns that File for
     * the notification or share step that follows.
     */
    public static File savePaySlipInGallery(String fileName, Bitmap finalBitmap, Context context) throws Exception {
        try {
            String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
            File myDir = new File(root + "/AM_PaySlips");
            // mkdir creates only the last folder level; if it can't be created, the
            // FileOutputStream below throws FileNotFoundException, which reaches the caller.
            if (!myDir.exists()) {
                myDir.mkdir();
            }
            // The extension is added here, so callers pass the report name without ".jpg".
            fileName = fileName + ".jpg";
            File file = new File(myDir, fileName);
            // Deleting first means a second export with the same report name replaces the earlier
            // image instead of failing.
            if (file.exists()) file.delete();
            FileOutputStream out = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
            // Asks the media scanner to index the new file so gallery apps list it; with a null
            // callback the scan runs asynchronously and its result is not awaited.
            MediaScannerConnection.scanFile(context, new String[]{file.toString()}, null, null);
            return file;
        } catch (Exception e) {
            throw e;
        }
    }

    public static void showPaySlipDownloadNotification(Context context, File file, String reportName) throws Exception {
        try {
            Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".com.vansuita.pickimage.provider", file);
            Intent i = new Intent();
            // The read grant lets whichever app handles the view intent open the content URI.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.setAction(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "image/*");
            PendingIntent intent = PendingIntent.getActivity(context, 0, i, 0);

            // On Android 8.0 and later the notification shows only if channel "ch001" already
            // exists, and the channel's settings then take precedence over the sound, vibration
            // and priority set on this builder.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ch001")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("PaySlip Download Complete")
                    .setContentText("Click to View Payslip")
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setVibrate(new long[]{500, 1000})
                    .setContentIntent(intent)
                    .setAutoCancel(true);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification id 0 is also used by showSheetDownloadNotification, so each new
            // download notification from this class replaces the one before it.
            notificationManager.notify(0, builder.build());
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Any failure in rendering, saving or building the notification is caught here, and the
     * failure message is passed to L.T; nothing is thrown to the caller.
     */
    public static void downloadPaySlip(View paySlipView, Context context, String reportName) {

        try {

            Bitmap bitmap = convertViewToBitmap(paySlipView);
            File paySlipImage = savePaySlipInGallery(reportName, bitmap, context);
            showPaySlipDownloadNotification(context, paySlipImage, reportName);
        } catch (Exception e) {
            L.T(context, "Payslip Download Failed");
        }
    }

    /**
     * Saves the image exactly as downloadPaySlip does, so the JPEG remains in Pictures after
     * sharing, then offers it through an ACTION_SEND chooser with a subject and descriptive text.
     */
    public static void sharePaySlip(View paySlipView, Context context, String reportName, Date startDate, Date endDate, String employeeName) {

        try {

            Bitmap bitmap = convertViewToBitmap(paySlipView);
            File paySlipImage = savePaySlipInGallery(reportName, bitmap, context);
            Intent shareintent = new Intent(Intent.ACTION_SEND);
            shareintent.setType("image/jpeg");
            shareintent.putExtra(Intent.EXTRA_SUBJECT, "Employee PaySlip");
            String inititalReportText = "Payslip for ";
            // Both dates go through DateUtil.getReadableDate; a null employeeName is concatenated
            // as the text "null".
            inititalReportText = inititalReportText + employeeName + "from " + DateUtil.getReadableDate(startDate) + " to " + DateUtil.getReadableDate(endDate);
            shareintent.putExtra(Intent.EXTRA_TEXT, inititalReportText);
            // Uses the same provider authority as the download notification, so both paths need
            // the same provider configuration.
            Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".com.vansuita.pickimage.provider", paySlipImage);
            shareintent.putExtra(Intent.EXTRA_STREAM, uri);
            context.startActivity(Intent.createChooser(shareintent, "Share Payslip Report"));
        } catch (Exception e) {
            // Like downloadPaySlip, any exception is caught here and only the failure message is
            // passed to L.T.
            L.T(context, "Payslip Share Failed");
        }
    }

    /**
     * A range from the 1st to the last day of a single month, such as the 1st to the 30th of a
     * 30-day month, goes to getMonthSalary; the 1st to the 29th, or the 15th of one month to the
     * 14th of the next, goes to getSalaryBetweenDates.
     */
    public static PaySlip populateSalary(Employee employee, Date startDate, Date endDate) {

        Calendar calendarStart = Calendar.getInstance();
        calendarStart.setTime(startDate);
        int temp_dayOfMonthStart = calendarStart.get(Calendar.DAY_OF_MONTH);
        int temp_monthStart = calendarStart.get(Calendar.MONTH);
        int temp_yearStart = calendarStart.get(Calendar.YEAR);

        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTime(endDate);
        int temp_dayOfMonthEnd = calendarEnd.get(Calendar.DAY_OF_MONTH);
        int temp_monthEnd = calendarEnd.get(Calendar.MONTH);
        int temp_yearEnd = calendarEnd.get(Calendar.YEAR);

        // getActualMaximum allows for month length and leap years, so the end of February counts
        // as the 28th or the 29th as appropriate; the time of day is ignored by this test.
        if ((temp_dayOfMonthStart == calendarStart.getActualMinimum(Calendar.DAY_OF_MONTH) && temp_dayOfMonthEnd == calendarEnd.getActualMaximum(Calendar.DAY_OF_MONTH)) && (temp_monthStart == temp_monthEnd) && (temp_yearStart == temp_yearEnd)) {
            return getMonthSalary(employee, startDate, endDate);
        } else {
            return getSalaryBetweenDates(employee, startDate, endDate);
        }
    }

    /**
     * Every monthly allowance is prorated by the number of days in the range divided by the length
     * of the start date's month. For example, a monthly TA of 3000 over the 10th to the 20th of a
     * 30-day month gives 3000 × 11 / 30 = 1100.
     */
    public static PaySlip getSalaryBetweenDates(Employee employee, Date startDate, Date endDate) {

        PaySlip paySlip = new PaySlip();
        paySlip.setEmployeeName(employee.getName());
        paySlip.setEmployeeId(employee.getEmployeeId());
        paySlip.setStartDate(startDate.getTime());
        paySlip.setEndDate(endDate.getTime());
        Finance finance = employee.getFinance();
        // Double.parseDouble throws NullPointerException for a null salary and
        // NumberFormatException for text that isn't a number, and neither is caught here.
        paySlip.setSalary(Double.parseDouble(finance.getSalaryAmount()));
        // This label is only for display; the calculation branch below tests separately for "D".
        String salaryMode = StringUtils.equals(finance.getSalaryMode(), "M") ? "Monthly" : "Daily";
        paySlip.setSalaryMode(salaryMode);

        double totalAllowance = 0;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        // The start month's length is used even when the range runs into the next month.
        int monthMaxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        long diff = endDate.getTime() - startDate.getTime();
        // DAYS.convert truncates, and adding one makes the count inclusive. With both dates at
        // midnight, the 10th to the 20th gives 10 + 1 = 11. If the end falls earlier in its day
        // than the start does, the truncation loses one day.
        double daysLeftInDouble = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) + 1;
        paySlip.setTotalDays(daysLeftInDouble);

        // isNotEmpty is false for both null and "", so a missing TA gives an amount of zero rather
        // than a parse error.
        if (StringUtils.isNotEmpty(finance.getMonthlyTA())) {
            double monthlyAmount = Double.parseDouble(finance.getMonthlyTA());
            double days = daysLeftInDouble;
            double amountToBePaid = (monthlyAmount * days) / monthMaxDays;
            paySlip.setTaAmount(amountToBePaid);
            totalAllowance = totalAllowance + amountToBePaid;
        } else paySlip.setTaAmount(0.0);

        if (StringUtils.isNotEmpty(finance.getMonthlyDA())) {
            double monthlyDaAmount = Double.parseDouble(finance.getMonthlyDA());
            double days = daysLeftInDouble;
            double daAmountPaid = (monthlyDaAmount * days) / monthMaxDays;
            paySlip.setDaAmount(daAmountPaid);
            totalAllowance = totalAllowance + daAmountPaid;
        } else paySlip.setDaAmount(0.0);

        if (StringUtils.isNotEmpty(finance.getMonthlyMobileAllowance())) {
            double monthlyMobileAmount = Double.parseDouble(finance.getMonthlyMobileAllowance());
            double days = daysLeftInDouble;
            double mobileBillAllowance = (monthlyMobileAmount * days) / monthMaxDays;
            paySlip.setMobileBillAmount(mobileBillAllowance);
            totalAllowance = totalAllowance + mobileBillAllowance;
        } else paySlip.setMobileBillAmount(0.0);

        paySlip.setTotalAllowance(totalAllowance);

        // A one-element array so the walker methods can add overtime hours into a value this
        // method then reads, since Java passes a plain double by value.
        double[] averageOverTime = {0};
        Calendar calendarStart = Calendar.getInstance();
        calendarStart.setTime(startDate);
        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTime(endDate);

        // The walker must run before the total is computed, because it is what sets paymentAmount
        // and the day counts on the slip.
        if (StringUtils.equals(finance.getSalaryMode(), "D")) {
            findDailySalaryPayment(employee, startDate, endDate, paySlip, averageOverTime);
        } else {
            getPartialMonthSalary(employee, calendarStart, calendarEnd, averageOverTime, paySlip);
        }

        // The full monthly leave figure is stored for display; getPartialMonthSalary prorates its
        // own copy when it works out the deduction.
        if (StringUtils.isNotEmpty(finance.getNumLeaves())) {
            paySlip.setMaxAllowedLeaves(Double.parseDouble(finance.getNumLeaves()));
        } else paySlip.setMaxAllowedLeaves(0);

        paySlip.setTotalOverTime(averageOverTime[0]);

        // Null or empty means no overtime rate. Any other value must parse as a number or the
        // call throws.
        if (StringUtils.isNotEmpty(finance.getHourlyOverTimeAmount())) {
            // Overtime pay is total hours multiplied by the hourly rate; for example, 6.5 hours at
            // 100 gives 650.
            double overTime = averageOverTime[0];
            double totalOvertimeAmount = overTime * Double.parseDouble(finance.getHourlyOverTimeAmount());
            paySlip.setOverTimeHourlyAmount(Double.parseDouble(finance.getHourlyOverTimeAmount()));
            paySlip.setTotalOvertimeAmount(totalOvertimeAmount);
        } else {
            paySlip.setOverTimeHourlyAmount(0.0);
            paySlip.setTotalOvertimeAmount(0.0);
        }

        // All three parts are read back from the slip, so paymentAmount here is the value the
        // walker set.
        paySlip.setTotalSalaryAmount(paySlip.getPaymentAmount() + paySlip.getTotalAllowance() + paySlip.getTotalOvertimeAmount());
        return paySlip;
    }

    /**
     * Unlike getSalaryBetweenDates, allowances here are paid in full and not prorated, since the
     * range covers one whole month.
     */
    public static PaySlip getMonthSalary(Employee employee, Date startDate, Date endDate) {

        PaySlip paySlip = new PaySlip();
        paySlip.setEmployeeName(employee.getName());
        paySlip.setEmployeeId(employee.getEmployeeId());
        paySlip.setStartDate(startDate.getTime());
        paySlip.setEndDate(endDate.getTime());
        Finance finance = employee.getFinance();
        paySlip.setSalary(Double.parseDouble(finance.getSalaryAmount()));
        String salaryMode = StringUtils.equals(finance.getSalaryMode(), "M") ? "Monthly" : "Daily";
        paySlip.setSalaryMode(salaryMode);

        double totalAllowance = 0;
        if (StringUtils.isNotEmpty(finance.getMonthlyTA())) {
            paySlip.setTaAmount(Double.parseDouble(finance.getMonthlyTA()));
            totalAllowance = totalAllowance + Double.parseDouble(finance.getMonthlyTA());
        } else paySlip.setTaAmount(0.0);

        if (StringUtils.isNotEmpty(finance.getMonthlyDA())) {
            paySlip.setDaAmount(Double.parseDouble(finance.getMonthlyDA()));
            totalAllowance = totalAllowance + Double.parseDouble(finance.getMonthlyDA());
        } else paySlip.setDaAmount(0.0);

        if (StringUtils.isNotEmpty(finance.getMonthlyMobileAllowance())) {
            paySlip.setMobileBillAmount(Double.parseDouble(finance.getMonthlyMobileAllowance()));
            totalAllowance = totalAllowance + Double.parseDouble(finance.getMonthlyMobileAllowance());
        } else paySlip.setMobileBillAmount(0.0);

        paySlip.setTotalAllowance(totalAllowance);

        // For a whole 31-day month with both dates at the same time of day, this gives 30 + 1 = 31
        // total days.
        long diff = endDate.getTime() - startDate.getTime();
        double daysLeftInDouble = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) + 1;
        paySlip.setTotalDays(daysLeftInDouble);

        // One-element overtime accumulator that the walker below adds to, as in
        // getSalaryBetweenDates.
        double[] averageOverTime = {0};
        Calendar calendarStart = Calendar.getInstance();
        calendarStart.setTime(startDate);
        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTime(endDate);

        if (StringUtils.equals(finance.getSalaryMode(), "D")) {
            findDailySalaryPayment(employee, startDate, endDate, paySlip, averageOverTime);
        } else {
            // This test repeats the one in populateSalary, so calls arriving from there always
            // take getFullMonthSalary; the partial branch is reached only when this method is
            // called directly with other dates.
            int monthMaxDays = calendarEnd.getActualMaximum(Calendar.DAY_OF_MONTH);
            int startDateValue = calendarStart.get(Calendar.DATE);
            int endDateValue = calendarEnd.get(Calendar.DATE);
            if (1 == startDateValue && endDateValue == monthMaxDays) {
                getFullMonthSalary(employee, calendarStart, calendarEnd, averageOverTime, paySlip);
            } else {
                getPartialMonthSalary(employee, calendarStart, calendarEnd, averageOverTime, paySlip);
            }
        }

        if (StringUtils.isNotEmpty(finance.getNumLeaves())) {
            paySlip.setMaxAllowedLeaves(Double.parseDouble(finance.getNumLeaves()));
        } else paySlip.setMaxAllowedLeaves(0);


        // The overtime hours stored here are the sum the walker collected across all days in the
        // range.
        paySlip.setTotalOverTime(averageOverTime[0]);

        double totalOvertimeAmount = 0;
        if (StringUtils.isNotEmpty(finance.getHourlyOverTimeAmount())) {
            double overTime = averageOverTime[0];
            totalOvertimeAmount = overTime * Double.parseDouble(finance.getHourlyOverTimeAmount());
            paySlip.setOverTimeHourlyAmount(Double.parseDouble(finance.getHourlyOverTimeAmount()));
            paySlip.setTotalOvertimeAmount(totalOvertimeAmount);
        } else {
            paySlip.setOverTimeHourlyAmount(0.0);
            paySlip.setTotalOvertimeAmount(0.0);
        }
        // Uses the local totals, which hold the same values just written to the slip.
        paySlip.setTotalSalaryAmount(paySlip.getPaymentAmount() + totalAllowance + totalOvertimeAmount);
        return paySlip;
    }

    /**
     * Pays the whole monthly salary, minus loss of pay, plus extra-day pay. Loss-of-pay days are
     * max(0, absent + leave − allowed leaves), priced at salary divided by the month length. For
     * example, with a salary of 30000 in a 30-day month, 2 "A", 1 "L" and 1 "H" make 3.5 days
     * against 2 allowed, so 1.5 loss-of-pay days × 1000 = 1500 is deducted; 1 "HP" and 1 "WP" add
     * 2000, giving 30500.
     */
    public static void getFullMonthSalary(Employee employee, Calendar calendarStart, Calendar calendarEnd, double[] averageOverTime, PaySlip paySlip) {
        double weekOffDays = 0;
        double mine_presentDays = 0;
        double mine_absentDays = 0;
        double mine_leaveDays = 0;
        double mine_holidays = 0;
        double mine_holidayPresentDays = 0;
        double mine_weekOffPresentDays = 0;

        Calendar calendarCurrent = Calendar.getInstance();
        Date date = calendarStart.getTime();
        calendarCurrent.setTime(date);

        // calendarCurrent keeps the start's time of day, so if the end's time of day is earlier,
        // the last calendar day is skipped by this comparison.
        while (calendarCurrent.getTime().getTime() <= calendarEnd.getTime().getTime()) {

            CalendarDay calEvent = CalendarDay.from(calendarCurrent);

            // Attendance is looked up by DateUtil.getYearMonth of the day, then by "D" followed by
            // the day of the month; the casts below assume this exact nesting of maps and throw
            // ClassCastException for any other shape.
            String key = DateUtil.getYearMonth(calEvent);
            String status = "";

            HashMap<String, Object> mineAttendance = employee.getAttendance();
            if (mineAttendance != null && mineAttendance.containsKey(key)) {
                HashMap<String, Object> calDay = (HashMap<String, Object>) mineAttendance.get(key);
                if (calDay != null && calDay.containsKey("D" + calEvent.getDay())) {
                    HashMap<String, String> dailyPayload = (HashMap<String, String>) calDay.get("D" + calEvent.getDay());
                    // A payload without "status" gives null, which StringUtils.equals matches
                    // against nothing, so that day is counted nowhere but its overtime is still
                    // added.
                    status = dailyPayload.get("status");
                    if (dailyPayload.containsKey("overTime")) {
                        // Overtime is summed across every day that carries it; a value that isn't
                        // a number throws NumberFormatException out of the whole calculation.
                        averageOverTime[0] = averageOverTime[0] + Double.parseDouble(dailyPayload.get("overTime"));
                    }
                }
            }
            // A day with no record keeps status "", so it matches no branch and adds nothing to
            // any count; "H" is split as half a present day and half a leave day.
            if (StringUtils.equals(status, "P")) {
                mine_presentDays = mine_presentDays + 1;
            } else if (StringUtils.equals(status, "A")) {
                mine_absentDays = mine_absentDays + 1;
            } else if (StringUtils.equals(status, "L")) {
                mine_leaveDays = mine_leaveDays + 1;
            } else if (StringUtils.equals(status, "HO")) {
                mine_holidays = mine_holidays + 1;
            } else if (StringUtils.equals(status, "H")) {
                mine_leaveDays = mine_leaveDays + 0.5;
                mine_presentDays = mine_presentDays + 0.5;
            } else if (StringUtils.equals(status, "HP")) {
                mine_holidayPresentDays = mine_holidayPresentDays + 1;
            } else if (StringUtils.equals(status, "WO")) {
                weekOffDays = weekOffDays + 1;
            } else if (StringUtils.equals(status, "WP")) {
                mine_weekOffPresentDays = mine_weekOffPresentDays + 1;
            }

            calendarCurrent.add(Calendar.DATE, 1);
        }

        Finance finance = employee.getFinance();
        // Length of the start date's month, which is also the end date's month on this path.
        int dateMaxDays = calendarStart.getActualMaximum(Calendar.DAY_OF_MONTH);
        double cumulativeAbsent = mine_absentDays + mine_leaveDays;

        double maxAllowedLeaves = 0;
        if (StringUtils.isNotEmpty(finance.getNumLeaves())) {
            maxAllowedLeaves = Double.parseDouble(finance.getNumLeaves());
        }

        double daysDifference = cumulativeAbsent - maxAllowedLeaves;
        double lopDays = 0;
        // The value is clamped at zero so unused leave never raises the pay.
        if (daysDifference > 0) lopDays = daysDifference;
        double salaryAmount = Double.parseDouble(finance.getSalaryAmount());
        double lossOfPay = 0;
        if (lopDays > 0) {
            double dailyPayment = salaryAmount / dateMaxDays;
            lossOfPay = dailyPayment * lopDays;
        }

        paySlip.setPresentDays(mine_presentDays);
        paySlip.setAbsentDays(mine_absentDays);
        paySlip.setLeaveDays(mine_leaveDays);
        paySlip.setHolidays(mine_holidays);
        paySlip.setHolidayPresentDays(mine_holidayPresentDays);
        paySlip.setWeekOffDays(weekOffDays);
        paySlip.setWeekOffPresentDays(mine_weekOffPresentDays);
        paySlip.setTotalExtraDays(mine_holidayPresentDays + mine_weekOffPresentDays);
        // Working "HP" and "WP" days are each paid at the same daily rate that is deducted for
        // loss of pay.
        double totalExtraDaysPayment = paySlip.getTotalExtraDays() * (salaryAmount / dateMaxDays);
        paySlip.setTotalExtraDaysPaymentAmount(totalExtraDaysPayment);
        paySlip.setLopDays(lopDays);
        paySlip.setLopAmount(lossOfPay);
        // This result is read back by the caller when it computes the total salary.
        paySlip.setPaymentAmount(salaryAmount - lossOfPay + paySlip.getTotalExtraDaysPaymentAmount());
    }

    /**
     * Pays the daily rate for each counted day (present, absent, leave, week off and holiday),
     * adds extra-day pay, and subtracts loss of pay against a leave allowance prorated to the
     * range. For the 10th to the 20th of a 30-day month, with a salary of 30000 and 2 monthly
     * leaves, the allowance is 2 / 30 × 11 ≈ 0.733. With 7 "P", 2 "A" and 2 "WO", the pay is 11 ×
     * 1000 − 1.267 × 1000 ≈ 9733.33.
     */
    public static void getPartialMonthSalary(Employee employee, Calendar calendarStart, Calendar
            calendarEnd, double[] averageOverTime, PaySlip paySlip) {
        double weekOffDays = 0;
        double mine_presentDays = 0;
        double mine_absentDays = 0;
        double mine_leaveDays = 0;
        double mine_holidays = 0;
        double mine_holidayPresentDays = 0;
        double mine_weekOffPresentDays = 0;

        Calendar calendarCurrent = Calendar.getInstance();
        Date date = calendarStart.getTime();
        calendarCurrent.setTime(date);

        while (calendarCurrent.getTime().getTime() <= calendarEnd.getTime().getTime()) {

            CalendarDay calEvent = CalendarDay.from(calendarCurrent);

            String key = DateUtil.getYearMonth(calEvent);
            String status = "";

            HashMap<String, Object> mineAttendance = employee.getAttendance();
            // Here the status chain sits inside the month check, so days in a month missing from
            // the map are neither counted nor paid.
            if (mineAttendance != null && mineAttendance.containsKey(key)) {
                HashMap<String, Object> calDay = (HashMap<String, Object>) mineAttendance.get(key);
                if (calDay != null && calDay.containsKey("D" + calEvent.getDay())) {
                    HashMap<String, String> dailyPayload = (HashMap<String, String>) calDay.get("D" + calEvent.getDay());
                    status = dailyPayload.get("status");
                    if (dailyPayload.containsKey("overTime")) {
                        averageOverTime[0] = averageOverTime[0] + Double.parseDouble(dailyPayload.get("overTime"));
                    }
                }

                if (StringUtils.equals(status, "P")) {
                    mine_presentDays = mine_presentDays + 1;
                } else if (StringUtils.equals(status, "A")) {
                    mine_absentDays = mine_absentDays + 1;
                } else if (StringUtils.equals(status, "L")) {
                    mine_leaveDays = mine_leaveDays + 1;
                } else if (StringUtils.equals(status, "HO")) {
                    mine_holidays = mine_holidays + 1;
                } else if (StringUtils.equals(status, "H")) {
                    mine_leaveDays = mine_leaveDays + 0.5;
                    mine_presentDays = mine_presentDays + 0.5;
                } else if (StringUtils.equals(status, "HP")) {
                    mine_holidayPresentDays = mine_holidayPresentDays + 1;
                } else if (StringUtils.equals(status, "WO")) {
                    weekOffDays = weekOffDays + 1;
                } else if (StringUtils.equals(status, "WP")) {
                    mine_weekOffPresentDays = mine_weekOffPresentDays + 1;
                }
            }
            calendarCurrent.add(Calendar.DATE, 1);
        }

        Finance finance = employee.getFinance();
        // Inclusive count of the days in the range, across month ends too: the 10th to the 20th
        // gives 11 days.
        int dateDiffDays = (int) TimeUnit.DAYS.convert(calendarEnd.getTimeInMillis() - calendarStart.getTimeInMillis(), TimeUnit.MILLISECONDS) + 1;
        double cumulativeAbsent = mine_absentDays + mine_leaveDays;

        double monthlyLeave = 0;
        if (StringUtils.isNotEmpty(finance.getNumLeaves())) {
            monthlyLeave = Double.parseDouble(finance.getNumLeaves());
        }

        // The monthly leave allowance is scaled by the share of the start date's month that the
        // range covers.
        double maxAllowedLeavesPerDuration = (monthlyLeave / calendarStart.getActualMaximum(Calendar.DAY_OF_MONTH)) * dateDiffDays;

        double salaryAmount = Double.parseDouble(finance.getSalaryAmount());
        // The daily rate is based on the length of the end date's month.
        double dailyPayment = salaryAmount / calendarEnd.getActualMaximum(Calendar.DAY_OF_MONTH);

        double daysDifference = cumulativeAbsent - maxAllowedLeavesPerDuration;
        double lossOfPay = 0;
        double lopDays = 0;
        if (daysDifference > 0) lopDays = daysDifference;
        // Loss of pay stays zero unless absent plus leave days exceed the prorated allowance.
        if (lopDays > 0) lossOfPay = (dailyPayment * lopDays);

        paySlip.setPresentDays(mine_presentDays);
        paySlip.setAbsentDays(mine_absentDays);
        paySlip.setLeaveDays(mine_leaveDays);
        paySlip.setHolidays(mine_holidays);
        paySlip.setHolidayPresentDays(mine_holidayPresentDays);
        paySlip.setWeekOffDays(weekOffDays);
        paySlip.setWeekOffPresentDays(mine_weekOffPresentDays);
        paySlip.setTotalExtraDays(mine_holidayPresentDays + mine_weekOffPresentDays);
        // Extra days are priced at the same daily rate used for regular days.
        double totalExtraDaysPayment = paySlip.getTotalExtraDays() * dailyPayment;
        paySlip.setTotalExtraDaysPaymentAmount(totalExtraDaysPayment);
        paySlip.setLopAmount(lossOfPay);
        paySlip.setLopDays(lopDays);
        // Absent and leave days are paid too; only their excess over the allowance is deducted.
        double paymentAmount = dailyPayment * (paySlip.getPresentDays() + paySlip.getAbsentDays() + paySlip.getLeaveDays() + paySlip.getWeekOffDays() + paySlip.getHolidays()) - paySlip.getLopAmount() + paySlip.getTotalExtraDaysPaymentAmount();
        paySlip.setPaymentAmount(paymentAmount);
    }

    /**
     * Treats the salary amount as a per-day rate: pay is the rate × present days plus the rate ×
     * ("HP" + "WP" days). "A" and "L" have no branch, so they add nothing, and no loss of pay is
     * computed. For example, a rate of 800 with 20 "P", 2 "H" and 1 "HP" gives 21 present days and
     * 1 extra day, so 800 × 21 + 800 = 17600.
     */
    public static void findDailySalaryPayment(Employee employee, Date startDate, Date endDate, PaySlip
            paySlip, double[] averageOverTime) {

        double mine_presentDays = 0, mine_leaveDays = 0, mine_holidays = 0, mine_holidayPresentDays = 0, weekOffDays = 0, mine_weekOffPresentDays = 0;

        Calendar calendarCurrent = Calendar.getInstance();
        calendarCurrent.setTime(startDate);
        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTime(endDate);
        // Moving the end forward one day lets the strict before() test still include the end date
        // itself.
        calendarEnd.add(Calendar.DATE, 1);

        while (calendarCurrent.before(calendarEnd)) {

            CalendarDay calEvent = CalendarDay.from(calendarCurrent);
            String key = DateUtil.getYearMonth(calEvent);
            String status = "";

            HashMap<String, Object> mineAttendance = employee.getAttendance();
            // As in the partial walker, only days in months present in the attendance map are
            // counted.
            if (mineAttendance != null && mineAttendance.containsKey(key)) {
                HashMap<String, Object> calDay = (HashMap<String, Object>) mineAttendance.get(key);
                if (calDay != null && calDay.containsKey("D" + calEvent.getDay())) {
                    HashMap<String, String> dailyPayload = (HashMap<String, String>) calDay.get("D" + calEvent.getDay());
                    status = dailyPayload.get("status");
                    if (dailyPayload.containsKey("overTime")) {
                        averageOverTime[0] = averageOverTime[0] + Double.parseDouble(dailyPayload.get("overTime"));
                    }
                }

                if (StringUtils.equals(status, "P")) {
                    mine_presentDays = mine_presentDays + 1;
                } else if (StringUtils.equals(status, "H")) {
                    mine_presentDays = mine_presentDays + 0.5;
                    mine_leaveDays = mine_leaveDays + 0.5;
                } else if (StringUtils.equals(status, "HO")) {
                    mine_holidays = mine_holidays + 1;
                } else if (StringUtils.equals(status, "HP")) {
                    mine_holidayPresentDays = mine_holidayPresentDays + 1;
                } else if (StringUtils.equals(status, "WO")) {
                    weekOffDays = weekOffDays + 1;
                } else if (StringUtils.equals(status, "WP")) {
                    mine_weekOffPresentDays = mine_weekOffPresentDays + 1;
                }
            }
            calendarCurrent.add(Calendar.DATE, 1);
        }

        Finance finance = employee.getFinance();
        double salaryAmount = Double.parseDouble(finance.getSalaryAmount());
        paySlip.setPresentDays(mine_presentDays);
        paySlip.setLeaveDays(mine_leaveDays);
        paySlip.setHolidays(mine_holidays);
        paySlip.setHolidayPresentDays(mine_holidayPresentDays);
        paySlip.setWeekOffDays(weekOffDays);
        paySlip.setWeekOffPresentDays(mine_weekOffPresentDays);
        paySlip.setTotalExtraDays(mine_holidayPresentDays + mine_weekOffPresentDays);
        double totalExtraDaysPayment = paySlip.getTotalExtraDays() * salaryAmount;
        paySlip.setTotalExtraDaysPaymentAmount(totalExtraDaysPayment);

        // Absent days are never set on the slip in this mode, and overtime is added later by the
        // caller.
        paySlip.setPaymentAmount(salaryAmount * (mine_presentDays) + paySlip.getTotalExtraDaysPaymentAmount());
    }

    /**
     * Builds an .xls workbook with title rows 0 to 2, a blank row 3, a header row 4 of 28 columns
     * and one row per slip from row 5 on, then saves it through
     * DownloadFileUtill.saveFileInDocuments. It returns null when storage is unavailable or
     * anything throws.
     */
    public static File createPaymentSheet(Context context, List<PaySlip> paySlipList, Date startDate, Date endDate, String fileName) {

        try {

            // The workbook is built only when external storage is mounted and writable; otherwise
            // the message is passed to L.T and null is returned.
            if (DownloadFileUtill.isExternalStorageAvailable() && !DownloadFileUtill.isExternalStorageReadOnly()) {

                Workbook wb = new HSSFWorkbook();

                // Fill colors are set by palette index; only headingStyle is applied to cells
                // below.
                CellStyle headingStyle = wb.createCellStyle();
                headingStyle.setFillForegroundColor((short) 50);
                headingStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);

                CellStyle headerStyle = wb.createCellStyle();
                headerStyle.setFillForegroundColor((short) 51);
                headerStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);

                Font boldFont = wb.createFont();
                boldFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
                // Bold applies only to the header row, through headingStyle.
                headingStyle.setFont(boldFont);

                //Now we are creating sheet
                Sheet sheet = wb.createSheet("Salary Payment Sheet");

                // Creating a Row
                Row rowReportHeadingMain = sheet.createRow((short) 0);
                // Column widths are in units of 1/256 of a character width, as POI defines them.
                sheet.setColumnWidth(0, 1500);
                sheet.setColumnWidth(1, 3000);
                sheet.setColumnWidth(2, 4500);

                rowReportHeadingMain.createCell(1).setCellValue("Salary Payment Sheet");
                // Creating a Row
                Row rowReportStartDate = sheet.createRow((short) 1);
                rowReportStartDate.createCell(1).setCellValue("Start Date");
                rowReportStartDate.createCell(2).setCellValue(DateUtil.getReadableDate(startDate));
                // Creating a Row
                Row rowReportEndDate = sheet.createRow((short) 2);
                rowReportEndDate.createCell(1).setCellValue("End Date");
                rowReportEndDate.createCell(2).setCellValue(DateUtil.getReadableDate(endDate));
                // Creating a Row
                Row rowReportSpaceMark1 = sheet.createRow((short) 3);
                rowReportSpaceMark1.createCell(0).setCellValue("");
                // Creating a Row
                Row rowHeading = sheet.createRow((short) 4);

                Cell cellSNo = rowHeading.createCell((short) 0);
                cellSNo.setCellValue("S. No.");
                cellSNo.setCellStyle(headingStyle);

                Cell cellHeadName = rowHeading.createCell((short) 1);
                cellHeadName.setCellValue("Employee Name");
                cellHeadName.setCellStyle(headingStyle);

                sheet.setColumnWidth(2, 4500);
                Cell cellHeading2 = rowHeading.createCell((short) 2);
                cellHeading2.setCellValue("Total Days");
                cellHeading2.setCellStyle(headingStyle);

                sheet.setColumnWidth(3, 4500);
                Cell cellHeading3 = rowHeading.createCell((short) 3);
                cellHeading3.setCellValue("Present Days");
                cellHeading3.setCellStyle(headingStyle);

                sheet.setColumnWidth(4, 4500);
                Cell cellHeading4 = rowHeading.createCell((short) 4);
                cellHeading4.setCellValue("Absent Days");
                cellHeading4.setCellStyle(headingStyle);

                sheet.setColumnWidth(5, 4500);
                Cell cellHeading5 = rowHeading.createCell((short) 5);
                cellHeading5.setCellValue("Leave Days");
                cellHeading5.setCellStyle(headingStyle);

                sheet.setColumnWidth(6, 4500);
                Cell cellHeading6 = rowHeading.createCell((short) 6);
                cellHeading6.setCellValue("Holidays");
                cellHeading6.setCellStyle(headingStyle);

                sheet.setColumnWidth(7, 4500);
                Cell cellHeading7 = rowHeading.createCell((short) 7);
                cellHeading7.setCellValue("Holiday Present Days");
                cellHeading7.setCellStyle(headingStyle);

                sheet.setColumnWidth(8, 4500);
                Cell cellHeading9 = rowHeading.createCell((short) 8);
                cellHeading9.setCellValue("Week Off Days");
                cellHeading9.setCellStyle(headingStyle);

                sheet.setColumnWidth(9, 4500);
                Cell cellHeading10 = rowHeading.createCell((short) 9);
                cellHeading10.setCellValue("Week Off Present Days");
                cellHeading10.setCellStyle(headingStyle);

                sheet.setColumnWidth(10, 4500);
                Cell cellHeading11 = rowHeading.createCell((short) 10);
                cellHeading11.setCellValue("Total Extra Days");
                cellHeading11.setCellStyle(headingStyle);

                sheet.setColumnWidth(11, 4500);
                Cell cellHeading12 = rowHeading.createCell((short) 11);
                cellHeading12.setCellValue("Extra Payment Amount");
                cellHeading12.setCellStyle(headingStyle);

                sheet.setColumnWidth(12, 4500);
                Cell cellHeading13 = rowHeading.createCell((short) 12);
                cellHeading13.setCellValue("Max Allowed Leaves");
                cellHeading13.setCellStyle(headingStyle);

                sheet.setColumnWidth(13, 4500);
                Cell cellHeading14 = rowHeading.createCell((short) 13);
                cellHeading14.setCellValue("Loss of Pay Days");
                cellHeading14.setCellStyle(headingStyle);

                sheet.setColumnWidth(14, 4500);
                Cell cellHeading15 = rowHeading.createCell((short) 14);
                cellHeading15.setCellValue("Loss of Pay");
                cellHeading15.setCellStyle(headingStyle);

                sheet.setColumnWidth(15, 4500);
                Cell cellHeading16 = rowHeading.createCell((short) 15);
                cellHeading16.setCellValue("Salary");
                cellHeading16.setCellStyle(headingStyle);

                sheet.setColumnWidth(16, 4500);
                Cell cellHeading17 = rowHeading.createCell((short) 16);
                cellHeading17.setCellValue("Salary Pay Mode");
                cellHeading17.setCellStyle(headingStyle);

                sheet.setColumnWidth(17, 4500);
                Cell cellHeading18 = rowHeading.createCell((short) 17);
                cellHeading18.setCellValue("Basic Payable Salary");
                cellHeading18.setCellStyle(headingStyle);

                sheet.setColumnWidth(18, 4500);
                Cell cellHeading19 = rowHeading.createCell((short) 18);
                cellHeading19.setCellValue("Transport Allowance");
                cellHeading19.setCellStyle(headingStyle);

                sheet.setColumnWidth(19, 4500);
                Cell cellHeading20 = rowHeading.createCell((short) 19);
                cellHeading20.setCellValue("Dearness Allowance");
                cellHeading20.setCellStyle(headingStyle);

                sheet.setColumnWidth(20, 4500);
                Cell cellHeading21 = rowHeading.createCell((short) 20);
                cellHeading21.setCellValue("Mobile Bill Allowance");
                cellHeading21.setCellStyle(headingStyle);

                sheet.setColumnWidth(21, 4500);
                Cell cellHeading22 = rowHeading.createCell((short) 21);
                cellHeading22.setCellValue("Total Allowance");
                cellHeading22.setCellStyle(headingStyle);

                sheet.setColumnWidth(22, 4500);
                Cell cellHeading23 = rowHeading.createCell((short) 22);
                cellHeading23.setCellValue("Overtime Amount/Hour");
                cellHeading23.setCellStyle(headingStyle);

                sheet.setColumnWidth(23, 4500);
                Cell cellHeading24 = rowHeading.createCell((short) 23);
                cellHeading24.setCellValue("Total Overtime Hours");
                cellHeading24.setCellStyle(headingStyle);

                sheet.setColumnWidth(24, 4500);
                Cell cellHeading25 = rowHeading.createCell((short) 24);
                cellHeading25.setCellValue("Total Overtime Payment");
                cellHeading25.setCellStyle(headingStyle);

                sheet.setColumnWidth(25, 4500);
                Cell cellHeading26 = rowHeading.createCell((short) 25);
                cellHeading26.setCellValue("Total Payment");
                cellHeading26.setCellStyle(headingStyle);

                sheet.setColumnWidth(26, 4500);
                Cell cellHeading27 = rowHeading.createCell((short) 26);
                cellHeading27.setCellValue("Current Advance Balance");
                cellHeading27.setCellStyle(headingStyle);

                sheet.setColumnWidth(27, 4500);
                Cell cellHeading28 = rowHeading.createCell((short) 27);
                cellHeading28.setCellValue("Balance Payment");
                cellHeading28.setCellStyle(headingStyle);

                // Starts at the header row's index; the pre-increment puts the first slip on row 5
                // with serial 1, and the third slip on row 7 with serial 3.
                int rowNum = 4;
                for (PaySlip paySlip : paySlipList) {
                    Row row = sheet.createRow(++rowNum);

                    // The serial is written as a numeric cell.
                    row.createCell(0).setCellValue(rowNum - 4);
                    row.createCell(1).setCellValue(paySlip.getEmployeeName());


                    // Columns 2 to 6, 22 and 23 receive the raw double, while the other numeric
                    // columns go through UtilActions.formatDouble first.
                    row.createCell(2).setCellValue(paySlip.getTotalDays());

                    row.createCell(3).setCellValue(paySlip.getPresentDays());
                    row.createCell(4).setCellValue(paySlip.getAbsentDays());
                    row.createCell(5).setCellValue(paySlip.getLeaveDays());
                    row.createCell(6).setCellValue(paySlip.getHolidays());
                    row.createCell(7).setCellValue(UtilActions.formatDouble(paySlip.getHolidayPresentDays()));
                    row.createCell(8).setCellValue(UtilActions.formatDouble(paySlip.getWeekOffDays()));
                    row.createCell(9).setCellValue(UtilActions.formatDouble(paySlip.getWeekOffPresentDays()));
                    row.createCell(10).setCellValue(UtilActions.formatDouble(paySlip.getTotalExtraDays()));
                    row.createCell(11).setCellValue(UtilActions.formatDouble(paySlip.getTotalExtraDaysPaymentAmount()));

                    row.createCell(12).setCellValue(UtilActions.formatDouble(paySlip.getMaxAllowedLeaves()));
                    row.createCell(13).setCellValue(UtilActions.formatDouble(paySlip.getLopDays()));
                    row.createCell(14).setCellValue(UtilActions.formatDouble(paySlip.getLopAmount()));
                    row.createCell(15).setCellValue(UtilActions.formatDouble(paySlip.getSalary()));
                    row.createCell(16).setCellValue(paySlip.getSalaryMode());
                    row.createCell(17).setCellValue(UtilActions.formatDouble(paySlip.getPaymentAmount()));
                    row.createCell(18).setCellValue(UtilActions.formatDouble(paySlip.getTaAmount()));

                    row.createCell(19).setCellValue(UtilActions.formatDouble(paySlip.getDaAmount()));
                    row.createCell(20).setCellValue(UtilActions.formatDouble(paySlip.getMobileBillAmount()));
                    row.createCell(21).setCellValue(UtilActions.formatDouble(paySlip.getTotalAllowance()));


                    row.createCell(22).setCellValue(paySlip.getOverTimeHourlyAmount());
                    row.createCell(23).setCellValue(paySlip.getTotalOverTime());
                    row.createCell(24).setCellValue(UtilActions.formatDouble(paySlip.getTotalOvertimeAmount()));

                    // Column 25 holds the total set by getMonthSalary or getSalaryBetweenDates:
                    // payment plus allowance plus overtime.
                    row.createCell(25).setCellValue(UtilActions.formatDouble(paySlip.getTotalSalaryAmount()));

                    // The advance balance and balance payment are written as stored on the slip;
                    // no method in this class sets them.
                    row.createCell(26).setCellValue(UtilActions.formatDouble(paySlip.getCurrentAdvanceBalance()));
                    row.createCell(27).setCellValue(UtilActions.formatDouble(paySlip.getBalanceSalaryAmount()));

                }
                // The File returned by the helper is passed straight back to the caller.
                File salarySheet = DownloadFileUtill.saveFileInDocuments(fileName, wb, context);
                return salarySheet;
            } else L.T(context, "Storage not available or read only");
        } catch (Exception e) {
            // Every exception becomes a null return, so callers see storage problems and build
            // errors in the same way.
            return null;
        }
        return null;
    }

    public static void downloadSalarySheet(Context context, List<PaySlip> paySlipList, Date startDate, Date endDate) {
        // The same name is used to write the file and, in the notification, to rebuild its path as
        // Downloads/Reports/<reportName>, so the notification opens the sheet only if it was saved
        // there under this name.
        String reportName = "SalarySheet_From_" + DateUtil.getReadableDateForFile(startDate) + "_To_" + DateUtil.getReadableDateForFile(endDate) + ".xls";
        File salarySheet = createPaymentSheet(context, paySlipList, startDate, endDate, reportName);
        // A null return covers both unavailable storage and any exception thrown while building or
        // saving.
        if (salarySheet != null) {
            showSheetDownloadNotification(context, reportName);
            L.T(context, "File Downloaded in Downloads > Reports Folder");
        } else {
            L.T(context, "File Downloaded Failed");
        }
    }

    /**
     * Not wrapped in a try block, so exceptions from the URI lookup or from starting the chooser
     * reach the caller.
     */
    public static void shareSalarySheet(Context context, List<PaySlip> paySlipList, Date startDate, Date endDate) {
        String reportName = "SalarySheet_From_" + DateUtil.getReadableDateForFile(startDate) + "_To_" + DateUtil.getReadableDateForFile(endDate) + ".xls";
        createPaymentSheet(context, paySlipList, startDate, endDate, reportName);
        Intent shareintent = new Intent(Intent.ACTION_SEND);
        shareintent.setType("application/vnd.ms-excel");
        shareintent.putExtra(Intent.EXTRA_SUBJECT, "Salary Sheet");
        String inititalReportText = "Salary Sheet From_  ";
        inititalReportText = inititalReportText + DateUtil.getReadableDateForFile(startDate) + " to " + DateUtil.getReadableDateForFile(endDate);
        shareintent.putExtra(Intent.EXTRA_TEXT, inititalReportText);
        // The path is rebuilt from the report name rather than taken from the File that
        // createPaymentSheet returns.
        String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
        File myDir = new File(root + "/Reports/" + reportName);
        // This authority suffix differs from the one used for pay slip images, so each needs its
        // own provider configuration; getUriForFile throws IllegalArgumentException if this path
        // is outside the provider's configured paths.
        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".com.file.provider", myDir);
        shareintent.putExtra(Intent.EXTRA_STREAM, uri);
        context.startActivity(Intent.createChooser(shareintent, "Share Salary Sheet"));
    }

    /**
     * Rebuilds the Downloads/Reports path from reportName and posts a notification on channel
     * "ch001" that opens the sheet as an Excel file when tapped.
     */
    public static void showSheetDownloadNotification(Context context, String reportName) {
        String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
        File myDir = new File(root + "/Reports/" + reportName);
        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".com.file.provider", myDir);
        Intent i = new Intent();
        // Grants read access to the content URI so the viewer app can open the sheet.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.setAction(Intent.ACTION_VIEW);
        i.setDataAndType(uri, "application/vnd.ms-excel");
        // Request code 0 and flags 0 are the same values used by the pay slip notification.
        PendingIntent intent = PendingIntent.getActivity(context, 0, i, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ch001")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Salary Sheet Downloaded")
                .setContentText("Click here to Open")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[]{500, 1000})
                .setContentIntent(intent)
                .setAutoCancel(true);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses id 0, the same id as the pay slip notification, so whichever is posted later
        // replaces the earlier one.
        notificationManager.notify(0, builder.build());


    }
}
