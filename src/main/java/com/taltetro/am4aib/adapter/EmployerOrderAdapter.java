/*
 * Lists orders for the employer, showing the order name, the customer and the total price with
 * currency. setOrderList supplies both the list and a key that is passed on unchanged to the
 * detail screen. Every row view and its two invoice icons share one click handler in the holder,
 * which dispatches by view type to a listener rebuilt on each bind. A row tap opens
 * OrderDetailActivity for that order, and either icon only shows a toast.
 */
package com.taltetro.am4aib.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taltetro.am4aib.OrderDetailActivity;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.Order;
import com.taltetro.am4aib.util.CurrencyUtil;
import com.taltetro.am4aib.util.UtilActions;

import java.util.List;

public class EmployerOrderAdapter extends RecyclerView.Adapter<EmployerOrderAdapter.DashboardViewHolder> {

    private List<Order> orderList;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Set together with the list and forwarded as the "key" extra of each detail intent; it is
     * null until setOrderList runs.
     */
    private String mKey;

    public void setOrderList(List<Order> orderList, String key) {
        this.orderList = orderList;
        this.mKey = key;
        notifyDataSetChanged();
    }

    public EmployerOrderAdapter(Context mContext) {
        mInflater = LayoutInflater.from(mContext);
        this.mContext = mContext;
    }

    @Override
    public DashboardViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.item_emp_order, viewGroup, false);
        return new DashboardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DashboardViewHolder dashboardViewHolder, int i) {

        final Order order = orderList.get(i);
        dashboardViewHolder.orderName.setText(order.getOrderName());
        dashboardViewHolder.customerName.setText(order.getCustomerName());
        // The total is formatted by UtilActions and followed by a space and the currency text from
        // CurrencyUtil.
        dashboardViewHolder.orderPrice.setText(UtilActions.formatDouble(order.getTotalPrice()) + " " + CurrencyUtil.getCurrency(mContext));
        // Rebuilt on every bind so the intent carries this row's order, not one the recycled
        // holder showed earlier.
        dashboardViewHolder.mListener = new DashboardViewHolder.IMyViewHolderClicks() {
            @Override
            public void onLinearLayoutClick(LinearLayout layout) {
                // The detail screen receives the order id, the adapter's key and the order's app
                // user id under these extra names.
                Intent intent = new Intent(mContext, OrderDetailActivity.class);
                intent.putExtra("orderId", order.getOrderId());
                intent.putExtra("key", mKey);
                intent.putExtra("orderAppUserId", order.getAppUserId());
                mContext.startActivity(intent);
            }

            @Override
            public void onImageClick(ImageView view) {
                if (view.getId() == R.id.downloadInvoice) {
                    L.T(mContext, "Invoice Feature Coming Soon");
                }

                if (view.getId() == R.id.shareInvoice) {
                    L.T(mContext, "Invoice Feature Coming Soon");
                }
            }
        };

    }

    @Override
    public int getItemCount() {
        // Zero until setOrderList supplies a list.
        return (orderList != null) ? orderList.size() : 0;
    }

    static class DashboardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public IMyViewHolderClicks mListener;
        TextView orderName, customerName, orderPrice;
        ImageView shareInvoice, downloadInvoice;

        public DashboardViewHolder(View itemView) {
            super(itemView);

            orderName = itemView.findViewById(R.id.orderName);
            customerName = itemView.findViewById(R.id.customerName);
            orderPrice = itemView.findViewById(R.id.totalPrice);
            shareInvoice = itemView.findViewById(R.id.shareInvoice);
            downloadInvoice = itemView.findViewById(R.id.downloadInvoice);
            shareInvoice.setOnClickListener(this);
            downloadInvoice.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Row taps reach onLinearLayoutClick only when the row view is a LinearLayout. The
            // icons are ImageViews, so each click matches at most one branch.
            if (v instanceof LinearLayout)
                mListener.onLinearLayoutClick((LinearLayout) v);

            if (v instanceof ImageView)
                mListener.onImageClick((ImageView) v);

        }

        public interface IMyViewHolderClicks {
            void onLinearLayoutClick(LinearLayout layout);

            void onImageClick(ImageView view);
        }
    }
}
