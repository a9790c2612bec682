/*
 * Builds a new order across two fragments that share one Order object. onCreate creates the Order
 * with an empty product list and type "Intrastate", starts a one-shot Firebase read of the
 * available products into mAvailableProductList, creates both fragments around the same Order (the
 * product fragment also gets the available list), and shows the product fragment first. The bottom
 * buttons swap the container between the two retained fragments, and the type radio buttons change
 * the order type only after confirmation, which empties the order's products and refreshes the
 * product fragment.
 */
package com.taltetro.am4aib;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Order;
import com.taltetro.am4aib.pojo.Product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class NewOrderActivity extends AppCompatActivity {

    static final String TAG = "NewOrderActivity";
    Order mOrder;
    List<Product> mProductList;
    /**
     * Created at declaration and only refilled in place, so the product fragment, which receives
     * this object in onCreate, sees the products once the read completes, possibly after it is
     * already shown.
     */
    List<Product> mAvailableProductList = new ArrayList<>();
    AppUser mAppUser;

    NewOrderProductFragment newOrderProductFragment;
    NewOrderCustomerFragment newOrderCustomerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_order);

        setupToolbar();

        mAppUser = AMApp.getAppUser();

        // The Order is created once per activity, and both fragments receive this same instance,
        // so edits in either one land in the same order.
        mOrder = new Order();
        mProductList = new ArrayList<>();
        mOrder.setProductList(mProductList);
        // The radio handlers compare against this value, so the order starts as intrastate.
        mOrder.setOrderType("Intrastate");

        // Must follow the mAppUser assignment, since the path depends on the user's type and ids.
        loadProductList();

        newOrderCustomerFragment = NewOrderCustomerFragment.getInstance(this, mOrder);
        newOrderProductFragment = NewOrderProductFragment.getInstance(this, mOrder, mAvailableProductList);

        setupBottom();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, newOrderProductFragment);
        fragmentTransaction.commit();

        GAUtil.trackScreen(this, TAG);
    }

    public void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("New Order");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void cancel(View view) {
        finish();
    }

    public void submitForm(View view) {

    }

    private void loadProductList() {

        String urlProd = "";
        // Employees load their employer's products, everyone else their own, e.g. a user of type
        // "Employee" with employer id "e9" reads "Products/e9".
        if (StringUtils.equals(mAppUser.getUserType(), "Employee")) {
            urlProd = "Products/" + mAppUser.getEmployerId();
        } else {
            urlProd = "Products/" + mAppUser.getUid();
        }

        FirebaseDatabase.getInstance().getReference(urlProd).addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Cleared first so a repeated delivery does not duplicate products.
                mAvailableProductList.clear();
                for (DataSnapshot dsItem : dataSnapshot.getChildren()) {
                    Product p = dsItem.getValue(Product.class);
                    // Skips children that cannot be read as a Product and those whose status is
                    // anything other than "Available"; StringUtils.equals treats a null status as
                    // not equal.
                    if (p != null && StringUtils.equals(p.getStatus(), "Available")) {
                        mAvailableProductList.add(p);
                    }
                }

                if (!mAvailableProductList.isEmpty()) {
                    // Requires Product to be Comparable.
                    Collections.sort(mAvailableProductList);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Report", "Error while fetching Data");
            }
        });
    }

    public void setupBottom() {
        Button orderDetails = findViewById(R.id.orderDetails);
        Button productDetails = findViewById(R.id.productDetails);
        orderDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Replaces the container with the existing customer fragment, not a new one, so
                // the text entered earlier comes back with its views' saved state.
                fragmentTransaction.replace(R.id.fragment_container, newOrderCustomerFragment);
                fragmentTransaction.commit();
            }
        });

        // Shows the same product fragment instance created in onCreate, so the products already
        // added stay with it.
        productDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container, newOrderProductFragment);
                fragmentTransaction.commit();
            }
        });

    }

    /**
     * Acts only when the tapped button becomes checked and the order currently has the other type,
     * so tapping the current type does nothing. Example: the order is "Intrastate" and the user
     * taps interstate, so confirmChangeOrderType("Interstate") runs.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch (view.getId()) {
            case R.id.interstateOrder:
                if (checked) {
                    if (StringUtils.equals(mOrder.getOrderType(), "Intrastate")) {
                        confirmChangeOrderType("Interstate");
                    }
                }
                break;
            case R.id.intrastateOrder:
                if (checked) {
                    if (StringUtils.equals(mOrder.getOrderType(), "Interstate")) {
                        confirmChangeOrderType("Intrastate");
                    }
                }
                break;
        }
    }

    public void confirmChangeOrderType(String type) {

        // Copied into a final local so the anonymous Continue listener can use it.
        final String orderType = type;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The title is built before any change, so it names the current type and the requested
        // one.
        builder.setTitle("Changing Order type from " + mOrder.getOrderType() + " to " + type);
        builder.setMessage("Changing Order type will remove all Products from Order.");
        builder.setCancelable(true);

        builder.setPositiveButton(
                "Continue",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The type is set and the products cleared before the fragment's refresh
                        // calls, so the empty-state view, the badge and the list all reflect an
                        // empty order.
                        mOrder.setOrderType(orderType);
                        mOrder.getProductList().clear();
                        newOrderProductFragment.setupNoProduct();
                        newOrderProductFragment.setupBadge();
                        newOrderProductFragment.mAdapter.notifyDataSetChanged();
                    }
                });

        // Cancel leaves the order untouched, so the dismiss handler below re-checks the previous
        // type's button and undoes the tap.
        builder.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        // However the dialog closes (Continue, Cancel, Back), the button of the order's type is checked.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                ((RadioButton) findViewById(StringUtils.equals(mOrder.getOrderType(), "Interstate")
                        ? R.id.interstateOrder : R.id.intrastateOrder)).setChecked(true);
            }
        });
        builder.show();
    }
}
