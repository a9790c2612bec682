/*
 * Collects customer, delivery and payment details for an order whose product list is already in
 * the Order given to getInstance, then saves that order to Firebase Realtime Database. A tap on
 * the place button runs validateNewOrder, which shows the first failing check as a message. If all
 * checks pass, confirmNewOrder asks for confirmation, and only its Yes button reaches placeOrder.
 * placeOrder copies the form into mOrder, builds a per-employer, per-day, per-user path, pushes a
 * new child and writes the order there. The write's completion callback shows the outcome, hides
 * the progress dialog and closes the activity. getInstance has to supply the fields and
 * onCreateView has to bind the views before any click is handled.
 */
package com.taltetro.am4aib;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Order;
import com.taltetro.am4aib.util.DateUtil;
import com.taltetro.am4aib.util.LoadingProcessDialog;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class NewOrderCustomerFragment extends Fragment implements View.OnClickListener {

    /**
     * Screen name reported to analytics in onCreateView.
     */
    static final String TAG = " NewOrderCustomer";

    View layout;
    /**
     * Context passed to getInstance, used for toasts, the confirmation dialog and the progress
     * dialog.
     */
    Context mContext;
    /**
     * Order whose product list is checked during validation and which placeOrder fills in and
     * writes whole.
     */
    Order mOrder;
    AppUser mAppUser;
    /**
     * Points at the pushed child once placeOrder has run; onDetach uses it to detach
     * mValueEventListener.
     */
    DatabaseReference mDatabaseReference;
    ValueEventListener mValueEventListener;

    EditText orderName;
    EditText customerName;
    EditText customerPhone;
    EditText customerEmailId;
    EditText billingAddress;
    EditText shippingAddress;
    EditText shippingCharges;
    EditText deliveryDate;
    EditText paymentMode;
    EditText paymentAmount;
    EditText customerGSTIN;

    /**
     * Fields are assigned directly rather than through an arguments Bundle, so they live only on
     * this instance and not on one the system re-creates.
     */
    public static NewOrderCustomerFragment getInstance(final Context context, final Order order) {
        final NewOrderCustomerFragment fragment = new NewOrderCustomerFragment();
        fragment.mContext = context;
        fragment.mOrder = order;
        // The app user is read once at creation; placeOrder later uses its name, user type, uid
        // and employer id.
        fragment.mAppUser = AMApp.getAppUser();
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        layout = inflater.inflate(R.layout.new_order_customer, container, false);

        final Button placeOrder = layout.findViewById(R.id.placeNewOrder);

        orderName = layout.findViewById(R.id.orderName);
        customerName = layout.findViewById(R.id.customerName);
        customerPhone = layout.findViewById(R.id.customerPhone);
        customerEmailId = layout.findViewById(R.id.customerEmail);
        billingAddress = layout.findViewById(R.id.billingAddress);
        shippingAddress = layout.findViewById(R.id.shippingAddress);
        shippingCharges = layout.findViewById(R.id.shippingCharges);
        deliveryDate = layout.findViewById(R.id.deliveryDate);
        paymentMode = layout.findViewById(R.id.paymentMode);
        paymentAmount = layout.findViewById(R.id.paymentAmount);
        customerGSTIN = layout.findViewById(R.id.customerGSTIN);

        // This fragment is the button's listener, so clicks arrive in onClick below.
        placeOrder.setOnClickListener(this);
        GAUtil.trackScreen(getActivity(), TAG);
        return layout;
    }

    @Override
    public void onClick(View view) {
        // Only the place-order button is handled; clicks from any other view do nothing.
        if (view.getId() == R.id.placeNewOrder) {
            validateNewOrder();
        }
    }

    private void validateNewOrder() {

        // Products are checked first, so a missing product list is reported before any missing
        // form field.
        if (mOrder.getProductList().isEmpty()) {
            L.T(mContext, "Select Order Products");
            return;
        }

        if (StringUtils.isEmpty(orderName.getText().toString())) {
            L.T(mContext, "Enter Order Name");
            return;
        }

        if (StringUtils.isEmpty(customerName.getText().toString())) {
            L.T(mContext, "Enter Customer Name");
            return;
        }

        // At least one way to reach the customer is required: for example, an email alone passes,
        // but all three left blank fails.
        if (StringUtils.isEmpty(customerPhone.getText().toString()) && StringUtils.isEmpty(customerEmailId.getText().toString())
                && StringUtils.isEmpty(billingAddress.getText().toString())) {
            L.T(mContext, "Enter Customer Phone or Email or Billing Address");
            return;
        }

        // The amounts may stay blank, but typed ones must be numbers (a decimal comma is not).
        try {
            Double.parseDouble(StringUtils.defaultIfEmpty(shippingCharges.getText().toString(), "0"));
            Double.parseDouble(StringUtils.defaultIfEmpty(paymentAmount.getText().toString(), "0"));
        } catch (NumberFormatException e) {
            L.T(mContext, "Enter Valid Shipping Charges and Payment Amount");
            return;
        }

        confirmNewOrder();
    }

    /**
     * Tapping Cancel, or dismissing the dialog because it is cancelable, does nothing, so the form
     * stays filled for editing.
     */
    public void confirmNewOrder() {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setTitle("Continue with the Order");
        builder.setCancelable(true);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                placeOrder();
            }
        })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        // 3. Show the dialog
        builder.show();
    }

    /**
     * The progress dialog is shown before the fields are copied, and only the write's completion
     * callback dismisses it.
     */
    private void placeOrder() {

        final LoadingProcessDialog loadingProcessDialog = new LoadingProcessDialog(mContext);
        loadingProcessDialog.showProgressDialog();

        mOrder.setOrderName(orderName.getText().toString());
        mOrder.setCustomerName(customerName.getText().toString());
        mOrder.setCustomerPhone(customerPhone.getText().toString());
        mOrder.setEmailId(customerEmailId.getText().toString());
        mOrder.setCustomerPhone(customerPhone.getText().toString());
        mOrder.setBillingAddress(billingAddress.getText().toString());
        mOrder.setShippingAddress(shippingAddress.getText().toString());
        // Order time is stored as epoch milliseconds taken at the moment of placing, not at
        // validation.
        mOrder.setOrderDate(new Date().getTime());
        // Blank leaves the value unset. validateNewOrder has turned away non-numeric text such as
        // "12,5".
        if (StringUtils.isNotEmpty(shippingCharges.getText().toString())) {
            mOrder.setShippingCharges(Double.parseDouble(shippingCharges.getText().toString()));
        }
        mOrder.setDeliveryDate(deliveryDate.getText().toString());
        mOrder.setPaymentMode(paymentMode.getText().toString());
        // Blank leaves the value unchanged; validateNewOrder has checked that typed text parses.
        if (StringUtils.isNotEmpty(paymentAmount.getText().toString())) {
            mOrder.setPaymentAmount(Double.parseDouble(paymentAmount.getText().toString()));
        }
        // The placer's sign-in uid, the path segment the order is stored under (an Admin's app
        // uid is the employer's).
        mOrder.setAppUserId(FirebaseAuth.getInstance().getCurrentUser().getUid());
        mOrder.setSalesPersonName(mAppUser.getName());

        mOrder.setCustomerGSTIN(customerGSTIN.getText().toString());

        final Calendar calendar = Calendar.getInstance();

        calendar.setTime(new Date());
        // The day segment of the storage path comes from today's date; its exact text format is
        // decided by DateUtil.getYearMonthDay.
        final String yearMonthDay = DateUtil.getYearMonthDay(calendar);

        String databaseRef = "";
        // The path is Orders/<employer uid>/<day>/<signed-in uid>. An Employer uses its own uid as
        // the first level and other users use getEmployerId, so for an employer E, a day D and a
        // signed-in user U the order lands under Orders/E/D/U.
        if (StringUtils.equals(mAppUser.getUserType(), "Employer")) {
            databaseRef = "Orders/" + mAppUser.getUid() + "/" + yearMonthDay + "/"
                    + FirebaseAuth.getInstance().getCurrentUser().getUid();
        } else {
            databaseRef = "Orders/" + mAppUser.getEmployerId() + "/" + yearMonthDay + "/"
                    + FirebaseAuth.getInstance().getCurrentUser().getUid();
        }

        mDatabaseReference = FirebaseDatabase.getInstance().getReference(databaseRef);
        // push() creates a unique, time-ordered child key on the client before anything is
        // written, which lets the next line store that key inside the order itself.
        mDatabaseReference = mDatabaseReference.push();
        mOrder.setOrderId(mDatabaseReference.getKey());

        // The completion listener runs once the server confirms or rejects the write.
        mDatabaseReference.setValue(mOrder, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(final DatabaseError databaseError, final DatabaseReference databaseReference) {
                if (databaseError == null) {
                    L.T(mContext, "Order Placed Successfully");
                } else {
                    L.T(mContext, "Something went wrong. Please try later");
                }
                // The progress dialog is dismissed and the activity finished in both outcomes, so
                // after a failed write the user leaves this screen and only the message remains.
                loadingProcessDialog.dismissLoadingProcessDialog();
                getActivity().finish();
            }
        });
    }

    @Override
    public void onDetach() {
        // The listener is removed only when both the reference and the listener have been set.
        if (mDatabaseReference != null && mValueEventListener != null) {
            mDatabaseReference.removeEventListener(mValueEventListener);
        }
        super.onDetach();
    }
}
