/*
 * Shows one employee's targets for a single day, lets the user step between days, filter the list
 * by status and open a dialog to create a target. onCreate reads the employee id from the intent,
 * builds the views and starts two AsyncTasks, each of which only attaches a Firebase value
 * listener. The targets listener refills mTargetList, the status counts and the adapter every time
 * that day's node changes. The employee listener hands the Employee record to the adapter and
 * keeps it for the create dialog. Stepping a day moves mCalendarDay and reattaches the targets
 * listener to the new date's path, and onDestroy detaches both listeners.
 */
package com.taltetro.am4aib;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.adapter.DailyTargetsAdapter;
import com.taltetro.am4aib.dialog.CreateTargetDialog;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.pojo.Target;
import com.taltetro.am4aib.util.DateUtil;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DailyTargetsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The day on screen; it drives both the heading text and the date part of the targets path.
     */
    CalendarDay mCalendarDay;
    View layout;
    FloatingActionButton floatingActionButton;
    TextView presentDate, totalTargets, openTargets, closedTargets, movedTargets;
    ImageView prevDay, nextDay;
    Toolbar mToolbar;
    /**
     * Holds the shown day's targets and is cleared and refilled in place by the listener, so the
     * adapter and populateAdapter("All") share this same list object.
     */
    List<Target> mTargetList = new ArrayList<>();
    private DailyTargetsAdapter mAdapter;
    private Employee mEmployee;
    /**
     * Set only when the intent carries "employeeId"; otherwise it stays null and string
     * concatenation puts the text "null" into both Firebase paths.
     */
    private String mEmployeeId;
    AppUser mAppUser;
    /**
     * Each reference is kept with its listener so the exact pair can be detached on a day change
     * or in onDestroy.
     */
    private DatabaseReference mTargetsRef;
    private ValueEventListener mTargetsListener;
    private DatabaseReference mEmployeeRef;
    private ValueEventListener mEmployeeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_targets);
        GAUtil.trackScreen(DailyTargetsActivity.this, "DailyTargetsActivity");
        setupToolbar();
        // getExtras returns null when the intent has no extras, so the next line expects the
        // activity to be started with at least one extra.
        Bundle extras = getIntent().getExtras();
        if (extras.containsKey("employeeId")) {
            mEmployeeId = extras.getString("employeeId");
        }

        mAppUser = AMApp.getAppUser();
        // The screen always opens on today's date.
        mCalendarDay = CalendarDay.from(new Date());
        presentDate = findViewById(R.id.presentDate);
        presentDate.setText(DateUtil.getReadableDate(mCalendarDay));
        RecyclerView targetRecyclerView = findViewById(R.id.targetList);
        targetRecyclerView.setLayoutManager(new LinearLayoutManager(DailyTargetsActivity.this));
        mAdapter = new DailyTargetsAdapter(this, DailyTargetsActivity.this);
        targetRecyclerView.setAdapter(mAdapter);

        prevDay = findViewById(R.id.previousDay);
        nextDay = findViewById(R.id.nextDay);
        floatingActionButton = findViewById(R.id.addTargetOption);
        totalTargets = findViewById(R.id.totalTargets);
        openTargets = findViewById(R.id.openTargets);
        closedTargets = findViewById(R.id.closedTargets);
        movedTargets = findViewById(R.id.movedTargets);

        // Both arrows share updateData, which tells them apart by view id.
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

        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog();
            }
        });
        // The two tasks run independently, so mEmployee stays null until the employee listener
        // first fires, and a dialog opened before then receives null.
        setupListeners();
        new TaskLoadTargets().execute();
        new TaskLoadEmployee().execute();
    }


    public void setupToolbar() {
        mToolbar = findViewById(R.id.app_bar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Manage Targets");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow simply finishes this activity rather than navigating to a parent.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The references are null when destroy comes before a task has attached its listener, so
        // each removal is guarded.
        if (mTargetsRef != null) {
            mTargetsRef.removeEventListener(mTargetsListener);
        }
        if (mEmployeeRef != null) {
            mEmployeeRef.removeEventListener(mEmployeeListener);
        }
    }

    /**
     * Calendar.add rolls months and years, so stepping back from 1 March gives the last day of
     * February and a new CalendarDay is built from the result.
     */
    public void updateData(View v) {
        Calendar calendar = mCalendarDay.getCalendar();
        if (v.getId() == R.id.previousDay) {
            calendar.add(Calendar.DATE, -1);
        }
        if (v.getId() == R.id.nextDay) {
            calendar.add(Calendar.DATE, 1);
        }
        mCalendarDay = CalendarDay.from(calendar);
        presentDate.setText(DateUtil.getReadableDate(mCalendarDay));
        // A fresh task moves the listener to the new date; the list and counts change only once
        // that listener first delivers data.
        new TaskLoadTargets().execute();
    }

    /**
     * All four count tiles route to this activity's onClick, which picks a filter from the tapped
     * tile.
     */
    public void setupListeners() {
        LinearLayout total = findViewById(R.id.totalTargetsLayout);
        LinearLayout open = findViewById(R.id.openTargetsLayout);
        LinearLayout close = findViewById(R.id.closedTargetsLayout);
        LinearLayout move = findViewById(R.id.movedTargetsLayout);

        total.setOnClickListener(this);
        open.setOnClickListener(this);
        close.setOnClickListener(this);
        move.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String filter = "";
        // Stays false for any other view, so such taps leave the list unchanged.
        boolean filterApply = false;
        if (v.getId() == R.id.totalTargetsLayout) {
            filter = "All";
            filterApply = true;
        } else if (v.getId() == R.id.openTargetsLayout) {
            filter = "Open";
            filterApply = true;
        } else if (v.getId() == R.id.closedTargetsLayout) {
            filter = "Closed";
            filterApply = true;
        } else if (v.getId() == R.id.movedTargetsLayout) {
            filter = "Moved";
            filterApply = true;
        }
        if (filterApply) {
            populateAdapter(filter);
        }
    }

    /**
     * "All" hands over mTargetList itself; any other filter copies the targets whose status equals
     * it exactly, case included, so statuses Open, Closed, Open filtered by "Open" give two rows.
     */
    public void populateAdapter(String filter) {
        List<Target> tmpList = new ArrayList<>();
        if (StringUtils.equals("All", filter)) {
            tmpList = mTargetList;
        } else {
            for (Target t : mTargetList) {
                if (StringUtils.equals(t.getStatus(), filter)) {
                    tmpList.add(t);
                }
            }
        }
        // The filtered view lasts only until the next data change, because onDataChange resets the
        // adapter to the full list.
        mAdapter.setTargetList(tmpList, mCalendarDay);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A status outside the three names counts only toward the total, so five targets of which two
     * are Open, one Closed, one Moved and one null show 5, 2, 1 and 1.
     */
    public void populateCounts() {
        totalTargets.setText(String.valueOf(mTargetList.size()));
        int open = 0, closed = 0, moved = 0;
        for (Target t : mTargetList) {
            if (StringUtils.equals(t.getStatus(), "Open")) {
                open++;
            }
            if (StringUtils.equals(t.getStatus(), "Closed")) {
                closed++;
            }
            if (StringUtils.equals(t.getStatus(), "Moved")) {
                moved++;
            }
        }
        openTargets.setText(String.valueOf(open));
        closedTargets.setText(String.valueOf(closed));
        movedTargets.setText(String.valueOf(moved));
    }

    private void showDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Any dialog already tagged "CreateTarget" is removed in the same transaction, so only one
        // is ever shown.
        Fragment prev = getSupportFragmentManager().findFragmentByTag("CreateTarget");
        if (prev != null) {
            ft.remove(prev);
        }
        // show commits this transaction, so the dialog goes onto the back stack together with the
        // removal.
        ft.addToBackStack(null);
        // Create and show the dialog.
        DialogFragment newFragment = CreateTargetDialog.newInstance(mEmployee);
        newFragment.show(ft, "CreateTarget");
    }

    /**
     * The work happens in the listener callbacks, not in the task result: doInBackground returns
     * an empty list that onPostExecute passes straight on.
     */
    private class TaskLoadTargets extends AsyncTask<Void, Void, List<Target>> {
        @Override
        protected List<Target> doInBackground(Void... params) {
            List<Target> tmpList = new ArrayList<>();
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            String date = DateUtil.getYearMonthDay(mCalendarDay.getCalendar());
            String taskQuery = "Targets/" + mEmployeeId + "/" + date;
            DatabaseReference employeeReportRef = database.getReference(taskQuery);
            // The previous day's listener is removed, so only the day shown fills mTargetList.
            if (mTargetsRef != null) {
                mTargetsRef.removeEventListener(mTargetsListener);
            }
            mTargetsRef = employeeReportRef;
            mTargetsListener = employeeReportRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Clearing first makes each snapshot replace the list instead of appending to
                    // it; rows follow the snapshot's child order.
                    mTargetList.clear();
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        Target t = child.getValue(Target.class);
                        mTargetList.add(t);
                    }
                    mAdapter.setTargetList(mTargetList, mCalendarDay);
                    // Counts are recomputed from the whole list on every change, so they always
                    // match the day shown.
                    populateCounts();
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("Report", "Error while fetching Data");
                }
            });
            return tmpList;
        }

        @Override
        protected void onPostExecute(List<Target> results) {
            super.onPostExecute(results);
        }
    }

    private class TaskLoadEmployee extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            String taskQuery = "";
            // Employee and Admin users read the record under their employer's id, Employer users
            // under their own uid; any other user type leaves the path empty.
            if (StringUtils.equals(AMApp.getAppUser().getUserType(), "Employee") || StringUtils.equals(AMApp.getAppUser().getUserType(), "Admin")) {
                taskQuery = "AppUser/" + AMApp.getAppUser().getEmployerId() + "/Employees/" + mEmployeeId;
            }
            if (StringUtils.equals(AMApp.getAppUser().getUserType(), "Employer")) {
                taskQuery = "AppUser/" + AMApp.getAppUser().getUid() + "/Employees/" + mEmployeeId;
            }
            DatabaseReference taskRef = database.getReference(taskQuery);
            mEmployeeRef = taskRef;
            mEmployeeListener = taskRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    mEmployee = dataSnapshot.getValue(Employee.class);
                    // Only a record with a non-empty name is accepted, and its snapshot key, the
                    // last path segment, becomes the employee id.
                    if (mEmployee != null && StringUtils.isNotEmpty(mEmployee.getName())) {
                        mEmployee.setEmployeeId(dataSnapshot.getKey());
                        mAdapter.setEmployee(mEmployee);
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("Report", "Error while fetching Data");
                }
            });
            return null;
        }
    }
}
