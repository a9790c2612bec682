/*
 * Shows the signed-in app user's orders for one day from Firebase, with one badge counting the
 * orders and another showing their total price, and lets the user step days or open
 * NewOrderActivity. onCreateView sets the day to today and calls loadOrders, which detaches the
 * previous listener held in mDatabaseReference/mValueEventListener and attaches one for the new
 * day. The day buttons change mCalendarDay and call loadOrders again, and onDetach removes the
 * listener. With no stored app user the layout is returned with nothing wired.
 */
package com.taltetro.am4aib.employee;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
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
import com.taltetro.am4aib.NewOrderActivity;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.adapter.EmpOrderAdapter;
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

public class EmployeeOrdersFragment extends Fragment implements View.OnClickListener {

    View layout;

    static final String TAG = "EmpOrders";  // GA Screen Name
    private EmpOrderAdapter mAdapter;
    List<Order> mOrderList = new ArrayList<>();
    AppUser mAppUser;
    TextView presentDate;
    ImageView prevDay, nextDay;
    CalendarDay mCalendarDay;
    FloatingActionButton floatingActionButton;

    /**
     * The reference and listener currently attached; kept together so the listener can be detached
     * from the same reference on a day change or detach.
     */
    DatabaseReference mDatabaseReference;
    ValueEventListener mValueEventListener;

    public static EmployeeOrdersFragment getInstance(Context context) {
        return new EmployeeOrdersFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        layout = inflater.inflate(R.layout.fragment_employee_orders, container, false);

        mAppUser = AMApp.getAppUser();

        if (mAppUser != null) {
            mCalendarDay = CalendarDay.from(new Date());
        } else {
            return layout; // no stored user (signed out): no day and no orders to show
        }

        presentDate = layout.findViewById(R.id.presentDate);
        presentDate.setText(DateUtil.getReadableDate(mCalendarDay));

        RecyclerView recyclerView = layout.findViewById(R.id.tripList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Adapter
        mAdapter = new EmpOrderAdapter(getContext());
        recyclerView.setAdapter(mAdapter);

        prevDay = layout.findViewById(R.id.previousDay);
        nextDay = layout.findViewById(R.id.nextDay);

        floatingActionButton = layout.findViewById(R.id.newOrder);

        setupListeners();

        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), NewOrderActivity.class));
            }
        });

        prevDay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                updateData(view);
            }
        });
        nextDay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                updateData(view);
            }
        });

        // Called last, after the adapter and date views exist, because its callback uses the
        // adapter and the layout.
        loadOrders();

        // GA Screen Event
        GAUtil.trackScreen(getActivity(), TAG);

        return layout;
    }

    @Override
    public void onClick(View v) {

    }


    public void setupListeners() {

    }


    public void updateData(View view) {
        // Calendar.add handles month and year rollover, e.g. stepping forward from the last day of
        // a month gives the first of the next.
        Calendar cal = mCalendarDay.getCalendar();

        if (view.getId() == R.id.previousDay) {
            cal.add(Calendar.DATE, -1);
        }
        if (view.getId() == R.id.nextDay) {
            cal.add(Calendar.DATE, 1);
        }

        mCalendarDay = CalendarDay.from(cal);
        presentDate.setText(DateUtil.getReadableDate(mCalendarDay));
        loadOrders();
    }

    private void loadOrders() {

        // Captured by the listener below and handed to the adapter with each refreshed list.
        String dateUUID = DateUtil.getYearMonthDay(mCalendarDay.getCalendar());

        // Orders are grouped by employer, then day, then the user's uid.
        String path = "Orders/" + mAppUser.getEmployerId() + "/" + dateUUID + "/" + mAppUser.getUid();

        // The day shown before stops updating the list.
        if (mDatabaseReference != null && mValueEventListener != null) {
            mDatabaseReference.removeEventListener(mValueEventListener);
        }
        mDatabaseReference = FirebaseDatabase.getInstance().getReference(path);

        mValueEventListener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                mOrderList.clear();
                // Summed over every order in the snapshot, e.g. orders priced 10.5, 4 and 0 give a
                // total of 14.5 and a count of 3 for the badges.
                double totalOrderPrice = 0;

                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    Order order = postSnapshot.getValue(Order.class);
                    mOrderList.add(order);
                    totalOrderPrice += order.getTotalPrice();
                }

                if (!mOrderList.isEmpty()) {
                    // Ordering comes from Order's own compareTo.
                    Collections.sort(mOrderList);
                }

                mAdapter.setOrderList(mOrderList, dateUUID);
                mAdapter.notifyDataSetChanged();
                // Runs on every change, including an empty day, where both badges show zero.
                setupBadge(mOrderList.size(), totalOrderPrice);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Report", "Error while fetching Data");
            }
        };

        // A value listener fires once with the current data and again after every change under the
        // path, until it is removed.
        mDatabaseReference.addValueEventListener(mValueEventListener);

    }

    @Override
    public void onDetach() {

        // Both are null when onCreateView returned early for lack of a stored user.
        if (mDatabaseReference != null && mValueEventListener != null) {
            mDatabaseReference.removeEventListener(mValueEventListener);
        }

        super.onDetach();

    }

    /**
     * Builds two two-part badges with fixed colours and sets them as spannable text: the order
     * count labelled Orders, and the formatted total labelled with the currency from CurrencyUtil.
     */
    public void setupBadge(int orderCount, double totalOrderPrice) {

        TextView txtTotalOrder;
        TextView txtTotalPrice;

        txtTotalOrder = layout.findViewById(R.id.totalOrders);
        txtTotalPrice = layout.findViewById(R.id.totalPrice);

        BadgeDrawable totalOrderDrawable = new BadgeDrawable.Builder()
                .type(BadgeDrawable.TYPE_WITH_TWO_TEXT_COMPLEMENTARY)
                .badgeColor(0xff1976d2)
                .text1(String.valueOf(orderCount))
                .text2("Orders")
                .strokeWidth(8)
                .padding(32, 32, 32, 32, 32)
                .build();


        BadgeDrawable priceDrawable = new BadgeDrawable.Builder()
                .type(BadgeDrawable.TYPE_WITH_TWO_TEXT_COMPLEMENTARY)
                .badgeColor(0xff4caf50)
                .text1(UtilActions.formatDouble(totalOrderPrice))
                .text2(CurrencyUtil.getCurrency(getContext()))
                .strokeWidth(8)
                .padding(32, 32, 32, 32, 32)
                .build();


        txtTotalOrder.setText(totalOrderDrawable.toSpannable());
        txtTotalPrice.setText(priceDrawable.toSpannable());

    }
}
