/*
 * Lists the products that can be added to an order and adds one on tap. Each bind works out the
 * GST rate once from the order's type through getGST, which the two order product adapters also
 * call. Add computes the product's total price, appends the product to mOrder.getProductList() and
 * notifies the order product adapter. It then refreshes the fragment's badge and empty state and
 * confirms with a toast. The order, the order's adapter and the fragment are all given once in the
 * constructor.
 */
package com.taltetro.am4aib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taltetro.am4aib.NewOrderProductFragment;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.Order;
import com.taltetro.am4aib.pojo.Product;
import com.taltetro.am4aib.util.CurrencyUtil;
import com.taltetro.am4aib.util.UtilActions;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Rows of the available products in the "Select Product" dialog. Add puts the product on the
 * order with its price including the GST of the order's type, and refreshes the order screen.
 */
public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.ProductViewHolder> {

    private List<Product> mProductList;
    private Context mContext;
    private LayoutInflater mInflater;
    private Order mOrder;
    /**
     * Notified after every add so the order's list redraws; it shows the addition only if it holds
     * the order's own product list.
     */
    private NewOrderProductAdapter mOrderProductAdapter;
    private NewOrderProductFragment mFragment;

    public ProductListAdapter(Context context, Order order, NewOrderProductAdapter orderProductAdapter,
                              NewOrderProductFragment fragment) {
        mContext = context;
        mOrder = order;
        mOrderProductAdapter = orderProductAdapter;
        mFragment = fragment;
        mInflater = LayoutInflater.from(context);
    }

    public void setProductList(List<Product> productList) {
        this.mProductList = productList;
        notifyDataSetChanged();
    }

    /**
     * An Interstate order carries the interstate GST, any other the intrastate one.
     */
    static double getGST(Order order, Product product) {
        // Package-private and static so the order product adapters show the same rate as this one;
        // the match on "Interstate" is case-sensitive.
        return StringUtils.equals(order.getOrderType(), "Interstate") ? product.getInterstateGST() : product.getIntrastateGST();
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.item_product_select, viewGroup, false);
        return new ProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int i) {
        final Product product = mProductList.get(i);
        // Worked out once per bind and captured by the click handler, so the row's text and the
        // stored total use the same rate.
        final double gst = getGST(mOrder, product);

        holder.productName.setText(product.getProductName());
        // The rate is concatenated as a raw double, e.g. 18 shows as "18.0%".
        holder.price.setText(UtilActions.formatDouble(product.getBasePrice()) + " " + CurrencyUtil.getCurrency(mContext)
                + " + " + gst + "% " + mOrder.getOrderType() + " GST");

        holder.addProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The line total is the base price with the order type's GST, e.g. 100 at 18%
                // gives 118.
                product.setTotalPrice(product.getBasePrice() + product.getBasePrice() * gst / 100);
                // setTotalPrice above changes the Product instance from this list, and that same
                // instance goes on the order. Each tap appends again, with no check for a product
                // already on the order.
                mOrder.getProductList().add(product);
                mOrderProductAdapter.notifyDataSetChanged();
                // Badge and empty-state view follow the order's list size, so both are refreshed
                // after the append.
                mFragment.setupBadge();
                mFragment.setupNoProduct();
                L.T(mContext, product.getProductName() + " added to Order");
            }
        });
    }

    @Override
    public int getItemCount() {
        return (mProductList != null) ? mProductList.size() : 0;
    }

    static class ProductViewHolder extends RecyclerView.ViewHolder {
        TextView productName, price;
        Button addProduct;

        ProductViewHolder(View itemView) {
            super(itemView);
            productName = itemView.findViewById(R.id.productName);
            price = itemView.findViewById(R.id.price);
            addProduct = itemView.findViewById(R.id.addProduct);
        }
    }
}
