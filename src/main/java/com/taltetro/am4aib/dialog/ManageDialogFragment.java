/*
 * Builds a small menu dialog for one employee. Each button either starts another screen with that
 * employee's id or swaps this dialog for TaskAssignDialogFragment. The employee and adapter come
 * in through newInstance and sit in plain fields that onCreateDialog and the click handlers read.
 * Every button path ends by dismissing this dialog.
 */
package com.taltetro.am4aib.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.taltetro.am4aib.ActivityQRCodeCreation;
import com.taltetro.am4aib.EmployeeDetailActivity;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.adapter.EmployeeManageAdapter;
import com.taltetro.am4aib.pojo.Employee;

/**
 * What the employer can open for one active employee: the detail screen, the ID card, and the
 * status / edit dialog (TaskAssignDialogFragment, which refreshes the list's adapter).
 */
public class ManageDialogFragment extends DialogFragment {
    /**
     * Set only by newInstance; onCreateDialog reads its name for the title and openScreen reads
     * its id, so it must be non-null before the dialog is shown.
     */
    Employee mEmployee;
    /**
     * Passed on unchanged to TaskAssignDialogFragment when the status button is pressed.
     */
    EmployeeManageAdapter mAdapter;

    public static ManageDialogFragment newInstance(Employee employee, EmployeeManageAdapter adapter) {
        ManageDialogFragment fragment = new ManageDialogFragment();
        fragment.mEmployee = employee;
        fragment.mAdapter = adapter;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The parent is null because the AlertDialog, not a view group, hosts the inflated view.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_manage_employee, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle(mEmployee.getName()).setCancelable(true);
        builder.setIcon(R.mipmap.ic_launcher);

        view.findViewById(R.id.detailButton).setOnClickListener(v -> openScreen(EmployeeDetailActivity.class));
        view.findViewById(R.id.idCardButton).setOnClickListener(v -> openScreen(ActivityQRCodeCreation.class));
        // The fragment manager is read before dismiss(), so the next dialog is shown through the
        // same manager this one was shown in.
        view.findViewById(R.id.statusButton).setOnClickListener(v -> {
            FragmentManager fm = getFragmentManager();
            dismiss();
            TaskAssignDialogFragment.newInstance(mEmployee, mAdapter).show(fm, "dialog");
        });
        view.findViewById(R.id.cancelButton).setOnClickListener(v -> dismiss());
        return builder.create();
    }

    private void openScreen(Class<?> screen) {
        Intent intent = new Intent(getActivity(), screen);
        // Both screens get the employee through the "employeeId" extra.
        intent.putExtra("employeeId", mEmployee.getEmployeeId());
        startActivity(intent);
        dismiss();
    }
}
