/*
 * Lists the employer's product catalogue and keeps it current while the fragment is attached.
 * onCreateView hands mProductList to the adapter once, wires the add button to NewProductActivity,
 * and calls loadProductList. That method's listener clears and refills the same list on every
 * change, sorts it, toggles the empty-state view and redraws. The two static helpers open the
 * product dialog or the larger picture for a given product, and onDetach removes the listener.
 */
package com.taltetro.am4aib;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.adapter.EmployerProductAdapter;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The employer's product catalogue (Products/<uid>). A row opens the product dialog (edit, remove,
 * availability), the picture opens larger, and the button adds a new product.
 */
public class EmployerProductsFragment extends Fragment {

    private static final String TAG = "EmployerProductList";

    View layout;
    private AppUser mAppUser;
    private EmployerProductAdapter mAdapter;
    /**
     * Given to the adapter once; each reload refills it in place.
     */
    private List<Product> mProductList = new ArrayList<>();

    /**
     * Kept so onDetach can remove the listener.
     */
    private DatabaseReference mDatabaseReference;
    private ValueEventListener mValueEventListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_employer_products, container, false);
        mAppUser = AMApp.getAppUser();

        RecyclerView recyclerView = layout.findViewById(R.id.productList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The activity is cast to AppCompatActivity, so hosting this fragment in any other kind of
        // activity throws ClassCastException here.
        mAdapter = new EmployerProductAdapter(getContext(), (AppCompatActivity) getActivity());
        recyclerView.setAdapter(mAdapter);
        mAdapter.setProductList(mProductList);

        layout.findViewById(R.id.addProduct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), NewProductActivity.class));
            }
        });

        loadProductList();
        GAUtil.trackScreen(getActivity(), TAG);
        return layout;
    }

    /**
     * Persistent listener, so products added, edited, removed or re-flagged show at once.
     */
    private void loadProductList() {
        mDatabaseReference = FirebaseDatabase.getInstance().getReference("Products/" + mAppUser.getUid());
        mValueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Cleared first, so each event replaces the list rather than adding to it.
                mProductList.clear();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    Product product = child.getValue(Product.class);
                    // Children that map to null are skipped and do not count against the empty
                    // state.
                    if (product != null) {
                        mProductList.add(product);
                    }
                }
                // Sorts with Product's own compareTo.
                Collections.sort(mProductList);
                layout.findViewById(R.id.noRecordFound).setVisibility(mProductList.isEmpty() ? View.VISIBLE : View.GONE);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // After a failed read, the list keeps its last contents.
                Log.e(TAG, "Error while fetching Data");
            }
        };
        mDatabaseReference.addValueEventListener(mValueEventListener);
    }

    /**
     * Any earlier "dialog" fragment is removed first, so one product dialog is open at a time.
     */
    public static void showAdapterDialog(Product product, AppCompatActivity activity) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // Putting the transaction on the back stack means Back pops it, which closes the dialog.
        ft.addToBackStack(null);
        ProductDetailDialog.newInstance(product).show(ft, "dialog");
    }

    /**
     * The same picture view the employees' catalogue uses (products/<productId>.jpg).
     */
    public static void showProductImage(String productId, AppCompatActivity activity) {
        // Delegates with the same arguments.
        EmployeeProductsFragment.showProductImage(productId, activity);
    }

    @Override
    public void onDetach() {
        // Stops catalogue updates once the fragment leaves its activity.
        if (mDatabaseReference != null && mValueEventListener != null) {
            mDatabaseReference.removeEventListener(mValueEventListener);
        }
        super.onDetach();
    }
}
