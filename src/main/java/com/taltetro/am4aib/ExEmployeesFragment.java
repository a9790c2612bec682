/*
 * Lists an employer's former employees, read once from ExEmployees/<uid> in Firebase, and lets the
 * user filter them by search text and business unit, then reactivate or delete one. onCreateView
 * passes mEmployeeList to the adapter, then starts the load, the refresh button and the spinner.
 * The load refills mEmployeeList and searchList and only then attaches the search watcher. Search
 * text changes and spinner selections both send the lowercased text, the selected mBusinessUnit
 * and searchList to the adapter's filter. Activation writes the record back under
 * AppUser/<employer>/Employees and moves the object into the host activity's active-employees
 * fragment; deletion clears the ExEmployees, ExProfile and EmployeeAccess nodes.
 */
package com.taltetro.am4aib;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.adapter.BuSpinnerAdapter;
import com.taltetro.am4aib.adapter.ExEmployeeAdapter;
import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.dialog.AttendanceReportDialogFragment;
import com.taltetro.am4aib.dialog.BulkTimesheetDialogFragment;
import com.taltetro.am4aib.dialog.ViewImageDialog;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.BusinessUnit;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.util.LoadingProcessDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Registers itself as the business-unit spinner's listener in setupSpinner, so spinner selection
 * callbacks arrive in onItemSelected.
 */
public class ExEmployeesFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    private static final String TAG = "ExEmployeeList";

    /**
     * The adapter receives this same list reference in onCreateView, so loads clear and refill it
     * in place rather than replacing it.
     */
    public List<Employee> mEmployeeList = new ArrayList<>();
    /**
     * The unfiltered list handed to the adapter's filter; it is kept in step with mEmployeeList on
     * load, activation and deletion.
     */
    public List<Employee> searchList = new ArrayList<>();
    public ExEmployeeAdapter mAdapter;
    View layout, noRecordFound;
    private EditText employeeSearch;
    private AppUser mAppUser;
    /**
     * Null means no business-unit filter. It is set from the spinner and is also passed to the
     * attendance report dialog.
     */
    private BusinessUnit mBusinessUnit;
    /**
     * Sorted business units with the placeholder inserted at index 0, so spinner positions index
     * this list directly.
     */
    List<BusinessUnit> buList;
    Context mContext;


    public static ExEmployeesFragment getInstance() {
        return new ExEmployeesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        layout = inflater.inflate(R.layout.fragment_ex_employees, container, false);
        this.mAppUser = AMApp.getAppUser();
        DBUtil.getUserSubscription();
        RecyclerView recyclerView = layout.findViewById(R.id.employeeList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new ExEmployeeAdapter(getContext(), this);
        recyclerView.setAdapter(mAdapter);
        mContext = getContext();
        mAdapter.setEmployeeList(mEmployeeList);
        employeeSearch = layout.findViewById(R.id.employeeSearchView);
        noRecordFound = layout.findViewById(R.id.noRecordFound);
        // The read is asynchronous, so the list starts empty and the search watcher is attached
        // only once data arrives.
        loadExEmployees();
        setupFab();
        setupSpinner();
        GAUtil.trackScreen(getActivity(), TAG);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
    }

    /**
     * Each call adds one more watcher to the field, and loadExEmployees calls this after every
     * non-empty load.
     */
    public void setupSearch() {
        employeeSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the field rather than the Editable argument and lowercases it with the
                // device locale, in the same way as onItemSelected.
                String text = employeeSearch.getText().toString().toLowerCase(Locale.getDefault());
                mAdapter.filter(text, mBusinessUnit, searchList, noRecordFound);
            }
        });
    }

    /**
     * Only the Confirm button proceeds. Cancelling or dismissing leaves the employee untouched.
     * Any exception while building or showing the dialog is caught, and then no dialog appears.
     */
    public void confirmActivate(Employee employee) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Activate Employee");
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage("Continue to activate Employee");
            builder.setCancelable(true);
            builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    activateEmployee(employee);
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Marks the employee Active on the object, restores a linked app user's profile from ExProfile
     * to Profile, and then rewrites the employee under AppUser/<employer>/Employees/<id>.
     */
    private void activateEmployee(final Employee employee) {
        final LoadingProcessDialog dialog = new LoadingProcessDialog(getContext());
        dialog.showProgressDialog();

        employee.setStatus("Active");
        employee.setAccessStatus("Active");

        // Only employees linked to an app account have an ExProfile node to move back.
        if (StringUtils.isNotEmpty(employee.getAppUserId())) {
            final DatabaseReference dfrExUser = FirebaseDatabase.getInstance().getReference("ExProfile/" + employee.getAppUserId());
            dfrExUser.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    AppUser appUser = dataSnapshot.getValue(AppUser.class);
                    if(appUser != null) {
                        appUser.setAccessStatus("Active");
                        appUser.setStatus("Active");
                        DatabaseReference dfr = FirebaseDatabase.getInstance().getReference("Profile/" + employee.getAppUserId());
                        // ExProfile is cleared only when a stored profile was found and written
                        // back; with no snapshot value, neither profile node is touched.
                        dfr.setValue(appUser, (e, r) -> {
                            if (e == null) dfrExUser.setValue(null);
                        });
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

        }


        // Attendance is written separately after the employee record itself is saved
        Map attendanceMap = employee.getAttendance();
        // Nulling attendance before setValue keeps it out of the main write. The callback puts it
        // back on the object whether or not the write failed.
        employee.setAttendance(null);
        DatabaseReference dfr = FirebaseDatabase.getInstance().getReference("AppUser/" + employee.getEmployerId() + "/Employees/" + employee.getEmployeeId());
        // The callback runs on completion; on an error the ExEmployees entry is kept.
        dfr.setValue(employee, (error, ref) -> {
            employee.setAttendance((HashMap) attendanceMap);
            if (error != null) {
                dialog.dismissLoadingProcessDialog();
                L.T(getContext(), "Something went wrong. Please try later");
                return;
            }
            // Attendance goes to its own child path only after the main write succeeds. Setting a
            // null map here would remove that child.
            FirebaseDatabase.getInstance().getReference("AppUser/" + employee.getEmployerId() + "/Employees/" + employee.getEmployeeId() + "/Attendance").setValue(attendanceMap);
            // Neither this removal nor the attendance write is awaited before the success toast is
            // shown.
            FirebaseDatabase.getInstance().getReference("ExEmployees/" + employee.getEmployerId() + "/" + employee.getEmployeeId()).setValue(null);
            dialog.dismissLoadingProcessDialog();
            L.T(getContext(), "Employee Activated Successfully.");
        });


        // The local lists change at once, without waiting for the save callback, so the row leaves
        // this screen immediately.
        mEmployeeList.remove(employee);
        searchList.remove(employee);
        mAdapter.notifyDataSetChanged();

        // The casts require the host to be MyEmployeesActivity with mActiveEmployeesFragment set.
        // The same Employee object is then added to that fragment's lists and its adapter is
        // refreshed.
        if (getActivity() != null) {
            ((MyEmployeesActivity) getActivity()).mActiveEmployeesFragment.searchList.add(employee);
            ((MyEmployeesActivity) getActivity()).mActiveEmployeesFragment.mEmployeeList.add(employee);
            ((MyEmployeesActivity) getActivity()).mActiveEmployeesFragment.mAdapter.notifyDataSetChanged();
        }



    }


    /**
     * As with activation, only Continue deletes, and any exception raised while showing the dialog
     * is caught.
     */
    public void confirmDelete(Employee employee) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Delete Employee");
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage("Confirm delete Employee");
            builder.setCancelable(true);
            builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    deleteEmployee(employee);
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Issues the node removals and the local profile removal without awaiting any write result,
     * then dismisses the progress dialog and shows the toast straight away.
     */
    private void deleteEmployee(final Employee employee) {
        final LoadingProcessDialog dialog = new LoadingProcessDialog(getContext());
        dialog.showProgressDialog();

        if (StringUtils.isNotEmpty(employee.getAppUserId())) {
            DatabaseReference dfr = FirebaseDatabase.getInstance().getReference("ExProfile/" + employee.getAppUserId());
            dfr.setValue(null);
        }

        DatabaseReference dfrDeleteEmployee = FirebaseDatabase.getInstance().getReference("ExEmployees/" + employee.getEmployerId() + "/" + employee.getEmployeeId());
        dfrDeleteEmployee.setValue(null);

        // EmployeeAccess is keyed by access code, so it is cleared only when the employee has one.
        if (StringUtils.isNotEmpty(employee.getAccessCode())) {
            DatabaseReference dfrEmpAccess = FirebaseDatabase.getInstance().getReference("EmployeeAccess/" + employee.getAccessCode());
            dfrEmpAccess.setValue(null);
        }
        DBUtil.removeEmployeeProfileById(employee.getEmployeeId());
        dialog.dismissLoadingProcessDialog();
        L.T(getContext(), "Employee Deleted Successfully.");
        mEmployeeList.remove(employee);
        searchList.remove(employee);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Reads ExEmployees/<current user uid> a single time. The refresh button calls this method
     * again to reload.
     */
    private void loadExEmployees() {
        DatabaseReference dfr = FirebaseDatabase.getInstance().getReference("ExEmployees/" + mAppUser.getUid());
        dfr.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Both lists are cleared before the refill so that a refresh does not duplicate
                // rows.
                mEmployeeList.clear();
                searchList.clear();
                for (DataSnapshot values : snapshot.getChildren()) {
                    Employee employee = values.getValue(Employee.class);
                    // The child key is the employee id. It is copied into the object because
                    // activation and deletion build their paths from getEmployeeId.
                    employee.setEmployeeId(values.getKey());
                    mEmployeeList.add(employee);
                }

                if (mEmployeeList.isEmpty()) {
                    noRecordFound.setVisibility(View.VISIBLE);
                } else {
                    // Sorts by Employee's natural ordering. searchList then receives the sorted
                    // contents, so filtering starts from the same order.
                    Collections.sort(mEmployeeList);
                    noRecordFound.setVisibility(View.GONE);
                    searchList.addAll(mEmployeeList);
                    setupSearch();
                }

                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e(TAG, "Error while fetching Data");
            }
        });
    }


    /**
     * Replaces any fragment already tagged "dialog" before showing the image. Adding the
     * transaction to the back stack lets Back pop it.
     */
    public void showImageDialog(Employee mEmployee, FragmentActivity activity) {
        FragmentManager fManager = activity.getSupportFragmentManager();
        FragmentTransaction ft = fManager.beginTransaction();
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DialogFragment dialogFragment = ViewImageDialog.newInstance(mEmployee);
        dialogFragment.show(ft, "dialog");
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the placeholder entry, meaning no business unit filter
        if (position == 0) {
            mBusinessUnit = null;
        } else {
            // Because the placeholder sits at index 0 of buList, a position maps straight to a
            // buList index; for example, position 2 picks the second real unit.
            mBusinessUnit = buList.get(position);
        }

        // Reapplies the current search text, so the text filter and the unit filter always act
        // together.
        String text = employeeSearch.getText().toString().toLowerCase(Locale.getDefault());
        mAdapter.filter(text, mBusinessUnit, searchList, noRecordFound);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * The spinner gets an adapter only when DBUtil returns a non-empty list and a context exists.
     * buList is sorted before the placeholder is inserted, so the placeholder stays first.
     */
    private void setupSpinner() {
        Spinner spin = layout.findViewById(R.id.buSpinner);
        spin.setOnItemSelectedListener(this);
        // This placeholder is not a real unit; selecting it sets the filter to null.
        BusinessUnit dummy = new BusinessUnit("001", "Select BUnit");
        buList = DBUtil.getBuList();
        if (buList != null && !buList.isEmpty() && mContext != null) {
            Collections.sort(buList);
            buList.add(0, dummy);
            BuSpinnerAdapter adapter = new BuSpinnerAdapter(mContext, buList);
            spin.setAdapter(adapter);
        }
    }

    public void setupFab() {
        FloatingActionButton fab = layout.findViewById(R.id.refreshFAB);
        fab.setOnClickListener(view -> {
            // A refresh reruns the full read, which clears and refills both lists.
            loadExEmployees();
        });
    }


    /**
     * Wraps the single employee in a list because the report dialog takes a list, and passes along
     * the current business-unit filter.
     */
    public void showAttendanceDownloadDialog(Employee employee) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ArrayList<Employee> eList = new ArrayList<>();
        eList.add(employee);
        DialogFragment dialogFragment = AttendanceReportDialogFragment.getInstance(eList, mBusinessUnit);
        dialogFragment.show(ft, "dialog");
    }

    /**
     * Uses the same one-item list approach for the bulk timesheet dialog, without any unit filter.
     */
    public void showTimeSheetDownloadDialog(Employee employee) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ArrayList<Employee> eList = new ArrayList<>();
        eList.add(employee);
        DialogFragment dialogFragment = BulkTimesheetDialogFragment.newInstance(eList);
        dialogFragment.show(ft, "dialog");
    }
}
