/*
 * Offers actions on one employee: activate or deactivate depending on the current status, edit
 * details, or remove. newInstance stores the current user, the employee and the list adapter in
 * static fields that every later method reads, so it must be called before the dialog is shown.
 * Edit opens the EditEmployeeInfo screen with the employee id. The other actions go through
 * updateStatusEmployee, which writes a new status under the current user's employee list in the
 * Firebase Realtime Database. When that write completes, the adapter is told to refresh and the
 * dialog closes.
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

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.EditEmployeeInfo;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.adapter.EmployeeManageAdapter;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.util.LoadingProcessDialog;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TaskAssignDialogFragment extends DialogFragment {
    /**
     * All three fields are static, so they are shared by every instance and hold whatever the last
     * newInstance call passed in.
     */
    static AppUser mAppUser;
    static Employee mEmployee;
    static EmployeeManageAdapter mAdapter;
    public static TaskAssignDialogFragment newInstance(Employee employee, EmployeeManageAdapter adapter) {
        Log.i("ManageDialog", "Employee id "+employee.getEmployeeId());
        mAppUser = AMApp.getAppUser();
        mEmployee = employee;
        mAdapter = adapter;
        return new TaskAssignDialogFragment();
    }
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_manage_dialog, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(view);
        alertDialogBuilder.setTitle(this.getString(R.string.manageEmployee)).setCancelable(true);
        alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
        Button activate = view.findViewById(R.id.activateButton);
        Button deactivate = view.findViewById(R.id.deactivateButton);
        // An active employee sees only Deactivate and a deactivated one only Activate; "Removed",
        // null or any other status leaves both buttons as the layout declares them.
        if (StringUtils.equals(mEmployee.getStatus(), "Active")) {
            activate.setVisibility(View.GONE);
            deactivate.setVisibility(View.VISIBLE);
        } else if (StringUtils.equals(mEmployee.getStatus(), "Deactivated")) {
            activate.setVisibility(View.VISIBLE);
            deactivate.setVisibility(View.GONE);
        }
        Button edit = view.findViewById(R.id.editButton);
        Button cancel = view.findViewById(R.id.cancelButton);
        Button remove = view.findViewById(R.id.removeButton);
        // The action strings must match the comparisons in performAction and updateStatusEmployee
        // exactly; StringUtils.equals is case-sensitive, so "REMOVE" has to stay in upper case.
        activate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performAction("Activate");
            }
        });

        deactivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performAction("Deactivate");
            }
        });
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performAction("EditInfo");
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performAction("REMOVE");
            }
        });

        return alertDialogBuilder.create();
    }

   @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Only "EditInfo" opens another screen; every other string is handed to updateStatusEmployee
     * as a status change.
     */
    public void performAction(String nextAction){
        if (StringUtils.equals(nextAction,"EditInfo")){
            L.m("Edit "+mEmployee.getEmployeeId());
            Intent	intent = new Intent(getContext(), EditEmployeeInfo.class);
            // The edit screen receives the employee id and the action "EditProfile" as extras.
            intent.putExtra("employeeId", mEmployee.getEmployeeId());
            intent.putExtra("action", "EditProfile");
            // The dialog is closed first, so it is not left open behind the edit screen.
            dismiss();
            startActivity(intent);
        } else {
            updateStatusEmployee(nextAction);
        }
    }

    /**
     * Maps the action to a stored status: "Activate" becomes "Active", "Deactivate" becomes
     * "Deactivated" and "REMOVE" becomes "Removed"; an unrecognised action leaves the map empty.
     */
    public void updateStatusEmployee(String nextAction) {
        final LoadingProcessDialog loadingProcessDialog = new LoadingProcessDialog(getContext());
        loadingProcessDialog.showProgressDialog();
        // For a user uid "A1" and employee id "E9" this gives AppUser/A1/Employees/E9.
        String path = "AppUser/" + mAppUser.getUid() + "/Employees/" + mEmployee.getEmployeeId();
        DatabaseReference mEmpRef = FirebaseDatabase.getInstance().getReference(path);
        // Final so the completion callback can read the new status back for its toast message.
        final Map<String, Object> updateBundle = new HashMap<>();
        if(StringUtils.equals(nextAction, "Activate")) {
            updateBundle.put("status", "Active");
        } else if(StringUtils.equals(nextAction, "Deactivate")){
            updateBundle.put("status", "Deactivated");
        } else if(StringUtils.equals(nextAction, "REMOVE")){
            updateBundle.put("status", "Removed");
        }
        // updateChildren changes only the status key and leaves the employee's other fields as
        // they are.
        mEmpRef.updateChildren(updateBundle, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        if(databaseError != null) {
                            Log.e("Activate", databaseError.getMessage());
                            L.T(getContext(), "Something went wrong");
                        } else {
                            L.T(getContext(), "User updated Successfully to : "+updateBundle.get("status"));
                        }
                        // Runs on both success and failure, then closes the dialog before hiding
                        // the loading indicator.
                        mAdapter.notifyDataSetChanged();
                        dismiss();
                        loadingProcessDialog.dismissLoadingProcessDialog();
                    }
                }
        );
    }
}
