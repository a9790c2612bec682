/*
 * Shows one product's details in a dialog and lets the owner edit it, remove it or switch its
 * availability. newInstance stores the product in a field. onCreateDialog fills the views through
 * setupData and, for the two known statuses, shows only the buttons that fit. Remove first asks
 * for confirmation. Removal and both availability buttons then go through productAction, which
 * writes to the product's node under the signed-in user and closes the dialog.
 */
package com.taltetro.am4aib;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Product;
import com.taltetro.am4aib.util.CurrencyUtil;
import com.taltetro.am4aib.util.PictureUtil;

import org.apache.commons.lang3.StringUtils;

public class ProductDetailDialog extends DialogFragment {
    /**
     * Read when the fragment object is constructed; productAction uses its uid to build the write
     * path.
     */
    AppUser mAppUser = AMApp.getAppUser();
    /**
     * Set only by newInstance, so an instance the system recreates has it null, which onCreate
     * checks.
     */
    Product mProduct;

    public static ProductDetailDialog newInstance(Product product){
        ProductDetailDialog productDetailDialog = new ProductDetailDialog();
        productDetailDialog.mProduct = product;
        return productDetailDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system without what newInstance hands in: close instead of showing it.
        if (mProduct == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.product_detail_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle("Product Detail").setCancelable(true);

        setupData(view);

        // Get Action Buttons
        Button btnEdit = view.findViewById(R.id.editProduct);
        Button btnRemove = view.findViewById(R.id.removeProduct);
        Button btnMakeAvailable = view.findViewById(R.id.makeAvailable);
        Button btnMakeUnavailable = view.findViewById(R.id.makeUnavailable);
        Button btnCancel = view.findViewById(R.id.cancelButton);

        // Configure Action Buttons
        if(StringUtils.equals(mProduct.getStatus(), "Available")){
            btnEdit.setVisibility(View.VISIBLE);
            btnRemove.setVisibility(View.VISIBLE);
            btnMakeAvailable.setVisibility(View.GONE);
            btnMakeUnavailable.setVisibility(View.VISIBLE);
        } else if(StringUtils.equals(mProduct.getStatus(), "Not Available")){
            btnEdit.setVisibility(View.VISIBLE);
            btnRemove.setVisibility(View.VISIBLE);
            btnMakeAvailable.setVisibility(View.VISIBLE);
            btnMakeUnavailable.setVisibility(View.GONE);
        }

        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), EditProductActivity.class);
                // Only the product id goes to the editor; the dialog closes right after starting
                // it.
                intent.putExtra("productId", mProduct.getProductId());
                startActivity(intent);
                dismiss();
            }
        });

        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal is confirmed first; the clicked view is passed along because
                // productAction tells the actions apart by its id.
                confirmRemoveProduct(v);
            }
        });

        btnMakeAvailable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both availability buttons share productAction, which picks the new status from
                // the view id.
                productAction(v);
            }
        });

        btnMakeUnavailable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                productAction(v);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });



        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * The write depends on the clicked view's id. Removal writes null, which deletes the node at
     * Products/uid/productId. The availability buttons change the status on the held product and
     * write the whole object back over that node. An id matching none of the three writes nothing
     * but still dismisses.
     */
    public void productAction(View view) {
        String path = "Products/" + mAppUser.getUid() + "/" + mProduct.getProductId();
        DatabaseReference productRef = FirebaseDatabase.getInstance().getReference(path);

        if(view.getId() == R.id.removeProduct){
            // Remove product
            productRef.setValue(null);
            L.T(getContext(), "Product Removed form Inventory");
        } else if(view.getId() == R.id.makeAvailable){
            // Update product availability
            mProduct.setStatus("Available");
            // The whole held copy is written, so the node ends up matching this object, not just
            // its status field.
            productRef.setValue(mProduct);
            L.T(getContext(), "Product Marked Available");
        } else if(view.getId() == R.id.makeUnavailable){
            // Update product availability
            mProduct.setStatus("Not Available");
            productRef.setValue(mProduct);
            L.T(getContext(), "Product Marked Unavailable");
        }
        dismiss();
    }

    private void setupData(View view){
        TextView txtProductName = view.findViewById(R.id.productName);
        TextView txtProductDesc = view.findViewById(R.id.productDesc);
        TextView txtStatus = view.findViewById(R.id.status);
        TextView txtBasePrice = view.findViewById(R.id.basePrice);
        TextView txtTaxPercentage = view.findViewById(R.id.taxPercentage);
        ImageView imgPicture = view.findViewById(R.id.productImage);

        txtProductName.setText(mProduct.getProductName());
        txtProductDesc.setText(mProduct.getProductDesc());
        txtStatus.setText(mProduct.getStatus());
        // The price's default Java string form, a space, then the currency text from CurrencyUtil.
        txtBasePrice.setText(mProduct.getBasePrice() + " " + CurrencyUtil.getCurrency(getContext()));
        // Joins both GST values as Java prints them; for values 18 and 12 this reads 18%
        // Interstate / 12% Intrastate GST.
        String taxPercent = mProduct.getInterstateGST() + "% Interstate / " + mProduct.getIntrastateGST() + "% Intrastate GST";
        txtTaxPercentage.setText(taxPercent);
        txtProductName.setText(mProduct.getProductName());

        PictureUtil.setProductPicture(imgPicture, mProduct.getProductId());
    }

    /**
     * Opens a second dialog on top of this one. Continue runs productAction with the remove
     * button's view, so the node is deleted. Cancel closes only the confirmation and leaves the
     * detail dialog open.
     */
    public void confirmRemoveProduct(final View view){
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle("Confirm Remove Product");
        builder.setMessage("Product will be removed form Product List?");
        builder.setCancelable(true);

        builder.setPositiveButton(
                "Continue",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        productAction(view);
                        dismiss();
                    }
                });

        builder.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        builder.show();
    }
}
