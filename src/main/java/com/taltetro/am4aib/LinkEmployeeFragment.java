/*
 * Lists the active employees under an employer's Firebase node, with three clickable badges
 * (total, linked, invited) that filter the list and a text field that searches it. TaskGetServants
 * attaches a value listener whose callback refills the static lists mEmployeeList and searchList,
 * sorts them, and then calls setupSearch and setupBadge. onClick maps the badge views to
 * filterEmployees, which hands the adapter either the full list or a filtered copy. setupListener
 * must run before the first data callback, since setupBadge writes into the badge views it looks
 * up. onDestroyView detaches the listener through the stored reference.
 */
package com.taltetro.am4aib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.nekocode.badge.BadgeDrawable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.adapter.LinkEmployeeAdapter;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.util.EmailUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class LinkEmployeeFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "LinkEmployee";
    private Context mContext;

    private View layout;
    private AppUser mAppUser;

    private RecyclerView mRecycler;
    private LinkEmployeeAdapter mAdapter;

    /**
     * Static, so these lists are shared by every instance of this fragment and live as long as the
     * process. Each data callback clears both before refilling them.
     */
    private static List<Employee> mEmployeeList = new ArrayList<>();
    private static List<Employee> searchList = new ArrayList<>();

    /**
     * Badge labels found in setupListener; they also act as the filter buttons.
     */
    private TextView totalEmployees, linkedEmployees, remaining;

    private EditText employeeSearch;
    /**
     * Stored so onDestroyView can detach the exact listener added by TaskGetServants; null if that
     * task returned early.
     */
    private DatabaseReference employeeRef;
    private ValueEventListener employeeListener;

    public static LinkEmployeeFragment getInstance() {
        return new LinkEmployeeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        layout = inflater.inflate(R.layout.fragment_link_employee, container, false);
        mAppUser = AMApp.getAppUser();
        mRecycler = layout.findViewById(R.id.listServants);
        mRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new LinkEmployeeAdapter(getActivity(), mAppUser);
        mRecycler.setAdapter(mAdapter);

        mContext = getContext();
        // Passes the static list, which may still hold entries loaded by an earlier instance until
        // the first callback refills it.
        mAdapter.setEmployeeList(mEmployeeList);
        employeeSearch = layout.findViewById(R.id.employeeSearchView);

        GAUtil.trackScreen(getActivity(), TAG);

        // Must run before the task, because the data callback calls setupBadge, which uses the
        // text views found here.
        setupListener();

        new TaskGetServants().execute();

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        if (employeeRef != null && employeeListener != null) {
            employeeRef.removeEventListener(employeeListener);
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * On every edit, lowercases the whole field using the default locale. It then passes that
     * text, the unfiltered sorted searchList and the noSearchResult view to the adapter's filter.
     * It is called from each non-empty data callback.
     */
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
                String searchText = employeeSearch.getText().toString().toLowerCase(Locale.getDefault());
                mAdapter.filter(searchText, searchList, layout.findViewById(R.id.noSearchResult));
            }
        });
    }

    /**
     * Total is the size of mEmployeeList and Invited is total minus linked. Any active employee
     * not "Linked" therefore counts as invited: for example, 10 active employees with 4 linked
     * show Total 10, Linked 4 and Invited 6. The colors are ARGB ints.
     */
    public void setupBadge(int linked) {
        BadgeDrawable totalBadge = new BadgeDrawable.Builder()
                .type(BadgeDrawable.TYPE_WITH_TWO_TEXT_COMPLEMENTARY)
                .badgeColor(0xff1976d2)
                .text1("Total")
                .text2(mEmployeeList.size() + "")
                .strokeWidth(8)
                .padding(32, 32, 32, 32, 32)
                .build();

        BadgeDrawable linkedBadge = new BadgeDrawable.Builder()
                .type(BadgeDrawable.TYPE_WITH_TWO_TEXT_COMPLEMENTARY)
                .badgeColor(0xff4caf50)
                .text1("Linked")
                .text2(linked + "")
                .strokeWidth(8)
                .padding(32, 32, 32, 32, 32)
                .build();

        BadgeDrawable invitedBadge = new BadgeDrawable.Builder()
                .type(BadgeDrawable.TYPE_WITH_TWO_TEXT_COMPLEMENTARY)
                .badgeColor(0xff009688)
                .text1("Invited")
                .text2((mEmployeeList.size() - linked) + "")
                .strokeWidth(8)
                .padding(32, 32, 32, 32, 32)
                .build();

        totalEmployees.setText(totalBadge.toSpannable());
        linkedEmployees.setText(linkedBadge.toSpannable());
        remaining.setText(invitedBadge.toSpannable());
    }

    @Override
    public void onClick(View view) {
        // Each badge view id maps to one filter name understood by filterEmployees.
        if (view.getId() == R.id.totalEmployees) {
            filterEmployees("ALL");
        } else if (view.getId() == R.id.linkedEmployees) {
            filterEmployees("Linked");
        } else if (view.getId() == R.id.notLinkedEmployees) {
            filterEmployees("Not Linked");
        }
    }

    /**
     * "ALL" gives the adapter the static list itself, while the other two build new lists. "Not
     * Linked" keeps employees whose linking status is "Not Linked" or "Invited". Any other filter
     * value yields an empty list.
     */
    private void filterEmployees(String filter) {
        List<Employee> employeeList = new ArrayList<>();
        if (StringUtils.equals(filter, "ALL")) {
            employeeList = mEmployeeList;
        } else if (StringUtils.equals(filter, "Linked")) {
            for (Employee employee : mEmployeeList) {
                if (StringUtils.equals(employee.getLinkingStatus(), "Linked"))
                    employeeList.add(employee);
            }
        } else if (StringUtils.equals(filter, "Not Linked")) {
            for (Employee employee : mEmployeeList) {
                if (StringUtils.equals(employee.getLinkingStatus(), "Not Linked") || StringUtils.equals(employee.getLinkingStatus(), "Invited"))
                    employeeList.add(employee);
            }
        }
        mAdapter.setEmployeeList(employeeList);
        mAdapter.notifyDataSetChanged();
    }

    private void setupListener() {
        totalEmployees = layout.findViewById(R.id.totalEmployees);
        linkedEmployees = layout.findViewById(R.id.linkedEmployees);
        remaining = layout.findViewById(R.id.notLinkedEmployees);

        totalEmployees.setOnClickListener(this);
        linkedEmployees.setOnClickListener(this);
        remaining.setOnClickListener(this);
    }

    /**
     * TaskGetServants: fetches the active employees of the current user,
     * or of the employer when the current user is an admin.
     */

    public class TaskGetServants extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // Falls back to AMApp when no user was available at view creation. If there is still
            // none, nothing is attached.
            if (mAppUser == null) {
                mAppUser = AMApp.getAppUser();
            }

            if (mAppUser == null) {
                return null;
            }

            String uid = mAppUser.getUid(), employeePath;
            // An "Admin" reads the Employees node of its employer id; any other user type reads
            // its own uid's node.
            boolean isAdmin = StringUtils.equals(mAppUser.getUserType(), "Admin");
            employeePath = "AppUser/" + (isAdmin ? mAppUser.getEmployerId() : uid) + "/Employees";
            employeeRef = FirebaseDatabase.getInstance().getReference(employeePath);
            employeeListener = employeeRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // Both lists are cleared and linked starts at zero on each callback, so
                    // repeated change events rebuild the counts rather than adding to them.
                    mEmployeeList.clear();
                    searchList.clear();
                    int linked = 0;
                    Iterator<DataSnapshot> itr = dataSnapshot.getChildren().iterator();
                    while (itr.hasNext()) {
                        DataSnapshot dataSnapshotChild = itr.next();
                        Employee employee = dataSnapshotChild.getValue(Employee.class);
                        // Employees whose status is not exactly "Active" are skipped entirely.
                        // They appear in neither the list nor the linked count.
                        if (!StringUtils.equals(employee.getStatus(), "Active"))
                            continue;

                        employee.setEmployeeId(dataSnapshotChild.getKey());
                        if (StringUtils.equals(employee.getLinkingStatus(), "Linked"))
                            linked++;

                        mEmployeeList.add(employee);
                    }

                    // With no active employees, the placeholder is shown and tapping it opens
                    // AddEmployeeActivity. Search and badges are not refreshed in this branch, so
                    // the badges keep their previous text.
                    if (mEmployeeList.isEmpty()) {
                        layout.findViewById(R.id.noRecordFound).setVisibility(View.VISIBLE);
                        layout.findViewById(R.id.noRecordFound).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startActivity(new Intent(mContext, AddEmployeeActivity.class));
                            }
                        });
                    } else {
                        // Uses Employee's natural ordering. Sorting happens before the copy into
                        // searchList, so the search results keep the same order.
                        Collections.sort(mEmployeeList);
                        layout.findViewById(R.id.noRecordFound).setVisibility(View.GONE);
                        // Removing the click handler keeps the hidden placeholder from opening
                        // AddEmployeeActivity.
                        layout.findViewById(R.id.noRecordFound).setOnClickListener(null);
                        searchList.addAll(mEmployeeList);
                        setupSearch();
                        setupBadge(linked);
                    }
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    Log.e(TAG, "Error while fetching Data");
                }
            });
            return null;
        }
    }

    /**
     * Sends an invitation email on a background thread, and only when the employee has a non-empty
     * email id; the event is recorded through GAUtil afterwards. mContext is cast to Activity, so
     * this fragment must be attached to an activity when the task runs.
     */
    class SendEmailTask extends AsyncTask<Void, Void, Void> {

        private Employee taskEmployee;

        public SendEmailTask(Employee employee) {
            taskEmployee = employee;
        }

        @Override
        protected Void doInBackground(Void... args) {
            if (StringUtils.isNotEmpty(taskEmployee.getEmailId())) {
                EmailUtil.sendEmployeeInvitationEmail(taskEmployee);
                GAUtil.trackEvent((Activity) mContext, "sendEmployeeInvitationEmail");
            }
            return null;
        }
    }
}
