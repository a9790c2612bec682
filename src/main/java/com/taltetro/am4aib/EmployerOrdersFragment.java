/*
 * Shows every order placed under the employer on one day, with badges for the order count and the
 * total price. onCreateView starts at today as a CalendarDay, wires the day arrows to updateData
 * and the new-order button to NewOrderActivity, and calls loadOrders. updateData moves the day by
 * one and reloads. loadOrders moves the Firebase listener to that day's node. Each event flattens
 * the per-user children into mOrderList, sums their total prices, and passes the list with the day
 * key to the adapter and the badges. onDetach removes the last listener.
 */
package com.taltetro.am4aib;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.taltetro.am4aib.adapter.EmployerOrderAdapter;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Order;
import com.taltetro.am4aib.util.CurrencyUtil;
import com.taltetro.am4aib.util.DateUtil;
import com.taltetro.am4aib.util.UtilActions;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The employer's orders of one day, placed by any user (Orders/<uid>/<yyyyMMdd>/<placer uid>/
 * <orderId>), with badges for the order count and the total, arrows to change the day, and a
 * button for a new order. A row opens the order.
 */
public class EmployerOrdersFragment extends Fragment {

    private static final String TAG = "EmployerOrders";

    View layout;
    TextView presentDate;
    /**
     * The day on screen; loadOrders builds both the heading and the yyyyMMdd path key from it.
     */
    CalendarDay mCalendarDay;
    private AppUser mAppUser;
    private EmployerOrderAdapter mAdapter;
    /**
     * Refilled in place on each event and handed to the adapter together with the day key.
     */
    private List<Order> mOrderList = new ArrayList<>();

    private DatabaseReference mDatabaseReference;
    private ValueEventListener mValueEventListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_employer_orders, container, false);
        mAppUser = AMApp.getAppUser();
        mCalendarDay = CalendarDay.from(new Date());

        presentDate = layout.findViewById(R.id.presentDate);
        RecyclerView recyclerView = layout.findViewById(R.id.orderList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new EmployerOrderAdapter(getContext());
        recyclerView.setAdapter(mAdapter);

        layout.findViewById(R.id.previousDay).setOnClickListener(this::updateData);
        layout.findViewById(R.id.nextDay).setOnClickListener(this::updateData);
        layout.findViewById(R.id.newOrder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), NewOrderActivity.class));
            }
        });

        loadOrders();
        GAUtil.trackScreen(getActivity(), TAG);
        return layout;
    }

    public void updateData(View view) {
        // The day is moved on a Calendar and wrapped into a new CalendarDay, which replaces the
        // stored one. Calendar.add rolls the month and year over, so the first of a month minus
        // one day gives the last day of the month before.
        Calendar calendar = mCalendarDay.getCalendar();
        if (view.getId() == R.id.previousDay) {
            calendar.add(Calendar.DATE, -1);
        }
        if (view.getId() == R.id.nextDay) {
            calendar.add(Calendar.DATE, 1);
        }
        mCalendarDay = CalendarDay.from(calendar);
        loadOrders();
    }

    /**
     * Listens to the shown day only: the previous day's listener is removed first.
     */
    private void loadOrders() {
        presentDate.setText(DateUtil.getReadableDate(mCalendarDay));
        // Both fields are null on the first call from onCreateView, so nothing is removed then.
        if (mDatabaseReference != null && mValueEventListener != null) {
            mDatabaseReference.removeEventListener(mValueEventListener);
        }
        // Final so the listener can pass this day's key to the adapter with this day's orders.
        final String dayKey = DateUtil.getYearMonthDay(mCalendarDay.getCalendar());
        mDatabaseReference = FirebaseDatabase.getInstance().getReference("Orders/" + mAppUser.getUid() + "/" + dayKey);
        mValueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                mOrderList.clear();
                // The sum of getTotalPrice over every order that maps to a value. For example,
                // orders of 120 and 80 give a total of 200.
                double totalOrderPrice = 0;
                // One child per user who placed orders that day.
                for (DataSnapshot userOrders : dataSnapshot.getChildren()) {
                    for (DataSnapshot child : userOrders.getChildren()) {
                        Order order = child.getValue(Order.class);
                        // Children that map to null are skipped, so they count towards neither the
                        // total nor the order count.
                        if (order != null) {
                            mOrderList.add(order);
                            totalOrderPrice += order.getTotalPrice();
                        }
                    }
                }
                Collections.sort(mOrderList);
                // The day key is passed on each event rather than once in onCreateView, because it
                // changes with the day.
                mAdapter.setOrderList(mOrderList, dayKey);
                setupBadge(mOrderList.size(), totalOrderPrice);
                // The empty-state view shows only when no order of that day maps to a value.
                layout.findViewById(R.id.noRecordFound).setVisibility(mOrderList.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // After a failed read, the list and badges are left as they were.
                Log.e(TAG, "Error while fetching Data");
            }
        };
        mDatabaseReference.addValueEventListener(mValueEventListener);
    }

    /**
     * The count badge reads the number and then "Orders"; the price badge reads the formatted
     * total and then the currency.
     */
    public void setupBadge(int orderCount, double totalOrderPrice) {
        ((TextView) layout.findViewById(R.id.totalOrders)).setText(badge(String.valueOf(orderCount), "Orders", 0xff1976d2).toSpannable());
        ((TextView) layout.findViewById(R.id.totalPrice)).setText(badge(UtilActions.formatDouble(totalOrderPrice),
                CurrencyUtil.getCurrency(getContext()), 0xff4caf50).toSpannable());
    }

    /**
     * Builds a two-part badge from the given texts and colour.
     */
    private BadgeDrawable badge(String text1, String text2, int color) {
        return new BadgeDrawable.Builder()
                .type(BadgeDrawable.TYPE_WITH_TWO_TEXT_COMPLEMENTARY)
                .badgeColor(color)
                .text1(text1)
                .text2(text2)
                .strokeWidth(8)
                .padding(32, 32, 32, 32, 32)
                .build();
    }

    @Override
    public void onDetach() {
        // Stops updates for the last day listened to once the fragment leaves its activity.
        if (mDatabaseReference != null && mValueEventListener != null) {
            mDatabaseReference.removeEventListener(mValueEventListener);
        }
        super.onDetach();
    }
}
