/*
 * Shows a list of products to choose from while an order is being built. newInstance stores the
 * product list, the order, the order's product adapter and the calling fragment in fields.
 * onCreateDialog gives a ProductListAdapter the order, that adapter and the fragment, then hands
 * it the product list.
 */
package com.taltetro.am4aib;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltetro.am4aib.adapter.NewOrderProductAdapter;
import com.taltetro.am4aib.adapter.ProductListAdapter;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Order;
import com.taltetro.am4aib.pojo.Product;

import java.util.List;

public class ProductListDialog extends DialogFragment {
    AppUser mAppUser = AMApp.getAppUser();
    /**
     * All four collaborators are set only through newInstance; after the system recreates the
     * dialog they are null, and onCreate detects this through mOrder alone.
     */
    List<Product> mProductList;
    NewOrderProductAdapter mOrderProductAdapter;
    NewOrderProductFragment mNewOrderProductFragment;
    Order mOrder;
    ProductListAdapter mAdapter;

    public static ProductListDialog newInstance(List<Product> productList, Order order, NewOrderProductAdapter orderProductAdapter, NewOrderProductFragment newOrderProductFragment){
        ProductListDialog productListDialog = new ProductListDialog();
        productListDialog.mProductList = productList;
        productListDialog.mOrder = order;
        productListDialog.mOrderProductAdapter = orderProductAdapter;
        productListDialog.mNewOrderProductFragment = newOrderProductFragment;
        return productListDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system without what newInstance hands in: close instead of showing it.
        if (mOrder == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.product_list_dialog, null);

        // Product List
        RecyclerView productData = view.findViewById(R.id.productList);
        productData.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is built with the order-side objects first, and the product list from
        // newInstance is passed to it afterwards unchanged.
        mAdapter = new ProductListAdapter(getContext(), mOrder, mOrderProductAdapter, mNewOrderProductFragment);
        productData.setAdapter(mAdapter);
        mAdapter.setProductList(mProductList);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        // Cancelable, so Back or a tap outside closes the list without anything else in this
        // dialog running.
        builder.setTitle("Select Product").setCancelable(true);

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
