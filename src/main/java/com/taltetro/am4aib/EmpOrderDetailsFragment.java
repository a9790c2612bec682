/*
 * Shows one order's customer, address, shipping, delivery and payment details as read-only text.
 * getInstance stores the order, the context and the current app user in fields. onCreateView
 * inflates the layout and calls populateData, which copies the order's values into TextViews. The
 * fragment changes nothing and wires no listeners; onClick is empty.
 */
package com.taltetro.am4aib;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Order;

public class EmpOrderDetailsFragment extends Fragment  implements View.OnClickListener {

    Context mContext;
    static final String TAG = "OrderDetail";
    View layout;
    Order mOrder;
    AppUser mAppUser;

    //Constructor for EmpOrderDetailsFragment
    public EmpOrderDetailsFragment() {
    }

    /**
     * Create through this factory. The empty constructor leaves mOrder null, and then no view is
     * made, since populateData reads it as soon as the view is created.
     */
    public static EmpOrderDetailsFragment getInstance(Context context, Order order) {
        // The values are set on fields rather than arguments. They survive only as long as this
        // instance does.
        EmpOrderDetailsFragment mFragment = new EmpOrderDetailsFragment();
        mFragment.mContext = context;
        mFragment.mOrder = order;
        mFragment.mAppUser = AMApp.getAppUser();
        return mFragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Recreated by the system without the order: OrderDetailActivity replaces it once read.
        if (mOrder == null) {
            return null;
        }
        // Inflate the order details layout
        layout = inflater.inflate(R.layout.fragment_emp_order_details, container, false);

        GAUtil.trackScreen(getActivity(), TAG);
        populateData();
        return layout;
    }

    @Override
    public void onClick(View v) {

    }

    //Fills the views with the order's details
    private void populateData() {
        // Reads views from the inflated layout, so this must run after inflation in onCreateView.
        TextView orderNameView = layout.findViewById(R.id.orderName);
        TextView customerNameView = layout.findViewById(R.id.customerName);
        TextView customerPhoneView = layout.findViewById(R.id.customerPhone);
        TextView customerEmailView = layout.findViewById(R.id.customerEmail);
        TextView billingAddressView = layout.findViewById(R.id.billingAddress);
        TextView shippingAddressView = layout.findViewById(R.id.shippingAddress);
        TextView shippingChargesView = layout.findViewById(R.id.shippingCharges);
        TextView deliveryDateView = layout.findViewById(R.id.deliveryDate);
        TextView paymentModeView = layout.findViewById(R.id.paymentMode);
        TextView paymentAmountView = layout.findViewById(R.id.paymentAmount);
        TextView customerGSTINView = layout.findViewById(R.id.customerGSTIN);

        orderNameView.setText(mOrder.getOrderName());
        customerNameView.setText(mOrder.getCustomerName());
        customerPhoneView.setText(mOrder.getCustomerPhone());
        customerEmailView.setText(mOrder.getEmailId());
        billingAddressView.setText(mOrder.getBillingAddress());
        shippingAddressView.setText(mOrder.getShippingAddress());
        // String.valueOf prints numbers as plain Java text, with no currency formatting; a
        // shipping charge of 50 shows as "50.0".
        shippingChargesView.setText(String.valueOf(mOrder.getShippingCharges()));
        deliveryDateView.setText(String.valueOf(mOrder.getDeliveryDate()));
        paymentModeView.setText(mOrder.getPaymentMode());
        paymentAmountView.setText(String.valueOf(mOrder.getPaymentAmount()));
        customerGSTINView.setText(mOrder.getCustomerGSTIN());
    }

    /**
     * Only delegates to the superclass; no state is cleared.
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }
}
