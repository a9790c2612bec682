/*
 * Offers the last twelve months in a spinner. When the action button is pressed, the chosen month
 * becomes a range from its first to its last day, and DownloadFileUtill either downloads or shares
 * the report for that range as an .xls file. getInstance stores the mode, employee list and
 * business unit in fields. onCreateDialog builds the month list once and shares it with the click
 * listener, and performAction reads the mode again to pick the branch. getMonths is static and
 * package-visible so the time sheet dialog can offer the same months.
 */
package com.taltetro.am4aib.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.taltetro.am4aib.R;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.BusinessUnit;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.util.DateUtil;
import com.taltetro.am4aib.util.DownloadFileUtill;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Picks a month and downloads or shares the attendance report of the given employees for it
 * (limited to the business unit when one is given).
 */
public class AttendanceReportDialogFragment extends DialogFragment {

    /**
     * Months offered, newest first: the current month and the eleven before it.
     */
    static final int MONTH_COUNT = 12;

    /**
     * Compared with "Share" only; any other value, including null, takes the download path and
     * label.
     */
    private String mDownloadShare;
    /**
     * Passed unchanged to DownloadFileUtill together with mBusinessUnit, which may be null.
     */
    private List<Employee> mEmployeeList;
    private BusinessUnit mBusinessUnit;

    /**
     * The fragment framework needs this public no-argument constructor to re-create the fragment.
     */
    public AttendanceReportDialogFragment() {
    }

    /**
     * downloadShare is "Download" or "Share".
     */
    public static AttendanceReportDialogFragment getInstance(String downloadShare, List<Employee> employeeList, BusinessUnit businessUnit) {
        AttendanceReportDialogFragment fragment = new AttendanceReportDialogFragment();
        fragment.mDownloadShare = downloadShare;
        fragment.mEmployeeList = employeeList;
        fragment.mBusinessUnit = businessUnit;
        return fragment;
    }

    /**
     * Without a choice the report is downloaded.
     */
    public static AttendanceReportDialogFragment getInstance(List<Employee> employeeList, BusinessUnit businessUnit) {
        return getInstance("Download", employeeList, businessUnit);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The parent is null because the AlertDialog supplies its own container for the view.
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_report_month_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(rootView);
        builder.setTitle("Attendance Report").setCancelable(true);

        // Final so the click listener indexes the same list the labels are built from; label i
        // always describes months.get(i).
        final List<Calendar> months = getMonths();
        List<String> labels = new ArrayList<>();
        for (Calendar month : months) {
            labels.add(DateUtil.getReadableMonthYear(month.getTime()));
        }
        final Spinner monthSpinner = rootView.findViewById(R.id.monthSpinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        monthSpinner.setAdapter(adapter);

        Button actionButton = rootView.findViewById(R.id.actionButton);
        // StringUtils.equals accepts null, so a fragment created without a mode shows Download.
        actionButton.setText(StringUtils.equals(mDownloadShare, "Share") ? "Share" : "Download");
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner position indexes months directly, e.g. position 0 is the current
                // month and position 11 the oldest.
                performAction(months.get(monthSpinner.getSelectedItemPosition()));
            }
        });
        rootView.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return builder.create();
    }

    /**
     * The report covers the whole month, from the 1st to its last day.
     */
    private void performAction(Calendar month) {
        // Each end of the range is a clone, because set would otherwise change the Calendar held
        // in the shared months list.
        Calendar fromCal = (Calendar) month.clone();
        fromCal.set(Calendar.DATE, 1);
        Calendar toCal = (Calendar) month.clone();
        // getActualMaximum gives the real length of that month, e.g. 30 for April and 29 for
        // February in a leap year.
        toCal.set(Calendar.DATE, toCal.getActualMaximum(Calendar.DATE));
        // Both ends of the range go into the file name, formatted by
        // DateUtil.getReadableDateForFile.
        String fileName = "AttendanceReport_From" + DateUtil.getReadableDateForFile(fromCal.getTime()) + "_To_" + DateUtil.getReadableDateForFile(toCal.getTime()) + ".xls";
        if (StringUtils.equals(mDownloadShare, "Share")) {
            GAUtil.trackEvent(getActivity(), "Share Attendance Report");
            DownloadFileUtill.shareExcelFileDateRange(getActivity(), mEmployeeList, mBusinessUnit, fileName, fromCal.getTime(), toCal.getTime());
        } else {
            GAUtil.trackEvent(getActivity(), "Download Attendance Report");
            DownloadFileUtill.downloadExcelFileDateRange(getActivity(), mEmployeeList, mBusinessUnit, fileName, fromCal.getTime(), toCal.getTime());
        }
        // Closes right after handing off; the download or share is not awaited here.
        dismiss();
    }

    /**
     * Moves to the 1st before stepping back so every entry stays on day 1. Starting on the 31st,
     * add would clamp to the 28th or 29th in February, and later entries would keep that day. The
     * time of day stays at the current time. Example: opened in March, the list runs March,
     * February, January and so on back to April of the previous year.
     */
    static List<Calendar> getMonths() {
        List<Calendar> months = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DATE, 1);
        for (int i = 0; i < MONTH_COUNT; i++) {
            // A clone is added each time because calendar keeps changing in the loop; adding the
            // object itself would give twelve references to the final value.
            months.add((Calendar) calendar.clone());
            calendar.add(Calendar.MONTH, -1);
        }
        return months;
    }
}
