/*
 * Collects a start date and an end date from two date pickers and checks them. It then reads every
 * advance under the signed-in user once and sums the open amounts per employee. Each employee with
 * financials gets a pay slip from PaySlipUtil.populateSalary, whose total is reduced by that sum,
 * and the list goes to PaySlipUtil to be downloaded or shared. startDate and endDate are shared
 * state: pickDate sets them, and createSheet needs both before it reads the database. A loading
 * dialog covers the read and is closed on both success and cancellation.
 */
package com.taltetro.am4aib.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.Advance;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.pojo.PaySlip;
import com.taltetro.am4aib.util.LoadingProcessDialog;
import com.taltetro.am4aib.util.PaySlipUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Salary sheet (.xls) of the listed employees for a date range: one pay slip per employee with
 * financials, each with the employee's open advance balance, then downloaded or shared.
 */
public class BulkSalaryDialogFragment extends DialogFragment {
    /**
     * Set by newInstance and read in order, so the pay slips follow the order of this list.
     */
    List<Employee> mEmployeeList;
    /**
     * Null until picked; each holds midnight of the picked day.
     */
    Date startDate, endDate;
    /**
     * Show the picked dates; the Date fields, not these labels, are what createSheet uses.
     */
    TextView startDateText, endDateText;

    public static BulkSalaryDialogFragment newInstance(List<Employee> employeeList) {
        BulkSalaryDialogFragment fragment = new BulkSalaryDialogFragment();
        fragment.mEmployeeList = employeeList;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_bulk_salary_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle("Salary Sheet").setCancelable(true);

        startDateText = view.findViewById(R.id.startDate);
        endDateText = view.findViewById(R.id.endDate);
        // Both containers use pickDate; the flag tells it which date and label to fill.
        view.findViewById(R.id.startDateContainer).setOnClickListener(v -> pickDate(true));
        view.findViewById(R.id.endDateContainer).setOnClickListener(v -> pickDate(false));
        // Download and Share build the same sheet; only the final PaySlipUtil call differs.
        view.findViewById(R.id.downloadButton).setOnClickListener(v -> createSheet(false));
        view.findViewById(R.id.shareButton).setOnClickListener(v -> createSheet(true));
        view.findViewById(R.id.cancelButton).setOnClickListener(v -> dismiss());
        return builder.create();
    }

    private void pickDate(final boolean start) {
        // The picker always opens on today, not on a date picked earlier.
        Calendar c = Calendar.getInstance();
        new DatePickerDialog(getActivity(), (picker, year, month, day) -> {
            Calendar picked = Calendar.getInstance();
            // clear() zeroes the time fields before set, so two picks of the same day give equal
            // Dates and the after check in createSheet compares days only.
            picked.clear();
            picked.set(year, month, day);
            // Display text only, in the dd-MMM-yyyy pattern; the stored Date is unaffected.
            String text = new SimpleDateFormat("dd-MMM-yyyy").format(picked.getTime());
            if (start) {
                startDate = picked.getTime();
                startDateText.setText(text);
            } else {
                endDate = picked.getTime();
                endDateText.setText(text);
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Reads the open advances of all employees once, then builds the pay slips and hands them to
     * PaySlipUtil. Employees without financials have no salary and are left out.
     */
    private void createSheet(final boolean share) {
        // Both dates are required before any database work starts.
        if (startDate == null || endDate == null) {
            L.T(getContext(), "Please select start and End Dates");
            return;
        }
        // after is strict, so equal start and end dates pass and give a one-day range.
        if (startDate.after(endDate)) {
            L.T(getContext(), "End date should be greater than start date");
            return;
        }
        // Captured before the asynchronous read so the callback uses the same context for its
        // messages and for PaySlipUtil.
        final Context context = getActivity();
        final LoadingProcessDialog loadingProcessDialog = new LoadingProcessDialog(context);
        loadingProcessDialog.showProgressDialog();
        // One read of the whole Advance node for this user. Its children are keyed by employee id,
        // and each of their children is one advance.
        FirebaseDatabase.getInstance().getReference("Advance/" + AMApp.getAppUser().getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Map<String, Double> advanceMap = new HashMap<>();
                        for (DataSnapshot employeeAdvances : dataSnapshot.getChildren()) {
                            // The total starts at 0.0 per employee, so an employee whose advances
                            // are all closed maps to 0.0.
                            double total = 0.0;
                            for (DataSnapshot snapshot : employeeAdvances.getChildren()) {
                                Advance advance = snapshot.getValue(Advance.class);
                                // StringUtils.equals accepts null, so an advance without a status
                                // is not counted.
                                if (StringUtils.equals(advance.getStatus(), "Open")) {
                                    total += advance.getAmount();
                                }
                            }
                            advanceMap.put(employeeAdvances.getKey(), total);
                        }
                        List<PaySlip> paySlipList = new ArrayList<>();
                        for (Employee employee : mEmployeeList) {
                            if (employee.getFinance() == null) {
                                continue;
                            }
                            PaySlip paySlip = PaySlipUtil.populateSalary(employee, startDate, endDate);
                            // An employee with no advance node has no map entry, so the lookup
                            // returns null and the balance becomes 0.0.
                            Double advance = advanceMap.get(employee.getEmployeeId());
                            paySlip.setCurrentAdvanceBalance(advance != null ? advance : 0.0);
                            // Example: a total salary of 12000 with open advances of 1500 and 500
                            // leaves 10000. Nothing stops the result from going negative when
                            // advances exceed the salary.
                            paySlip.setBalanceSalaryAmount(paySlip.getTotalSalaryAmount() - paySlip.getCurrentAdvanceBalance());
                            paySlipList.add(paySlip);
                        }
                        loadingProcessDialog.dismissLoadingProcessDialog();
                        if (share) {
                            PaySlipUtil.shareSalarySheet(context, paySlipList, startDate, endDate);
                        } else {
                            PaySlipUtil.downloadSalarySheet(context, paySlipList, startDate, endDate);
                        }
                        // Dismissed only on success; after a cancelled read this dialog stays open
                        // with the picked dates still set.
                        dismiss();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // The loading dialog is closed on this path too, so it never stays up
                        // after a failed read.
                        loadingProcessDialog.dismissLoadingProcessDialog();
                        L.T(context, "Something went wrong. Please try later");
                    }
                });
    }
}
