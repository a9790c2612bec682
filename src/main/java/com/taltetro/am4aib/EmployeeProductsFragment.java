/*
 * Shows the products of the signed-in user's employer in a list, with three count badges above it.
 * onCreateView inflates the layout and builds the adapter, then reads Products/<employerId> from
 * Firebase Realtime Database once. The read's callback rebuilds mProductList, sorts it, hands it
 * to the adapter and refreshes the badges. The read has to start after the layout and adapter
 * exist, because the callback uses both. The static showProductImage opens a dialog on a product's
 * image URL from any FragmentActivity.
 */
package com.taltetro.am4aib;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.nekocode.badge.BadgeDrawable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.adapter.EmployeeProductAdapter;
import com.taltetro.am4aib.dialog.ViewByUrlDialog;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EmployeeProductsFragment extends Fragment implements View.OnClickListener {
    /**
     * Each read callback clears and refills this same list instance, and then hands it to the
     * adapter.
     */
    List<Product> mProductList = new ArrayList<>();
    static final String TAG = "EmployeeProductList";
    private EmployeeProductAdapter mAdapter;
    AppUser mAppUser;
    View layout;

    /**
     * The listener and its reference are kept in fields so that onDetach can detach the listener
     * from the same reference.
     */
    ValueEventListener mValueEventListener;
    DatabaseReference mDatabaseReference;

    /**
     * The context argument is not used, and every call returns a new fragment with no arguments.
     */
    public static EmployeeProductsFragment getInstance(Context context) {
        return new EmployeeProductsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        layout = inflater.inflate(R.layout.fragment_employee_products, container, false);

        // This is read before loadProductList, which builds its database path from this user's
        // employer id.
        mAppUser = AMApp.getAppUser();

        RecyclerView recyclerView = layout.findViewById(R.id.productList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is created before the read starts, because the read callback calls
        // setProductList on it.
        mAdapter = new EmployeeProductAdapter(getContext(), (AppCompatActivity) getActivity());
        recyclerView.setAdapter(mAdapter);

        setupListeners();
        loadProductList();

        GAUtil.trackScreen(getActivity(), "EmployeeProductList");

        return layout;
    }

    private void loadProductList() {

        final String path = "Products/" + mAppUser.getEmployerId();

        mDatabaseReference = FirebaseDatabase.getInstance().getReference(path);

        mValueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Clearing first makes each callback replace the list instead of appending to
                // earlier results.
                mProductList.clear();

                int availableProductCount = 0;

                for (DataSnapshot productSnapshot: dataSnapshot.getChildren()) {
                    Product product = productSnapshot.getValue(Product.class);
                    mProductList.add(product);
                    String status = product.getStatus();
                    // StringUtils.equals is null-safe, so a product with a null status counts as
                    // not available instead of throwing.
                    if (StringUtils.equals(status, "Available")) {
                        availableProductCount++;
                    }
                }

                // The sort relies on Product's own natural ordering, and an empty list skips it.
                if (!mProductList.isEmpty()) {
                    Collections.sort(mProductList);
                }

                mAdapter.setProductList(mProductList);
                mAdapter.notifyDataSetChanged();

                // Only the total and the available count are passed here; setupBadge derives the
                // not-available figure from them.
                setupBadge(mProductList.size(), availableProductCount);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Report", "Error while fetching Data");
            }
        };

        // The node is read once, so later database changes do not refresh the list while the
        // fragment is shown.
        mDatabaseReference.addListenerForSingleValueEvent(mValueEventListener);

    }

    @Override
    public void onDetach() {
        if (mDatabaseReference != null && mValueEventListener != null)
            mDatabaseReference.removeEventListener(mValueEventListener);
        super.onDetach();
    }

    @Override
    public void onClick(View view) {
    }

    public void setupListeners() {
    }

    /**
     * Each count is rendered as a two-text badge and set as the spannable text of its TextView.
     * The third count is total minus available: for example, 10 products with 7 Available gives 3
     * Not Available. The method reads views from layout, so it can only run after onCreateView has
     * inflated it.
     */
    public void setupBadge(int totalProducts, int availableProducts) {

        final int colorTotalBackground = 0xff1976d2;
        final int colorAvailableBackground = 0xff4caf50;
        final int colorNotAvailableBackground = 0xff009688;

        TextView totalProductsTextView = layout.findViewById(R.id.totalProducts);
        TextView availableProductsTextView = layout.findViewById(R.id.availableProducts);
        TextView unavailableProductsTextView = layout.findViewById(R.id.unavailableProducts);

        BadgeDrawable totalBadgeDrawable = new BadgeDrawable.Builder()
                .type(BadgeDrawable.TYPE_WITH_TWO_TEXT_COMPLEMENTARY)
                .badgeColor(colorTotalBackground)
                .text1(StringUtils.EMPTY + totalProducts)
                .text2("Products")
                .strokeWidth(8)
                .padding(32,32,32,32,32)
                .build();

        BadgeDrawable availableBadgeDrawable = new BadgeDrawable.Builder()
                .type(BadgeDrawable.TYPE_WITH_TWO_TEXT_COMPLEMENTARY)
                .badgeColor(colorAvailableBackground)
                .text1(String.valueOf(availableProducts))
                .text2("Available")
                .strokeWidth(8)
                .padding(32,32,32,32,32)
                .build();

        BadgeDrawable unAvailableBadgeDrawable = new BadgeDrawable.Builder()
                .type(BadgeDrawable.TYPE_WITH_TWO_TEXT_COMPLEMENTARY)
                .badgeColor(colorNotAvailableBackground)
                .text1(String.valueOf(totalProducts - availableProducts))
                .text2("Not Available")
                .strokeWidth(8)
                .padding(32,32,32,32,32)
                .build();


        totalProductsTextView.setText(totalBadgeDrawable.toSpannable());
        availableProductsTextView.setText(availableBadgeDrawable.toSpannable());
        unavailableProductsTextView.setText(unAvailableBadgeDrawable.toSpannable());
    }

    /**
     * Any fragment tagged "dialog" is removed in the same transaction that shows the new one. That
     * transaction is added to the back stack, so a back press reverses it.
     */
    public static void showProductImage(String productId, FragmentActivity activity) {

        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");

        if (prev != null) {
            ft.remove(prev);
        }

        ft.addToBackStack(null);

        // The replace call binds only to the second literal, which holds the {{id}} token. For id
        // p42 the URL therefore ends in products%2Fp42.jpg?alt=media, where %2F is the encoded
        // slash between folder and file name.
        String url = "https://firebasestorage.googleapis.com/v0/b/YOUR_FIREBASE_BUCKET/o/products%2F" +
                "{{id}}.jpg?alt=media".replace("{{id}}", productId);

        ViewByUrlDialog.newInstance(url).show(ft, "dialog");
    }

}
