/*
 * Shows all employees' trips for one chosen day and keeps the list live through a Firebase value
 * listener. The arrows shift mCalendarDay by one day and call loadTripLog. loadTripLog detaches
 * the listener of the previous day, builds the path for the new day and attaches a fresh listener.
 * Each update flattens two levels of children into one sorted list and hands it, with the day, to
 * the adapter. mDatabaseReference and mValueEventListener always hold the one attached pair, so
 * both the next load and onDetach can remove it.
 */
package com.taltetro.am4aib;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.adapter.EmployerTripLogAdapter;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.TripLog;
import com.taltetro.am4aib.util.DateUtil;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The employer's trip log: every employee's trips of one day (TripLogs/<uid>/<yyyyMMdd>/
 * <appUserId>/<tripId>), with arrows to change the day. A row opens the trip on the map.
 */
public class EmployerTripLogFragment extends Fragment {

    private static final String TAG = "EmployerTripLog";

    View layout;
    TextView presentDate;
    /**
     * The day on screen. It starts at today in onCreateView, and each arrow tap replaces it.
     */
    CalendarDay mCalendarDay;
    private AppUser mAppUser;
    private EmployerTripLogAdapter mAdapter;
    private List<TripLog> mTripLogList = new ArrayList<>();

    /**
     * The reference and listener attached last, kept so they can be removed before the next day is
     * loaded or when the fragment detaches.
     */
    private DatabaseReference mDatabaseReference;
    private ValueEventListener mValueEventListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_employer_trip_log, container, false);
        mAppUser = AMApp.getAppUser();
        mCalendarDay = CalendarDay.from(new Date());

        presentDate = layout.findViewById(R.id.presentDate);
        RecyclerView recyclerView = layout.findViewById(R.id.tripList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new EmployerTripLogAdapter(getContext(), (AppCompatActivity) getActivity());
        recyclerView.setAdapter(mAdapter);

        layout.findViewById(R.id.previousDay).setOnClickListener(this::updateData);
        layout.findViewById(R.id.nextDay).setOnClickListener(this::updateData);

        loadTripLog();
        GAUtil.trackScreen(getActivity(), TAG);
        return layout;
    }

    public void updateData(View view) {
        // Calendar.add rolls over month and year boundaries, so a previous-day tap on the first of
        // a month lands on the last day of the month before.
        Calendar calendar = mCalendarDay.getCalendar();
        // The two checks are independent; a view with neither id leaves the day unchanged but
        // still reloads it.
        if (view.getId() == R.id.previousDay) {
            calendar.add(Calendar.DATE, -1);
        }
        if (view.getId() == R.id.nextDay) {
            calendar.add(Calendar.DATE, 1);
        }
        mCalendarDay = CalendarDay.from(calendar);
        loadTripLog();
    }

    /**
     * Listens to the shown day only: the previous day's listener is removed first.
     */
    private void loadTripLog() {
        // The header is set before the query, so it shows the new day at once, before any data
        // arrives.
        presentDate.setText(DateUtil.getReadableDate(mCalendarDay));
        if (mDatabaseReference != null && mValueEventListener != null) {
            mDatabaseReference.removeEventListener(mValueEventListener);
        }
        // The day key comes from DateUtil and must match the key the trips are written under, or
        // the listener sees an empty node.
        String path = "TripLogs/" + mAppUser.getUid() + "/" + DateUtil.getYearMonthDay(mCalendarDay.getCalendar());
        mDatabaseReference = FirebaseDatabase.getInstance().getReference(path);
        mValueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A value listener delivers the whole day on every change, so the list is rebuilt
                // from scratch rather than appended to.
                mTripLogList.clear();
                // One child per employee, each holding that employee's trips of the day.
                for (DataSnapshot employeeTrips : dataSnapshot.getChildren()) {
                    for (DataSnapshot child : employeeTrips.getChildren()) {
                        // Children that do not map to a TripLog come back null and are skipped.
                        TripLog tripLog = child.getValue(TripLog.class);
                        if (tripLog != null) {
                            mTripLogList.add(tripLog);
                        }
                    }
                }
                // The order comes from TripLog's own compareTo.
                Collections.sort(mTripLogList);
                // The same list object is handed over on every update, together with the day it
                // belongs to.
                mAdapter.setTripLogList(mTripLogList, mCalendarDay);
                // The empty marker shows only when no employee has a trip that day.
                layout.findViewById(R.id.noRecordFound).setVisibility(mTripLogList.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // On a cancelled read the list and the empty marker keep their last state.
                Log.e(TAG, "Error while fetching Data");
            }
        };
        mDatabaseReference.addValueEventListener(mValueEventListener);
    }

    @Override
    public void onDetach() {
        // Removing the listener here stops updates from reaching the adapter after the fragment
        // has left its activity.
        if (mDatabaseReference != null && mValueEventListener != null) {
            mDatabaseReference.removeEventListener(mValueEventListener);
        }
        super.onDetach();
    }
}
