/*
 * Shows a day's orders in rows. The screen passes the orders and their day key to setOrderList,
 * which redraws. Each row shows the order name, the customer and the price. A tap starts
 * OrderDetailActivity with the order id, the day key and the order's app user id.
 */
package com.taltetro.am4aib.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taltetro.am4aib.OrderDetailActivity;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.pojo.Order;
import com.taltetro.am4aib.util.CurrencyUtil;
import com.taltetro.am4aib.util.UtilActions;

import java.util.List;

/**
 * Rows of the signed-in employee's orders of one day: order name, customer and total price.
 * Tapping a row opens OrderDetailActivity for that order.
 */
public class EmpOrderAdapter extends RecyclerView.Adapter<EmpOrderAdapter.OrderViewHolder> {

    /**
     * Null until setOrderList is called; getItemCount then reports no rows.
     */
    private List<Order> orderList;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * The day key (yyyyMMdd) of the shown list, forwarded as the "key" extra.
     */
    private String mKey;

    public EmpOrderAdapter(Context context) {
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setOrderList(List<Order> orderList, String key) {
        this.orderList = orderList;
        this.mKey = key;
        notifyDataSetChanged();
    }

    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.item_employee_order, viewGroup, false);
        return new OrderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OrderViewHolder holder, int i) {
        final Order order = orderList.get(i);
        holder.orderName.setText(order.getOrderName());
        holder.customerName.setText(order.getCustomerName());
        // The total price is formatted by UtilActions.formatDouble, followed by a space and the
        // currency text.
        holder.orderPrice.setText(UtilActions.formatDouble(order.getTotalPrice()) + " " + CurrencyUtil.getCurrency(mContext));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, OrderDetailActivity.class);
                intent.putExtra("orderId", order.getOrderId());
                // mKey is read at tap time, so a later setOrderList changes the key sent from rows
                // that are already bound.
                intent.putExtra("key", mKey);
                intent.putExtra("orderAppUserId", order.getAppUserId());
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return (orderList != null) ? orderList.size() : 0;
    }

    /**
     * The price goes into the view with the id totalPrice.
     */
    static class OrderViewHolder extends RecyclerView.ViewHolder {
        TextView orderName, customerName, orderPrice;

        OrderViewHolder(View itemView) {
            super(itemView);
            orderName = itemView.findViewById(R.id.orderName);
            customerName = itemView.findViewById(R.id.customerName);
            orderPrice = itemView.findViewById(R.id.totalPrice);
        }
    }
}
