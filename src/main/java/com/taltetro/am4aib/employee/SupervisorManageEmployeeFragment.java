/*
 * Lists the active employees of the supervisor's business unit, leaving out the supervisor, under
 * two badges showing the unit name and the head count. onCreateView reads the unit id from
 * preferences, looks the unit up in the local database and gives it to the adapter, then calls
 * loadEmployees. That method registers a live listener on the employer's Employees node. Each
 * snapshot rebuilds and sorts the list, redraws the badges and refreshes the adapter, and
 * onDestroyView detaches the listener.
 */
package com.taltetro.am4aib.employee;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.nekocode.badge.BadgeDrawable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.adapter.SupEmployeeManageAdapter;
import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.BusinessUnit;
import com.taltetro.am4aib.pojo.Employee;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SupervisorManageEmployeeFragment extends Fragment {

    /**
     * Rebuilt from scratch on every snapshot; its size is the number shown in the count badge.
     */
    private List<Employee> mEmployeeList = new ArrayList<>();
    private SupEmployeeManageAdapter mAdapter;
    AppUser mAppUser;
    DatabaseReference reference;
    private ValueEventListener valueEventListener;
    private String buId;
    private TextView totalEmployees;
    private TextView projectName;
    /**
     * Null when the local database has no unit for buId; the adapter then receives null and the
     * name badge stays empty.
     */
    private BusinessUnit mBusinessUnit;
    View layout;
    Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GAUtil.trackScreen(getActivity(), "SupManageEmployee");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_sup_manage_emp, container, false);
        mAppUser = AMApp.getAppUser();

        mContext = getContext();

        // A null or empty id makes every snapshot produce an empty list.
        buId = AMApp.readFromPreferences(mContext, "buId", null);

        List<BusinessUnit> buList = DBUtil.getBuListById(buId);
        if (buList != null && !buList.isEmpty()) {
            mBusinessUnit = buList.get(0);
        }

        buId = AMApp.readFromPreferences(mContext, "buId", null);

        RecyclerView employeeListView = layout.findViewById(R.id.employeeList);
        employeeListView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Built after the unit lookup so the adapter receives the unit that was found, or null.
        mAdapter = new SupEmployeeManageAdapter(getContext(), mBusinessUnit);
        employeeListView.setAdapter(mAdapter);

        totalEmployees = layout.findViewById(R.id.totalEmployees);
        projectName = layout.findViewById(R.id.projectName);

        // The listener callback uses mAdapter and the badge views, so they must be set up before
        // this call.
        loadEmployees();
        // At this point the list is still empty, so the count badge shows 0 until the first
        // snapshot arrives. Without a business unit found above, setupBadge leaves its name empty.
        setupBadge();

        return layout;
    }

    private void loadEmployees() {
        // With no signed-in user, nothing is registered and reference stays null, so onDestroyView
        // skips the removal.
        mAppUser = AMApp.getAppUser();
        if (mAppUser == null) {
            return;
        }

        String ref = "AppUser/" + mAppUser.getEmployerId() + "/Employees";
        reference = FirebaseDatabase.getInstance().getReference(ref);
        valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A snapshot holds the whole node, so the list is cleared and rebuilt rather than
                // appended to.
                mEmployeeList.clear();
                if (StringUtils.isNotEmpty(buId)) {
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        Employee employee = snapshot.getValue(Employee.class);
                        if (employee != null) {
                            // Same rule as the daily report: status "Active", the same unit, and a
                            // stored employeeId different from the supervisor's. The id is then
                            // replaced with the snapshot key.
                            if (StringUtils.equals(employee.getStatus(), "Active") && StringUtils.equals(employee.getBusinessUnitId(), buId) && !StringUtils.equals(employee.getEmployeeId(), mAppUser.getEmployeeId())) {
                                employee.setEmployeeId(snapshot.getKey());
                                if (!mEmployeeList.contains(employee)) {
                                    mEmployeeList.add(employee);
                                }
                            }
                        }
                    }
                }

                if (!mEmployeeList.isEmpty()) {
                    Collections.sort(mEmployeeList);
                }

                // Redraws both badges, so the count follows the new list; for example, 12 matching
                // employees show as "12".
                setupBadge();

                mAdapter.setEmployeeList(mEmployeeList);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On failure the screen keeps the last list it received.
                Log.e("Report", "Error while fetching Data");
            }
        };
        reference.addValueEventListener(valueEventListener);
    }

    @Override
    public void onDestroyView() {
        if (reference != null && valueEventListener != null) {
            reference.removeEventListener(valueEventListener);
        }

        super.onDestroyView();
    }

    /**
     * Builds two two-part badges with an empty first text. The "" + prefix turns the values into
     * strings, so a null unit name shows as "null"; with no unit the name is left empty.
     */
    public void setupBadge() {
        BadgeDrawable projectBadgeDrawable = new BadgeDrawable.Builder()
                .type(BadgeDrawable.TYPE_WITH_TWO_TEXT_COMPLEMENTARY)
                .badgeColor(0xFF1976D2)
                .text1("")
                .text2(mBusinessUnit != null ? "" + mBusinessUnit.getBuName() : "")
                .strokeWidth(8)
                .padding(32, 32,
                        32, 32, 32)
                .build();

        BadgeDrawable numberBadgeDrawable = new BadgeDrawable.Builder()
                .type(BadgeDrawable.TYPE_WITH_TWO_TEXT_COMPLEMENTARY)
                .badgeColor(0xFF1976D2)
                .text1("")
                .text2("" + mEmployeeList.size())
                .strokeWidth(8)
                .padding(32, 32,
                        32, 32, 32)
                .build();

        // Each call replaces both texts with freshly built badges.
        projectName.setText(projectBadgeDrawable.toSpannable());
        totalEmployees.setText(numberBadgeDrawable.toSpannable());
    }
}
