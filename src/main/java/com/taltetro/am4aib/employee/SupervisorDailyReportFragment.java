/*
 * Shows a supervisor's attendance report for one business unit and one day, with a date header,
 * previous and next arrows, five count tiles and an employee list. onCreateView reads the unit id
 * from preferences, builds the adapter over the shared shift map, starts a one-time fetch of shift
 * names and launches TaskLoadEmployees, which registers a live listener on the employer's
 * Employees node. Each snapshot rebuilds mEmployeeList from active employees of the unit, leaving
 * out the supervisor, then sorts it and refreshes the list and the counts. The arrows reuse that
 * list for the new day, and a tile click filters it by attendance status. onDestroyView and
 * onPostExecute detach the listener.
 */
package com.taltetro.am4aib.employee;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.taltetro.am4aib.adapter.SupDailyReportAdapter;
import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.BusinessUnit;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.pojo.Shift;
import com.taltetro.am4aib.util.DateUtil;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SupervisorDailyReportFragment extends Fragment implements View.OnClickListener {

    /**
     * Static, so every instance of this fragment shares it: loadShiftMap fills it from the local
     * database, and loadShifts then adds names from Firebase keyed by shift uid.
     */
    private static Map<String, String> mShiftMap = new HashMap<>();
    /**
     * Static and shared across instances; each snapshot clears it and refills it as a copy of
     * mEmployeeList.
     */
    private static List<Employee> searchList = new ArrayList<>();
    View layout;
    TextView presentDate;
    ImageView prevDay;
    ImageView nextDay;
    TextView totalEmployees;
    TextView presentEmployees;
    TextView absentEmployees;
    TextView onLeaveEmployees;
    TextView unMarkedEmployees;
    DatabaseReference reference;
    ValueEventListener valueEventListener;
    AppUser mAppUser;
    String buId;
    /**
     * Sorted, active employees of the unit, excluding the supervisor; the counts, the tile filters
     * and the date arrows all start from this list.
     */
    List<Employee> mEmployeeList = new ArrayList<>();
    /**
     * The day being viewed. Its year-month selects the month entry in an employee's attendance
     * map, and its day number builds the day key, such as "D5" for the 5th.
     */
    CalendarDay mCalendarDay;
    Context mContext;
    private RecyclerView mRecycler;
    private SupDailyReportAdapter mAdapter;
    BusinessUnit mBusinessUnit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GAUtil.trackScreen(getActivity(), "SupAttendanceReport");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_sup_daily_report, container, false);
        mAppUser = AMApp.getAppUser();

        mContext = getContext();

        // May be null. The snapshot handler only keeps employees when this is non-empty, so a
        // missing id leaves the report empty.
        buId = AMApp.readFromPreferences(mContext, "buId", null);

        // The first matching unit from the local database is used; mBusinessUnit stays null when
        // none matches.
        List<BusinessUnit> buList = DBUtil.getBuListById(buId);
        if (buList != null && !buList.isEmpty()) {
            mBusinessUnit = buList.get(0);
        }

        buId = AMApp.readFromPreferences(mContext, "buId", null);

        // The report opens on today.
        mCalendarDay = CalendarDay.from(new Date());

        presentDate = layout.findViewById(R.id.presentDate);
        presentDate.setText(DateUtil.getReadableDate(mCalendarDay));

        mRecycler = layout.findViewById(R.id.employeeList);
        mRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        // Local shift names go into the shared map before the adapter is built; loadShifts later
        // adds to the same map and asks the adapter to redraw.
        DBUtil.loadShiftMap(mShiftMap);
        mAdapter = new SupDailyReportAdapter(getContext(), mShiftMap);
        mRecycler.setAdapter(mAdapter);
        // Must come after the adapter is set, because the fetch callback calls
        // mAdapter.notifyDataSetChanged.
        loadShifts();

        prevDay = layout.findViewById(R.id.previousDay);
        nextDay = layout.findViewById(R.id.nextDay);

        totalEmployees = layout.findViewById(R.id.totalEmployees);
        presentEmployees = layout.findViewById(R.id.presentEmployees);
        absentEmployees = layout.findViewById(R.id.absentEmployees);
        onLeaveEmployees = layout.findViewById(R.id.onLeaveEmployees);
        unMarkedEmployees = layout.findViewById(R.id.unMarkedEmployees);

        // Both arrows call updateData, which tells them apart by view id.
        prevDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateData(view);
            }
        });

        nextDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateData(view);
            }
        });

        setupListeners();

        // The task's returned list is always empty; the employees arrive through the listener it
        // registers.
        new TaskLoadEmployees().execute();

        return layout;
    }

    /**
     * The device caches only the supervisor's own shift, so the team's shift names come from the
     * employer's Shifts/<employerId>.
     */
    private void loadShifts() {
        // A single read of every shift under the employer; each child whose value decodes as a
        // Shift maps its uid to its name.
        FirebaseDatabase.getInstance().getReference("Shifts/" + mAppUser.getEmployerId())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for (DataSnapshot child : dataSnapshot.getChildren()) {
                            Shift shift = child.getValue(Shift.class);
                            if (shift != null) {
                                // An entry with the same uid as a locally loaded shift is replaced
                                // by the Firebase name.
                                mShiftMap.put(shift.getUid(), shift.getShiftName());
                            }
                        }
                        // Redraws the rows so they can pick up the names that were just added.
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // On failure the map keeps only the locally loaded names.
                        Log.e("Report", "Error while fetching Data");
                    }
                });
    }

    /**
     * Moves the viewed day by one in either direction. Calendar.add carries across month ends, so
     * pressing next on 31 January gives 1 February. The list is reset to the full mEmployeeList
     * for the new day, which drops any tile filter, and the counts are recomputed. A view that is
     * neither arrow leaves the date unchanged but still refreshes the list and counts.
     */
    public void updateData(View view) {
        Calendar calendar = mCalendarDay.getCalendar();
        if (view.getId() == R.id.previousDay) {
            calendar.add(Calendar.DATE, -1);
        }
        if (view.getId() == R.id.nextDay) {
            calendar.add(Calendar.DATE, 1);
        }

        mCalendarDay = CalendarDay.from(calendar);
        presentDate.setText(DateUtil.getReadableDate(mCalendarDay));
        mAdapter.setEmployeeList(mEmployeeList, mCalendarDay);
        populateCounts();
        mAdapter.notifyDataSetChanged();
    }

    public void setupListeners() {
        LinearLayout totalEmployeesLayout = layout.findViewById(R.id.totalEmployeesLayout);
        LinearLayout presentEmployeesLayout = layout.findViewById(R.id.presentEmployeesLayout);
        LinearLayout absentEmployeesLayout = layout.findViewById(R.id.absentEmployeesLayout);
        LinearLayout onLeaveEmployeesLayout = layout.findViewById(R.id.onLeaveEmployeesLayout);
        LinearLayout notMarkedEmployeesLayout = layout.findViewById(R.id.unmarkedEmployeesLayout);

        totalEmployeesLayout.setOnClickListener(this);
        presentEmployeesLayout.setOnClickListener(this);
        absentEmployeesLayout.setOnClickListener(this);
        onLeaveEmployeesLayout.setOnClickListener(this);
        notMarkedEmployeesLayout.setOnClickListener(this);
    }

    /**
     * Turns a clicked tile into the status codes it stands for: present covers P, HP and WP, and
     * leave covers L and H.
     */
    @Override
    public void onClick(View view) {
        Set<String> filterSet = new HashSet<>();
        if (view.getId() == R.id.totalEmployeesLayout) {
            filterSet.add("ALL");
        } else if (view.getId() == R.id.presentEmployeesLayout) {
            filterSet.add("P");
            filterSet.add("HP");
            filterSet.add("WP");
        } else if (view.getId() == R.id.absentEmployeesLayout) {
            filterSet.add("A");
        } else if (view.getId() == R.id.onLeaveEmployeesLayout) {
            filterSet.add("L");
            filterSet.add("H");
        }

        // The unmarked tile, or any other view, adds no code above, so an empty set becomes "N",
        // which populateAdapter treats as the unmarked filter.
        if (filterSet.isEmpty()) {
            filterSet.add("N");
        }

        populateAdapter(filterSet);
    }

    /**
     * Shows the employees whose status on the viewed day is in filterSet, with three cases. "ALL"
     * shows mEmployeeList itself. "N" shows employees with no attendance map, no entry for the
     * month, no entry for the day, or a recorded status of "N". Any other set shows only employees
     * whose day entry has a status in the set. No case looks at start dates, so the unmarked list
     * can include employees that populateCounts skips.
     */
    public void populateAdapter(Set<String> filterSet) {
        List<Employee> filteredList = new ArrayList<>();

        if (filterSet.contains("ALL")) {
            filteredList = mEmployeeList;
            layout.findViewById(R.id.totalEmployees);
        } else if (filterSet.contains("N")) {
            for (Employee employee : mEmployeeList) {
                if (employee.getAttendance() == null || employee.getAttendance().get(DateUtil.getYearMonth(mCalendarDay)) == null) {
                    filteredList.add(employee);
                } else {
                    HashMap<String, Object> attendanceForMonth = (HashMap) employee.getAttendance().get(DateUtil.getYearMonth(mCalendarDay));
                    // If the month exists but has no entry for the day, the employee counts as
                    // unmarked.
                    if (attendanceForMonth.containsKey("D" + mCalendarDay.getDay())) {
                        HashMap<String, Object> attendanceForDay = (HashMap) attendanceForMonth.get("D" + mCalendarDay.getDay());
                        // In this branch the set holds only "N", so an explicitly recorded "N"
                        // counts as unmarked, just as it does in populateCounts.
                        if (filterSet.contains(attendanceForDay.get("status"))) {
                            filteredList.add(employee);
                        }
                    } else {
                        filteredList.add(employee);
                    }
                }
            }
        } else {
            for (Employee employee : mEmployeeList) {
                if (employee.getAttendance() != null && employee.getAttendance().get(DateUtil.getYearMonth(mCalendarDay)) != null) {
                    HashMap<String, Object> attendanceForMonth = (HashMap) employee.getAttendance().get(DateUtil.getYearMonth(mCalendarDay));
                    // Employees with no entry for the day never match here, so an absent, present
                    // or leave list leaves them out.
                    if (attendanceForMonth != null && attendanceForMonth.get("D" + mCalendarDay.getDay()) != null) {
                        HashMap<String, Object> attendanceForDay = (HashMap) attendanceForMonth.get("D" + mCalendarDay.getDay());
                        if (filterSet.contains((String) attendanceForDay.get("status"))) {
                            filteredList.add(employee);
                        }
                    }
                }
            }
        }

        // Toggles the empty-state message to match the filtered result.
        if (filteredList.isEmpty()) {
            layout.findViewById(R.id.noEmployee).setVisibility(View.VISIBLE);
        } else {
            layout.findViewById(R.id.noEmployee).setVisibility(View.GONE);
        }

        // Replaces the list the adapter shows; the next snapshot or date change resets it to the
        // full list.
        mAdapter.setEmployeeList(filteredList, mCalendarDay);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * "P", "HP" and "WP" count as present, the statuses the present filter lists. Statuses other
     * than these and A, N, L and H add to no tile. Employees who start in the future are skipped,
     * but they stay in the total, so the four tiles need not add up to it.
     */
    public void populateCounts() {
        // The total is the whole list, future starters included.
        totalEmployees.setText(String.valueOf(mEmployeeList.size()));
        int presentCount = 0;
        int absentCount = 0;
        int noStatus = 0;
        int leaveCount = 0;

        for (Employee employee : mEmployeeList) {
            // Compares the start date with the current time, not with the viewed day. An employee
            // who starts tomorrow is skipped even when the report shows a day after that.
            if (employee.getStartDate() != null && employee.getStartDate() > (new Date()).getTime()) {
                // Skip employees whose start date is still in the future
                continue;
            }

            String yearMonth = DateUtil.getYearMonth(mCalendarDay);

            // A missing attendance map, month entry or day entry counts as unmarked.
            if (employee.getAttendance() == null || employee.getAttendance().get(yearMonth) == null || ((HashMap) employee.getAttendance().get(yearMonth)).get("D" + mCalendarDay.getDay()) == null) {
                noStatus++;
                continue;
            }

            HashMap<String, Object> attendanceForDay = (HashMap) ((HashMap) employee.getAttendance().get(yearMonth)).get("D" + mCalendarDay.getDay());
            String status = (String) attendanceForDay.get("status");

            // These StringUtils checks accept null, so a day entry with no status matches none of
            // them and adds to no tile.
            if (StringUtils.equalsAny(status, "P", "HP", "WP")) {
                presentCount++;
            } else if (StringUtils.equals(status, "A")) {
                absentCount++;
            } else if (StringUtils.equals(status, "N")) {
                noStatus++;
            } else if (StringUtils.equals(status, "L") || StringUtils.equals(status, "H")) {
                leaveCount++;
            }
        }

        presentEmployees.setText(String.valueOf(presentCount));
        absentEmployees.setText(String.valueOf(absentCount));
        unMarkedEmployees.setText(String.valueOf(noStatus));
        onLeaveEmployees.setText(String.valueOf(leaveCount));
    }

    @Override
    public void onDestroyView() {
        // Removing the listener stops later database updates from touching this fragment's views
        // after they are destroyed.
        if (reference != null && valueEventListener != null) {
            reference.removeEventListener(valueEventListener);
        }

        super.onDestroyView();
    }

    /**
     * Registers the Firebase listener from doInBackground and returns an empty list; the data
     * reaches the views through the listener callbacks.
     */
    private class TaskLoadEmployees extends AsyncTask<Void, Void, List<Employee>> {

        @Override
        protected List<Employee> doInBackground(Void... voids) {
            // When no user is signed in, nothing is registered and reference stays null, so the
            // null checks in onDestroyView and onPostExecute skip the removal.
            mAppUser = AMApp.getAppUser();
            if (mAppUser == null) {
                return null;
            }

            List<Employee> employeeList = new ArrayList<>();

            String ref = "AppUser/" + mAppUser.getEmployerId() + "/Employees";
            reference = FirebaseDatabase.getInstance().getReference(ref);
            valueEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Each snapshot holds the whole Employees node, so both lists are cleared
                    // first. Without this, every update would add to the last one.
                    mEmployeeList.clear();
                    searchList.clear();
                    if (StringUtils.isNotEmpty(buId)) {
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            Employee employee = snapshot.getValue(Employee.class);
                            if (employee != null) {
                                // The supervisor is excluded by the stored employeeId field, and
                                // this check runs before that field is replaced with the snapshot
                                // key.
                                if (StringUtils.equals(employee.getStatus(), "Active") && StringUtils.equals(employee.getBusinessUnitId(), buId) && !StringUtils.equals(employee.getEmployeeId(), mAppUser.getEmployeeId())) {
                                    employee.setEmployeeId(snapshot.getKey());
                                    // The duplicate check relies on Employee's equals.
                                    if (!mEmployeeList.contains(employee)) {
                                        mEmployeeList.add(employee);
                                    }
                                }
                            }
                        }
                    }

                    // The content panel is shown only once the unit has at least one employee. The
                    // sort uses Employee's natural ordering.
                    if (!mEmployeeList.isEmpty()) {
                        Collections.sort(mEmployeeList);
                        layout.findViewById(R.id.noEmployee).setVisibility(View.GONE);
                        layout.findViewById(R.id.content).setVisibility(View.VISIBLE);
                    }
                    searchList.addAll(mEmployeeList);

                    // Each update shows the full list again, so an active tile filter is dropped
                    // when the data changes.
                    mAdapter.setEmployeeList(mEmployeeList, mCalendarDay);
                    populateCounts();
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("Report", "Error while fetching Data");
                }
            };
            reference.addValueEventListener(valueEventListener);

            return employeeList;
        }

        @Override
        protected void onPostExecute(List<Employee> employeeList) {
            super.onPostExecute(employeeList);
            // The view went before the listener was registered: onDestroyView found none to remove.
            if (getView() == null && reference != null) {
                reference.removeEventListener(valueEventListener);
            }
        }
    }
}
