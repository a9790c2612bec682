/*
 * Lists the employees of the business unit whose ID is saved in preferences under "buId", leaving
 * out the signed-in user's own record. onCreateView hands the adapter the static employee list,
 * looks up the business unit in the local database, and starts TaskGetEmployees. That task
 * registers a one-time read of all of the employer's employees. The read callback filters and
 * sorts the list in place, switches the empty-state view, and notifies the adapter.
 */
package com.taltetro.am4aib.employee;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.adapter.SupMonthlyReportEmpListAdapter;
import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.BusinessUnit;
import com.taltetro.am4aib.pojo.Employee;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SupMonthlyReportEmpListFragment extends Fragment {
     /**
      * Static, so every instance of this fragment shares one list; the adapter is given this list,
      * and the read callback clears and refills it before calling notifyDataSetChanged.
      */
     private static List<Employee> mEmployeeList = new ArrayList<>();

    private static final String TAG = "MonthRepEmpList";
    private String buId;
    Context mContext;
    BusinessUnit mBusinessUnit;
    View layout;
    private AppUser mAppUser;
    private SupMonthlyReportEmpListAdapter mAdapter;
    private RecyclerView mRecycler;

    public static SupMonthlyReportEmpListFragment getInstance() {
        return new SupMonthlyReportEmpListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        layout = inflater.inflate(R.layout.fragment_sup_emplist_mon_att_report, container, false);
        mAppUser = AMApp.getAppUser();
        mContext = getContext();
        mRecycler = layout.findViewById(R.id.listServants);
        mRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new SupMonthlyReportEmpListAdapter(getActivity());
        mRecycler.setAdapter(mAdapter);

        mContext = getContext();
        mAdapter.setEmployeeList(mEmployeeList);
        // With no saved "buId" the value is null and the read callback's filter then rejects every
        // employee, so the empty-state view is shown.
        buId = AMApp.readFromPreferences(mContext, "buId", null);
        List<BusinessUnit> buList = DBUtil.getBuListById(buId);
        if (buList != null && !buList.isEmpty()) {
            // Keeps the first business unit with that ID; mBusinessUnit stays null when none is
            // found.
            mBusinessUnit = buList.get(0);
        }
        new TaskGetEmployees().execute();
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    public class TaskGetEmployees extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Falls back to fetching the app user again when it was not available in onCreateView;
            // with none, no read is started and the list keeps its previous contents.
            if(mAppUser == null) {
                mAppUser = AMApp.getAppUser();
            }
            if(mAppUser == null) {
                return null;
            }
            String path = "AppUser/" + mAppUser.getEmployerId() + "/Employees";
            DatabaseReference viewRef = FirebaseDatabase.getInstance().getReference(path);
            // Attach a listener to read the data at the employees reference
            viewRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Employee employee;
                    mEmployeeList.clear();
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        employee = child.getValue(Employee.class);
                        // An employee is kept only when a business unit is selected, the record
                        // has a non-empty name and it belongs to that unit.
                        if(StringUtils.isNotEmpty(buId) && StringUtils.isNotEmpty(employee.getName())) {
                            if(StringUtils.equals(buId, employee.getBusinessUnitId())) {
                                // The self-check compares the employeeId stored inside the record,
                                // before it is overwritten with the node key on the next line.
                                if(!StringUtils.equals(employee.getEmployeeId(), mAppUser.getEmployeeId())) {
                                    employee.setEmployeeId(child.getKey());
                                    mEmployeeList.add(employee);
                                }
                            }
                        }
                    }
                    if (mEmployeeList.isEmpty()) {
                        layout.findViewById(R.id.noRecordFound).setVisibility(View.VISIBLE);
                    } else {
                        // Uses Employee's natural ordering, so Employee must be Comparable for
                        // this sort to work.
                        Collections.sort(mEmployeeList);
                        layout.findViewById(R.id.noRecordFound).setVisibility(View.GONE);
                    }
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled or failed read is only logged; the list and the empty-state view
                    // keep their previous state.
                    Log.e(TAG, "Error while fetching Data");
                }
            });
            return null;
        }
    }
}
