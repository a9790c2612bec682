/*
 * Shows a dialog for creating a business unit and tagging employees to it. The outer dialog and
 * the nested EmployeeListDialog share static state: the employee list set by newInstance, the
 * selected employees, and the Select Employees button whose label shows the count. On submit,
 * addBU validates the name and coordinates, writes the unit to Firebase under a pushed key, and
 * saves it locally through DBUtil.saveBU. It then refreshes the calling BusinessUnitFragment and
 * sets each selected employee's businessUnitId to the new key. Because this state is static,
 * newInstance must run before the dialog is shown, and picks made in one open dialog are seen by
 * any other.
 */
package com.taltetro.am4aib.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.BusinessUnitFragment;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.BusinessUnit;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.util.LoadingProcessDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AddBUDialogFragment extends DialogFragment {
    private Button closeButton;
    private Button submitUpdateButton;
    /**
     * Static so the nested picker can relabel it; it holds the button of the most recently created
     * dialog.
     */
    private static Button selectEmployees;
    private EditText buName;
    private EditText address;
    private EditText lat;
    private EditText lng;
    /**
     * Employees checked in the picker, in click order; read at submit for empCount and the
     * employee writes.
     */
    private static List<Employee> mSelectedItems = new ArrayList<>();

    AppUser mAppUser;
    private static List<Employee> mEmployeeList = new ArrayList<>();
    BusinessUnitFragment mFragment;
    /**
     * Replaces the static employee list used by every open picker and starts with no selection.
     */
    public static AddBUDialogFragment newInstance(List<Employee> employeeList, BusinessUnitFragment frag) {
        AddBUDialogFragment addBUDialogFragment = new AddBUDialogFragment();
        AddBUDialogFragment.mEmployeeList = employeeList;
        mSelectedItems.clear();
        addBUDialogFragment.mFragment = frag;
        return addBUDialogFragment;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        View view = getActivity().getLayoutInflater().inflate(R.layout.add_bu_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(view);
        mAppUser = AMApp.getAppUser();
        builder.setTitle("Add Business Unit").setCancelable(true);
        buName = view.findViewById(R.id.buName);
        address = view.findViewById(R.id.address);
        lat = view.findViewById(R.id.lat);
        lng = view.findViewById(R.id.lng);
        submitUpdateButton = view.findViewById(R.id.submitButton);
        closeButton = view.findViewById(R.id.cancelButton);
        selectEmployees = view.findViewById(R.id.selectEmployees);
        submitUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addBU();
            }
        });
        selectEmployees.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens with every box unchecked, so the old selection is dropped to
                // match it.
                mSelectedItems.clear();
                EmployeeListDialog empListDialog = new EmployeeListDialog();
                empListDialog.show(getFragmentManager(), "EmpList");
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

            }
        });
        GAUtil.trackScreen(getActivity(), "AddBusinessUnit");


        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    public void addBU() {
        // Names shorter than 4 characters are rejected before any write: "Bar" shows the toast
        // while "Shop" passes.
        if (buName.getText().toString().length() < 4) {
            L.T(getContext(), "Enter more than 4 letters for Name");
            return;
        }
        GAUtil.trackEvent(getActivity(), "AddBusinessUnit");
        LoadingProcessDialog loadingProcessDialog = new LoadingProcessDialog(getContext());
        loadingProcessDialog.showProgressDialog();
        // push() only generates the key on the client, so the early return on bad coordinates
        // leaves nothing written in Firebase.
        DatabaseReference myRef =
                FirebaseDatabase.getInstance().getReference("BusinessUnits/" + mAppUser.getUid()).push();
        String buId = myRef.getKey();
        BusinessUnit businessUnit = new BusinessUnit();
        businessUnit.setBuName(buName.getText().toString());
        businessUnit.setAddress(address.getText().toString());
        // The count is the size of the selection at the moment of submit.
        businessUnit.setEmpCount(mSelectedItems.size());
        // Coordinates are set only when filled in. Non-numeric text stops here with a toast.
        try {
            if (StringUtils.isNotEmpty(lat.getText().toString())) {
                businessUnit.setLat(Double.parseDouble(lat.getText().toString()));
            }
            if (StringUtils.isNotEmpty(lng.getText().toString())) {
                businessUnit.setLng(Double.parseDouble(lng.getText().toString()));
            }
        } catch (NumberFormatException e) {
            loadingProcessDialog.dismissLoadingProcessDialog();
            L.T(getContext(), "Enter valid Latitude and Longitude");
            return;
        }
        // The uid is set before both writes, so the Firebase copy, the local row and the employee
        // links all share the pushed key.
        businessUnit.setUid(buId);
        myRef.setValue(businessUnit);
        DBUtil.saveBU(businessUnit);
        // The caller's list is refreshed only after the local save above.
        mFragment.loadBUnits();

        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        // Each selected employee gets only its businessUnitId leaf set, so its other fields stay;
        // two picks mean two writes. None of these writes is awaited before the success toast.
        for (Employee employee : mSelectedItems) {
            DatabaseReference userBranch =
                    firebaseDatabase.getReference("AppUser/" + mAppUser.getUid() + "/Employees/" + employee.getEmployeeId() + "/businessUnitId");
            userBranch.setValue(businessUnit.getUid());
        }
        // Cleared so the next dialog starts with no employees tagged.
        mSelectedItems.clear();
        loadingProcessDialog.dismissLoadingProcessDialog();
        dismiss();
        L.T(getContext(), "Business Unit Added Successfully");
    }

    public static class EmployeeListDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Names are placed in the same order as mEmployeeList, so a checkbox index maps
            // straight back to its employee.
            String[] empList = new String[mEmployeeList.size()];
            int j = 0;
            for (Employee i : mEmployeeList) {
                empList[j ++] = i.getName();
            }
            AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
            adb.setIcon(R.drawable.placeholder);
            // A null checked-state array means every box starts unchecked.
            adb.setTitle("Tag Employees").setMultiChoiceItems(empList, null,
                    new DialogInterface.OnMultiChoiceClickListener() {

                        // indexSelected contains the index of item (of which checkbox checked)
                        @Override
                        public void onClick(DialogInterface dialog, int indexSelected,
                                            boolean isChecked) {
                            // Unchecking removes the first selected entry equal to that employee,
                            // and the label is refreshed after either change.
                            if (isChecked) {
                                // If user selected a item then add it in selected items
                                mSelectedItems.add(mEmployeeList.get(indexSelected));
                            } else if (mSelectedItems.contains(mEmployeeList.get(indexSelected))) {
                                // if the item is already selected then remove it
                                mSelectedItems.remove(mEmployeeList.get(indexSelected));
                            }
                            selectEmployees.setText("Selected Employees : " + mSelectedItems.size());
                        }
                    })
                    // Set the action buttons
                    .setPositiveButton("Tag", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Selection is already kept in mSelectedItems
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel discards every pick, including ones made before this picker
                            // was opened.
                            mSelectedItems.clear();
                        }
                    });

            return adb.create();
        }
    }
}
