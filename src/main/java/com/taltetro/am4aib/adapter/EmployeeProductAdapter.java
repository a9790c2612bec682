/*
 * Displays a Product list supplied by the caller in item_product rows. Each row shows the name,
 * description, status, base price with the app currency, the two GST rates and a picture loaded by
 * product id. Tapping the picture calls EmployeeProductsFragment.showProductImage with the product
 * id and the stored activity.
 */
package com.taltetro.am4aib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.taltetro.am4aib.EmployeeProductsFragment;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.pojo.Product;
import com.taltetro.am4aib.util.CurrencyUtil;
import com.taltetro.am4aib.util.PictureUtil;

import java.util.List;

/**
 * Read-only rows of the employer's product catalogue for an employee. Tapping the picture shows it
 * larger.
 */
public class EmployeeProductAdapter extends RecyclerView.Adapter<EmployeeProductAdapter.ProductViewHolder> {

    private List<Product> mProductList;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Kept apart from mContext, which serves the inflater and the currency lookup; only the
     * picture viewer receives the activity.
     */
    private AppCompatActivity mActivity;

    public EmployeeProductAdapter(Context context, AppCompatActivity activity) {
        mContext = context;
        mActivity = activity;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Stores the list by reference and redraws every row; a null list yields zero rows.
     */
    public void setProductList(List<Product> productList) {
        this.mProductList = productList;
        notifyDataSetChanged();
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.item_product, viewGroup, false);
        return new ProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int i) {
        // Position i is always below getItemCount, so the list is non-null whenever this runs.
        final Product product = mProductList.get(i);

        holder.productName.setText(product.getProductName());
        holder.productDesc.setText(product.getProductDesc());
        holder.status.setText(product.getStatus());
        holder.basePrice.setText(product.getBasePrice() + " " + CurrencyUtil.getCurrency(mContext));
        // For example, rates of 18 and 12 read "18% Interstate / 12% Intrastate GST".
        holder.tax.setText(product.getInterstateGST() + "% Interstate / " + product.getIntrastateGST() + "% Intrastate GST");
        PictureUtil.setProductPicture(holder.productImage, product.getProductId());

        // Set again on every bind so a recycled row opens the picture of the product it now shows.
        holder.productImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmployeeProductsFragment.showProductImage(product.getProductId(), mActivity);
            }
        });
    }

    @Override
    public int getItemCount() {
        return (mProductList != null) ? mProductList.size() : 0;
    }

    static class ProductViewHolder extends RecyclerView.ViewHolder {
        TextView productName, productDesc, status, basePrice, tax;
        ImageView productImage;

        ProductViewHolder(View itemView) {
            super(itemView);
            productName = itemView.findViewById(R.id.productName);
            productDesc = itemView.findViewById(R.id.productDesc);
            status = itemView.findViewById(R.id.status);
            basePrice = itemView.findViewById(R.id.basePrice);
            tax = itemView.findViewById(R.id.taxPercentage);
            productImage = itemView.findViewById(R.id.productImage);
        }
    }
}
