/*
 * Tells the user that an employee has attendance left unmarked for a date range, and offers to
 * open MarkAttendanceActivity for that range. newInstance keeps the employee and the range's start
 * and end dates in static fields. onCreate closes the fragment when the employee field is null,
 * and performAction copies the employee id and both dates into the Intent that launches the
 * activity.
 */
package com.taltetro.am4aib.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.MarkAttendanceActivity;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Employee;

import java.util.Date;

public class UnmarkedAttendanceDialogFragment extends DialogFragment {
    static AppUser mAppUser;
    static Employee mEmployee;
    /**
     * Both dates are static like the employee, and are passed on to the activity unchanged.
     */
    static Date mStartDate;
    static Date mEndDate;
    public static UnmarkedAttendanceDialogFragment newInstance(Employee employee, Date startDate, Date endDate) {
        Log.i("ManageDialog", "Employee id "+employee.getEmployeeId());
        mAppUser = AMApp.getAppUser();
        mEmployee = employee;
        mStartDate = startDate;
        mEndDate = endDate;
        return new UnmarkedAttendanceDialogFragment();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system without what newInstance hands in: close instead of showing it.
        if (mEmployee == null) {
            // With showsDialog false no dialog is built, and dismissAllowingStateLoss removes the
            // fragment even after the host has saved its state, where dismiss would throw.
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_unmarked_attendance_dialog, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(view);
        alertDialogBuilder.setTitle(this.getString(R.string.unmarkedAttendance)).setCancelable(true);
        alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
        Button markAttendance = view.findViewById(R.id.markAttendanceButton);
        Button cancel = view.findViewById(R.id.cancelButton);
        markAttendance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performAction();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return alertDialogBuilder.create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Sends the employee id and both Date objects, as Serializable extras, under "employeeId",
     * "startDate" and "endDate", and closes this dialog before the attendance screen starts.
     */
    public void performAction(){
            L.m("Mark  Attendance Finance "+mEmployee.getEmployeeId());
            Intent	intent = new Intent(getContext(), MarkAttendanceActivity.class);
            intent.putExtra("employeeId", mEmployee.getEmployeeId());
            intent.putExtra("startDate", mStartDate);
            intent.putExtra("endDate", mEndDate);
            dismiss();
            startActivity(intent);
    }
}
