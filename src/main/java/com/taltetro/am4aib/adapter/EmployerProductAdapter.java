/*
 * Shows products with name, description, status, base price with currency, GST rates and a
 * picture. The adapter keeps the activity it is given and passes it to static helpers of
 * EmployerProductsFragment. A row tap opens the product dialog there, and a tap on the picture
 * shows the product image. The holder routes both taps through one onClick, choosing by view type,
 * to a listener that each bind replaces.
 */
package com.taltetro.am4aib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.taltetro.am4aib.EmployerProductsFragment;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.pojo.Product;
import com.taltetro.am4aib.util.CurrencyUtil;
import com.taltetro.am4aib.util.PictureUtil;

import java.util.List;

public class EmployerProductAdapter extends RecyclerView.Adapter<EmployerProductAdapter.ProductViewHolder> {

    private List<Product> mProductList;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Passed to EmployerProductsFragment's static helpers when a row or picture is tapped.
     */
    private AppCompatActivity appCompatActivity;

    public EmployerProductAdapter(Context mContext, AppCompatActivity appCompatActivity) {
        mInflater = LayoutInflater.from(mContext);
        this.mContext = mContext;
        this.appCompatActivity = appCompatActivity;
    }


    public void setProductList(List<Product> mProductList) {
        this.mProductList = mProductList;
        notifyDataSetChanged();
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.item_product, viewGroup, false);
        return new ProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ProductViewHolder productViewHolder, int i) {

        final Product product = mProductList.get(i);

        productViewHolder.productName.setText(product.getProductName());
        productViewHolder.productDesc.setText(product.getProductDesc());
        productViewHolder.productStatus.setText(product.getStatus());
        // No number formatting is applied here; the base price is simply joined with a space and
        // the currency text.
        productViewHolder.basePrice.setText(product.getBasePrice() + " " + CurrencyUtil.getCurrency(mContext));
        // With interstate 18 and intrastate 9 this reads "18% Interstate / 9% Intrastate GST".
        productViewHolder.tax.setText(product.getInterstateGST() + "% Interstate / " + product.getIntrastateGST() + "% Intrastate GST");

        PictureUtil.setProductPicture(productViewHolder.productImage, product.getProductId());

        // Replaced on each bind so the callbacks use this row's product rather than one the
        // recycled holder bound before.
        productViewHolder.mListener = new ProductViewHolder.IMyViewHolderClicks() {
            @Override
            public void onLinearLayoutClick(LinearLayout layout) {
                EmployerProductsFragment.showAdapterDialog(product, appCompatActivity);
            }

            @Override
            public void onImageClick(ImageView view) {
                EmployerProductsFragment.showProductImage(product.getProductId(), appCompatActivity);
            }
        };

    }

    @Override
    public int getItemCount() {
        // Zero until setProductList is called.
        return (mProductList != null) ? mProductList.size() : 0;
    }

    static class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public IMyViewHolderClicks mListener;
        TextView productName, productDesc, productStatus, basePrice, tax;
        ImageView productImage;

        public ProductViewHolder(View itemView) {
            super(itemView);

            productName = itemView.findViewById(R.id.productName);
            productDesc = itemView.findViewById(R.id.productDesc);
            productStatus = itemView.findViewById(R.id.status);
            basePrice = itemView.findViewById(R.id.basePrice);
            tax = itemView.findViewById(R.id.taxPercentage);
            productImage = itemView.findViewById(R.id.productImage);
            // The row view and the picture share this holder's onClick, which tells them apart by
            // view type.
            itemView.setOnClickListener(this);
            productImage.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A row tap is handled only if the row view is a LinearLayout; the picture is an
            // ImageView and takes the second branch.
            if (v instanceof LinearLayout)
                mListener.onLinearLayoutClick((LinearLayout) v);

            if (v instanceof ImageView)
                mListener.onImageClick((ImageView) v);
        }

        public interface IMyViewHolderClicks {
            void onLinearLayoutClick(LinearLayout layout);

            void onImageClick(ImageView view);
        }
    }
}
