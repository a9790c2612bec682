/*
 * Lets a supervisor move an employee to a different business unit. newInstance keeps the employee
 * and app user in static fields, and the starting unit and its name on the instance. The spinner
 * lists every cached unit except the current one. The update button requires a choice and then
 * asks for confirmation. Confirming writes the chosen unit's uid as the employee's businessUnitId
 * in the Firebase Realtime Database. On success a transfer feed entry is added and the dialog
 * closes.
 */
package com.taltetro.am4aib.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.dao.FeedDao;
import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.BusinessUnit;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.util.LoadingProcessDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SupUpdateProjectDialogFragment extends DialogFragment {
    static AppUser mAppUser;
    static Employee mEmployee;
    /**
     * Name of the unit at open time. It appears in the confirmation text and as the "from" project
     * in the feed entry.
     */
    private String currentProject;
    private BusinessUnit mBusinessUnit;
    private MaterialSpinner spinner;
    /**
     * Both are set together by the spinner. Choosing the prompt resets only newProject, but the
     * update button checks newProject alone, so a stale newProjectId is never sent.
     */
    private String newProject,newProjectId;
    LoadingProcessDialog loadingProcessDialog = null;


    public SupUpdateProjectDialogFragment() {
    }

    /**
     * businessUnit's name becomes the current project; without one (the supervisor's unit is not
     * cached) the dialog closes at once. The user and employee are static and shared by all
     * instances.
     */
    public static SupUpdateProjectDialogFragment newInstance( Employee employee, BusinessUnit businessUnit) {
        mAppUser = AMApp.getAppUser();
        mEmployee = employee;
        SupUpdateProjectDialogFragment updateProjectDialogFragment = new SupUpdateProjectDialogFragment();
        updateProjectDialogFragment.mBusinessUnit = businessUnit;
        updateProjectDialogFragment.currentProject = businessUnit != null ? businessUnit.getBuName() : null;

        return updateProjectDialogFragment;
    }


    /**
     * When mBusinessUnit is null, showsDialog is turned off so the dialog is never built and
     * setupProjectSpinner never uses the null unit.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system without what newInstance hands in: close instead of showing it.
        if (mBusinessUnit == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.fragment_sup_update_project_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(dialogView);

        builder.setTitle(getString(R.string.update_project)).setCancelable(true);


        spinner = dialogView.findViewById(R.id.projectsSpinner);
        loadingProcessDialog = new LoadingProcessDialog(getContext());
        setupProjectSpinner();
        // A confirmation is shown only after a real unit is picked. Otherwise a prompt message
        // appears and nothing is written.
        dialogView.findViewById(R.id.updateProject).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringUtils.isEmpty(newProject)) {
                    L.T(getContext(), getString(R.string.select_new_project_msg));
                } else {
                    confirmProjectUpdate();
                }
            }
        });

        // Closes without any write.
        dialogView.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Only businessUnitId on the employee node changes. The transfer feed entry is added after the
     * write succeeds; a failed write only shows an error.
     */
    public void updateEmployeeProject() {
        loadingProcessDialog.showProgressDialog();
        // Uses the same employee path as attendance marking:
        // AppUser/<employerId>/Employees/<employeeId>.
        String employeeRef = "AppUser" + "/" + mAppUser.getEmployerId() + "/Employees/" + mEmployee.getEmployeeId();
        FirebaseDatabase mFR = FirebaseDatabase.getInstance();

        DatabaseReference databaseReference = mFR.getReference(employeeRef);
        Map<String, Object> employeeUpdate = new HashMap<>();
        employeeUpdate.put("businessUnitId", newProjectId);

        // On failure the progress dialog closes but the project dialog stays open, so the user can
        // pick again.
        databaseReference.updateChildren(employeeUpdate, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    L.T(getContext(), "Something went wrong. Please try later");
                    loadingProcessDialog.dismissLoadingProcessDialog();
                    return;
                }
                L.T(getContext(), "Project Updated Successfully");
                // Records the supervisor name, employee name and the old and new unit names under
                // the employer.
                FeedDao.addEmployeeTransferFeed(mAppUser.getName(), mEmployee.getName(), currentProject, newProject, mAppUser.getEmployerId());
                loadingProcessDialog.dismissLoadingProcessDialog();
                dismiss();

            }
        });

    }

    /**
     * Builds the list from DBUtil.getBuList(). If that list is null or empty, the spinner gets no
     * items or listener, newProject stays null, and the update button only shows its prompt.
     */
    private void setupProjectSpinner() {
        final List<BusinessUnit> buList = DBUtil.getBuList();
        List<String> projects = new ArrayList<>();
        // Units shown in the spinner, in the same order as their names after the header item
        final List<BusinessUnit> otherUnits = new ArrayList<>();

        if (buList != null && !buList.isEmpty()) {
            for (BusinessUnit bu : buList) {
                // The current unit is matched by uid, not by name.
                if (StringUtils.equals(bu.getUid(), mBusinessUnit.getUid()))
                    continue;
                projects.add(bu.getBuName());
                otherUnits.add(bu);
            }

            // The prompt is inserted at index 0, shifting the names by one. With units [A, B
            // (current), C], the spinner shows [prompt, A, C], and position 2 maps to
            // otherUnits.get(1), which is C.
            projects.add(0, getString(R.string.select_new_project));
            spinner.setItems(projects);
            spinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {

                @Override
                public void onItemSelected(MaterialSpinner view, int position, long id, String item) {

                    if (position == 0) {
                        newProject = null;
                    } else {

                        newProject = item;
                        newProjectId = otherUnits.get(position - 1).getUid();
                    }
                }
            });
        }
    }

    /**
     * Builds the confirmation dialog for the transfer. Cancel closes only this confirmation and
     * leaves the project dialog open with its selection.
     */
    public void confirmProjectUpdate(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle("Continue to transfer");
        // Example message: "Do you wish to transfer Employee [name] from Unit1 Project to Unit2".
        builder.setMessage(" Do you wish  to transfer Employee " + mEmployee.getName() + " from "+currentProject +" Project to " + newProject);

        builder.setCancelable(true);
        builder.setPositiveButton(
                "Transfer",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        updateEmployeeProject();
                    }
                }).setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
        );


        builder.show();
    }
}
