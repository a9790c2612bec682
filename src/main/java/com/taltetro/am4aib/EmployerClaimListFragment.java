/*
 * Shows one month's claims for the signed-in employer, with totals by status. onCreateView wires
 * the RecyclerView to mClaimList, sets mCalendar to the current month and calls loadClaims. The
 * arrow buttons move mCalendar by one month through updateData and then reload. loadClaims moves
 * the Firebase listener to the new month's node. Each data event clears and refills mClaimList in
 * place, sums the amount and count per status for setupBadge, and tells the adapter to redraw.
 * onDetach removes the last listener, and the static showDialog opens the action dialog for one
 * claim.
 */
package com.taltetro.am4aib;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
import com.taltetro.am4aib.adapter.EmployerClaimAdapter;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Claim;
import com.taltetro.am4aib.util.CurrencyUtil;
import com.taltetro.am4aib.util.DateUtil;
import com.taltetro.am4aib.util.UtilActions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The employer's view of one month's claims of all employees (Claims/<uid>/<yyyyMM>/<appUserId>/
 * <claimId>), with amount and count totals for pending, approved and paid claims, and arrows to
 * change the month.
 */
public class EmployerClaimListFragment extends Fragment {

    private static final String TAG = "EmployerClaimList";

    View layout;
    TextView currentMonth;
    /**
     * The month on screen. updateData moves it, and loadClaims builds both the heading and the
     * yyyyMM path key from it.
     */
    Calendar mCalendar;
    private AppUser mAppUser;
    private EmployerClaimAdapter mAdapter;
    /**
     * Handed to the adapter once in onCreateView, so each reload must clear and refill this same
     * list rather than assign a new one.
     */
    private List<Claim> mClaimList = new ArrayList<>();

    /**
     * The node being listened to and its listener are kept so that loadClaims and onDetach can
     * remove the listener before it is replaced or the fragment detaches.
     */
    private DatabaseReference mDatabaseReference;
    private ValueEventListener mValueEventListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_employer_claims, container, false);
        mAppUser = AMApp.getAppUser();

        RecyclerView recycler = layout.findViewById(R.id.listClaims);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new EmployerClaimAdapter(getActivity());
        recycler.setAdapter(mAdapter);
        mAdapter.setClaimList(mClaimList);

        currentMonth = layout.findViewById(R.id.presentMonth);
        mCalendar = Calendar.getInstance();

        // Both arrows share updateData, which tells them apart by view id.
        layout.findViewById(R.id.previousMonth).setOnClickListener(this::updateData);
        layout.findViewById(R.id.nextMonth).setOnClickListener(this::updateData);

        loadClaims();
        GAUtil.trackScreen(getActivity(), TAG);
        return layout;
    }

    /**
     * A view with neither id leaves the month unchanged and only reloads. Calendar.add rolls the
     * year over, so January minus one month gives December of the year before.
     */
    public void updateData(View view) {
        if (view.getId() == R.id.previousMonth) {
            mCalendar.add(Calendar.MONTH, -1);
        }
        if (view.getId() == R.id.nextMonth) {
            mCalendar.add(Calendar.MONTH, 1);
        }
        loadClaims();
    }

    /**
     * Listens to the shown month only: the previous month's listener is removed first.
     */
    private void loadClaims() {
        currentMonth.setText(DateUtil.getReadableMonthYear(mCalendar.getTime()));
        // Both fields are null on the first call from onCreateView, so nothing is removed then.
        if (mDatabaseReference != null && mValueEventListener != null) {
            mDatabaseReference.removeEventListener(mValueEventListener);
        }
        mDatabaseReference = FirebaseDatabase.getInstance()
                .getReference("Claims/" + mAppUser.getUid() + "/" + DateUtil.getYearMonth(mCalendar));
        mValueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Amount and count for Pending, Approved and Paid.
                double[] totals = new double[3];
                int[] counts = new int[3];
                mClaimList.clear();
                // Children are grouped per employee and then per claim, so the two loops flatten
                // the whole month into one list.
                for (DataSnapshot employeeClaims : dataSnapshot.getChildren()) {
                    for (DataSnapshot child : employeeClaims.getChildren()) {
                        Claim claim = child.getValue(Claim.class);
                        // A child that maps to null is skipped rather than added as an empty row.
                        if (claim == null) {
                            continue;
                        }
                        // The claim's id is taken from its node key and set on the object here.
                        claim.setId(child.getKey());
                        mClaimList.add(claim);
                        // Maps the status to a slot: Pending 0, Approved 1, Paid 2. Any other
                        // status, or null, gives -1, so that claim is listed but not counted. For
                        // example, two Pending claims of 100 and 50 give totals[0] = 150 and
                        // counts[0] = 2.
                        int index = StringUtils.equals(claim.getStatus(), "Pending") ? 0
                                : StringUtils.equals(claim.getStatus(), "Approved") ? 1
                                : StringUtils.equals(claim.getStatus(), "Paid") ? 2 : -1;
                        if (index >= 0) {
                            totals[index] += claim.getAmount();
                            counts[index]++;
                        }
                    }
                }
                // Sorts with Claim's own compareTo.
                Collections.sort(mClaimList);
                setupBadge(totals, counts);
                // The adapter already holds mClaimList, so a full redraw is enough to show the new
                // contents.
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // After a failed read, the list and badges keep their last values.
                Log.e(TAG, "Error while fetching Data");
            }
        };
        mDatabaseReference.addValueEventListener(mValueEventListener);
    }

    /**
     * Expects three-slot arrays in Pending, Approved, Paid order, as built in onDataChange. The
     * currency is read once and shared by all three badges.
     */
    public void setupBadge(double[] totals, int[] counts) {
        String currency = CurrencyUtil.getCurrency(getContext());
        ((TextView) layout.findViewById(R.id.pending)).setText(badge(totals[0], counts[0], currency, 0xff1976D2).toSpannable());
        ((TextView) layout.findViewById(R.id.approved)).setText(badge(totals[1], counts[1], currency, 0xff4CAF50).toSpannable());
        ((TextView) layout.findViewById(R.id.paid)).setText(badge(totals[2], counts[2], currency, 0xff009688).toSpannable());
    }

    /**
     * Builds a two-part badge: the formatted amount and currency in text1, the claim count in
     * text2, on the given colour.
     */
    private BadgeDrawable badge(double total, int count, String currency, int color) {
        return new BadgeDrawable.Builder()
                .type(BadgeDrawable.TYPE_WITH_TWO_TEXT_COMPLEMENTARY)
                .badgeColor(color)
                .text1(UtilActions.formatDouble(total) + " " + currency)
                .text2(String.valueOf(count))
                .strokeWidth(16)
                .padding(48f, 48f, 48f, 48f, 48f)
                .build();
    }

    /**
     * Any earlier "dialog" fragment is removed first so only one action dialog is shown.
     */
    public static void showDialog(Claim claim, FragmentActivity activity) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // Putting the transaction on the back stack means Back pops it, which closes the dialog.
        ft.addToBackStack(null);
        EmployerClaimActionDialog.newInstance(claim).show(ft, "dialog");
    }

    @Override
    public void onDetach() {
        // Stops updates once the fragment leaves its activity, so the callback no longer touches
        // this layout.
        if (mDatabaseReference != null && mValueEventListener != null) {
            mDatabaseReference.removeEventListener(mValueEventListener);
        }
        super.onDetach();
    }
}
