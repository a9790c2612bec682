/*
 * A month-picking dialog like the attendance report, with a fixed Download action and no business
 * unit. The chosen month becomes a range from its 1st to its last day, and
 * DownloadFileUtill.downloadTimeSheetDateRange writes an .xls file for the employee list given to
 * newInstance. It reuses the attendance dialog's layout, so the same view ids apply.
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
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.util.DateUtil;
import com.taltetro.am4aib.util.DownloadFileUtill;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Picks a month and downloads the time sheet (daily punch in and out) of the given employees for
 * it.
 */
public class BulkTimesheetDialogFragment extends DialogFragment {

    /**
     * Handed unchanged to the download call; that call takes no business unit, so no unit filter
     * applies.
     */
    private List<Employee> mEmployeeList;

    /**
     * The fragment framework needs this public no-argument constructor to re-create the fragment.
     */
    public BulkTimesheetDialogFragment() {
    }

    public static BulkTimesheetDialogFragment newInstance(List<Employee> employeeList) {
        BulkTimesheetDialogFragment fragment = new BulkTimesheetDialogFragment();
        fragment.mEmployeeList = employeeList;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_report_month_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(rootView);
        builder.setTitle("Time Sheet").setCancelable(true);

        // Same months as the attendance report dialog, newest first.
        final List<Calendar> months = AttendanceReportDialogFragment.getMonths();
        // Labels are built in the same order as months, so a spinner position indexes both lists.
        List<String> labels = new ArrayList<>();
        for (Calendar month : months) {
            labels.add(DateUtil.getReadableMonthYear(month.getTime()));
        }
        final Spinner monthSpinner = rootView.findViewById(R.id.monthSpinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        monthSpinner.setAdapter(adapter);

        Button actionButton = rootView.findViewById(R.id.actionButton);
        actionButton.setText("Download");
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 0 is the current month and position 11 the oldest.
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
     * The time sheet covers the whole month, from the 1st to its last day.
     */
    private void performAction(Calendar month) {
        GAUtil.trackEvent(getActivity(), "Download Bulk Time Sheet");
        // The ends of the range are clones, so the shared months entry is not changed by set.
        Calendar fromCal = (Calendar) month.clone();
        fromCal.set(Calendar.DATE, 1);
        Calendar toCal = (Calendar) month.clone();
        // Example: a 30-day month gives a range from the 1st to the 30th.
        toCal.set(Calendar.DATE, toCal.getActualMaximum(Calendar.DATE));
        // Both ends of the range go into the file name, formatted by
        // DateUtil.getReadableDateForFile.
        String fileName = "TimeSheet_From" + DateUtil.getReadableDateForFile(fromCal.getTime()) + "_To_" + DateUtil.getReadableDateForFile(toCal.getTime()) + ".xls";
        DownloadFileUtill.downloadTimeSheetDateRange(getActivity(), mEmployeeList, fileName, fromCal.getTime(), toCal.getTime());
        dismiss();
    }
}
