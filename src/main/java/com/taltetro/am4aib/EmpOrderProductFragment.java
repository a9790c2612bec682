/*
 * Lists the products of one order and shows two badges: the number of products, and the order
 * total with its currency. getInstance stores the order. onCreateView sets up a RecyclerView with
 * an OrderProductAdapter built from that order, hands it the order's product list, and then calls
 * setupBadge to draw the badges into two TextViews. No listeners are wired: setupListeners and
 * onClick are both empty.
 */
package com.taltetro.am4aib;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.nekocode.badge.BadgeDrawable;

import com.taltetro.am4aib.adapter.OrderProductAdapter;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.Order;
import com.taltetro.am4aib.util.CurrencyUtil;
import com.taltetro.am4aib.util.UtilActions;

public class EmpOrderProductFragment extends Fragment  implements View.OnClickListener {

    static final String TAG = "OrderProductList";
    View layout;
    /**
     * Set only through getInstance. onCreateView reads it for the adapter and the badges.
     */
    private Order mOrder;

    //Constructor for EmpOrderProductFragment
    public EmpOrderProductFragment() {
    }

    /**
     * Create through this factory. The empty constructor leaves mOrder null, and then onCreateView
     * makes no view, since the adapter and badges need it.
     */
    public static EmpOrderProductFragment getInstance(Context context, Order order) {
        EmpOrderProductFragment mFragment = new EmpOrderProductFragment();
        mFragment.mOrder = order;
        return mFragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Recreated by the system without the order: OrderDetailActivity replaces it once read.
        if (mOrder == null) {
            return null;
        }
        // Inflate the order products layout
        layout = inflater.inflate(R.layout.fragment_emp_order_products, container, false);

        RecyclerView mRecyclerView = layout.findViewById(R.id.productList);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter gets the order in its constructor and the list separately through
        // setProductList.
        OrderProductAdapter orderProductAdapter = new OrderProductAdapter(getContext(), mOrder);
        mRecyclerView.setAdapter(orderProductAdapter);

        // getProductList must be non-null here and in setupBadge, which calls size() on it.
        orderProductAdapter.setProductList(mOrder.getProductList());

        setupBadge();
        setupListeners();

        GAUtil.trackScreen(getActivity(), TAG);
        return layout;
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Renders both badges as spannable text. It must run after layout is inflated, because it
     * looks up views in it.
     */
    public void setupBadge()
    {
        TextView productCountText = layout.findViewById(R.id.totalProducts);
        TextView paymentCountText = layout.findViewById(R.id.totalPayment);

        // A two-part badge with an opaque ARGB colour. An order with 3 products reads "3" beside
        // "Products".
        BadgeDrawable badgeDrawableProduct = new BadgeDrawable.Builder()
                .type(BadgeDrawable.TYPE_WITH_TWO_TEXT_COMPLEMENTARY)
                .badgeColor(0xFF1976D2)
                .text1(String.valueOf(mOrder.getProductList().size()))
                .text2("Products")
                .strokeWidth(8)
                .padding(32, 32, 32, 32, 32)
                .build();

        BadgeDrawable badgeDrawablePayment = new BadgeDrawable.Builder()
                .type(BadgeDrawable.TYPE_WITH_TWO_TEXT_COMPLEMENTARY)
                .badgeColor(0xFF4CAF50)
                .text1(UtilActions.formatDouble(mOrder.getTotalPrice()))
                .text2(CurrencyUtil.getCurrency(getContext()))
                .strokeWidth(8)
                .padding(32, 32, 32, 32, 32)
                .build();

        // toSpannable turns each badge into text spans, so an ordinary TextView can show it
        // through setText.
        Spannable newSpannableProduct = badgeDrawableProduct.toSpannable();
        Spannable newSpannablePayment = badgeDrawablePayment.toSpannable();
        productCountText.setText(newSpannableProduct);
        paymentCountText.setText(newSpannablePayment);
    }

    public void setupListeners()
    {
    }

    /**
     * Only delegates to the superclass; no state is cleared.
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }
}
