/*
 * Lists the employer's leave applications with status badges, a status filter and a business-unit
 * filter. onCreateView first makes sure business units are cached locally, loading them once from
 * Firebase if needed, before showLeaves builds the list, badges and spinner and starts loadLeaves.
 * Each data event refills searchList with every leave, recounts the statuses into the badges, and
 * calls applyFilter, which hands the current unit and status to the adapter to rebuild mLeaveList.
 * Badge clicks set mStatus and spinner picks set mBusinessUnit; both reapply the filter to the
 * last loaded data without a new read. onDetach removes the listener.
 */
package com.taltetro.am4aib;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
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
import com.taltetro.am4aib.adapter.BuSpinnerAdapter;
import com.taltetro.am4aib.adapter.EmployerLeaveAdapter;
import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.BusinessUnit;
import com.taltetro.am4aib.pojo.Leave;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The employer's leave applications (Leaves/<uid>, the copies employees file there), with counts
 * per status that act as filters and a business-unit filter. A pending leave is acted on from its
 * row (EmployerLeaveAdapter).
 */
public class EmployerLeaveListFragment extends Fragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    private static final String TAG = "EmployerLeaveList";

    View layout;
    TextView allLeaves, approvedLeaves, rejectedLeaves, pendingLeaves;
    private EmployerLeaveAdapter mAdapter;
    private AppUser mAppUser;
    /**
     * The adapter shows mLeaveList, which its filter clears and refills from searchList (every
     * leave of the last load), so the two must stay different lists.
     */
    private List<Leave> mLeaveList = new ArrayList<>();
    /**
     * Holds every leave from the last load, sorted; this is the source the adapter filters from.
     */
    private List<Leave> searchList = new ArrayList<>();
    /**
     * The spinner's items, with the placeholder at index 0, so a spinner position indexes this
     * list directly.
     */
    private List<BusinessUnit> buList;
    /**
     * The chosen unit, or null for any unit.
     */
    private BusinessUnit mBusinessUnit;
    /**
     * Set by the badge clicks and starts at All; it is passed to the adapter on every filter.
     */
    private String mStatus = "All";

    private DatabaseReference mDatabaseReference;
    private ValueEventListener mValueEventListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_employer_leaves, container, false);
        mAppUser = AMApp.getAppUser();

        List<BusinessUnit> cachedUnits = DBUtil.getBuList();
        // A null cache and an empty cache both count as not cached.
        if (cachedUnits == null || cachedUnits.isEmpty()) {
            // Nothing cached yet: the units are loaded and kept first, as the spinner and the
            // adapter's unit names read them from the cache.
            FirebaseDatabase.getInstance().getReference("BusinessUnits/" + mAppUser.getUid())
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            // Children that map to null are dropped before the list is saved.
                            List<BusinessUnit> units = new ArrayList<>();
                            for (DataSnapshot child : dataSnapshot.getChildren()) {
                                BusinessUnit unit = child.getValue(BusinessUnit.class);
                                if (unit != null) {
                                    units.add(unit);
                                }
                            }
                            DBUtil.saveBUList(units);
                            showLeaves();
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            // If this load fails, showLeaves never runs, so no adapter is created
                            // and no leave listener is attached.
                            Log.e(TAG, "Error while fetching Data");
                        }
                    });
        } else {
            showLeaves();
        }

        GAUtil.trackScreen(getActivity(), TAG);
        return layout;
    }

    /**
     * Runs once the units are cached, either straight from onCreateView or from the load callback,
     * so the adapter and badges exist before any leave data arrives.
     */
    private void showLeaves() {
        RecyclerView listView = layout.findViewById(R.id.listLeave);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new EmployerLeaveAdapter(getActivity());
        listView.setAdapter(mAdapter);
        // The adapter is given mLeaveList once; its filter refills that list.
        mAdapter.setLeaveList(mLeaveList);

        allLeaves = layout.findViewById(R.id.allLeaves);
        approvedLeaves = layout.findViewById(R.id.approvedLeaves);
        rejectedLeaves = layout.findViewById(R.id.rejectedLeaves);
        pendingLeaves = layout.findViewById(R.id.pendingLeaves);
        allLeaves.setOnClickListener(this);
        approvedLeaves.setOnClickListener(this);
        rejectedLeaves.setOnClickListener(this);
        pendingLeaves.setOnClickListener(this);

        setupSpinner();
        loadLeaves();
    }

    /**
     * Persistent listener: every change under Leaves/<uid> rebuilds the list and the counts.
     */
    private void loadLeaves() {
        mDatabaseReference = FirebaseDatabase.getInstance().getReference("Leaves/" + mAppUser.getUid());
        mValueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Cleared and refilled in place, because the same list is passed to the adapter's
                // filter each time.
                searchList.clear();
                // The counts cover every leave, not only the filtered ones, so the badges do not
                // change with the filters. A status outside the three is listed but not counted.
                // For example, 2 Pending, 3 Approved and 1 Rejected give All = 6.
                int approved = 0, rejected = 0, pending = 0;
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    Leave leave = child.getValue(Leave.class);
                    if (leave == null) {
                        continue;
                    }
                    // Each leave's id is set from its node key.
                    leave.setId(child.getKey());
                    searchList.add(leave);
                    if (StringUtils.equals(leave.getStatus(), "Pending")) {
                        pending++;
                    } else if (StringUtils.equals(leave.getStatus(), "Approved")) {
                        approved++;
                    } else if (StringUtils.equals(leave.getStatus(), "Rejected")) {
                        rejected++;
                    }
                }
                Collections.sort(searchList);
                setupBadge(approved, rejected, pending);
                // Reapplies the current unit and status to the fresh data, so an update that
                // arrives while a filter is on keeps that filter.
                applyFilter();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.e(TAG, "Error while fetching Data");
            }
        };
        mDatabaseReference.addValueEventListener(mValueEventListener);
    }

    private void applyFilter() {
        // Passes the empty-state view to the adapter along with the unit and status.
        mAdapter.filter(mBusinessUnit, searchList, layout.findViewById(R.id.noRecordFound), mStatus);
    }

    /**
     * Units come from the local cache, which onCreateView fills first when empty; position 0 is the
     * "Select BUnit" placeholder meaning any unit.
     */
    private void setupSpinner() {
        Spinner spinner = layout.findViewById(R.id.buSpinner);
        buList = DBUtil.getBuList();
        // A null cache becomes an empty list, so the spinner shows only the placeholder.
        if (buList == null) {
            buList = new ArrayList<>();
        }
        // Sorting happens before the placeholder is inserted, so the placeholder stays at position
        // 0.
        Collections.sort(buList);
        buList.add(0, new BusinessUnit("001", "Select BUnit"));
        spinner.setAdapter(new BuSpinnerAdapter(getContext(), buList));
        spinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 clears the unit filter; any other position picks buList at that same index.
        mBusinessUnit = position == 0 ? null : buList.get(position);
        applyFilter();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onClick(View v) {
        // A click from any other view leaves mStatus as it is and only reapplies the filter.
        if (v.getId() == R.id.allLeaves) {
            mStatus = "All";
        } else if (v.getId() == R.id.approvedLeaves) {
            mStatus = "Approved";
        } else if (v.getId() == R.id.rejectedLeaves) {
            mStatus = "Rejected";
        } else if (v.getId() == R.id.pendingLeaves) {
            mStatus = "Pending";
        }
        applyFilter();
    }

    /**
     * "All" is the sum of the three counts.
     */
    public void setupBadge(int approved, int rejected, int pending) {
        allLeaves.setText(badge("All", approved + rejected + pending, 0xff1976d2).toSpannable());
        approvedLeaves.setText(badge("Approved", approved, 0xff4caf50).toSpannable());
        rejectedLeaves.setText(badge("Rejected", rejected, 0xffe53935).toSpannable());
        pendingLeaves.setText(badge("Pending", pending, 0xffff8f00).toSpannable());
    }

    /**
     * Builds a badge with the label in text1 and the count in text2.
     */
    private BadgeDrawable badge(String label, int count, int color) {
        return new BadgeDrawable.Builder()
                .type(BadgeDrawable.TYPE_WITH_TWO_TEXT_COMPLEMENTARY)
                .badgeColor(color)
                .text1(label)
                .text2(String.valueOf(count))
                .strokeWidth(8)
                .padding(32, 32, 32, 32, 32)
                .build();
    }

    @Override
    public void onDetach() {
        // Both fields are still null if the unit load never finished, and then nothing is removed.
        if (mDatabaseReference != null && mValueEventListener != null) {
            mDatabaseReference.removeEventListener(mValueEventListener);
        }
        super.onDetach();
    }
}
