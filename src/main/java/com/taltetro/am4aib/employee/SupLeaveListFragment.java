/*
 * Shows an employer's leave requests as a list with status count badges and, when a business unit
 * id is stored in preferences, a business unit spinner. onCreateView wires the adapter to
 * mLeaveList, hooks up the badge views and starts TaskGetLeaves, which registers a Firebase
 * listener on the employer's "Leaves" node. Each snapshot rebuilds mLeaveList and the static
 * searchList, recounts statuses for the badges, sets up the spinner if needed and refreshes the
 * adapter. Badge clicks and spinner selections re-run the adapter filter with the current business
 * unit, searchList and mStatus, and onDestroyView removes the listener.
 */
package com.taltetro.am4aib.employee;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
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
import com.taltetro.am4aib.SupLeaveActionDialog;
import com.taltetro.am4aib.adapter.BuSpinnerAdapter;
import com.taltetro.am4aib.adapter.SupLeaveAdapter;
import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.BusinessUnit;
import com.taltetro.am4aib.pojo.Leave;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SupLeaveListFragment extends Fragment implements AdapterView.OnItemSelectedListener
        , View.OnClickListener {
    private static final String TAG = "EmployerLeaveList";
    /**
     * Static, so every instance of this fragment shares it; each snapshot clears and refills it,
     * and it is the source list handed to every adapter filter call.
     */
    private static List<Leave> searchList = new ArrayList<>();
    TextView allLeaves;
    TextView approvedLeaves;
    TextView rejectedLeaves;
    TextView pendingLeaves;
    BusinessUnit mBusinessUnit;
    /**
     * The same list object is given to the adapter once in onCreateView and is then refilled in
     * place rather than replaced.
     */
    List<Leave> mLeaveList = new ArrayList<>();
    /**
     * Last chosen status filter, one of "All", "Approved", "Rejected" or "Pending"; spinner
     * selections reuse it so the status choice survives a business unit change.
     */
    String mStatus = "All";
    boolean isSpinnerSetup;
    Context mContext;
    View layout;
    private SupLeaveAdapter mAdapter;
    private AppUser mAppUser;
    /**
     * Read from preferences with a null default; when null or empty the spinner is never set up.
     */
    String buId;
    List<BusinessUnit> buList;
    /**
     * Both references are kept so onDestroyView can detach the exact listener that was registered.
     */
    DatabaseReference myRef;
    ValueEventListener mValueEventListener;

    public static SupLeaveListFragment getInstance(Context context) {
        SupLeaveListFragment fragment = new SupLeaveListFragment();
        // onCreateView sets mContext again, as a fragment the system recreates has none.
        fragment.mContext = context;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        layout = inflater.inflate(R.layout.fragment_employer_leaves, container, false);
        mAppUser = AMApp.getAppUser();
        mContext = getContext();
        buId = AMApp.readFromPreferences(mContext, "buId", null);

        RecyclerView listView = layout.findViewById(R.id.listLeave);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new SupLeaveAdapter(getActivity());
        listView.setAdapter(mAdapter);

        // Must happen before any snapshot arrives, since onDataChange only notifies the adapter
        // and never hands it a new list.
        mAdapter.setLeaveList(mLeaveList);

        // The task only registers the Firebase listener; the data itself arrives later through
        // onDataChange.
        new TaskGetLeaves().execute();
        GAUtil.trackScreen(getActivity(), TAG);

        // Assigns the four badge TextViews that setupBadge writes to, so it must run before any
        // snapshot is handled.
        setupListener();

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // myRef stays null when no app user was found or the task has not reached the registration
        // yet.
        if (myRef != null) {
            myRef.removeEventListener(mValueEventListener);
        }
        super.onDestroyView();
    }

    /**
     * Removes any fragment already tagged "dialog" in the same transaction before showing the new
     * one, so only one action dialog is shown; the adapter is passed so the dialog can work on the
     * displayed list.
     */
    public void showDialog(Leave leave, FragmentActivity activity) {
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (dialog != null) {
            fragmentTransaction.remove(dialog);
        }
        fragmentTransaction.addToBackStack(null);

        // Create and show the dialog.
        SupLeaveActionDialog newFragment = SupLeaveActionDialog.newInstance(leave, mAdapter);
        newFragment.show(fragmentTransaction, "dialog");

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // With an empty unit list the previous mBusinessUnit, null at first, is kept and used for
        // filtering.
        if (!buList.isEmpty()) {
            mBusinessUnit = buList.get(position);
        }
        mAdapter.filter(mBusinessUnit, searchList, layout.findViewById(R.id.noRecordFound), mStatus);
    }

    /**
     * Runs after every snapshot, so the unit list is re-read from DBUtil and a fresh adapter is
     * set each time data changes.
     */
    private void setupSpinner() {
        isSpinnerSetup = true;
        Spinner spinner = layout.findViewById(R.id.buSpinner);
        spinner.setOnItemSelectedListener(this);
        buList = DBUtil.getBuList();
        // The adapter is only attached when units exist and a context is available; otherwise the
        // spinner stays empty and never reports a selection.
        if (buList != null && !buList.isEmpty() && mContext != null) {
            BuSpinnerAdapter adapter = new BuSpinnerAdapter(mContext, buList);
            spinner.setAdapter(adapter);
        }
    }

    /**
     * The "All" badge shows the sum of the three counts, so leaves with any other status are
     * listed but not counted; for example 3 approved, 1 rejected and 2 pending give "All 6".
     */
    public void setupBadge(int approved, int rejected, int pending) {
        BadgeDrawable allLeavesDrawable = new BadgeDrawable.Builder()
                .type(BadgeDrawable.TYPE_WITH_TWO_TEXT_COMPLEMENTARY)
                .badgeColor(0xff1976d2)
                .text1("All")
                .text2(String.valueOf(approved + rejected + pending))
                .strokeWidth(8)
                .padding(32, 32, 32, 32, 32)
                .build();

        BadgeDrawable approvedDrawable = new BadgeDrawable.Builder()
                .type(BadgeDrawable.TYPE_WITH_TWO_TEXT_COMPLEMENTARY)
                .badgeColor(0xff1976d2)
                .text1("Approved")
                .text2(String.valueOf(approved))
                .strokeWidth(8)
                .padding(32, 32, 32, 32, 32)
                .build();

        BadgeDrawable rejectedDrawable = new BadgeDrawable.Builder()
                .type(BadgeDrawable.TYPE_WITH_TWO_TEXT_COMPLEMENTARY)
                .badgeColor(0xff4caf50)
                .text1("Rejected")
                .text2(String.valueOf(rejected))
                .strokeWidth(8)
                .padding(32, 32, 32, 32, 32)
                .build();

        BadgeDrawable pendingDrawable = new BadgeDrawable.Builder()
                .type(BadgeDrawable.TYPE_WITH_TWO_TEXT_COMPLEMENTARY)
                .badgeColor(0xff009688)
                .text1("Pending")
                .text2(String.valueOf(pending))
                .strokeWidth(8)
                .padding(32, 32, 32, 32, 32)
                .build();

        allLeaves.setText(allLeavesDrawable.toSpannable());
        approvedLeaves.setText(approvedDrawable.toSpannable());
        rejectedLeaves.setText(rejectedDrawable.toSpannable());
        pendingLeaves.setText(pendingDrawable.toSpannable());
    }

    private void setupListener() {
        allLeaves = layout.findViewById(R.id.allLeaves);
        approvedLeaves = layout.findViewById(R.id.approvedLeaves);
        rejectedLeaves = layout.findViewById(R.id.rejectedLeaves);
        pendingLeaves = layout.findViewById(R.id.pendingLeaves);
        allLeaves.setOnClickListener(this);
        approvedLeaves.setOnClickListener(this);
        rejectedLeaves.setOnClickListener(this);
        pendingLeaves.setOnClickListener(this);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onClick(View v) {
        // A separate if rather than part of the else-if chain; since the ids differ, at most one
        // branch still runs per click.
        if (v.getId() == R.id.allLeaves) {
            mStatus = "All";
            mAdapter.filter(mBusinessUnit, searchList, layout.findViewById(R.id.noRecordFound), mStatus);
        }
        if (v.getId() == R.id.approvedLeaves) {
            mStatus = "Approved";
            mAdapter.filter(mBusinessUnit, searchList, layout.findViewById(R.id.noRecordFound), mStatus);
        } else if (v.getId() == R.id.rejectedLeaves) {
            mStatus = "Rejected";
            mAdapter.filter(mBusinessUnit, searchList, layout.findViewById(R.id.noRecordFound), mStatus);
        } else if (v.getId() == R.id.pendingLeaves) {
            mStatus = "Pending";
            mAdapter.filter(mBusinessUnit, searchList, layout.findViewById(R.id.noRecordFound), mStatus);
        }
    }

    /**
     * getReference and addValueEventListener are called on the background thread, but the Firebase
     * client delivers the callbacks on the main thread, so the UI updates inside onDataChange are
     * made there.
     */
    public class TaskGetLeaves extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            mAppUser = AMApp.getAppUser();
            // Without a logged-in user no listener is registered, myRef stays null and the list
            // stays empty.
            if (mAppUser == null) {
                return null;
            }

            // Read from the database
            String url = "Leaves/" + mAppUser.getEmployerId();
            myRef = FirebaseDatabase.getInstance().getReference(url);
            // Registers a persistent listener. onDataChange runs for the first snapshot and again
            // on every later change under this employer's node, so the list and badges stay
            // current until onDestroyView removes it.
            myRef.addValueEventListener(mValueEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Both lists are cleared first because onDataChange runs again on every
                    // change; without this, entries would be duplicated.
                    mLeaveList.clear();
                    searchList.clear();
                    int approved = 0, rejected = 0, pending = 0;
                    for (DataSnapshot childSnapshot : dataSnapshot.getChildren()) {
                        Leave val = childSnapshot.getValue(Leave.class);
                        if (val != null) {
                            // The database key of each child becomes the leave id.
                            val.setId(childSnapshot.getKey());
                            mLeaveList.add(val);

                            // StringUtils.equals is null-safe, so a leave with a null or unknown
                            // status is still listed but adds to no count.
                            if (StringUtils.equals(val.getStatus(), "Pending")) {
                                pending++;
                            } else if (StringUtils.equals(val.getStatus(), "Approved")) {
                                approved++;
                            } else if (StringUtils.equals(val.getStatus(), "Rejected")) {
                                rejected++;
                            }
                        }
                    }

                    // Sorting uses Leave's own compareTo, so the display order is whatever Leave
                    // defines.
                    Collections.sort(mLeaveList);
                    // searchList receives the already sorted entries, so filtered results keep the
                    // same order.
                    searchList.addAll(mLeaveList);

                    setupBadge(approved, rejected, pending);

                    // The spinner setup is tied to data arrival, so the unit list is refreshed
                    // together with the leaves.
                    if (StringUtils.isNotEmpty(buId)) {
                        setupSpinner();
                    }
                    // Refreshes the full list only; the current status and unit filter are applied
                    // again on the next badge click or spinner selection.
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    // Failed to read value
                    Log.e(TAG, "Error while fetching Data");
                }
            });
            return null;
        }
    }
}
