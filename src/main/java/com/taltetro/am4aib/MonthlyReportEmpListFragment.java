/*
 * Lists the signed-in user's active employees for the monthly attendance report, lets the user
 * narrow them by business unit, and opens the download, share or bulk timesheet dialogs.
 * onCreateView builds the RecyclerView around the static mEmployeeList, wires the three buttons
 * and starts TaskGetEmployees, whose background step only registers a one-shot Firebase read of
 * the user's Employees node. When that read returns, the lists are refilled with Active employees,
 * sorted and copied into searchList, and the business-unit spinner is built the first time.
 * Spinner selections then pass the chosen unit and searchList to the adapter's filter, and the
 * dialogs receive mEmployeeList and mBusinessUnit as they stand at click time.
 */
package com.taltetro.am4aib;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.adapter.BuSpinnerAdapter;
import com.taltetro.am4aib.adapter.MonthlyReportEmpListAdapter;
import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.dialog.AttendanceReportDialogFragment;
import com.taltetro.am4aib.dialog.BulkTimesheetDialogFragment;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.BusinessUnit;
import com.taltetro.am4aib.pojo.Employee;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MonthlyReportEmpListFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    private static final String TAG = "MonthRepEmpList";

    View layout;

    private AppUser mAppUser;

    private RecyclerView mRecycler;
    /**
     * Static, so one list is shared by every instance of this fragment and outlives a recreated
     * view; the fetch clears and refills this same object in place rather than assigning a new
     * list.
     */
    private static List<Employee> mEmployeeList = new ArrayList<>();
    /**
     * Unfiltered copy of the active employees from the latest fetch, handed to the adapter as the
     * source list on every spinner selection.
     */
    private static List<Employee> searchList = new ArrayList<>();
    private MonthlyReportEmpListAdapter mAdapter;
    /**
     * Set by setupSpinner so that a later fetch on the same instance does not attach the listener
     * again or insert a second placeholder unit.
     */
    boolean isSpinnerSetup;
    Context mContext;
    /**
     * Business units with the placeholder at index 0, so spinner positions index this list
     * directly; mBusinessUnit is null while the placeholder is selected.
     */
    List<BusinessUnit> buList;
    BusinessUnit mBusinessUnit;

    public static MonthlyReportEmpListFragment getInstance() {
        return new MonthlyReportEmpListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        layout = inflater.inflate(R.layout.fragment_emplist_mon_att_report, container, false);

        // May still be null at this point; TaskGetEmployees reads it again before giving up.
        mAppUser = AMApp.getAppUser();
        mContext = getContext();

        mRecycler = layout.findViewById(R.id.listServants);
        mRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new MonthlyReportEmpListAdapter(getActivity());
        mRecycler.setAdapter(mAdapter);

        mContext = getContext();
        // Because mEmployeeList is static, rows from an earlier instance's fetch can be handed to
        // the adapter before this instance's own read completes.
        mAdapter.setEmployeeList(mEmployeeList);

        // Must run after layout is inflated, since it looks the buttons up inside it.
        setupReportListeners();

        // The task's background step only registers the listener; Firebase delivers onDataChange
        // later on the main thread, which is why that callback can touch views directly.
        new TaskGetEmployees().execute();

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Each button opens a dialog inside a try block; any exception thrown while opening it is
     * caught and the permissions message is passed to L.t instead.
     */
    public void setupReportListeners() {

        FloatingActionButton downloadReport = layout.findViewById(R.id.downloadReport);
        FloatingActionButton shareReport = layout.findViewById(R.id.shareReport);
        View downloadBulkTimesheet = layout.findViewById(R.id.downloadBulkTimesheet);

        downloadReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showDialog("Download");
                } catch (Exception ex) {
                    L.t(getContext(), "Error Please review Permissions");
                }
            }
        });

        downloadBulkTimesheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showBulkTimesheetDialog();
                } catch (Exception ex) {
                    L.t(getContext(), "Error Please review Permissions");
                }
            }
        });


        shareReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showDialog("Share");
                } catch (Exception ex) {
                    L.t(getContext(), "Error Please review Permissions");
                }
            }
        });
    }

    /**
     * Removes any fragment already tagged "dialog" before showing the new one, so only one report
     * dialog is attached at a time, and adds the transaction to the back stack so Back pops it.
     * The mode string ("Download" or "Share") is passed through unchanged.
     */
    public void showDialog(String downloadShare) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DialogFragment newFragment = AttendanceReportDialogFragment.getInstance(downloadShare, mEmployeeList, mBusinessUnit);
        newFragment.show(ft, "dialog");
    }

    /**
     * Shows the bulk dialog with the full active list, not filtered by business unit; unlike
     * showDialog it neither removes an existing "dialog" fragment nor adds to the back stack.
     */
    public void showBulkTimesheetDialog() {

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        DialogFragment newFragment = BulkTimesheetDialogFragment.newInstance(mEmployeeList);
        newFragment.show(ft, "dialog");
    }

    public class TaskGetEmployees extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {

            // Retries the app user in case it was not available when the view was created; if it
            // is still null no read is started, the lists keep their previous contents and the
            // spinner is never built.
            if (mAppUser == null) {
                mAppUser = AMApp.getAppUser();
            }

            if (mAppUser == null) {
                return null;
            }
            // For uid "u1" the path becomes "AppUser/u1/Employees".
            String urlEmp = "AppUser/" + mAppUser.getUid() + "/Employees";
            FirebaseDatabase.getInstance().getReference(urlEmp).addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // Both lists are cleared before the refill, so a repeated read does not
                    // duplicate entries.
                    mEmployeeList.clear();
                    searchList.clear();
                    for (DataSnapshot dsItem : dataSnapshot.getChildren()) {
                        Employee e = dsItem.getValue(Employee.class);
                        // StringUtils.equals is null-safe, so an employee with no status is
                        // skipped; the child key is copied into employeeId because it is the node
                        // name rather than a field of the stored value.
                        if (StringUtils.equals(e.getStatus(), "Active")) {
                            e.setEmployeeId(dsItem.getKey());
                            mEmployeeList.add(e);
                        }
                    }

                    // With no active employees the "no record" view is shown and tapping it opens
                    // AddEmployeeActivity; otherwise it is hidden and its click listener removed.
                    if (mEmployeeList.isEmpty()) {
                        layout.findViewById(R.id.noRecordFound).setVisibility(View.VISIBLE);
                        layout.findViewById(R.id.noRecordFound).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                //Goto Add Employee screen
                                startActivity(new Intent(mContext, AddEmployeeActivity.class));
                            }
                        });
                    } else {
                        // Requires Employee to be Comparable; sorting happens before the copy into
                        // searchList, so both lists share the same order.
                        Collections.sort(mEmployeeList);
                        layout.findViewById(R.id.noRecordFound).setVisibility(View.GONE);
                        layout.findViewById(R.id.noRecordFound).setOnClickListener(null);
                    }

                    searchList.addAll(mEmployeeList);

                    // The spinner is built only after the first fetch, so its selection callback
                    // filters against a searchList that has already been filled.
                    if (!isSpinnerSetup) {
                        setupSpinner();
                    }
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "Error while fetching Data");
                }
            });
            return null;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the placeholder added by setupSpinner; any other position indexes buList
        // directly, e.g. position 2 is the second real unit after sorting.
        if (position == 0) {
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
     * Uses the business units from DBUtil when that list is non-empty and a context exists;
     * otherwise it reads BusinessUnits/<uid> once, hands the result to DBUtil.saveBUList, and
     * builds the adapter in the callback. Either way the units are sorted and the placeholder is
     * inserted at index 0 before the adapter is set.
     */
    private void setupSpinner() {
        isSpinnerSetup = true;
        Spinner mBusinessUnitSpinner = layout.findViewById(R.id.buSpinner);
        mBusinessUnitSpinner.setOnItemSelectedListener(this);

        // Placeholder unit shown first in the spinner; selecting it clears the business-unit
        // filter.
        BusinessUnit dummyBu = new BusinessUnit("001", "Select Business Unit");
        buList = DBUtil.getBuList();
        // A null context also sends the code down the remote path, where it is checked again
        // before an adapter is built.
        if (buList == null || buList.isEmpty() || mContext == null) {
            buList = new ArrayList<>();
            // Reads mAppUser without a null check; this is reached only after TaskGetEmployees has
            // confirmed the user is non-null.
            String url = "BusinessUnits/" + mAppUser.getUid();
            FirebaseDatabase.getInstance().getReference(url).addListenerForSingleValueEvent(new
                                                                                                    ValueEventListener() {
                                                                                                        @Override
                                                                                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                                                                                            // Cleared because buList was freshly emptied above,
                                                                                                            // so only the snapshot's children end up in it.
                                                                                                            buList.clear();
                                                                                                            for(DataSnapshot snapshot : dataSnapshot.getChildren()){
                                                                                                                BusinessUnit bu = snapshot.getValue(BusinessUnit.class);
                                                                                                                if (bu != null) {
                                                                                                                    buList.add(bu);
                                                                                                                }
                                                                                                            }
                                                                                                            // Called before sorting and before the placeholder
                                                                                                            // is inserted.
                                                                                                            DBUtil.saveBUList(buList);
                                                                                                            Collections.sort(buList);
                                                                                                            buList.add(0,dummyBu);

                                                                                                            // The adapter needs a context; without one the
                                                                                                            // spinner is left with no adapter.
                                                                                                            if(mContext != null) {
                                                                                                                BuSpinnerAdapter adapter = new BuSpinnerAdapter(mContext, buList);
                                                                                                                mBusinessUnitSpinner.setAdapter(adapter);
                                                                                                            }
                                                                                                        }

                                                                                                        @Override
                                                                                                        public void onCancelled(DatabaseError error) {

                                                                                                        }
                                                                                                    });
        }else{
            // Cached path: the same sort-then-prepend order as the remote path, so position 0 is
            // always the placeholder.
            Collections.sort(buList);
            buList.add(0,dummyBu);
            BuSpinnerAdapter adapter = new BuSpinnerAdapter(mContext, buList);
            mBusinessUnitSpinner.setAdapter(adapter);
        }
    }
}
