/*
 * Edits one stored product of the signed-in user. onCreate reads the product id from the launching
 * intent, and loadProduct listens on the Realtime Database node Products/<uid>/<productId>,
 * copying each snapshot into mProduct and the form fields. submitForm validates the fields,
 * confirmUpdateProduct asks for confirmation, and saveProduct writes the form back into mProduct
 * and stores it at the same node. If onPickResult has stored a picked bitmap in productImage, that
 * bitmap is then uploaded to Firebase Storage. mProduct and productImage are the state shared by
 * the database listener, the picker callback and the save path.
 */
package com.taltetro.am4aib;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Product;
import com.taltetro.am4aib.util.LoadingProcessDialog;
import com.taltetro.am4aib.util.PictureUtil;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.enums.EPickType;
import com.vansuita.pickimage.listeners.IPickResult;

import java.io.ByteArrayOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class EditProductActivity extends AppCompatActivity implements  IPickResult{

    static final String TAG = "EditProductActivity";

    /**
     * Null until the first snapshot arrives. Each later change to the node replaces it and refills
     * the form, which overwrites any unsaved edits.
     */
    Product mProduct;
    /**
     * Null unless the picker returned a bitmap. saveProduct uploads only when this is set.
     */
    Bitmap productImage;
    ImageView productImg;

    //Toolbar will be used as the App Bar
    Toolbar mToolbar;
    AppUser mAppUser;

    /**
     * Assigned only in saveProduct, just before the write.
     */
    DatabaseReference mDatabase;

    EditText productName ;
    EditText productHsnSac;
    EditText productDesc;
    EditText basePrice;
    EditText purchasePrice;
    EditText interstateGST;
    EditText intrastateGST;

    /**
     * Taken from the "productId" intent extra (getStringExtra gives null when it is absent). It
     * builds both database paths and the picture lookup in populateProductData.
     */
    String mProductId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_product);
        setupToolbar();

        mAppUser = AMApp.getAppUser();

        productName = findViewById(R.id.productName);
        productHsnSac = findViewById(R.id.productHsnSac);
        productDesc = findViewById(R.id.productDesc);
        basePrice = findViewById(R.id.basePrice);
        purchasePrice = findViewById(R.id.purchasePrice);
        interstateGST = findViewById(R.id.interstateGST);
        intrastateGST = findViewById(R.id.intrastateGST);
        productImg = findViewById(R.id.productImage);

        productImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offers gallery and camera with setMaxSize(500). The chosen image comes back
                // through onPickResult, because this activity implements IPickResult.
                PickImageDialog.build(new PickSetup().setMaxSize(500)
                .setPickTypes(EPickType.GALLERY, EPickType.CAMERA).setGalleryIcon(R.mipmap.gallery_colored).setCameraIcon(R.mipmap.camera_colored)).show(EditProductActivity.this);
            }
        });

        mProductId = getIntent().getStringExtra("productId");

        // Starts listening right away. The form stays empty until the first snapshot fills it.
        loadProduct();

        GAUtil.trackScreen(this, TAG);
    }

    public void setupToolbar() {
        //Toolbar is used as the App Bar
        mToolbar = findViewById(R.id.app_bar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Add New Product");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation closes the screen
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks fields in screen order and stops at the first failure, so only one toast shows at a
     * time. Only when every check passes does the confirmation dialog open, and nothing is written
     * until the user presses Continue.
     */
    public void submitForm(View view)
    {
        // Not read yet, or removed while the screen was open: there is no product to update.
        if(mProduct == null)
        {
            return;
        }

        // StringUtils.isEmpty is true only for zero length, so text made only of spaces passes
        // these three checks.
        if(StringUtils.isEmpty(productName.getText().toString()))
        {
            L.t(this,"Enter Product Name");
            return;
        }

        if(StringUtils.isEmpty(productHsnSac.getText().toString()))
        {
            L.t(this,"Enter Product HSN/SAC Number");
            return;
        }

        if(StringUtils.isEmpty(productDesc.getText().toString()))
        {
            L.t(this,"Enter Product Description");
            return;
        }

        // Blank or non-numeric text such as a lone "." or "-" reads as NaN and gets the message.
        if(Double.isNaN(NumberUtils.toDouble(purchasePrice.getText().toString(), Double.NaN)))
        {
            L.t(this,"Enter Purchase Product Price");
            return;
        }

        if(Double.isNaN(NumberUtils.toDouble(basePrice.getText().toString(), Double.NaN)))
        {
            L.t(this,"Enter Product Price");
            return;
        }

        if(StringUtils.isEmpty(interstateGST.getText().toString()))
        {
            L.t(this,"Enter Interstate GST/Tax Percentage");
            return;
        }
        else {
            double taxVal = NumberUtils.toDouble(interstateGST.getText().toString(), -1);
            // Accepted tax range is 0 up to but not including 100, so 0 and 99.99 pass while 100
            // and -1 (also non-numeric text) are rejected.
            if(taxVal >= 100 || taxVal < 0)
            {
                L.t(this,"Enter Valid Interstate GST/Tax Percentage");
                return;
            }
        }

        if(StringUtils.isEmpty(intrastateGST.getText().toString()))
        {
            L.t(this,"Enter Intrastate GST/Tax Percentage");
            return;
        }
        else {
            // Same rule as the interstate field: "18" reads 18.0 and passes, while "abc" reads the
            // default -1 and is rejected.
            double taxVal = NumberUtils.toDouble(intrastateGST.getText().toString(), -1);
            if(taxVal >= 100 || taxVal < 0)
            {
                L.t(this,"Enter Valid Intrastate GST/Tax Percentage");
                return;
            }
        }

        confirmUpdateProduct();
    }

    public void cancel(View view)
    {
        finish();
    }

    /**
     * Encodes productImage as a JPEG at quality 100 and puts the bytes at products/<productId>.jpg
     * in the default bucket, replacing any object already there. productImage must be non-null;
     * the only caller checks this first. Both listeners are empty, so the upload's outcome is
     * never reported to the user.
     */
    public void uploadProductImage(String productId)
    {
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();
        StorageReference productImgRef = storageRef.child("products/" + productId + ".jpg");

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        productImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] data = baos.toByteArray();

        UploadTask uploadTask = productImgRef.putBytes(data);
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
            }
        });
    }

    /**
     * Relies on submitForm having run first, since Double.parseDouble throws on the text that the
     * NaN checks reject.
     */
    public void saveProduct()
    {
        GAUtil.trackEvent(this,"EditProduct");
        final LoadingProcessDialog loadingProcessDialog = new LoadingProcessDialog(this);
        loadingProcessDialog.showProgressDialog();

        mDatabase = FirebaseDatabase.getInstance().getReference("Products/" + mAppUser.getUid() + "/" + mProductId);

        mProduct.setProductName(productName.getText().toString());
        mProduct.setProductHsnSac(productHsnSac.getText().toString());
        mProduct.setProductDesc(productDesc.getText().toString());
        // Prices get no range check here; submitForm only makes sure they are numbers.
        mProduct.setBasePrice(Double.parseDouble(basePrice.getText().toString()));
        mProduct.setPurchasePrice(Double.parseDouble(purchasePrice.getText().toString()));
        mProduct.setInterstateGST(Double.parseDouble(interstateGST.getText().toString()));
        mProduct.setIntrastateGST(Double.parseDouble(intrastateGST.getText().toString()));

        // setValue replaces the whole node with mProduct. Fields the form does not show are
        // written back exactly as last read.
        mDatabase.setValue(mProduct, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if(databaseError != null) {
                    L.T(EditProductActivity.this,"Something went wrong. Please try later");
                }
                else {
                    L.T(EditProductActivity.this, "Product Updated Successfully");
                }

                // The upload starts after the write completes, whether or not the write failed. It
                // then carries on after finish closes the screen.
                if(productImage != null)
                {
                    uploadProductImage(mProduct.getProductId());
                }
                finish();
                loadingProcessDialog.dismissLoadingProcessDialog();
            }
        });
    }

    /**
     * Cancel, or tapping outside the dialog (it is cancelable), only closes the dialog and leaves
     * the form as it was.
     */
    public void confirmUpdateProduct()
    {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle("Confirm Update Product");
        alertBuilder.setCancelable(true);

        alertBuilder.setPositiveButton(
                "Continue",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        saveProduct();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        alertBuilder.show();
    }

    /**
     * The bitmap is kept only on success. It reaches storage only if the user later saves.
     */
    @Override
    public void onPickResult(PickResult pickResult) {
        //If Pick Result was successful, display the image
        if (pickResult.getError() == null) {
            ImageView imageView = findViewById(R.id.productImage);
            imageView.setImageURI(null);
            imageView.setImageBitmap(pickResult.getBitmap());
            productImage = pickResult.getBitmap();
        } else {
            //Handle Possible Errors
            L.T(this,pickResult.getError().getMessage());
        }
    }

    private void loadProduct()
    {
        String databasePath = "Products/"+ mAppUser.getUid() + "/" + mProductId;

        FirebaseDatabase.getInstance().getReference(databasePath).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                mProduct = dataSnapshot.getValue(Product.class);
                // The listener stays after the screen closes; a removed product reads as null.
                if (mProduct != null) {
                    populateProductData();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Errors are only logged. mProduct stays null, so submitForm does nothing.
                Log.e("Report", "Error while fetching Data");
            }
        });
    }

    /**
     * Prices and tax rates are shown with String.valueOf: a base price of 250 appears as "250.0",
     * which parses back to the same value on save.
     */
    private void populateProductData()
    {
        productName.setText(mProduct.getProductName());
        productDesc.setText(mProduct.getProductDesc());
        productHsnSac.setText(mProduct.getProductHsnSac());
        basePrice.setText(String.valueOf(mProduct.getBasePrice()));
        purchasePrice.setText(String.valueOf(mProduct.getPurchasePrice()));
        interstateGST.setText(String.valueOf(mProduct.getInterstateGST()));
        intrastateGST.setText(String.valueOf(mProduct.getIntrastateGST()));
        PictureUtil.setProductPicture(productImg, mProductId);
    }
}
