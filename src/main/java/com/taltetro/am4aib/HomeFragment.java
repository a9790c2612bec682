/*
 * Builds a dashboard of tiles that each open another screen, plus two header labels that show how
 * many leave and claim records of the current user are pending. onCreateView inflates the layout,
 * caches the context, user and subscription, and wires every tile to this fragment's onClick. It
 * then starts TaskGetBadges, which attaches two Firebase value listeners that rewrite the labels
 * on each change. onClick forwards to swapFragments, which picks the target by view id; most tiles
 * open SecondaryActivity with the clicked id in the "viewId" extra, so that activity can tell
 * which tile was tapped. The listener references are kept in fields so onDestroyView can detach
 * exactly what was attached.
 */
package com.taltetro.am4aib;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import cn.nekocode.badge.BadgeDrawable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Claim;
import com.taltetro.am4aib.pojo.Leave;
import com.taltetro.am4aib.pojo.UserSubscription;
import com.taltetro.am4aib.util.DateUtil;
import com.taltetro.am4aib.util.UtilActions;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

public class HomeFragment extends Fragment implements View.OnClickListener {
    private Context mContext;

    View layout;
    /**
     * Serves both as the screen name sent to GAUtil.trackScreen and as the log tag in the listener
     * error callbacks.
     */
    final String TAG = "Employer Dashboard";

    AppUser mAppUser;
    UserSubscription mSubscription;
    /**
     * Set only by TaskGetBadges and null until it runs; they stay null if it returns early because
     * there is no user.
     */
    private DatabaseReference leaveRef, claimRef;
    private ValueEventListener leaveListener, claimListener;

    public HomeFragment() {
        // Required empty public constructor
    }

    public static HomeFragment getInstance() {
        return new HomeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate rather than onCreateView, so it is recorded once per fragment instance
        // and not again each time the view is rebuilt.
        GAUtil.trackScreen(getActivity(),TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        layout = inflater.inflate(R.layout.fragment_home, container, false);

        mContext = getContext();
        mAppUser = AMApp.getAppUser();
        mSubscription = DBUtil.getUserSubscription();
        // Must come after the inflate above, since it looks every tile up in layout; calling it
        // earlier would dereference a null layout.
        setupListeners();

        // Started only after layout is assigned, because the listener callbacks write into views
        // found in layout.
        new TaskGetBadges().execute();

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Both null checks are needed because the task may have returned before attaching
        // anything. Detaching here stops the callbacks from writing into views of a layout that no
        // longer exists.
        if (leaveRef != null && leaveListener != null) {
            leaveRef.removeEventListener(leaveListener);
        }
        if (claimRef != null && claimListener != null) {
            claimRef.removeEventListener(claimListener);
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Compares the id against each tile id in turn, and an unmatched id does nothing. Ten tiles
     * (linkEmployee, attendance, payments, manageAdmin, leaveApplications, claims, businessUnits,
     * tripLog, shifts, reports) go to SecondaryActivity carrying their own id. The rest open
     * dedicated activities or call UtilActions.
     */
    public void swapFragments(View view) {
        if (view.getId() == R.id.employees) {
            Intent myEmployeesIntent = new Intent(mContext, MyEmployeesActivity.class);
            mContext.startActivity(myEmployeesIntent);
        } else if (view.getId() == R.id.linkEmployee) {
            Intent linkEmployeesIntent = new Intent(mContext, SecondaryActivity.class);
            linkEmployeesIntent.putExtra("viewId", view.getId());
            mContext.startActivity(linkEmployeesIntent);
        } else if (view.getId() == R.id.attendance) {
            Intent attendanceIntent = new Intent(mContext, SecondaryActivity.class);
            attendanceIntent.putExtra("viewId", view.getId());
            mContext.startActivity(attendanceIntent);
        } else if (view.getId() == R.id.payments) {
            Intent paymentIntent = new Intent(mContext, SecondaryActivity.class);
            paymentIntent.putExtra("viewId", view.getId());
            mContext.startActivity(paymentIntent);
        } else if (view.getId() == R.id.manageAdmin) {
            // Reads the user from AMApp again instead of using mAppUser. StringUtils.equals is
            // null-safe, so a null user type is treated as non-admin and opens the screen. Only
            // the exact, case-sensitive "Admin" gets the L.T call instead.
            if (StringUtils.equals(AMApp.getAppUser().getUserType(), "Admin")) {
                L.T(mContext, "This option not available to Admin");
            } else {
                Intent manageAdminIntent = new Intent(mContext, SecondaryActivity.class);
                manageAdminIntent.putExtra("viewId", view.getId());
                mContext.startActivity(manageAdminIntent);
            }
        } else if (view.getId() == R.id.qrScan) {
            startActivity(new Intent(mContext, com.taltetro.am4aib.employee.SupervisorQRScanner.class));
        } else if (view.getId() == R.id.leaveApplications) {
            Intent leaveApplicationIntent = new Intent(mContext, SecondaryActivity.class);
            leaveApplicationIntent.putExtra("viewId", view.getId());
            mContext.startActivity(leaveApplicationIntent);
        } else if (view.getId() == R.id.support) {
            Intent supportIntent = new Intent(mContext, ContactUs.class);
            mContext.startActivity(supportIntent);
        } else if (view.getId() == R.id.claims) {
            Intent claimIntent = new Intent(mContext, SecondaryActivity.class);
            claimIntent.putExtra("viewId", view.getId());
            mContext.startActivity(claimIntent);
        } else if (view.getId() == R.id.holidays) {
            Intent holidayIntent = new Intent(mContext, HolidayActivity.class);
            mContext.startActivity(holidayIntent);
        } else if (view.getId() == R.id.businessUnits) {
            Intent buIntent = new Intent(mContext, SecondaryActivity.class);
            buIntent.putExtra("viewId", view.getId());
            mContext.startActivity(buIntent);
        } else if (view.getId() == R.id.tripLog) {
            Intent buIntent = new Intent(mContext, SecondaryActivity.class);
            buIntent.putExtra("viewId", view.getId());
            mContext.startActivity(buIntent);
        } else if (view.getId() == R.id.shifts) {
            Intent buIntent = new Intent(mContext, SecondaryActivity.class);
            buIntent.putExtra("viewId", view.getId());
            mContext.startActivity(buIntent);
        } else if (view.getId() == R.id.feedback) {
            startActivity(new Intent(mContext, FeedbackActivity.class));
        } else if (view.getId() == R.id.reports) {
            Intent helpIntent = new Intent(mContext, SecondaryActivity.class);
            helpIntent.putExtra("viewId", view.getId());
            mContext.startActivity(helpIntent);
        } else if (view.getId() == R.id.whatsAppUs) {
            UtilActions.sendWhatsApp(mContext);
        }
    }

    /**
     * Registers this fragment as the click listener for all 16 tiles. Every id here must exist in
     * fragment_home; otherwise findViewById returns null and the setOnClickListener call throws.
     */
    public void setupListeners() {
        LinearLayout employees = layout.findViewById(R.id.employees);
        LinearLayout attendance = layout.findViewById(R.id.attendance);
        LinearLayout payment = layout.findViewById(R.id.payments);
        LinearLayout leaveApplications = layout.findViewById(R.id.leaveApplications);
        LinearLayout manageAdmin = layout.findViewById(R.id.manageAdmin);
        LinearLayout qrScan = layout.findViewById(R.id.qrScan);
        LinearLayout linkEmployee = layout.findViewById(R.id.linkEmployee);
        LinearLayout claims = layout.findViewById(R.id.claims);
        LinearLayout support = layout.findViewById(R.id.support);
        LinearLayout holidays = layout.findViewById(R.id.holidays);
        LinearLayout businessUnits = layout.findViewById(R.id.businessUnits);
        LinearLayout tripLog = layout.findViewById(R.id.tripLog);
        LinearLayout whatsAppUs = layout.findViewById(R.id.whatsAppUs);
        LinearLayout shifts = layout.findViewById(R.id.shifts);
        LinearLayout feedback = layout.findViewById(R.id.feedback);
        LinearLayout reports = layout.findViewById(R.id.reports);

        employees.setOnClickListener(this);
        attendance.setOnClickListener(this);
        payment.setOnClickListener(this);
        leaveApplications.setOnClickListener(this);
        manageAdmin.setOnClickListener(this);
        qrScan.setOnClickListener(this);
        linkEmployee.setOnClickListener(this);
        claims.setOnClickListener(this);
        support.setOnClickListener(this);
        holidays.setOnClickListener(this);
        businessUnits.setOnClickListener(this);
        tripLog.setOnClickListener(this);
        reports.setOnClickListener(this);
        whatsAppUs.setOnClickListener(this);
        shifts.setOnClickListener(this);
        feedback.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        swapFragments(view);
    }

    /**
     * Runs in the background but only registers listeners. The Firebase Realtime Database delivers
     * the callbacks on the main thread, so they can update views. The listeners stay registered
     * until the view is destroyed and fire again on every change under their node.
     */
    public class TaskGetBadges extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // Reads the user afresh. If there is none, nothing is attached, the fields stay null
            // and the labels keep their layout text.
            mAppUser = AMApp.getAppUser();
            if (mAppUser == null) {
                return null;
            }

            // A one-element array because the anonymous listener can only capture effectively
            // final locals, yet it must change the count.
            final int[] pendingLeaves = new int[1];
            String leaveNode = "Leaves/" + mAppUser.getUid();
            // Each child of Leaves/<uid> is read as one Leave record.
            leaveRef = FirebaseDatabase.getInstance().getReference(leaveNode);
            leaveListener = leaveRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // Reset on every callback because the listener fires again on each change.
                    // Without it, 3 pending leaves followed by one approval would show 5 instead
                    // of 2.
                    pendingLeaves[0] = 0;
                    Iterator<DataSnapshot> itr = dataSnapshot.getChildren().iterator();
                    while (itr.hasNext()) {
                        DataSnapshot dataSnapshotChild = itr.next();
                        Leave leave = dataSnapshotChild.getValue(Leave.class);

                        // Counts only a status exactly equal to "Pending", case-sensitive; a null
                        // status is skipped by the null-safe compare.
                        if (StringUtils.equals(leave.getStatus(), "Pending")) {
                            pendingLeaves[0]++;
                        }
                    }

                    BadgeDrawable leavesBadge = new BadgeDrawable.Builder()
                            .type(BadgeDrawable.TYPE_NUMBER)
                            .number(pendingLeaves[0])
                            .build();

                    // The label becomes the text "Leaves " followed by a number badge span,
                    // rebuilt from scratch on each callback.
                    TextView leavesHeader = layout.findViewById(R.id.leaveBadge);
                    leavesHeader.setText(TextUtils.concat("Leaves ", leavesBadge.toSpannable()));
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    Log.e(TAG, "Error while fetching Data");
                }
            });

            // Only the current month's claims are watched; the node key comes from
            // DateUtil.getYearMonth for today.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            String monthYear = DateUtil.getYearMonth(calendar);
            final int[] pendingClaims = new int[1];
            // Claims sit two levels below the month node, which is why the callback uses a nested
            // loop. For example, two groups holding 2 and 1 pending claims give a badge of 3.
            String claimNode = "Claims/" + mAppUser.getUid() + "/" + monthYear;
            claimRef = FirebaseDatabase.getInstance().getReference(claimNode);
            claimListener = claimRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // Same reset as for leaves, written with Arrays.fill. It keeps repeated
                    // callbacks from adding to the previous total.
                    Arrays.fill(pendingClaims, 0);
                    Iterator<DataSnapshot> itr = dataSnapshot.getChildren().iterator();
                    while (itr.hasNext()) {
                        DataSnapshot dataSnapshotChild1 = itr.next();
                        Iterator<DataSnapshot> itr1 = dataSnapshotChild1.getChildren().iterator();
                        while (itr1.hasNext()) {
                            DataSnapshot dataSnapshotChild = itr1.next();
                            Claim claim = dataSnapshotChild.getValue(Claim.class);
                            // The record key is copied into the claim's id. The count below reads
                            // only the status.
                            claim.setId(dataSnapshotChild.getKey());

                            if (StringUtils.equals(claim.getStatus(), "Pending")) {
                                pendingClaims[0]++;
                            }
                        }
                    }

                    BadgeDrawable claimsBadge = new BadgeDrawable.Builder()
                            .type(BadgeDrawable.TYPE_NUMBER)
                            .number(pendingClaims[0])
                            .build();

                    // Mirrors the leave label: "Claims " plus the number badge.
                    TextView claimsHeader = layout.findViewById(R.id.claimsBadge);
                    claimsHeader.setText(TextUtils.concat("Claims ", claimsBadge.toSpannable()));
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    Log.e(TAG, "Error while fetching Data");
                }
            });

            return null;
        }
    }
}
