/*
 * Shows the signed-in employer's business units and opens the dialog that adds one. onCreateView
 * builds the list and starts two separate one-time reads. loadBUnits fills the adapter from
 * BusinessUnits/<uid> and refreshes the local copy. loadEmployees fills mEmployeeList with the
 * active employees of AppUser/<uid>/Employees. The add button hands that same list and this
 * fragment to AddBUDialogFragment, so the dialog gets whatever the employee read has added by the
 * time of the click.
 */
package com.taltetro.am4aib;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.dialog.AddBUDialogFragment;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.BusinessUnit;
import com.taltetro.am4aib.pojo.Employee;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Lists the employer's business units (BusinessUnits/<uid>) and adds one with AddBUDialogFragment,
 * which tags some of the active employees to it.
 */
public class BusinessUnitFragment extends Fragment {
    private static final String TAG = "BusinessUnits";
    private View layout;
    private AppUser mAppUser;
    private ArrayAdapter<String> mAdapter;
    /**
     * Created here and never replaced, only cleared and refilled, so the reference handed to the
     * dialog stays the one loadEmployees fills.
     */
    private List<Employee> mEmployeeList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_business_units, container, false);
        // This user's uid keys both database paths read below.
        mAppUser = AMApp.getAppUser();
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        ((ListView) layout.findViewById(R.id.buList)).setAdapter(mAdapter);
        layout.findViewById(R.id.addBUFAB).setOnClickListener(v -> {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // Until the read started by loadEmployees returns, the list passed here is still
            // empty.
            AddBUDialogFragment.newInstance(mEmployeeList, this).show(ft, "dialog");
        });
        GAUtil.trackScreen(getActivity(), TAG);
        loadBUnits();
        loadEmployees();
        return layout;
    }

    /**
     * Reads the units once, refreshes the local cache and shows them sorted.
     */
    public void loadBUnits() {
        FirebaseDatabase.getInstance().getReference("BusinessUnits/" + mAppUser.getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        List<BusinessUnit> buList = new ArrayList<>();
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            BusinessUnit bu = snapshot.getValue(BusinessUnit.class);
                            if (bu != null) {
                                buList.add(bu);
                            }
                        }
                        // The local copy is saved in the order the children arrived, before the
                        // sort below.
                        DBUtil.saveBUList(buList);
                        // Sorted by BusinessUnit's own ordering; children whose value did not map
                        // to a BusinessUnit were already left out above.
                        Collections.sort(buList);
                        // Clearing first means a repeated call replaces the rows instead of adding
                        // to them.
                        mAdapter.clear();
                        for (BusinessUnit bu : buList) {
                            // Each row has three lines. For example, a unit named North with an
                            // empty address and an employee count of 3 shows North, NA and
                            // Employees : 3.
                            mAdapter.add(bu.getBuName() + "\n" + (StringUtils.isNotEmpty(bu.getAddress()) ? bu.getAddress() : "NA")
                                    + "\nEmployees : " + bu.getEmpCount());
                        }
                        // The empty-state view is shown only when no unit was read.
                        layout.findViewById(R.id.noRecordFound).setVisibility(buList.isEmpty() ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e(TAG, "Error while fetching Data");
                    }
                });
    }

    /**
     * The active employees, offered for tagging in the add dialog.
     */
    private void loadEmployees() {
        FirebaseDatabase.getInstance().getReference("AppUser/" + mAppUser.getUid() + "/Employees")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Cleared first so that a repeated read does not duplicate entries.
                        mEmployeeList.clear();
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            Employee employee = snapshot.getValue(Employee.class);
                            // Only a status exactly equal to Active passes; a null status, or
                            // another case such as active, is skipped.
                            if (employee != null && StringUtils.equals(employee.getStatus(), "Active")) {
                                // The child's key is copied in as the employee id.
                                employee.setEmployeeId(snapshot.getKey());
                                mEmployeeList.add(employee);
                            }
                        }
                        // Sorted by Employee's own ordering, so the dialog offers the employees in
                        // that order.
                        Collections.sort(mEmployeeList);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e(TAG, "Error while fetching Data");
                    }
                });
    }
}
