/*
 * Shows one employee's targets for a single day, kept live from the realtime database, with a
 * count for each status and tap-to-filter on the count tiles. onCreateView wires the day arrows,
 * count tiles and add button, then starts TaskLoadTargets for today and TaskLoadEmployee. Each
 * TaskLoadTargets run detaches the previous day's listener and attaches one for the new day's
 * path; its onDataChange refills mTargetList, resets the adapter to the full list and updates the
 * counts. TaskLoadEmployee attaches a listener for the employee record, which goes to the adapter
 * and to the create-target dialog. onDestroyView detaches both listeners.
 */
package com.taltetro.am4aib.employee;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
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
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.adapter.DailyTargetsAdapter;
import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.dialog.CreateTargetDialog;
import com.taltetro.am4aib.dialog.ViewByUrlDialog;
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

public class EmployeeDailyTargetFragment extends Fragment implements View.OnClickListener {
    static final String TAG = "EmpDailyTarget";
    CalendarDay mCalendarDay;
    TextView presentDate, totalTargets, openTargets, closedTargets, movedTargets ;
    ImageView prevDay, nextDay;
    View layout;
    /**
     * Holds every target of the shown day; populateAdapter builds its filtered lists from it, and
     * for "All" passes this instance itself.
     */
    List<Target> mTargetList = new ArrayList<Target>();
    private Employee mEmployee;
    /**
     * Taken from the app user in onCreateView and used in both the targets path and the employee
     * path; it stays unset when AMApp returns no user.
     */
    private String mEmployeeId;
    // The shown day's reference and listener, removed before another day's is added.
    DatabaseReference mTargetsRef;
    ValueEventListener mTargetsListener;
    // The employee's reference and listener, removed when the view goes.
    DatabaseReference mEmployeeRef;
    ValueEventListener mEmployeeListener;
    FloatingActionButton floatingActionButton;
    AppUser mAppUser;
    private DailyTargetsAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_daily_targets, container, false);

        mAppUser = AMApp.getAppUser();
        if (mAppUser != null) {
            mEmployeeId = mAppUser.getEmployeeId();
        }

        // The view opens on today's date; the arrows then move it one day at a time.
        mCalendarDay = CalendarDay.from(new Date());

        presentDate = layout.findViewById(R.id.presentDate);
        presentDate.setText(DateUtil.getReadableDate(mCalendarDay));

        RecyclerView recyclerView = layout.findViewById(R.id.targetList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new DailyTargetsAdapter(getContext(), (AppCompatActivity) getActivity());
        recyclerView.setAdapter(mAdapter);

        prevDay = layout.findViewById(R.id.previousDay);
        nextDay = layout.findViewById(R.id.nextDay);
        floatingActionButton = layout.findViewById(R.id.addTargetOption);
        totalTargets = layout.findViewById(R.id.totalTargets);
        openTargets = layout.findViewById(R.id.openTargets);
        closedTargets = layout.findViewById(R.id.closedTargets);
        movedTargets = layout.findViewById(R.id.movedTargets);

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

        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });

        setupListeners();

        GAUtil.trackScreen(getActivity(), TAG);

        // The two tasks run independently, so targets can be shown before the employee record
        // arrives, and mEmployee can still be null when the add button is tapped.
        new TaskLoadTargets().execute();
        new TaskLoadEmployee().execute();

        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both listeners would keep firing after the view is gone; removing them here stops
        // callbacks into destroyed views. The null checks cover a listener not yet attached, such
        // as when TaskLoadEmployee returned early with no app user.
        if (mTargetsRef != null) {
            mTargetsRef.removeEventListener(mTargetsListener);
        }
        if (mEmployeeRef != null) {
            mEmployeeRef.removeEventListener(mEmployeeListener);
        }
    }

    /**
     * Adding to DAY_OF_MONTH rolls over month and year ends, so next from 31 January gives 1
     * February. mCalendarDay is rebuilt from the moved calendar, the date label updates at once,
     * and a new TaskLoadTargets swaps the listener to the new day.
     */
    public void updateData(View v) {
        Calendar calendar = mCalendarDay.getCalendar();
        if (v.getId() == R.id.previousDay) {
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        if (v.getId() == R.id.nextDay) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        mCalendarDay = CalendarDay.from(calendar);
        presentDate.setText(DateUtil.getReadableDate(mCalendarDay));

        new TaskLoadTargets().execute();
    }

    public void setupListeners() {
        LinearLayout total = layout.findViewById(R.id.totalTargetsLayout);
        LinearLayout active = layout.findViewById(R.id.openTargetsLayout);
        LinearLayout closed = layout.findViewById(R.id.closedTargetsLayout);
        LinearLayout moved = layout.findViewById(R.id.movedTargetsLayout);

        total.setOnClickListener(this);
        active.setOnClickListener(this);
        closed.setOnClickListener(this);
        moved.setOnClickListener(this);
    }

    /**
     * Maps the tapped count tile to a status filter; a tap on any other view leaves the list
     * unchanged.
     */
    @Override
    public void onClick(View v) {
        String optionString = "";
        boolean selected = false;

        if (v.getId() == R.id.totalTargetsLayout) {
            selected = true;
            optionString = "All";
        }
        if (v.getId() == R.id.openTargetsLayout) {
            selected = true;
            optionString = "Open";
        }
        if (v.getId() == R.id.closedTargetsLayout) {
            selected = true;
            optionString = "Closed";
        }
        if (v.getId() == R.id.movedTargetsLayout) {
            selected = true;
            optionString = "Moved";
        }

        if (selected) {
            populateAdapter(optionString);
        }
    }
    /**
     * "All" hands over mTargetList itself, while any other type builds a new list of targets whose
     * status equals it exactly, so "Open" matches only "Open". The filter lasts only until the
     * next onDataChange, which resets the adapter to the full list.
     */
    public void populateAdapter(String type) {
        List<Target> tList = new ArrayList<Target>();
        View selected = null;
        if (StringUtils.equals("All", type)) {
            tList = mTargetList;
            selected = layout.findViewById(R.id.totalTargets);
        } else {
            for (Target t : mTargetList) {
                if (StringUtils.equals(t.getStatus(), type)) {
                    tList.add(t);
                }
            }
        }

        mAdapter.setTargetList(tList, mCalendarDay);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The total is the full list size, while the three tallies count exact status matches, so a
     * target with any other status adds to the total only. For example, five targets with two
     * Open, one Closed, one Moved and one other status show 5, 2, 1 and 1.
     */
    public void populateCounts() {
        totalTargets.setText(String.valueOf(mTargetList.size()));

        int active = 0;
        int closed = 0;
        int moved = 0;

        for (Target t : mTargetList) {
            if (StringUtils.equals(t.getStatus(), "Open")) {
                active++;
            }
            if (StringUtils.equals(t.getStatus(), "Closed")) {
                closed++;
            }
            if (StringUtils.equals(t.getStatus(), "Moved")) {
                moved++;
            }
        }

        openTargets.setText(String.valueOf(active));
        closedTargets.setText(String.valueOf(closed));
        movedTargets.setText(String.valueOf(moved));
    }

    /**
     * doInBackground only attaches the listener; the shown targets come from onDataChange, not
     * from the list this task returns.
     */
    private class TaskLoadTargets extends AsyncTask<Void, Void, List<Target>> {

        @Override
        protected List<Target> doInBackground(Void... params) {
            List<Target> targetList = new ArrayList<>();
            String yearMonthDay = DateUtil.getYearMonthDay(mCalendarDay.getCalendar());
            // The path runs Targets, then the employee id and the year-month-day key of the shown
            // day; each child below it is read as one target.
            String path = "Targets/" + mEmployeeId + "/" + yearMonthDay;

            DatabaseReference databaseReference= FirebaseDatabase.getInstance().getReference(path);
            // The listener stays attached and fires again whenever targets under this day change,
            // until another day is shown or the view goes.
            if (mTargetsRef != null) {
                mTargetsRef.removeEventListener(mTargetsListener);
            }
            mTargetsRef = databaseReference;
            mTargetsListener = databaseReference.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // The listener fires again on every change under this day, so the list is
                    // cleared first to keep targets from being added twice.
                    mTargetList.clear();
                    for (DataSnapshot dS: snapshot.getChildren()) {
                        Target target = dS.getValue(Target.class);
                        mTargetList.add(target);
                    }

                    // Resetting the adapter to the full list here drops any status filter chosen
                    // through the count tiles.
                    mAdapter.setTargetList(mTargetList, mCalendarDay);
                    populateCounts();
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("Report", "Error while fetching Data");
                }
            });

            return targetList;
        }

        @Override
        protected void onPostExecute(List<Target> targetList) {
            super.onPostExecute(targetList);
        }
    }

    private class TaskLoadEmployee extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Reads the user through DBUtil rather than AMApp; with no user, no employee listener
            // is attached.
            AppUser appUser = DBUtil.getAppUser();

            if (appUser == null) {
                //No app user do nothing
                return null;
            }

            String path = "";

            // Employees and admins find the record under their employer's id, while an employer's
            // own uid is the parent key, so both branches read the same Employees node of the
            // employer.
            if (StringUtils.equals(appUser.getUserType(), "Employee") || StringUtils.equals(appUser.getUserType(), "Admin")) {
                //Just read employee data
                path = "AppUser/" + appUser.getEmployerId() + "/Employees/" + mEmployeeId;
            }

            if (StringUtils.equals(appUser.getUserType(), "Employer")) {
                path = "AppUser/" + appUser.getUid() + "/Employees/" + mEmployeeId;
            }

            DatabaseReference databaseReference= FirebaseDatabase.getInstance().getReference(path);
            // Kept so onDestroyView can detach it; this task runs once per view, so no earlier
            // listener needs removing here.
            mEmployeeRef = databaseReference;
            mEmployeeListener = databaseReference.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // getValue gives null when nothing is stored at the path, and the adapter then
                    // keeps whatever employee it had. The id is set from the snapshot key, which
                    // is the last path segment, mEmployeeId.
                    mEmployee = snapshot.getValue(Employee.class);
                    if (mEmployee != null) {
                        mEmployee.setEmployeeId(snapshot.getKey());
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

    /**
     * Opens CreateTargetDialog for mEmployee, which stays null until the employee listener has
     * delivered a record. A previous dialog with the "CreateTarget" tag is removed in the same
     * transaction.
     */
    private void showDialog() {
        // DialogFragment.show() will take care of adding the fragment in a transaction.  We also want to remove any currently showing dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("CreateTarget");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        CreateTargetDialog newFragment = CreateTargetDialog.newInstance(mEmployee);
        newFragment.show(ft, "CreateTarget");
    }

    /**
     * Builds the proof image link by putting the target's id in place of the {{id}} token in the
     * template. It then shows the link in a ViewByUrlDialog under the "dialog" tag, replacing any
     * fragment already using that tag.
     */
    public static void showProof(Target target, FragmentActivity fragmentActivity) {
        String url = "https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/targets%2F{{id}}.jpg?alt=media";

        // DialogFragment.show() will take care of adding the fragment in a transaction.  We also want to remove any currently showing dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
        Fragment prev = fragmentActivity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        url = url.replace("{{id}}", target.getId());
        ViewByUrlDialog newFragment = ViewByUrlDialog.newInstance(url);
        newFragment.show(ft, "dialog");
    }
}
