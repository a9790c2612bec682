/*
 * Lists the signed-in user's active employees, with a count of today's targets for each and a
 * search box. onCreateView builds the RecyclerView, gives the adapter the employee list and count
 * map, and starts TaskGetEmployees, which attaches a value listener at "AppUser/<uid>/Employees".
 * Each change rebuilds the employee and search lists, sorts them, switches the empty-state view,
 * hooks up search and fetches counts for employees not yet in countMap. The adapter holds the same
 * list and map objects, so changing them in place and calling notifyDataSetChanged is enough to
 * refresh it. The lists and the adapter are static fields, so they are shared by every instance of
 * this fragment.
 */
package com.taltetro.am4aib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.adapter.DailyTargetEmpListAdapter;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DailyTargetsEmpListFragment extends Fragment {

    private static final String TAG = "DailyTargetsEmpList";
    /**
     * These static fields outlive a single view: a new onCreateView replaces the adapter and
     * context, while the lists keep their old contents until the next snapshot clears them.
     */
    static Context mContext;
    private static DailyTargetEmpListAdapter mAdapter;
    private static List<Employee> mEmployeeList = new ArrayList<>();
    private static List<Employee> searchList = new ArrayList<>();
    EditText employeeSearch;
    View layout;
    private AppUser mAppUser;
    private RecyclerView mRecycler;
    /**
     * Maps employee id to today's target count as text; entries are never removed, so each count
     * is read once per fragment instance and not refreshed afterwards.
     */
    private Map<String, String> countMap = new HashMap<>();
    // The employees listener of this view, removed when the view goes.
    private DatabaseReference mEmployeesRef;
    private ValueEventListener mEmployeesListener;

    public static DailyTargetsEmpListFragment getInstance() {
        return new DailyTargetsEmpListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        GAUtil.trackScreen(getActivity(), "DailyTargetEmpList");
        // Inflate the layout for this fragment
        layout = inflater.inflate(R.layout.fragment_emplist, container, false);
        mRecycler = layout.findViewById(R.id.listServants);
        mAppUser = AMApp.getAppUser();
        mRecycler.setVisibility(View.VISIBLE);
        mRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new DailyTargetEmpListAdapter(getActivity());
        mRecycler.setAdapter(mAdapter);
        mContext = getContext();
        employeeSearch = layout.findViewById(R.id.employeeSearchView);
        // The adapter receives the list and map objects themselves, which is why later in-place
        // updates show after a notify.
        mAdapter.setEmployeeList(mEmployeeList, countMap);
        new TaskGetEmployees().execute();
        return layout;
    }

    private void call() {
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+15555550123"));
        // Any exception from startActivity is caught here, so a failed call attempt does not crash
        // the fragment.
        try {
            startActivity(callIntent);
        } catch (Exception ex) {
            L.T(getContext(), "Error please try later");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Null when the task returned early with no AppUser, so no listener exists to remove.
        if (mEmployeesRef != null) {
            mEmployeesRef.removeEventListener(mEmployeesListener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Issues one single-value read of today's target node per uncounted employee and stores the
     * number of children, so three targets give "3"; the date comes from Calendar.getInstance,
     * always today.
     */
    private void populateCount(List<Employee> empList) {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        String taskQuery = null;
        final String yearMonthDay = DateUtil.getYearMonthDay(Calendar.getInstance());
        for (final Employee employee : empList) {
            // The key is stored only when a read returns, so a snapshot that arrives before then
            // starts another read for the same employee.
            if (!countMap.containsKey(employee.getEmployeeId())) {
                taskQuery = "Targets/" + employee.getEmployeeId() + "/" + yearMonthDay;
                DatabaseReference employeeReportRef = database.getReference(taskQuery);
                employeeReportRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        int count = 0;
                        for (DataSnapshot child : dataSnapshot.getChildren()) {
                            count++;
                        }
                        countMap.put(employee.getEmployeeId(), "" + count);
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e("Report", "Error while fetching Data");
                    }
                });
            }
        }
    }

    public void setupSearch() {
        employeeSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The query is lowercased with the default locale and filtered against searchList,
                // the unfiltered sorted copy, so clearing the box can bring back every employee.
                String text = employeeSearch.getText().toString().toLowerCase(Locale.getDefault());
                mAdapter.filter(text, searchList, layout.findViewById(R.id.noSearchResult));
            }
        });
    }

    public class TaskGetEmployees extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // AppUser is looked up again in case it was not ready at onCreateView; if it is still
            // null the task returns and no listener is attached.
            if (mAppUser == null) {
                mAppUser = AMApp.getAppUser();
            }
            if (mAppUser == null) {
                return null;
            }
            String taskQuery = "AppUser/" + mAppUser.getUid() + "/Employees";
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            DatabaseReference taskRef = database.getReference(taskQuery);
            mEmployeesRef = taskRef;
            mEmployeesListener = taskRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    mEmployeeList.clear();
                    searchList.clear();
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        Employee employee = child.getValue(Employee.class);
                        // Keeps only non-null records with a non-empty name and status exactly
                        // "Active", and takes the employee id from the child key.
                        if (employee != null && StringUtils.isNotEmpty(employee.getName()) && StringUtils.equals(employee.getStatus(), "Active")) {
                            employee.setEmployeeId(child.getKey());
                            mEmployeeList.add(employee);
                        }
                    }
                    // With no active employees the empty-state view is shown and tapping it opens
                    // AddEmployeeActivity.
                    if (mEmployeeList.isEmpty()) {
                        layout.findViewById(R.id.noRecordFound).setVisibility(View.VISIBLE);
                        layout.findViewById(R.id.noRecordFound).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(mContext, AddEmployeeActivity.class));
                            }
                        });
                    } else {
                        // Sorting uses Employee's own natural order, and searchList is copied
                        // after sorting so search results keep that order.
                        Collections.sort(mEmployeeList);
                        layout.findViewById(R.id.noRecordFound).setVisibility(View.GONE);
                        layout.findViewById(R.id.noRecordFound).setOnClickListener(null);
                        searchList.addAll(mEmployeeList);
                        setupSearch();
                        populateCount(mEmployeeList);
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
}
