/*
 * Shows one day's attendance for the signed-in user's employees, with tiles that count and filter
 * by status, a business-unit spinner, and Excel download and share. A Firebase value listener on
 * AppUser/<uid>/Employees refills mEmployeeList and the static searchList, hands the list to
 * DailyReportAdapter and recomputes the counts; the first delivery also builds the spinner. The
 * date arrows move mCalendarDay and redraw from the full list, the tiles narrow the adapter to
 * chosen status codes, and the spinner narrows it by business unit through the adapter's filter.
 * Each day's status is read from attendance month maps keyed by DateUtil.getYearMonth, then "D"
 * plus the day number, then "status".
 */
package com.taltetro.am4aib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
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
import com.taltetro.am4aib.adapter.DailyReportAdapter;
import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.dialog.ViewAttSelfieDialog;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.BusinessUnit;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.util.DateUtil;
import com.taltetro.am4aib.util.DownloadFileUtill;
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

/**
 * Acts as its own click listener for the count tiles and export buttons, and as the spinner's
 * selection listener.
 */
public class DailyReportFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private TextView presentDate;

    private ImageView prevDay, nextDay;

    /**
     * Date shown on screen; it starts at today and only updateData moves it.
     */
    CalendarDay mCalendarDay;

    View layout;

    TextView totalEmployees, presentEmployees, absentEmployees, onLeaveEmployees, unMarkedEmployees;

    /**
     * Static, so every instance of this fragment shares it; it is refilled on each employee
     * delivery and is the source list the business-unit filter works from.
     */
    private static List<Employee> searchList = new ArrayList<>();

    Context mContext;
    private DailyReportAdapter mAdapter;
    private RecyclerView mRecycler;

    AppUser mAppUser;
    DatabaseReference mDatabaseReference;
    ValueEventListener mValueEventListener;

    /**
     * After setup, index 0 holds the placeholder unit, so spinner positions match list indexes
     * directly.
     */
    List<BusinessUnit> buList;
    BusinessUnit mBusinessUnit;
    boolean isSpinnerSetup;

    /**
     * Every loaded employee except those marked "Removed" or with no name, in sorted order;
     * counts, date changes and exports all use this full list.
     */
    List<Employee> mEmployeeList = new ArrayList<>();

    /**
     * Static and filled by DBUtil.loadShiftMap; the same map object is passed to each new adapter.
     */
    private static Map<String, String> mShiftMap = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GAUtil.trackScreen(getActivity(),"DailyAttendance");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        layout = inflater.inflate(R.layout.fragment_daily_report, container, false);

        mAppUser = AMApp.getAppUser();

        mContext = getContext();

        mCalendarDay = CalendarDay.from(new Date());

        presentDate = layout.findViewById(R.id.presentDate);
        presentDate.setText(DateUtil.getReadableDate(mCalendarDay));

        mRecycler = layout.findViewById(R.id.employeeList);
        mRecycler.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter must exist before loadEmployees, which calls notifyDataSetChanged on it
        // straight away.
        mAdapter = new DailyReportAdapter(getContext(),mShiftMap);
        mRecycler.setAdapter(mAdapter);

        prevDay = layout.findViewById(R.id.previousDay);
        nextDay = layout.findViewById(R.id.nextDay);

        totalEmployees = layout.findViewById(R.id.totalEmployees);
        presentEmployees = layout.findViewById(R.id.presentEmployees);
        absentEmployees = layout.findViewById(R.id.absentEmployees);
        onLeaveEmployees = layout.findViewById(R.id.onLeaveEmployees);
        unMarkedEmployees = layout.findViewById(R.id.unMarkedEmployees);

        // Both arrows go to updateData, which tells them apart by view id.
        prevDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateData(v);
            }
        });
        nextDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateData(v);
            }
        });

        // Runs after every view field is assigned, because the Firebase callback writes to those
        // views.
        setupListeners();
        loadEmployees();
        return layout;
    }

    /**
     * Moves the shown date by one day for the arrow that was tapped and redraws from the full
     * list, so any status filter picked earlier is dropped.
     */
    public void updateData(View view){
        layout.findViewById(R.id.noRecordFound).setVisibility(View.GONE);

        Calendar calendar = mCalendarDay.getCalendar();
        // Calendar.add carries over month and year, e.g. one day back from 1 March gives the last
        // day of February.
        if(view.getId() == R.id.previousDay){
            calendar.add(Calendar.DATE,-1);
        }
        if(view.getId() == R.id.nextDay){
            calendar.add(Calendar.DATE,1);
        }
        mCalendarDay = CalendarDay.from(calendar);
        presentDate.setText(DateUtil.getReadableDate(mCalendarDay));

        // Resets the adapter to the full employee list, not the filtered one.
        mAdapter.setEmployeeList(mEmployeeList, mCalendarDay);
        populateCounts();
        mAdapter.notifyDataSetChanged();
    }

    public void setupListeners(){
        LinearLayout totalLayout = layout.findViewById(R.id.totalEmployeesLayout);
        LinearLayout presentLayout = layout.findViewById(R.id.presentEmployeesLayout);
        LinearLayout absentLayout = layout.findViewById(R.id.absentEmployeesLayout);
        LinearLayout onLeaveLayout = layout.findViewById(R.id.onLeaveEmployeesLayout);
        LinearLayout unmarkedLayout = layout.findViewById(R.id.unmarkedEmployeesLayout);

        FloatingActionButton downloadButton = layout.findViewById(R.id.downloadReport);
        FloatingActionButton shareButton = layout.findViewById(R.id.shareReport);

        totalLayout.setOnClickListener(this);
        presentLayout.setOnClickListener(this);
        absentLayout.setOnClickListener(this);
        onLeaveLayout.setOnClickListener(this);
        unmarkedLayout.setOnClickListener(this);

        downloadButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Both exports take the full mEmployeeList for the shown date and the chosen business
        // unit, which is null while the placeholder is selected.
        if(view.getId()==R.id.downloadReport){
            GAUtil.trackEvent(getActivity(),"Download Daily Report");
            String fileName = "AttendanceReport" + DateUtil.getReadableDateForFile(mCalendarDay.getDate()) + ".xls";
            DownloadFileUtill.downloadExcelFileOneDay(getContext(), mEmployeeList, fileName, mCalendarDay.getDate(), mBusinessUnit);
        } else if(view.getId()==R.id.shareReport){
            GAUtil.trackEvent(getActivity(),"Download Daily Report");
            String fileName = "AttendanceReport" + DateUtil.getReadableDateForFile(mCalendarDay.getDate()) + ".xls";
            DownloadFileUtill.shareExcelFileOneDay(getContext(), mEmployeeList, fileName, mCalendarDay.getDate(), mBusinessUnit);
        } else {
            // Maps a tile to status codes: present is P, HP or WP, absent is A, on leave is L or
            // H.
            Set<String> statusTypes = new HashSet<>();
            if (view.getId() == R.id.totalEmployeesLayout){
                statusTypes.add("ALL");
            } else if (view.getId() == R.id.presentEmployeesLayout) {
                statusTypes.add("P");
                statusTypes.add("HP");
                statusTypes.add("WP");
            } else if (view.getId() == R.id.absentEmployeesLayout) {
                statusTypes.add("A");
            } else if (view.getId() == R.id.onLeaveEmployeesLayout){
                statusTypes.add("L");
                statusTypes.add("H");
            }

            // The unmarked tile matches no branch above, so it arrives here empty and is given
            // "N".
            if(statusTypes.isEmpty()){
                statusTypes.add("N");
            }
            populateAdapter(statusTypes);
        }

    }

    /**
     * Builds the adapter list in one of three modes: "ALL" hands over the full list object itself,
     * "N" keeps unmarked employees, and any other set keeps only employees with a day entry whose
     * status is in the set.
     */
    public void populateAdapter(Set<String> statusTypes){
        List<Employee> filteredList = new ArrayList<>();
        if(statusTypes.contains("ALL")){
            filteredList = mEmployeeList;
        } else if(statusTypes.contains("N")) {
            for (Employee employee : mEmployeeList) {
                if(employee.getAttendance()!=null && (employee.getAttendance().get(DateUtil.getYearMonth(mCalendarDay)) != null)) {
                    HashMap<String, HashMap<String, String>> data = (HashMap<String, HashMap<String, String>>) employee.getAttendance().get(DateUtil.getYearMonth(mCalendarDay));
                    if (!data.containsKey("D" + mCalendarDay.getDay()) || statusTypes.contains(data.get("D" + mCalendarDay.getDay()).get("status"))) {
                        filteredList.add(employee);
                    }
                } else {
                    filteredList.add(employee);
                }
            }
        } else {
            // Employees with no data for the shown month never match here.
            for(Employee employee : mEmployeeList){
                if(employee.getAttendance()!=null && (employee.getAttendance().get(DateUtil.getYearMonth(mCalendarDay)) != null)) {
                    HashMap<String, HashMap<String, String>> data = (HashMap<String, HashMap<String, String>>) employee.getAttendance().get(DateUtil.getYearMonth(mCalendarDay));
                    if(data==null){
                        continue;
                    }
                    if (data.get("D"+mCalendarDay.getDay()) != null && statusTypes.contains(data.get("D" + mCalendarDay.getDay()).get("status"))) {
                        filteredList.add(employee);
                    }
                }
            }
        }
        // Shows the no-record notice only while the filtered list is empty.
        if(filteredList.isEmpty()){
            layout.findViewById(R.id.noRecordFound).setVisibility(View.VISIBLE);
        } else {
            layout.findViewById(R.id.noRecordFound).setVisibility(View.GONE);
        }
        mAdapter.setEmployeeList(filteredList, mCalendarDay);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Loads shifts into the shared map, then attaches a listener that rebuilds the list on its
     * first delivery and again after every change under the user's Employees node.
     */
    private void loadEmployees(){

        DBUtil.loadShiftMap(mShiftMap);
        mAdapter.notifyDataSetChanged();

        String path = "AppUser/"+mAppUser.getUid()+"/Employees";
        mDatabaseReference = FirebaseDatabase.getInstance().getReference(path);
        mValueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each snapshot holds the whole Employees node, so both lists are rebuilt from
                // scratch.
                mEmployeeList.clear();
                searchList.clear();

                Employee employee;
                for(DataSnapshot dataSS : dataSnapshot.getChildren()){
                    employee = dataSS.getValue(Employee.class);
                    // Skips removed and nameless employees; the snapshot key becomes the employee
                    // id, since that id is taken from the key.
                    if(!StringUtils.equals(employee.getStatus(), "Removed") && StringUtils.isNoneEmpty(employee.getName())) {
                        employee.setEmployeeId(dataSS.getKey());
                        mEmployeeList.add(employee);
                    }
                }

                // With no employees, the content is swapped for a panel whose add action opens
                // AddEmployeeActivity.
                if(mEmployeeList.isEmpty()){
                    layout.findViewById(R.id.noEmployee).setVisibility(View.VISIBLE);
                    layout.findViewById(R.id.content).setVisibility(View.GONE);

                    layout.findViewById(R.id.addEmployeeLayout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(DailyReportFragment.this.getContext(), AddEmployeeActivity.class));
                        }
                    });
                } else {
                    // Sorts by Employee's natural ordering.
                    Collections.sort(mEmployeeList);
                    layout.findViewById(R.id.noEmployee).setVisibility(View.GONE);
                    layout.findViewById(R.id.content).setVisibility(View.VISIBLE);
                }
                // searchList gets the same sorted entries, or stays empty when there are none.
                searchList.addAll(mEmployeeList);

                mAdapter.setEmployeeList(mEmployeeList, mCalendarDay);
                populateCounts();
                // The spinner is built only on the first delivery to a view. Later updates reuse
                // it, so the listener is not registered again.
                if(!isSpinnerSetup) {
                    setupSpinner();
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Only logs; the views keep whatever they last showed.
                Log.e("Report","Error while fetching Data");
            }
        };

        mDatabaseReference.addValueEventListener(mValueEventListener);
    }

    /**
     * The total tile counts every loaded employee, but the other four skip anyone whose start time
     * in milliseconds is later than the current time, compared with now rather than the shown
     * date. With 10 employees and one starting next month, total reads 10 while the other four add
     * up to at most 9. A status outside the listed codes is counted in none of the four.
     */
    public void populateCounts(){
        totalEmployees.setText(String.valueOf(mEmployeeList.size()));
        int present=0,absent=0,unmarked=0,onLeave=0;
        for(Employee employee : mEmployeeList){
            if(employee.getStartDate()!=null && employee.getStartDate() > (new Date()).getTime()){
                continue;
            }
            String year_month = DateUtil.getYearMonth(mCalendarDay);
            // A missing month map or day entry counts as unmarked, the same as an explicit "N".
            if(employee.getAttendance()!=null && (employee.getAttendance().get(year_month) != null) && ((HashMap<String, HashMap<String, String>>) employee.getAttendance().get(year_month)).get("D"+mCalendarDay.getDay()) != null){
                String status = ((HashMap<String,HashMap<String, String>>) employee.getAttendance().get(year_month)).get("D"+mCalendarDay.getDay()).get("status");
                if(StringUtils.equals(status,"P") || StringUtils.equals(status,"HP") || StringUtils.equals(status,"WP")){
                    present++;
                } else if(StringUtils.equals(status,"A")) {
                    absent++;
                } else if(StringUtils.equals(status,"N")){
                    unmarked++;
                } else if(StringUtils.equals(status,"L") || StringUtils.equals(status,"H")) {
                    onLeave++;
                }
            } else {
                unmarked++;
            }
        }
        presentEmployees.setText(String.valueOf(present));
        absentEmployees.setText(String.valueOf(absent));
        unMarkedEmployees.setText(String.valueOf(unmarked));
        onLeaveEmployees.setText(String.valueOf(onLeave));
    }

    /**
     * Position 0 is the placeholder, so choosing it clears the business-unit filter; other
     * positions index buList directly because the placeholder sits at 0.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if(position==0){
            mBusinessUnit = null;
        } else {
            mBusinessUnit = buList.get(position);
        }
        mAdapter.filter(mBusinessUnit, searchList);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Sets the flag first so later deliveries skip this. A non-empty list from DBUtil is used
     * straight away; otherwise units are read once from BusinessUnits/<uid> and cached.
     */
    private void setupSpinner(){
        isSpinnerSetup = true;
        final Spinner spinner = layout.findViewById(R.id.buSpinner);
        spinner.setOnItemSelectedListener(this);

        // Placeholder inserted at index 0 so the spinner has a "none chosen" entry.
        final BusinessUnit dummyBu = new BusinessUnit("001", "Select BUnit");

        buList = DBUtil.getBuList();

        // mContext is set in onCreateView; without it no adapter is set and the spinner stays
        // empty.
        if(buList!=null && !buList.isEmpty() && mContext!=null){
            Collections.sort(buList);
            buList.add(0, dummyBu);
            // The cached path uses a plain ArrayAdapter, which shows each unit's toString, while
            // the fetched path uses BuSpinnerAdapter.
            ArrayAdapter adapter = new ArrayAdapter(mContext, android.R.layout.simple_spinner_item, buList);
            spinner.setAdapter(adapter);
        } else {
            buList = new ArrayList<>();
            String path = "BusinessUnits/" + mAppUser.getUid();
            FirebaseDatabase.getInstance().getReference(path)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            buList.clear();

                            BusinessUnit bu;
                            for (DataSnapshot dataSS : dataSnapshot.getChildren()) {
                                bu = dataSS.getValue(BusinessUnit.class);
                                if (bu != null) {
                                    buList.add(bu);
                                }
                            }
                            // Cached before sorting and before the placeholder is added, so the
                            // saved list holds only real units.
                            DBUtil.saveBUList(buList);
                            Collections.sort(buList);

                            buList.add(0, dummyBu);

                            // The one-shot read can finish after the fragment has lost its
                            // context.
                            if (mContext != null) {
                                BuSpinnerAdapter adapter = new BuSpinnerAdapter(mContext, buList);
                                spinner.setAdapter(adapter);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
        }
    }

    /**
     * Removes any fragment already tagged "dialog" before showing the selfie dialog under that
     * tag, so only one is open; adding the transaction to the back stack lets Back dismiss it.
     */
    public static void showImageDialog(Employee employee, FragmentActivity activity, String uri, int type) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        ViewAttSelfieDialog.newInstance(employee, uri, type).show(ft, "dialog");
    }

    @Override
    public void onDestroyView() {
        // Stops Firebase updates from reaching views that are gone; a new view adds its own
        // listener and sets up its own spinner. Both fields are null if loadEmployees never ran.
        if(mDatabaseReference!=null && mValueEventListener!=null){
            mDatabaseReference.removeEventListener(mValueEventListener);
        }
        isSpinnerSetup = false;
        super.onDestroyView();
    }

}
