/*
 * Shows the weekly attendance of every named, non-removed employee of the user for one
 * Monday-to-Sunday week. onCreateView computes the current week into startDay and endDay and hands
 * them, with the shared mEmployeeList, to SupWeeklyReportAdapter. It then attaches a live listener
 * on the user's Employees node. Each change rebuilds the list in place and passes it again with
 * the week to the adapter. The week buttons shift both calendars by seven days and do the same,
 * and onDetach removes the listener.
 */
package com.taltetro.am4aib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.adapter.SupWeeklyReportAdapter;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Weekly attendance of all the user's employees for one Monday-to-Sunday week, with buttons to
 * step a week back or forward. The supervisor's version (SupWeeklyReportFragment) shows only the
 * supervisor's business unit; the week grid rows are the same.
 */
public class WeeklyReportFragment extends Fragment {

    View layout;
    Context mContext;
    AppUser mAppUser;
    /**
     * Mutated in place by updateData; the adapter is handed these same Calendar objects.
     */
    Calendar startDay, endDay;
    TextView currentWeek;

    private SupWeeklyReportAdapter mAdapter;
    /**
     * This one list instance is cleared and refilled on every snapshot and given to the adapter.
     */
    List<Employee> mEmployeeList = new ArrayList<>();

    DatabaseReference mDatabaseReference;
    ValueEventListener mValueEventListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GAUtil.trackScreen(getActivity(), "WeeklyAttendance");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_weekly_report, container, false);
        mAppUser = AMApp.getAppUser();
        mContext = getContext();

        currentWeek = layout.findViewById(R.id.currentWeek);
        // The adapter is handed startDay and endDay, so the week is set up first.
        populateWeek();

        RecyclerView recycler = layout.findViewById(R.id.employeeList);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new SupWeeklyReportAdapter(getContext(), mEmployeeList, startDay, endDay);
        recycler.setAdapter(mAdapter);

        layout.findViewById(R.id.previousWeek).setOnClickListener(this::updateData);
        layout.findViewById(R.id.nextWeek).setOnClickListener(this::updateData);

        loadEmployees();
        return layout;
    }

    /**
     * The current week, Monday to Sunday.
     */
    public void populateWeek() {
        startDay = Calendar.getInstance();
        startDay.setFirstDayOfWeek(Calendar.MONDAY);
        // The first day of the week is set before the day is moved, so Sunday belongs to the week
        // that began the previous Monday. On a Sunday this steps back six days instead of forward
        // one.
        startDay.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        // Cloned so that moving endDay leaves startDay alone.
        endDay = (Calendar) startDay.clone();
        // Monday plus six days is Sunday, keeping the current time of day.
        endDay.add(Calendar.DATE, 6);
        currentWeek.setText(DateUtil.getReadableWeek(startDay, endDay));
    }

    public void updateData(View view) {
        // Any view other than previousWeek moves the week forward.
        int days = (view.getId() == R.id.previousWeek) ? -7 : 7;
        // Both ends move by the same amount, so the span stays seven days.
        startDay.add(Calendar.DATE, days);
        endDay.add(Calendar.DATE, days);
        currentWeek.setText(DateUtil.getReadableWeek(startDay, endDay));
        mAdapter.setEmployeeList(mEmployeeList, startDay, endDay);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Live list of the employees, skipping removed ones and those without a name.
     */
    private void loadEmployees() {
        mDatabaseReference = FirebaseDatabase.getInstance().getReference("AppUser/" + mAppUser.getUid() + "/Employees");
        mValueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Cleared first so that deleted employees drop out of the list.
                mEmployeeList.clear();
                for (DataSnapshot dataSS : dataSnapshot.getChildren()) {
                    Employee employee = dataSS.getValue(Employee.class);
                    if (employee != null && !StringUtils.equals(employee.getStatus(), "Removed") && StringUtils.isNotEmpty(employee.getName())) {
                        // The node key is not part of the stored value, so it is copied from the
                        // snapshot.
                        employee.setEmployeeId(dataSS.getKey());
                        mEmployeeList.add(employee);
                    }
                }
                if (mEmployeeList.isEmpty()) {
                    layout.findViewById(R.id.noEmployee).setVisibility(View.VISIBLE);
                    layout.findViewById(R.id.content).setVisibility(View.GONE);
                    layout.findViewById(R.id.addEmployeeLayout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(mContext, AddEmployeeActivity.class));
                        }
                    });
                } else {
                    // Sorted by Employee's natural ordering before display.
                    Collections.sort(mEmployeeList);
                    layout.findViewById(R.id.noEmployee).setVisibility(View.GONE);
                    layout.findViewById(R.id.content).setVisibility(View.VISIBLE);
                }
                // Runs in both branches, so an empty list also empties the grid.
                mAdapter.setEmployeeList(mEmployeeList, startDay, endDay);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Report", "Error while fetching Data");
            }
        };
        mDatabaseReference.addValueEventListener(mValueEventListener);
    }

    @Override
    public void onDetach() {
        // Guards the case where onCreateView never ran and no listener was attached.
        if (mDatabaseReference != null && mValueEventListener != null) {
            mDatabaseReference.removeEventListener(mValueEventListener);
        }
        super.onDetach();
    }
}
