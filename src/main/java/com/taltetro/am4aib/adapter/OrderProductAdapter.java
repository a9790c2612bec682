/*
 * Displays the products of an existing order without any editing. It uses the same row layout and
 * price text as NewOrderProductAdapter, with the GST picked by ProductListAdapter.getGST from the
 * order's type. The remove icon is hidden and no listeners are attached. The order is fixed in the
 * constructor, and the products arrive through setProductList.
 */
package com.taltetro.am4aib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taltetro.am4aib.R;
import com.taltetro.am4aib.pojo.Order;
import com.taltetro.am4aib.pojo.Product;
import com.taltetro.am4aib.util.CurrencyUtil;
import com.taltetro.am4aib.util.UtilActions;

import java.util.List;

/**
 * Read-only rows of a placed order's products: name, base price with the order type's GST, and
 * the line total.
 */
public class OrderProductAdapter extends RecyclerView.Adapter<OrderProductAdapter.ProductViewHolder> {

    private List<Product> mProductList;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Read only for its order type, which decides which GST rate and label each row shows.
     */
    private Order mOrder;

    public OrderProductAdapter(Context context, Order order) {
        mContext = context;
        mOrder = order;
        mInflater = LayoutInflater.from(context);
    }

    public void setProductList(List<Product> productList) {
        this.mProductList = productList;
        notifyDataSetChanged();
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.item_order_product, viewGroup, false);
        return new ProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int i) {
        Product product = mProductList.get(i);
        // Looked up on every bind, so a currency change shows on the next redraw.
        String currency = CurrencyUtil.getCurrency(mContext);

        holder.productName.setText(product.getProductName());
        // Shows the GST rate, not an amount; e.g. a rate of 5 appears as "5.0%" followed by the
        // order type.
        holder.price.setText(UtilActions.formatDouble(product.getBasePrice()) + " " + currency + " + "
                + ProductListAdapter.getGST(mOrder, product) + "% " + mOrder.getOrderType() + " GST");
        // Uses the stored total price as is; it is not derived from the base price here.
        holder.totalPrice.setText(UtilActions.formatDouble(product.getTotalPrice()) + " " + currency);
        // Hidden because the shared layout holds the remove icon that the editable order list
        // uses.
        holder.removeProduct.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        // A null list yields 0 rows.
        return (mProductList != null) ? mProductList.size() : 0;
    }

    static class ProductViewHolder extends RecyclerView.ViewHolder {
        TextView productName, price, totalPrice;
        ImageView removeProduct;

        ProductViewHolder(View itemView) {
            super(itemView);
            productName = itemView.findViewById(R.id.productName);
            price = itemView.findViewById(R.id.price);
            totalPrice = itemView.findViewById(R.id.totalPrice);
            removeProduct = itemView.findViewById(R.id.removeProduct);
        }
    }
}
