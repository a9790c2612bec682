/*
 * Shows one order, read once from Firebase Realtime Database, and lets the user switch between a
 * product view and a details view of it. onCreate takes the order's location from the launching
 * intent. loadOrder then builds the database path from the signed-in user's type. When the read
 * returns an order, it creates both fragments, shows the product fragment first, and only then
 * wires the two bottom buttons through setupBottom. The read callback and the click listeners
 * share the order, the fragments and the intent values through fields.
 */
package com.taltetro.am4aib;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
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
import com.taltetro.am4aib.util.LoadingProcessDialog;

import org.apache.commons.lang3.StringUtils;

public class OrderDetailActivity extends AppCompatActivity {
    final static String TAG = "OrderDetailActivity";
    /**
     * Path segments copied from the intent extras; a missing extra is null and would be joined
     * into the path as the text null.
     */
    String orderId;
    String key;
    String orderAppUserId;
    Order mOrder;
    AppUser mAppUser;
    /**
     * Both fragments are created only inside the read callback; the bottom buttons get listeners
     * only after that, so the listeners never see these fields unset.
     */
    EmpOrderDetailsFragment orderDetailsFragment;
    EmpOrderProductFragment orderProductFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        setupToolbar();
        // loadOrder calls getUserType on this user to choose the path, so it has to be available
        // before that call.
        mAppUser = AMApp.getAppUser();
        orderId = getIntent().getStringExtra("orderId");
        key = getIntent().getStringExtra("key");
        orderAppUserId = getIntent().getStringExtra("orderAppUserId");
        // The read is asynchronous, so onCreate returns with an empty container and a progress
        // dialog; the fragments appear when the data arrives.
        loadOrder();
        GAUtil.trackScreen(this,"OrderDetailActivity");
    }

    public void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setTitle("Order Detail");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow just finishes this screen instead of navigating to a parent
        // activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Has the shape of a view click handler and only closes the screen.
     */
    public void cancel(View view){
        finish();
    }

    public void submitForm(View view){

    }

    /**
     * Shows a progress dialog, then reads the order once. For example, an Employee with employer
     * id E, key K, order user U and order O reads Orders/E/K/U/O, while any other user type uses
     * its own uid in place of E. Both callbacks dismiss the dialog.
     */
    private void loadOrder(){
        final LoadingProcessDialog loadingProcessDialog = new LoadingProcessDialog(this);
        loadingProcessDialog.showProgressDialog();

        String dataPath;
        if(StringUtils.equals(mAppUser.getUserType(), "Employee")){
            // Employees read the orders stored under their employer
            dataPath = "Orders/" + mAppUser.getEmployerId() + "/" + key + "/" + orderAppUserId + "/" + orderId;
        } else {
            // Employers read the orders stored under their own id
            dataPath =  "Orders/" + mAppUser.getUid() + "/" + key + "/" + orderAppUserId + "/" + orderId;
        }

        FirebaseDatabase
                .getInstance()
                .getReference(dataPath)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // getValue gives null when nothing is stored at the path; then no fragment
                        // is shown, the buttons stay without listeners and only the dialog is
                        // closed.
                        mOrder = dataSnapshot.getValue(Order.class);
                        if(mOrder != null) {
                            orderDetailsFragment = EmpOrderDetailsFragment.getInstance(OrderDetailActivity.this, mOrder);
                            orderProductFragment = EmpOrderProductFragment.getInstance(OrderDetailActivity.this, mOrder);

                            FragmentManager fragmentManager = getSupportFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            // The product fragment is the first view shown; the details fragment
                            // waits for its button.
                            fragmentTransaction.replace(R.id.fragment_container, orderProductFragment);
                            // The read may end after the screen went to the background (state saved).
                            fragmentTransaction.commitAllowingStateLoss();
                            // Called only after both fragments exist, so either button can swap
                            // them in straight away.
                            setupBottom();
                        }
                        loadingProcessDialog.dismissLoadingProcessDialog();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // On a failed read nothing is shown and the error is only logged, under a
                        // tag other than TAG.
                        Log.e("Report", "Error while fetching Data");
                        loadingProcessDialog.dismissLoadingProcessDialog();
                    }
                });
    }

    /**
     * Each button replaces the container's content with one of the two instances built in
     * loadOrder. The same instances are reused on every switch rather than recreated.
     */
    public void setupBottom(){
        Button btnOrderDetails = findViewById(R.id.orderDetails);
        Button btnProductDetails = findViewById(R.id.productDetails);

        btnOrderDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container, orderDetailsFragment);
                // A plain commit fits here because a click can only arrive while the screen is in
                // the foreground.
                fragmentTransaction.commit();
            }
        });

        btnProductDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container, orderProductFragment);
                fragmentTransaction.commit();
            }
        });
    }
}
