/*
 * Builds spreadsheet reports from employees' attendance maps and from feed entries, writes them or
 * JPEG images to public storage, and hands the file on through a notification or a share chooser.
 * Each public report method builds a fresh HSSF workbook: addHeading fills the top rows, addRow
 * adds a styled header, and then one row is added per employee or per employee and day. The
 * workbook goes to download or share. Both call save, which checks the storage state and writes
 * through saveFileInDocuments, then turn the file into a FileProvider URI. Attendance lookups go
 * through getDayAttendance, getText and getTime, which turn a missing month, day or field into
 * empty text or null instead of failing.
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
import com.taltetro.am4aib.pojo.BusinessUnit;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.pojo.EmployeeFeed;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Report files: attendance, time sheet and feed reports as .xls (HSSF) under Download/Reports,
 * opened from a notification (FileProvider "<package>.com.file.provider") or shared; and ID card
 * images under Pictures/AM_IdCards (FileProvider "<package>.com.vansuita.pickimage.provider").
 * Attendance is read as Attendance[yyyyMM]["D<day>"], a map with "status", "punchInTime" and
 * "punchOutTime" (epoch ms as text), "address", "punchOutAddress", "comment", "markedBy",
 * "overTime", "arrival" and "departure".
 */
public class DownloadFileUtill {

    /**
     * STATUS_CODES and STATUS_NAMES are parallel arrays: the name at index i belongs to the code
     * at index i. getStatusName and the count columns of the range report stay correct only while
     * both arrays keep the same order and length. "N" doubles as the bucket for any unknown
     * status.
     */
    private static final String[] STATUS_CODES = {"P", "A", "L", "H", "HO", "HP", "WO", "WP", "N"};
    private static final String[] STATUS_NAMES = {"Present", "Absent", "Leave", "Half Day", "Holiday",
            "Holiday Present", "Week Off", "Week Off Present", "Unmarked"};

    /**
     * A read-only mount counts as available here; save pairs this check with
     * isExternalStorageReadOnly, so only a writable mount passes.
     */
    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isExternalStorageReadOnly() {
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
    }

    /**
     * Writes Download/Reports/<fileName>, replacing a file of that name. PaySlipUtil rebuilds
     * this path for its notification and share.
     */
    public static File saveFileInDocuments(String fileName, Workbook workbook, Context context) throws Exception {
        // The target folder is always public Downloads/Reports, whatever the context.
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File myDir = new File(root, "Reports");
        if (!myDir.exists()) {
            myDir.mkdirs();
        }
        File file = new File(myDir, fileName);
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream out = new FileOutputStream(file);
        // The finally block closes the stream even when the write throws; the exception still
        // reaches the caller, where save turns it into a null result.
        try {
            workbook.write(out);
            out.flush();
        } finally {
            out.close();
        }
        // Registers the file with the media scanner so other apps can list it; the callback is
        // null, so this returns before the scan ends.
        MediaScannerConnection.scanFile(context, new String[]{file.toString()}, null, null);
        return file;
    }

    /**
     * The view must be laid out. Without a background the bitmap is filled white first, since
     * JPEG has no transparency.
     */
    public static Bitmap convertViewToBitmap(View view) {
        // A view with zero width or height makes createBitmap throw, which is why the view has to
        // be laid out first.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable background = view.getBackground();
        if (background != null) {
            background.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        // view.draw paints the view and its children over the background or white fill already on
        // the canvas.
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Writes Pictures/AM_IdCards/<name>.jpg at quality 90, replacing a file of that name. Returns
     * null when the file could not be written.
     */
    public static File saveBitmapInGallery(String name, Bitmap bitmap, Context context) {
        try {
            File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File myDir = new File(root, "AM_IdCards");
            if (!myDir.exists()) {
                myDir.mkdirs();
            }
            File file = new File(myDir, name + ".jpg");
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
            } finally {
                out.close();
            }
            MediaScannerConnection.scanFile(context, new String[]{file.toString()}, null, null);
            return file;
        } catch (Exception e) {
            L.T(context, "Download Failed");
            return null;
        }
    }

    public static void showIdCardDownloadNotification(Context context, File file, String fileName) {
        try {
            // This authority differs from the one in getFileUri. getUriForFile throws when no
            // configured path of that provider covers Pictures/AM_IdCards, and the catch then
            // shows the failure toast.
            Uri uri = FileProvider.getUriForFile(context,
                    context.getApplicationContext().getPackageName() + ".com.vansuita.pickimage.provider", file);
            notifyDownload(context, uri, "image/*", "ID Card Downloaded", fileName);
            L.T(context, "ID Card saved in Pictures > AM_IdCards");
        } catch (Exception e) {
            L.T(context, "Download Failed");
        }
    }

    /**
     * One day's attendance of every employee, or of the employees of one business unit.
     */
    public static void downloadExcelFileOneDay(Context context, List<Employee> employees, String fileName, Date day, BusinessUnit businessUnit) {
        // download and share each build their own workbook, so calling both writes the same file
        // name twice.
        Workbook workbook = createOneDaySheet(employees, day, businessUnit);
        download(context, workbook, fileName, "Attendance Report Downloaded");
    }

    public static void shareExcelFileOneDay(Context context, List<Employee> employees, String fileName, Date day, BusinessUnit businessUnit) {
        Workbook workbook = createOneDaySheet(employees, day, businessUnit);
        share(context, workbook, fileName, "Attendance Report", "Attendance Report for " + DateUtil.getReadableDate(day));
    }

    /**
     * One row per employee with each day's status and the count of each status.
     */
    public static void downloadExcelFileDateRange(Context context, List<Employee> employees, BusinessUnit businessUnit, String fileName, Date startDate, Date endDate) {
        Workbook workbook = createDateRangeSheet(employees, businessUnit, startDate, endDate);
        download(context, workbook, fileName, "Attendance Report Downloaded");
    }

    public static void shareExcelFileDateRange(Context context, List<Employee> employees, BusinessUnit businessUnit, String fileName, Date startDate, Date endDate) {
        Workbook workbook = createDateRangeSheet(employees, businessUnit, startDate, endDate);
        share(context, workbook, fileName, "Attendance Report", "Attendance Report from "
                + DateUtil.getReadableDate(startDate) + " to " + DateUtil.getReadableDate(endDate));
    }

    /**
     * One row per employee and day with punch-in and punch-out times and the hours between them.
     */
    public static void downloadTimeSheetDateRange(Context context, List<Employee> employees, String fileName, Date startDate, Date endDate) {
        Workbook workbook = new HSSFWorkbook();
        Sheet sheet = workbook.createSheet("Time Sheet");
        // With a range and no business unit, the heading uses rows 0 to 2 and a blank row, so the
        // header lands at row 4 and data starts at row 5.
        int rowIndex = addHeading(workbook, sheet, "Time Sheet", startDate, endDate, null);
        addRow(sheet, rowIndex++, headerStyle(workbook), "S.No", "Employee Name", "Date", "Status",
                "Punch In Time", "Punch Out Time", "Working Hours", "Over Time");
        // The serial runs across all employees and days: 3 employees over a 7-day range number
        // their rows 1 to 21.
        int serial = 1;
        for (Employee employee : employees) {
            // Every employee gets a row for every day, even with no record; such a row shows
            // "Unmarked" and blank times.
            for (Calendar day : getDays(startDate, endDate)) {
                Map<String, Object> data = getDayAttendance(employee, day);
                Long punchIn = getTime(data, "punchInTime");
                Long punchOut = getTime(data, "punchOutTime");
                String workingHours = "";
                // Example: punch in at 09:10 and punch out at 17:55 are 525 minutes apart and give
                // "8:45". Leftover seconds are dropped by the integer division. A missing time, or
                // a punch out before the punch in, leaves the cell blank. Locale.US keeps the
                // digits ASCII.
                if (punchIn != null && punchOut != null && punchOut >= punchIn) {
                    long minutes = (punchOut - punchIn) / 60000;
                    workingHours = String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
                }
                addRow(sheet, rowIndex++, null, String.valueOf(serial++), employee.getName(),
                        DateUtil.getReadableDate(day.getTime()), getStatusName(data),
                        getTimeText(punchIn),
                        getTimeText(punchOut),
                        workingHours, getText(data, "overTime"));
            }
        }
        download(context, workbook, fileName, "Time Sheet Downloaded");
    }

    /**
     * The employees of one day whose punch in ("arrival") or punch out ("departure") was marked
     * with this status: "Early Punch In", "Late Punch In", "Early Punch Out" or "Late Punch Out".
     */
    public static void downloadFilterAttendance(Context context, List<Employee> employees, String fileName, Date day, String status) {
        // Any status ending in "Punch In" reads the "arrival" field; every other status, null
        // included, reads "departure".
        String key = StringUtils.endsWith(status, "Punch In") ? "arrival" : "departure";
        // The Calendar uses the device's default time zone, so the yyyyMM and "D<day>" keys follow
        // the day as the device sees it.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        Workbook workbook = new HSSFWorkbook();
        Sheet sheet = workbook.createSheet(status);
        int rowIndex = addHeading(workbook, sheet, status + " Report", day, null, null);
        addRow(sheet, rowIndex++, headerStyle(workbook), "S.No", "Employee Name", "Employee Code",
                "Mobile Number", "Punch In Time", "Punch Out Time", "Status");
        int serial = 1;
        for (Employee employee : employees) {
            Map<String, Object> data = getDayAttendance(employee, calendar);
            // Only an exact, case-sensitive match gets a row, so serial numbers count listed
            // employees only.
            if (data == null || !StringUtils.equals(getText(data, key), status)) {
                continue;
            }
            Long punchIn = getTime(data, "punchInTime");
            Long punchOut = getTime(data, "punchOutTime");
            addRow(sheet, rowIndex++, null, String.valueOf(serial++), employee.getName(), employee.getEmployeeCode(),
                    employee.getPhoneNumber(),
                    getTimeText(punchIn),
                    getTimeText(punchOut),
                    status);
        }
        download(context, workbook, fileName, status + " Report Downloaded");
    }

    public static void downloadFeeds(Context context, List<EmployeeFeed> feeds, String fileName, Date day) {
        Workbook workbook = new HSSFWorkbook();
        Sheet sheet = workbook.createSheet("Employee Feeds");
        // The heading shows the passed day, but feeds are written in list order and are not
        // filtered by that day.
        int rowIndex = addHeading(workbook, sheet, "Employee Feeds", day, null, null);
        addRow(sheet, rowIndex++, headerStyle(workbook), "S.No", "Time", "Type", "Feed");
        int serial = 1;
        for (EmployeeFeed feed : feeds) {
            addRow(sheet, rowIndex++, null, String.valueOf(serial++),
                    getTimeText(feed.getTimeStamp()),
                    feed.getType(), feed.getFeedText());
        }
        download(context, workbook, fileName, "Employee Feeds Downloaded");
    }

    private static Workbook createOneDaySheet(List<Employee> employees, Date day, BusinessUnit businessUnit) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        Workbook workbook = new HSSFWorkbook();
        Sheet sheet = workbook.createSheet("Attendance Report");
        int rowIndex = addHeading(workbook, sheet, "Attendance Report", day, null, businessUnit);
        addRow(sheet, rowIndex++, headerStyle(workbook), "S.No", "Employee Name", "Employee Code", "Mobile Number",
                "Status", "Punch In Time", "Punch In Address", "Punch Out Time", "Punch Out Address",
                "Comment", "Marked By");
        int serial = 1;
        // With a null business unit, filter passes every employee through.
        for (Employee employee : filter(employees, businessUnit)) {
            Map<String, Object> data = getDayAttendance(employee, calendar);
            Long punchIn = getTime(data, "punchInTime");
            Long punchOut = getTime(data, "punchOutTime");
            addRow(sheet, rowIndex++, null, String.valueOf(serial++), employee.getName(), employee.getEmployeeCode(),
                    employee.getPhoneNumber(), getStatusName(data),
                    getTimeText(punchIn), getText(data, "address"),
                    getTimeText(punchOut), getText(data, "punchOutAddress"),
                    getText(data, "comment"), getText(data, "markedBy"));
        }
        return workbook;
    }

    private static Workbook createDateRangeSheet(List<Employee> employees, BusinessUnit businessUnit, Date startDate, Date endDate) {
        // One day list drives both the header columns and each employee's cells, which keeps the
        // status cells under their day numbers.
        List<Calendar> days = getDays(startDate, endDate);
        Workbook workbook = new HSSFWorkbook();
        Sheet sheet = workbook.createSheet("Attendance Report");
        int rowIndex = addHeading(workbook, sheet, "Attendance Report", startDate, endDate, businessUnit);

        List<String> header = new ArrayList<>();
        header.add("S.No");
        header.add("Employee Name");
        header.add("Employee Code");
        for (Calendar day : days) {
            // Only the day of the month goes in the header. A range from 30 March to 2 April gives
            // columns "30", "31", "1", "2", and a range longer than a month repeats numbers.
            header.add(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
        }
        for (String name : STATUS_NAMES) {
            header.add(name);
        }
        addRow(sheet, rowIndex++, headerStyle(workbook), header.toArray(new String[0]));

        int serial = 1;
        for (Employee employee : filter(employees, businessUnit)) {
            // The map is seeded in STATUS_CODES order, so the counts come out in the order of the
            // STATUS_NAMES header columns.
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (String code : STATUS_CODES) {
                counts.put(code, 0);
            }
            List<String> row = new ArrayList<>();
            row.add(String.valueOf(serial++));
            row.add(employee.getName());
            row.add(employee.getEmployeeCode());
            for (Calendar day : days) {
                String status = getText(getDayAttendance(employee, day), "status");
                // A missing record, missing status or any unlisted text such as "X" or "" is
                // written and counted as "N". Each row's counts therefore add up to the number of
                // days.
                if (!counts.containsKey(status)) {
                    status = "N";
                }
                counts.put(status, counts.get(status) + 1);
                row.add(status);
            }
            for (String code : STATUS_CODES) {
                row.add(String.valueOf(counts.get(code)));
            }
            addRow(sheet, rowIndex++, null, row.toArray(new String[0]));
        }
        return workbook;
    }

    /**
     * Title, the date or range, and the business unit when there is one; returns the next free
     * row.
     */
    private static int addHeading(Workbook workbook, Sheet sheet, String title, Date startDate, Date endDate, BusinessUnit businessUnit) {
        // Only the title row uses this bold style; the date and unit rows get no style.
        CellStyle headingStyle = workbook.createCellStyle();
        Font boldFont = workbook.createFont();
        boldFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
        headingStyle.setFont(boldFont);
        // Column 1 holds the title and labels here, and the employee name or feed time in the
        // table. POI counts width in 1/256 of a character, so 6000 is about 23 characters.
        sheet.setColumnWidth(1, 6000);
        int rowIndex = 0;
        // Column 0 is left empty, so the heading text lines up with column 1, beside the S.No
        // column.
        addRow(sheet, rowIndex++, headingStyle, "", title);
        if (endDate == null) {
            addRow(sheet, rowIndex++, null, "", "Date", DateUtil.getReadableDate(startDate));
        } else {
            addRow(sheet, rowIndex++, null, "", "Start Date", DateUtil.getReadableDate(startDate));
            addRow(sheet, rowIndex++, null, "", "End Date", DateUtil.getReadableDate(endDate));
        }
        if (businessUnit != null) {
            addRow(sheet, rowIndex++, null, "", "Business Unit", businessUnit.getBuName());
        }
        // One blank row is left before the table. A single date without a unit uses rows 0 and 1
        // and returns 3; a range with a unit uses rows 0 to 3 and returns 5.
        return rowIndex + 1;
    }

    private static CellStyle headerStyle(Workbook workbook) {
        CellStyle headerStyle = workbook.createCellStyle();
        headerStyle.setFillForegroundColor((short) 51);
        // The fill colour shows only because a solid fill pattern is set on the same style. A new
        // style is created on each call.
        headerStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
        return headerStyle;
    }

    private static void addRow(Sheet sheet, int rowIndex, CellStyle style, String... values) {
        Row row = sheet.createRow(rowIndex);
        for (int i = 0; i < values.length; i++) {
            // Null values, such as an employee without a code, become empty cells. Cells fill from
            // column 0 in argument order.
            row.createCell(i).setCellValue(values[i] != null ? values[i] : "");
            if (style != null) {
                row.getCell(i).setCellStyle(style);
            }
        }
    }

    /**
     * A supervisor's businessUnitId can hold several ids, so a contained id counts.
     */
    private static List<Employee> filter(List<Employee> employees, BusinessUnit businessUnit) {
        // A null unit returns the caller's own list, not a copy.
        if (businessUnit == null) {
            return employees;
        }
        List<Employee> filtered = new ArrayList<>();
        for (Employee employee : employees) {
            // This is plain substring containment, and a null businessUnitId never matches, so
            // such an employee is left out.
            if (StringUtils.contains(employee.getBusinessUnitId(), businessUnit.getUid())) {
                filtered.add(employee);
            }
        }
        return filtered;
    }

    /**
     * Every calendar day from the start date to the end date, both included, whatever their
     * times of day.
     */
    private static List<Calendar> getDays(Date startDate, Date endDate) {
        Calendar end = Calendar.getInstance();
        end.setTime(endDate);
        // The loop compares yyyyMMdd keys as text, which orders like dates because every part has
        // a fixed width. A start of 30 March 2024 18:00 and an end of 2 April 2024 08:00 give four
        // days, since times of day are ignored. A start after the end gives an empty list.
        String endKey = DateUtil.getYearMonthDay(end);
        Calendar cursor = Calendar.getInstance();
        cursor.setTime(startDate);
        List<Calendar> days = new ArrayList<>();
        while (DateUtil.getYearMonthDay(cursor).compareTo(endKey) <= 0) {
            // Each day is cloned because cursor keeps moving; without the clone every entry would
            // be the same object, ending on the day after the end date.
            days.add((Calendar) cursor.clone());
            cursor.add(Calendar.DATE, 1);
        }
        return days;
    }

    private static Map<String, Object> getDayAttendance(Employee employee, Calendar day) {
        HashMap<String, Object> attendance = employee.getAttendance();
        // A missing attendance map, or a month that is absent or not a Map, gives null. The
        // getText and getTime helpers treat null as "no record".
        if (attendance == null || !(attendance.get(DateUtil.getYearMonth(day)) instanceof Map)) {
            return null;
        }
        // The day key is "D" plus the unpadded day of the month, for example "D5" for the fifth.
        Object data = ((Map<?, ?>) attendance.get(DateUtil.getYearMonth(day))).get(DateUtil.getDateKey(day));
        return data instanceof Map ? (Map<String, Object>) data : null;
    }

    private static String getText(Map<String, Object> data, String key) {
        // Null data or a missing key gives ""; any other value, numbers included, is turned into
        // text with String.valueOf.
        if (data == null || data.get(key) == null) {
            return "";
        }
        return String.valueOf(data.get(key));
    }

    private static Long getTime(Map<String, Object> data, String key) {
        String text = getText(data, key);
        // Only plain digit text counts as a time. A number stored in the data also works, because
        // getText turns it into digits. "", a negative value or a decimal value gives null, which
        // leaves the cell blank.
        return StringUtils.isNumeric(text) ? Long.valueOf(text) : null;
    }

    private static String getTimeText(Long time) {
        return time != null ? DateUtil.getTime(new Date(time)) : "";
    }

    private static String getStatusName(Map<String, Object> data) {
        String status = getText(data, "status");
        // The loop walks the parallel arrays; "N" and any unknown or missing status both come out
        // as "Unmarked".
        for (int i = 0; i < STATUS_CODES.length; i++) {
            if (STATUS_CODES[i].equals(status)) {
                return STATUS_NAMES[i];
            }
        }
        return "Unmarked";
    }

    private static File save(Context context, Workbook workbook, String fileName) {
        // The toast here is followed by the caller's own failure toast.
        if (!isExternalStorageAvailable() || isExternalStorageReadOnly()) {
            L.T(context, "Storage not available or read only");
            return null;
        }
        try {
            return saveFileInDocuments(fileName, workbook, context);
        } catch (Exception e) {
            return null;
        }
    }

    private static void download(Context context, Workbook workbook, String fileName, String title) {
        File file = save(context, workbook, fileName);
        if (file == null) {
            L.T(context, "File Downloaded Failed");
            return;
        }
        try {
            // The notification opens the file in a viewer app for the .xls type that HSSF writes.
            notifyDownload(context, getFileUri(context, file), "application/vnd.ms-excel", title, "Click here to Open");
            L.T(context, "File Downloaded in Downloads > Reports Folder");
        } catch (Exception e) {
            L.T(context, "File Downloaded Failed");
        }
    }

    private static void share(Context context, Workbook workbook, String fileName, String subject, String text) {
        File file = save(context, workbook, fileName);
        if (file == null) {
            L.T(context, "File Share Failed");
            return;
        }
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("application/vnd.ms-excel");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            shareIntent.putExtra(Intent.EXTRA_STREAM, getFileUri(context, file));
            // The read grant lets the receiving app open the FileProvider URI that is passed in
            // EXTRA_STREAM.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(shareIntent, "Share " + subject));
        } catch (Exception e) {
            L.T(context, "File Share Failed");
        }
    }

    private static Uri getFileUri(Context context, File file) {
        // The report files are reached through this authority. getUriForFile throws when the
        // provider does not cover Download/Reports, and the callers catch that and show a failure
        // toast.
        return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".com.file.provider", file);
    }

    /**
     * On channel "ch001"; id 0, like the other download notifications, so the newest replaces
     * the one before.
     */
    private static void notifyDownload(Context context, Uri uri, String type, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, type);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; the view intent
        // already carries the URI and the read grant.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ch001")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[]{500, 1000})
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, builder.build());
    }
}
