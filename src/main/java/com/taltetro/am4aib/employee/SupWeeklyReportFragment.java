/*
 * Shows a week-by-week attendance report for the employees of the signed-in user's business unit.
 * onCreateView calls populateWeek to set startDay and endDay to the current Monday-to-Sunday week,
 * builds the adapter with those bounds, and registers a realtime database listener on the
 * employer's Employees node. Each data change filters and sorts mEmployeeList in place and passes
 * it, with the current bounds, to the adapter. The arrow buttons shift both Calendars by seven
 * days and build a new adapter over the same list, so the employees loaded once serve every week
 * shown. populateWeek must run before the adapter is built, because the adapter takes startDay and
 * endDay.
 */
package com.taltetro.am4aib.employee;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.taltetro.am4aib.adapter.SupWeeklyReportAdapter;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.util.DateUtil;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SupWeeklyReportFragment extends Fragment implements OnDateSelectedListener, OnMonthChangedListener {

    /**
     * Root view kept so the listener callback can look up the noEmployee and content views after
     * onCreateView has returned.
     */
    View layout;

    Context mContext;
    AppUser mAppUser;
    CalendarDay mCalendarDay;
    /**
     * Bounds of the week shown; updateData changes these same objects in place, and they are
     * passed to each adapter.
     */
    Calendar startDay, endDay;

    TextView currentWeek;
    ImageView nextWeek, prevWeek;

    private RecyclerView mRecycler;
    private SupWeeklyReportAdapter mAdapter;
    /**
     * Cleared and refilled by the database listener; every adapter built in this fragment receives
     * this same list.
     */
    List<Employee> mEmployeeList = new ArrayList<>();
    private static List<Employee> searchList = new ArrayList<>();

    DatabaseReference mDatabaseReference;
    ValueEventListener mValueEventListener;
    /**
     * Business unit filter read from preferences; when it is null or empty, no employee passes the
     * filter and the empty view is shown.
     */
    String buId;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GAUtil.trackScreen(getActivity(), "Weekly Attendance");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_sup_weekly_report, container,false);
        mAppUser = AMApp.getAppUser();
        mContext= getContext();

        currentWeek = layout.findViewById(R.id.currentWeek);
        populateWeek();
        
        // Setup workers data
        mRecycler = layout.findViewById(R.id.employeeList);
        mRecycler.setLayoutManager(new LinearLayoutManager(getContext()));

        mAdapter = new SupWeeklyReportAdapter(getContext(), mEmployeeList, startDay, endDay);
        mRecycler.setAdapter(mAdapter);

        prevWeek = layout.findViewById(R.id.previousWeek);
        nextWeek = layout.findViewById(R.id.nextWeek);

        // Read before loadEmployees registers the listener, whose callback filters on it.
        buId = AMApp.readFromPreferences(mContext, "buId", null);

        prevWeek.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateData(v);
            }
        });
        nextWeek.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateData(v);
            }
        });

        loadEmployees();

        return layout;
    }

    public void populateWeek() {
        mCalendarDay = CalendarDay.from(new Date());
        startDay = Calendar.getInstance();
        // Moves to the Monday of the Monday-to-Sunday week holding today, whatever day the
        // default locale starts its weeks on, keeping the time of day.
        startDay.setFirstDayOfWeek(Calendar.MONDAY);
        startDay.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        // endDay is computed from its own Calendar: first moved to Monday, then six days on, so a
        // Wednesday gives Monday as startDay and the following Sunday as endDay.
        endDay = Calendar.getInstance();
        endDay.setFirstDayOfWeek(Calendar.MONDAY);
        endDay.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        endDay.add(Calendar.DATE, 6);

        currentWeek.setText(DateUtil.getReadableWeek(startDay, endDay));
    }

    /**
     * Only a matching button id shifts the bounds, each by seven days, so a Monday-to-Sunday week
     * moves back to the previous Monday-to-Sunday. Any other id leaves the dates unchanged but
     * still relabels the week and rebuilds the adapter.
     */
    public void updateData(View view) {
        if (view.getId() == R.id.previousWeek) {
            startDay.add(Calendar.DATE, -7);
            endDay.add(Calendar.DATE, -7);
        }
        if (view.getId() == R.id.nextWeek) {
            startDay.add(Calendar.DATE, 7);
            endDay.add(Calendar.DATE, 7);
        }
        currentWeek.setText(DateUtil.getReadableWeek(startDay, endDay));

        // Setup workers data
        mAdapter = new SupWeeklyReportAdapter(getContext(), mEmployeeList, startDay, endDay);
        mRecycler.setAdapter(mAdapter);
    }

    @Override
    public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {

    }

    @Override
    public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
        int month = date.getMonth();

        String monthYear = DateUtil.getYearMonth(date);

    }

    private void loadEmployees() {
        // Path built as AppUser/<employerId>/Employees.
        String ref = "AppUser/" + mAppUser.getEmployerId() + "/Employees";
        mDatabaseReference = FirebaseDatabase.getInstance().getReference(ref);

        mValueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Clearing first makes each callback replace the whole list instead of appending
                // duplicates.
                mEmployeeList.clear();
                searchList.clear();
                for (DataSnapshot postSnapShot : dataSnapshot.getChildren()) {
                    Employee employee = postSnapShot.getValue(Employee.class);
                    // An employee is kept only when buId, the employee's name and a matching
                    // business unit are all present, and its stored employee id differs from the
                    // signed-in user's. This leaves the user out of their own report.
                    if (StringUtils.isNotEmpty(buId)) {
                        if(StringUtils.isNotEmpty(employee.getName()) && StringUtils.equals(employee.getBusinessUnitId(), buId) && !StringUtils.equals(employee.getEmployeeId(), mAppUser.getEmployeeId())) {
                            // The id is replaced by the node key only after the comparison above,
                            // which used the id stored in the value.
                            employee.setEmployeeId(postSnapShot.getKey());
                            mEmployeeList.add(employee);
                        }
                    }
                }
                if (mEmployeeList.isEmpty()) {
                    layout.findViewById(R.id.noEmployee).setVisibility(View.VISIBLE);
                    layout.findViewById(R.id.content).setVisibility(View.GONE);
                } else {
                    // Sorted by Employee's natural ordering, and only when the list is non-empty.
                    Collections.sort(mEmployeeList);
                    layout.findViewById(R.id.noEmployee).setVisibility(View.GONE);
                    layout.findViewById(R.id.content).setVisibility(View.VISIBLE);
                }

                searchList.addAll(mEmployeeList);
                // The current week bounds go with the list, so a change arriving after navigation
                // keeps the week being shown.
                mAdapter.setEmployeeList(mEmployeeList, startDay, endDay);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Report", "Error while fetching Data");
            }
        };
        // Stays registered and fires on each change until removed in onDestroyView.
        mDatabaseReference.addValueEventListener(mValueEventListener);
    }

    @Override
    public void onDestroyView() {
        // Both fields are set only in loadEmployees, so this guards against removing a listener
        // that was never registered.
        if (mDatabaseReference != null && mValueEventListener != null) {
            mDatabaseReference.removeEventListener(mValueEventListener);
        }
        super.onDestroyView();
    }
}
