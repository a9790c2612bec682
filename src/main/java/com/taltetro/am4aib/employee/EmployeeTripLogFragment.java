/*
 * Shows the signed-in user's trip logs one day at a time, with day navigation, daily totals and
 * any trip still in progress. onCreateView binds the views, starts on today and wires the add
 * button and the day arrows. It then calls loadTripLog and starts TaskLoadEmployee. loadTripLog
 * keeps one live Firebase listener on the shown day's path, held in mDatabaseReference and
 * mValueEventListener. Each of its callbacks rebuilds mTripLogList, sums the totals, shows or
 * hides the in-progress panel and switches the add button between opening NewTripActivity and
 * refusing. TaskLoadEmployee reads the Employee once; the adapter and the stop-trip dialog both
 * use it. onDestroyView detaches the listener.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.nekocode.badge.BadgeDrawable;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.adapter.TripLogAdapter;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.pojo.TripLog;
import com.taltetro.am4aib.util.CurrencyUtil;
import com.taltetro.am4aib.util.DateUtil;
import com.taltetro.am4aib.util.UtilActions;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EmployeeTripLogFragment extends Fragment implements View.OnClickListener{
    static final String TAG = "EmpTripLog";
    TextView presentDate;
    ImageView prevDay, nextDay;
    AppUser mAppUser;
    FloatingActionButton floatingActionButton;
    View inProgressTripContainer;
    /**
     * Reused across callbacks: cleared at the start of each one, then handed to the adapter.
     */
    List<TripLog> mTripLogList = new ArrayList<>();
    /**
     * The day on screen; updateData moves it one day at a time, and loadTripLog builds its path
     * from it.
     */
    CalendarDay mCalendarDay;
    /**
     * Together with mValueEventListener, this names the listener currently attached, so it can be
     * removed when the day changes or the view is destroyed.
     */
    DatabaseReference mDatabaseReference;
    ValueEventListener mValueEventListener;
    private String mEmployeeId;
    private Employee mEmployee;

    View layout;
    private TripLogAdapter mAdapter;


    public static EmployeeTripLogFragment getInstance(Context context){
        return new EmployeeTripLogFragment();
    }



    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_trip_logs,container, false);

        this.mAppUser = AMApp.getAppUser();
        if(mAppUser!=null) {
            this.mEmployeeId = mAppUser.getEmployeeId();
        }

        // The list starts on the current day.
        mCalendarDay = CalendarDay.from(new Date());

        presentDate =layout.findViewById(R.id.presentDate);
        presentDate.setText(DateUtil.getReadableDate(mCalendarDay));
        RecyclerView recyclerView = layout.findViewById(R.id.tripList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The cast requires the host activity to be an AppCompatActivity; any other host throws
        // ClassCastException here.
        mAdapter = new TripLogAdapter(getContext(), (AppCompatActivity) getActivity());
        recyclerView.setAdapter(mAdapter);
        prevDay = layout.findViewById(R.id.previousDay);
        nextDay = layout.findViewById(R.id.nextDay);
        inProgressTripContainer = layout.findViewById(R.id.ongoingTripContainer);

        floatingActionButton = layout.findViewById(R.id.addTrip);
        // This is only the initial handler; every trip callback replaces it according to whether a
        // trip is in progress.
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), NewTripActivity.class));
            }
        });
        // Both arrows call updateData, which tells them apart by view id.
        prevDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateData(view);
            }
        });

        nextDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateData(view);
            }
        });

        setupListeners();
        // The trip read starts before the employee read, so trips can appear while mEmployee is
        // still null; the stop button checks for that.
        loadTripLog();
        new TaskLoadEmployee().execute();

        GAUtil.trackScreen(getActivity(), TAG);
        return layout;
    }

    @Override
    public void onClick(View v) {

    }

    public void updateData(View view){

        Calendar calendar = mCalendarDay.getCalendar();

        if(view.getId()==R.id.previousDay){
            // Calendar.add rolls across month and year boundaries: stepping back from the first of
            // a month gives the last day of the previous month.
            calendar.add(Calendar.DATE,-1);
        }

        if(view.getId()==R.id.nextDay){
            calendar.add(Calendar.DATE,1);
        }

        // A new CalendarDay is built from the adjusted calendar, and the label and listener follow
        // it.
        mCalendarDay = CalendarDay.from(calendar);
        presentDate.setText(DateUtil.getReadableDate(mCalendarDay));
        loadTripLog();
    }

    /**
     * Registers a persistent listener for the shown day, in place of the previous day's. It fires
     * on every change under the path and rebuilds the list from scratch each time.
     */
    private void loadTripLog() {
        // Detaching the old listener first stops a previous day's data from overwriting the list
        // after navigation.
        if(mDatabaseReference!=null && mValueEventListener!=null)
            mDatabaseReference.removeEventListener(mValueEventListener);
        String date = DateUtil.getYearMonthDay(mCalendarDay.getCalendar());
        // Trips are stored per employer, then per formatted date, then per user uid.
        String path = "TripLogs/"+mAppUser.getEmployerId()+"/"+date+"/"+mAppUser.getUid();
        mDatabaseReference =FirebaseDatabase.getInstance().getReference(path);
        mValueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Clearing first stops repeated callbacks from appending duplicates.
                mTripLogList.clear();
                boolean inProgress = false;
                double totalDistance = 0;
                double totalClaim = 0;

                Iterator<DataSnapshot> dataSnapshotIterator = dataSnapshot.getChildren().iterator();
                while(dataSnapshotIterator.hasNext()){
                    TripLog tripLog = dataSnapshotIterator.next().getValue(TripLog.class);
                    mTripLogList.add(tripLog);
                    // Each in-progress trip calls setupInProgressTrip; if several are present, the
                    // last one iterated fills the panel.
                    if(StringUtils.equals(tripLog.getStatus(), "In Progress")) {
                        setupInProgressTrip(tripLog);
                        inProgress = true;
                    }

                    // Only trips with status "Complete" or "Submitted in Claims" count toward the
                    // totals. For example, two such trips with distances "12.5" and "7.5" give
                    // 20.0. A non-numeric string throws NumberFormatException, and a null one
                    // throws NullPointerException.
                    if(StringUtils.equals(tripLog.getStatus(), "Complete") || StringUtils.equals(tripLog.getStatus(), "Submitted in Claims")){
                       totalDistance += Double.parseDouble(tripLog.getDistanceTravelled());
                       totalClaim += Double.parseDouble(tripLog.getClaimAmount());
                    }

                }

                // An earlier callback may have set the refusing handler, so when nothing is in
                // progress the panel is hidden and the add button is restored.
                if(!inProgress){
                    inProgressTripContainer.setVisibility(View.GONE);
                    floatingActionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(getContext(), NewTripActivity.class));
                        }
                    });
                }

                if(!mTripLogList.isEmpty()){
                    // The sort uses TripLog's own ordering.
                    Collections.sort(mTripLogList);
                }

                mAdapter.setTripLogList(mTripLogList,mCalendarDay);
                mAdapter.notifyDataSetChanged();
                // The trip count includes every status, while the distance and claim totals cover
                // only the counted statuses.
                setupBadge(mTripLogList.size(), totalDistance, totalClaim);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Report", "Error while fetching Data");
            }
        };

        mDatabaseReference.addValueEventListener(mValueEventListener);
    }

    /**
     * Fills the ongoing-trip panel and blocks new trips until this one is finished.
     */
    private void setupInProgressTrip(TripLog tripLog) {

        inProgressTripContainer.setVisibility(View.VISIBLE);
        TextView type = layout.findViewById(R.id.tripType);
        TextView time = layout.findViewById(R.id.startTime);
        TextView purpose = layout.findViewById(R.id.purpose);

        type.setText(tripLog.getType());
        // The start time is treated as epoch milliseconds.
        time.setText(DateUtil.getTime(new Date(tripLog.getStartTime())));
        purpose.setText(tripLog.getPurpose());

        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                L.T(getContext(), "Complete Ongoing Trip to create new trip");
            }
        });

        // mEmployee stays null until TaskLoadEmployee's read returns, so a tap before that does
        // nothing.
        layout.findViewById(R.id.stopTripButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mEmployee == null) {
                    return;
                }
                showDialog(tripLog, getActivity());
            }
        });

    }

    /**
     * Any existing fragment tagged "dialog" is removed in the same transaction, so only one is
     * shown. Adding to the back stack lets Back undo the transaction.
     */
    public void showDialog(TripLog tripLog, FragmentActivity fragmentActivity) {

        FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
        Fragment prev = fragmentActivity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        EmpTripActionDialog newFragment = EmpTripActionDialog.newInstance(tripLog, mEmployee);
        newFragment.show(ft, "dialog");
    }

    /**
     * Follows the same steps as showDialog but takes the employee as an argument, so it needs no
     * fragment instance.
     */
    public static void showAdapterDialog(TripLog tripLog, FragmentActivity fragmentActivity, Employee employee) {

        FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
        Fragment prev = fragmentActivity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        EmpTripActionDialog newFragment = EmpTripActionDialog.newInstance(tripLog, employee);
        newFragment.show(ft, "dialog");
    }

    /**
     * Removes the listener registered by the latest loadTripLog call, so updates stop once the
     * view goes.
     */
    @Override
    public void onDestroyView() {
        if(mDatabaseReference!=null && mValueEventListener!=null)
            mDatabaseReference.removeEventListener(mValueEventListener);
        super.onDestroyView();
    }

    public void setupListeners(){
    }

    /**
     * Builds three two-part badges: trip count, total distance and total claim with the currency
     * label. Each is set as spannable text on its view.
     */
    public void setupBadge(int numTrips, double distanceTravelled, double totalClaim){

        TextView tripBadge = layout.findViewById(R.id.totalTrips);
        TextView distanceBadge = layout.findViewById(R.id.totalDistance);
        TextView claimBadge = layout.findViewById(R.id.totalClaim);

        cn.nekocode.badge.BadgeDrawable b1 = new cn.nekocode.badge.BadgeDrawable.Builder()
                .type(cn.nekocode.badge.BadgeDrawable.TYPE_WITH_TWO_TEXT_COMPLEMENTARY)
                .badgeColor(0xFF1976D2)
                .text1(numTrips +"")
                .text2("Trips")
                .strokeWidth(8)
                .padding(32, 32, 32, 32, 32)
                .build();

        cn.nekocode.badge.BadgeDrawable b2 = new cn.nekocode.badge.BadgeDrawable.Builder()
                .type(cn.nekocode.badge.BadgeDrawable.TYPE_WITH_TWO_TEXT_COMPLEMENTARY)
                .badgeColor(0xFF4CAF50)
                .text1(UtilActions.formatDouble(distanceTravelled))
                .text2("Kms")
                .strokeWidth(8)
                .padding(32, 32, 32, 32, 32)
                .build();

        cn.nekocode.badge.BadgeDrawable b3 = new cn.nekocode.badge.BadgeDrawable.Builder()
                .type(cn.nekocode.badge.BadgeDrawable.TYPE_WITH_TWO_TEXT_COMPLEMENTARY)
                .badgeColor(0xFF009688)
                .text1(UtilActions.formatDouble(totalClaim))
                .text2(CurrencyUtil.getCurrency(getContext()))
                .strokeWidth(8)
                .padding(32, 32, 32, 32, 32)
                .build();

        tripBadge.setText(b1.toSpannable());
        distanceBadge.setText(b2.toSpannable());
        claimBadge.setText(b3.toSpannable());

    }

    /**
     * The read path depends on the user type: "Employee" and "Admin" read under the employer id,
     * and "Employer" reads under the user's own uid. For any other type, the path keeps its
     * initial value.
     */
    private class TaskLoadEmployee extends AsyncTask<Void,Void,Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            String path ="";

            if(StringUtils.equals(AMApp.getAppUser().getUserType(),"Employee") || StringUtils.equals(AMApp.getAppUser().getUserType(),"Admin"))
                path = "AppUser/"+ AMApp.getAppUser().getEmployerId()+"/Employees/"+ mEmployeeId;

            if(StringUtils.equals(AMApp.getAppUser().getUserType(),"Employer"))
                path = "AppUser/"+ AMApp.getAppUser().getUid()+"/Employees/"+ mEmployeeId;

            FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    mEmployee = dataSnapshot.getValue(Employee.class);
                    // If no record is found, the adapter never receives an employee and the
                    // stop-trip button stays inactive.
                    if(mEmployee!=null) {
                        mEmployee.setEmployeeId(dataSnapshot.getKey());
                        // The adapter receives the employee only once this read returns.
                        mAdapter.setEmployee(mEmployee);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("Report", "Error while fetching Data");
                }
            });

            return null;
        }
    }
}
