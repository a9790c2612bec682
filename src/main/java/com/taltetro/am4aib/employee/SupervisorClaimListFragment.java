/*
 * Lists the employer's expense claims for one calendar month, leaving out the signed-in user's
 * own, and shows the amount and count for each status as three badges. onCreateView sets mCalendar
 * to now, wires the month buttons and runs TaskGetClaims, and each month change moves mCalendar
 * and runs the task again. The task moves the single registered realtime listener to the node
 * Claims/<employerId>/<year-month>. Each data change rebuilds mClaimList, sorts it, fills a
 * six-slot summary and redraws the badges. mAdapter and mContext are static, so the static
 * showDialog can reach the adapter, and both hold the values of the most recently created view.
 */
package com.taltetro.am4aib.employee;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.taltetro.am4aib.adapter.SupervisorClaimAdapter;
import com.taltetro.am4aib.dialog.SupervisorClaimActionDialog;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Claim;
import com.taltetro.am4aib.util.CurrencyUtil;
import com.taltetro.am4aib.util.DateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SupervisorClaimListFragment extends Fragment {

    private static final String TAG = "SupervisorClaimList";

    private AppUser mAppUser;
    private RecyclerView mRecycler;
    /**
     * Shared by all instances; each onCreateView replaces it with a new adapter.
     */
    private static SupervisorClaimAdapter mAdapter;

    View layout;

    // For months
    Calendar mCalendar;
    TextView currentMonth;
    /**
     * Static context that setupBadge uses to look up the currency label.
     */
    static Context mContext;

    /**
     * Given to the adapter once in onCreateView and then changed in place, so notifyDataSetChanged
     * is enough to refresh the list.
     */
    List<Claim> mClaimList = new ArrayList<>();
    /** The shown month's node and its listener, the only one kept registered. */
    DatabaseReference mDatabaseReference;
    ValueEventListener mValueEventListener;

    /**
     * Each call returns a new fragment with no arguments.
     */
    public static SupervisorClaimListFragment getInstance(){
        return new SupervisorClaimListFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        layout = inflater.inflate(R.layout.fragment_employer_claims, container, false);
        mAppUser = AMApp.getAppUser();

        mRecycler = layout.findViewById(R.id.listClaims);
        mRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new SupervisorClaimAdapter(getActivity());
        mRecycler.setAdapter(mAdapter);

        mContext = getContext();
        // Setup months
        currentMonth = layout.findViewById(R.id.presentMonth);
        mCalendar = Calendar.getInstance();
        mCalendar.setTime(new Date());

        // Needs layout inflated first, since the button lookups go through it.
        setupListeners();

        mAdapter.setClaimList(mClaimList);
        new TaskGetClaims().execute();

        GAUtil.trackScreen(getActivity(), "SupervisorClaimList");

        return layout;

    }

    /**
     * claimsSummary holds amount and count pairs: indexes 0 and 1 for Pending, 2 and 3 for
     * Approved, 4 and 5 for Paid. Each badge shows the amount with the currency label, then the
     * count. Two pending claims of 30 and 20 give a Pending badge of 50 plus currency, and 2.
     */
    public void setupBadge(final int[] claimsSummary) {
        BadgeDrawable badgeDrawablePending = new BadgeDrawable.Builder()
                .type(BadgeDrawable.TYPE_WITH_TWO_TEXT_COMPLEMENTARY)
                .badgeColor(0xff1976D2)
                .text1(claimsSummary[0] + " " + CurrencyUtil.getCurrency(mContext))
                .text2(claimsSummary[1] + "")
                .strokeWidth(16)
                .padding(48f, 48f, 48f, 48f, 48f)
                .build();
        BadgeDrawable badgeDrawableApproved = new BadgeDrawable.Builder()
                .type(BadgeDrawable.TYPE_WITH_TWO_TEXT_COMPLEMENTARY)
                .badgeColor(0xff4CAF50)
                .text1(claimsSummary[2] + " " + CurrencyUtil.getCurrency(mContext))
                .text2(claimsSummary[3] + "")
                .strokeWidth(16)
                .padding(48f, 48f, 48f, 48f, 48f)
                .build();
        BadgeDrawable badgeDrawablePaid = new BadgeDrawable.Builder()
                .type(BadgeDrawable.TYPE_WITH_TWO_TEXT_COMPLEMENTARY)
                .badgeColor(0xff009688)
                .text1(claimsSummary[4] + " " + CurrencyUtil.getCurrency(mContext))
                .text2(claimsSummary[5] + "")
                .strokeWidth(16)
                .padding(48f, 48f, 48f, 48f, 48f)
                .build();

        TextView badge1 = layout.findViewById(R.id.pending);
        TextView badge2 = layout.findViewById(R.id.approved);
        TextView badge3 = layout.findViewById(R.id.paid);
        
        badge1.setText(badgeDrawablePending.toSpannable());
        badge2.setText(badgeDrawableApproved.toSpannable());
        badge3.setText(badgeDrawablePaid.toSpannable());
        // The month label is set again here, so it matches the month whose data has just arrived.
        currentMonth.setText(DateUtil.getReadableMonthYear(mCalendar.getTime()));
    }

    public void setupListeners() {
        layout.findViewById(R.id.nextMonth).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateData(v);
            }
        });
        layout.findViewById(R.id.previousMonth).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateData(v);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // mDatabaseReference is assigned only in the task, right before its listener is registered
        // and stored, so a non-null reference means a listener to remove.
        if (mDatabaseReference != null) {
            mDatabaseReference.removeEventListener(mValueEventListener);
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Any fragment already tagged dialog is removed in the same transaction, so only one such
     * dialog is shown at a time. addToBackStack lets the back button dismiss it. The dialog
     * receives the static adapter from the latest view.
     */
    public static void showDialog(Claim claim, final FragmentActivity context) {
        FragmentTransaction fragmentTransaction = context.getSupportFragmentManager().beginTransaction();
        Fragment prev = context.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            fragmentTransaction.remove(prev);
        }

        fragmentTransaction.addToBackStack(null);
        SupervisorClaimActionDialog claimActionDialog = SupervisorClaimActionDialog.newInstance(claim, mAdapter);
        claimActionDialog.show(fragmentTransaction, "dialog");
    }

    /**
     * Calendar.add with MONTH clamps the day: the 31st moved forward into a 30-day month becomes
     * the 30th. The label is updated at once, and the claims for the new month are reloaded by a
     * new task.
     */
    public void updateData(View view) {
        if (view.getId() == R.id.previousMonth) {
            mCalendar.add(Calendar.MONTH, -1);
        }
        if (view.getId() == R.id.nextMonth) {
            mCalendar.add(Calendar.MONTH, 1);
        }
        currentMonth.setText(DateUtil.getReadableMonthYear(mCalendar.getTime()));
        new TaskGetClaims().execute();
    }

    public class TaskGetClaims extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // With no signed-in user, the task returns without moving the listener, so the month
            // shown before keeps its listener.
            mAppUser = AMApp.getAppUser();
            if (mAppUser == null) {
                return null;
            }
            // Captured by the listener and zeroed at the start of every callback, so the totals
            // never carry over between data changes.
            final int data[] = new int[6];
            String monthYear = DateUtil.getYearMonth(mCalendar);
            String refClaim = "Claims/" + mAppUser.getEmployerId() + "/" + monthYear;

            // The month shown before stops refilling the list and badges.
            if (mDatabaseReference != null) {
                mDatabaseReference.removeEventListener(mValueEventListener);
            }
            mDatabaseReference = FirebaseDatabase.getInstance().getReference(refClaim);
            // Assigning inside the call stores the listener so it can be removed on the next month
            // change or in onDestroyView.
            mDatabaseReference.addValueEventListener(mValueEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Arrays.fill(data, 0);
                    mClaimList.clear();

                    // The month node is read two levels deep: each child holds claims keyed by
                    // their id, and the key becomes the claim id.
                    for (DataSnapshot dataRow : dataSnapshot.getChildren()) {
                        for (DataSnapshot postSnapShot : dataRow.getChildren()) {
                            Claim claim = postSnapShot.getValue(Claim.class);
                            claim.setId(postSnapShot.getKey());

                            // Claims whose employee app user id equals the signed-in user's uid
                            // are left out of both the list and the totals.
                            if (StringUtils.equals(claim.getEmployeeAppUserId(), mAppUser.getUid())) continue;
                            mClaimList.add(claim);
                            // Claims with any status other than these three are listed but do not
                            // count toward any badge.
                            switch (claim.getStatus()) {
                                case "Pending":
                                    data[0] += claim.getAmount();
                                    data[1] += 1;
                                    break;
                                case "Approved":
                                    data[2] += claim.getAmount();
                                    data[3] += 1;
                                    break;
                                case "Paid":
                                    data[4] += claim.getAmount();
                                    data[5] += 1;
                                    break;
                            }
                        }
                    }
                    // Sorted by Claim's natural ordering before the adapter is refreshed.
                    Collections.sort(mClaimList);
                    setupBadge(data);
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
