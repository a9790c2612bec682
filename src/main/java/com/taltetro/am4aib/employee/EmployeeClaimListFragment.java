/*
 * Shows one employee's expense claims for a single month, kept live from the realtime database,
 * with per-status totals drawn as badges above the list. onCreateView builds the list and starts
 * TaskGetClaims for the current month, and the previous and next buttons shift mCalendar by a
 * month and start the task again. Each task run detaches the previous month's listener and
 * attaches one for the new month's path. That listener's onDataChange refills mClaimList,
 * recomputes the totals, calls setupBadge and notifies the adapter. The adapter is held in a
 * static field so the static dialog helpers, which have no fragment instance, can pass it to the
 * dialogs they open.
 */
package com.taltetro.am4aib.employee;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.taltetro.am4aib.adapter.EmployeeClaimAdapter;
import com.taltetro.am4aib.dialog.ViewBillDialog;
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

public class EmployeeClaimListFragment extends Fragment {
    private static final String TAG = "EmpClaimList";
    View layout;
    TextView currentMonth;
    Calendar mCalendar;
    /**
     * Static and set in onCreateView; setupBadge reads it to look up the currency label shown next
     * to each amount.
     */
    static Context mContext;
    private RecyclerView mRecycler;
    /**
     * The list handed to the adapter in onCreateView; each onDataChange clears and refills this
     * same instance before notifying the adapter.
     */
    List<Claim> mClaimList = new ArrayList<Claim>();
    /**
     * Static and reassigned on every onCreateView, so it refers to the adapter of the most
     * recently created view; showDialog and showBillDialog read it.
     */
    private static EmployeeClaimAdapter mAdapter;
    private AppUser mAppUser;
    // The shown month's reference and listener, removed before another month's is added.
    DatabaseReference mClaimsRef;
    ValueEventListener mClaimsListener;

    public static EmployeeClaimListFragment getInstance() {
        return new EmployeeClaimListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        layout = inflater.inflate(R.layout.fragment_employee_claims, container, false);

        mAppUser = AMApp.getAppUser();

        mRecycler = layout.findViewById(R.id.listClaims);
        mRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new EmployeeClaimAdapter(getActivity());
        mRecycler.setAdapter(mAdapter);

        mContext = getContext();
        currentMonth = layout.findViewById(R.id.presentMonth);
        // Starts at the current date; TaskGetClaims builds the month key of the database path from
        // this calendar through DateUtil.getYearMonth.
        mCalendar = Calendar.getInstance();
        mCalendar.setTime(new Date());
        setupListeners();

        mAdapter.setClaimList(mClaimList);

        new TaskGetClaims().execute();
        //Analytics
        GAUtil.trackScreen(getActivity(), TAG);
        return layout;
    }

    /**
     * Fills the three status badges from the six-slot array built in onDataChange. Slots 0, 2 and
     * 4 hold summed amounts for pending, approved and paid, shown with the currency label as the
     * first text, and slots 1, 3 and 5 hold claim counts shown as the second text. For example,
     * counts {150, 2, 0, 0, 40, 1} show pending as 150 with 2, approved as 0 with 0 and paid as 40
     * with 1. It also refreshes the month heading from mCalendar.
     */
    public void setupBadge(int[] counts) {
        BadgeDrawable pendingDrawable = new BadgeDrawable.Builder()
                .type(BadgeDrawable.TYPE_WITH_TWO_TEXT_COMPLEMENTARY)
                .badgeColor(0xFF1976D2)
                .text1(counts[0] + " " + CurrencyUtil.getCurrency(mContext))
                .text2(counts[1] + "")
                .strokeWidth(16)
                .padding(48, 48, 48, 48, 48)
                .build();

        BadgeDrawable approvedDrawable = new BadgeDrawable.Builder()
                .type(BadgeDrawable.TYPE_WITH_TWO_TEXT_COMPLEMENTARY)
                .badgeColor(0xFF4CAF50)
                .text1(counts[2] + " " + CurrencyUtil.getCurrency(mContext))
                .text2(counts[3] + "")
                .strokeWidth(16)
                .padding(48, 48, 48, 48, 48)
                .build();

        BadgeDrawable paidDrawable = new BadgeDrawable.Builder()
                .type(BadgeDrawable.TYPE_WITH_TWO_TEXT_COMPLEMENTARY)
                .badgeColor(0xFF009688)
                .text1(counts[4] + " " + CurrencyUtil.getCurrency(mContext))
                .text2(counts[5] + "")
                .strokeWidth(16)
                .padding(48, 48, 48, 48, 48)
                .build();

        final TextView pendingView = layout.findViewById(R.id.pending);
        final TextView approvedView = layout.findViewById(R.id.approved);
        final TextView paidView = layout.findViewById(R.id.paid);

        pendingView.setText(pendingDrawable.toSpannable());
        approvedView.setText(approvedDrawable.toSpannable());
        paidView.setText(paidDrawable.toSpannable());

        currentMonth.setText(DateUtil.getReadableMonthYear(mCalendar.getTime()));
    }

    /**
     * Both month arrows share updateData, which tells them apart by view id; the add button opens
     * NewClaimActivity.
     */
    public void setupListeners() {
        View nextMonth = layout.findViewById(R.id.nextMonth);
        nextMonth.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateData(v);
            }
        });
        View previousMonth = layout.findViewById(R.id.previousMonth);
        previousMonth.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateData(v);
            }
        });

        View add = layout.findViewById(R.id.newClaim);
        add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(getContext(), NewClaimActivity.class));
            }
        });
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
        super.onDestroyView();
        // The database listener outlives the view unless removed, so detaching it here stops
        // onDataChange from touching this fragment's views after they are destroyed. The null
        // check covers a view destroyed before any listener was attached, including when no app
        // user was found.
        if (mClaimsRef != null) {
            mClaimsRef.removeEventListener(mClaimsListener);
        }
    }

    /**
     * Despite running as an AsyncTask, this only registers a listener; the claims themselves
     * arrive later through onDataChange.
     */
    public class TaskGetClaims extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            mAppUser = AMApp.getAppUser();
            // With no app user no path can be built, so the method returns before touching the
            // listeners, and any listener from an earlier run stays attached.
            if (mAppUser == null) {
                //No app user do nothing
                return null;
            }
            //pending, approved, paid
            final int[] data = new int[6];
            String yearMonth = DateUtil.getYearMonth(mCalendar);
            // The path runs Claims, then the employer id, the year-month key and the user's uid;
            // each child below it is one claim keyed by its id.
            String path = "Claims/" + mAppUser.getEmployerId() + "/" + yearMonth + "/" + mAppUser.getUid();

            DatabaseReference databaseReference= FirebaseDatabase.getInstance().getReference(path);
            // The listener stays attached after doInBackground returns and fires again on every
            // change under this path. Each run removes the previous run's listener, so only the
            // shown month's writes into the list.
            if (mClaimsRef != null) {
                mClaimsRef.removeEventListener(mClaimsListener);
            }
            mClaimsRef = databaseReference;
            mClaimsListener = databaseReference.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    mClaimList.clear();
                    // The six-slot array is created once per run and captured by this listener,
                    // which fires again on every change, so both it and the list must be reset
                    // here. Without the reset, a pending claim of 100 would show 200 after a
                    // second change.
                    Arrays.fill(data, 0);

                    for (DataSnapshot dS: snapshot.getChildren()) {
                        Claim claim = dS.getValue(Claim.class);
                        // The claim's id is taken from its child key, not from the stored value.
                        claim.setId(dS.getKey());
                        mClaimList.add(claim);
                        // A claim whose status is none of these three still appears in the list
                        // but adds to no badge.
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

                    // Ordered by Claim's own comparison before the adapter is told to redraw.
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

    /**
     * Calendar.add rolls across year ends, so previous from January gives December of the year
     * before. The heading updates at once, before the new month's data arrives, and the new task
     * then swaps the listener to the new month.
     */
    public void updateData(View v) {
        if (v.getId() == R.id.previousMonth) {
            mCalendar.add(Calendar.MONTH, -1);
        }
        if (v.getId() == R.id.nextMonth) {
            mCalendar.add(Calendar.MONTH, 1);
        }
        currentMonth.setText(DateUtil.getReadableMonthYear(mCalendar.getTime()));
        new TaskGetClaims().execute();
    }

    /**
     * Opens EmployeeClaimActionDialog for a claim and passes it the shared static adapter. Any
     * fragment tagged "dialog" is removed in the same transaction, and adding the transaction to
     * the back stack lets Back pop the dialog.
     */
    public static void showDialog(Claim claim, FragmentActivity fragmentActivity) {
        // DialogFragment.show() will take care of adding the fragment in a transaction.  We also want to remove any currently showing dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
        Fragment prev = fragmentActivity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        EmployeeClaimActionDialog newFragment = EmployeeClaimActionDialog.newInstance(claim, mAdapter);
        newFragment.show(ft, "dialog");
    }

    /**
     * Works like showDialog but opens ViewBillDialog; both use the "dialog" tag, so opening one
     * replaces the other.
     */
    public static void showBillDialog(Claim claim, FragmentActivity fragmentActivity) {
        FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
        Fragment prev = fragmentActivity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        ViewBillDialog newFragment = ViewBillDialog.newInstance(claim, mAdapter);
        newFragment.show(ft, "dialog");
    }
}
