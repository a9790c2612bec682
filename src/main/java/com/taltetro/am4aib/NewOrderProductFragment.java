/*
 * Shows the products already in an order, with badges for the product count and the summed price,
 * and a floating button that opens ProductListDialog for picking more products from the available
 * list. The dialog receives the same Order, the adapter and this fragment. setupBadge recomputes
 * the order's total price and redraws both badges, while setupNoProduct shows or hides the
 * empty-list view. Both of these read views inflated in onCreateView, so they work only after it
 * has run.
 */
package com.taltetro.am4aib;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.nekocode.badge.BadgeDrawable;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.taltetro.am4aib.adapter.NewOrderProductAdapter;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.Order;
import com.taltetro.am4aib.pojo.Product;
import com.taltetro.am4aib.util.CurrencyUtil;
import com.taltetro.am4aib.util.UtilActions;

import java.util.List;

public class NewOrderProductFragment extends Fragment {

    static final String TAG = "NewOrderProductFragment";

    /**
     * Public adapter that is handed to ProductListDialog together with this fragment.
     */
    public NewOrderProductAdapter mAdapter;
    View layout;
    View noProductAdded;

    private List<Product> mAvailableProductList;
    private Order mOrder;

    public static NewOrderProductFragment getInstance(final Context context, final Order order,
                                                      final List<Product> availableProductList) {
        final NewOrderProductFragment fragment = new NewOrderProductFragment();
        fragment.mOrder = order;
        fragment.mAvailableProductList = availableProductList;
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Recreated by the system without the order: NewOrderActivity replaces it with a new one.
        if (mOrder == null) {
            return null;
        }
        // Inflate the layout for this fragment
        layout = inflater.inflate(R.layout.fragment_order_products, container, false);
        final RecyclerView recyclerView = layout.findViewById(R.id.productList);
        noProductAdded = layout.findViewById(R.id.noProductAdded);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter gets the order and this fragment as well as the list it displays.
        mAdapter = new NewOrderProductAdapter(getContext(), mOrder, this);
        recyclerView.setAdapter(mAdapter);
        // The adapter displays the order's own product list.
        mAdapter.setProductList(mOrder.getProductList());

        final FloatingActionButton fab = layout.findViewById(R.id.addProduct);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProductSelectionDialog();
            }
        });
        GAUtil.trackScreen(getActivity(), TAG);

        // The badges and the empty view are drawn once here from the current list and are redrawn
        // only when the public methods are called again.
        setupBadge();
        setupNoProduct();

        return layout;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    public void showProductSelectionDialog() {
        // Any earlier fragment tagged "dialog" is removed so that only one picker exists. Adding
        // the transaction to the back stack lets Back dismiss the picker.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        ProductListDialog.newInstance(mAvailableProductList, mOrder, mAdapter,
                this).show(ft, "dialog");
    }

    /**
     * Sums each product's getTotalPrice and writes the result into the order as a side effect. For
     * example, products totalling 100 and 50.5 give 150.5, shown as a "2 Products" badge beside a
     * formatted 150.5 with the currency label. An empty list gives 0.
     */
    public void setupBadge() {

        double totalPrice = 0.0;
        int productCount = mOrder.getProductList().size();

        for (final Product product : mOrder.getProductList()) {
            totalPrice += product.getTotalPrice();
        }
        mOrder.setTotalPrice(totalPrice);


        TextView productView = layout.findViewById(R.id.totalProducts);
        TextView paymentView = layout.findViewById(R.id.totalPayment);

        // Each badge is rendered as spannable text inside a TextView, pairing a number with a
        // label.
        BadgeDrawable drawable = new BadgeDrawable.Builder().type(BadgeDrawable.TYPE_WITH_TWO_TEXT_COMPLEMENTARY)
                .badgeColor(0xFF1976D2)
                .text1(String.valueOf(productCount))
                .text2("Products")
                .strokeWidth(8)
                .padding(32, 32, 32, 32, 32)
                .build();

        BadgeDrawable payment = new BadgeDrawable.Builder().type(BadgeDrawable.TYPE_WITH_TWO_TEXT_COMPLEMENTARY)
                .badgeColor(0xFF4CAF50)
                .text1(UtilActions.formatDouble(totalPrice))
                .text2(CurrencyUtil.getCurrency(getContext()))
                .strokeWidth(8)
                .padding(32, 32, 32, 32, 32)
                .build();
        productView.setText(drawable.toSpannable());
        paymentView.setText(payment.toSpannable());
    }

    public void setupNoProduct() {
        // The empty-list message is visible only while the order has no products.
        if (mOrder.getProductList().isEmpty()) {
            noProductAdded.setVisibility(View.VISIBLE);
        } else {
            noProductAdded.setVisibility(View.GONE);
        }
    }

}
