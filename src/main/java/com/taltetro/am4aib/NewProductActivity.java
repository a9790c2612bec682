/*
 * Form for adding a product to the signed-in app user's catalogue, with an optional picture.
 * submitForm checks the fields in a fixed order and shows the first failing message. When every
 * check passes, confirmNewProduct asks for confirmation, and Continue runs submitNewProduct. That
 * method pushes a new child under Products/<uid>, stores the product with the push key as its id
 * and, once the write completes, uploads any picked picture to Firebase Storage under the same id.
 * Tapping the image opens a gallery or camera picker, whose result arrives in onPickResult and is
 * kept in productImage.
 */
package com.taltetro.am4aib;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Product;
import com.taltetro.am4aib.util.LoadingProcessDialog;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.enums.EPickType;
import com.vansuita.pickimage.listeners.IPickResult;

import java.io.ByteArrayOutputStream;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class NewProductActivity extends AppCompatActivity implements IPickResult {

    static final String TAG = "NewProductActivity";
    Toolbar mToolbar;

    EditText productName;
    EditText productHsnSac;
    EditText productDesc;
    EditText basePrice;
    EditText purchasePrice;
    EditText interstateGST;
    EditText intrastateGST;
    ImageView productImg;

    /**
     * Last successfully picked picture. It stays null until a pick succeeds, and an upload happens
     * only when it is set.
     */
    Bitmap productImage;

    /**
     * Points at the pushed child in submitNewProduct; its key becomes the product id.
     */
    DatabaseReference mDatabase;
    AppUser mAppUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_product);

        setupToolbar();

        // The app user's uid decides where the product is stored.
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
                // The picker limits picture size to 500 and offers gallery and camera. Its result
                // comes back through onPickResult because this activity implements IPickResult.
                PickImageDialog.build(new PickSetup()
                        .setMaxSize(500)
                        .setPickTypes(EPickType.GALLERY, EPickType.CAMERA)
                        .setGalleryIcon(R.mipmap.gallery_colored)
                        .setCameraIcon(R.mipmap.camera_colored))
                        .show(NewProductActivity.this);
            }
        });

        GAUtil.trackScreen(this, TAG);
    }

    public void setupToolbar() {
        mToolbar = findViewById(R.id.app_bar);
        setSupportActionBar(mToolbar);
        // The Up arrow is handled in onOptionsItemSelected, which simply finishes.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Add New Product");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each check returns on failure, so only the first problem is reported; name, HSN/SAC and
     * description must merely be non-empty.
     */
    public void submitForm(final View view) {

        if (StringUtils.isEmpty(productName.getText().toString())) {
            L.t(this, "Enter Product Name");
            return;
        }

        if (StringUtils.isEmpty(productHsnSac.getText().toString())) {
            L.t(this, "Enter Product HSN/SAC Number");
            return;
        }

        if (StringUtils.isEmpty(productDesc.getText().toString())) {
            L.t(this, "Enter Product Description");
            return;
        }

        // Prices are checked only for being numbers (parsed again in submitNewProduct): blank or
        // non-numeric text such as a lone "." or "-" reads as NaN and gets the message.
        if (Double.isNaN(NumberUtils.toDouble(purchasePrice.getText().toString(), Double.NaN))) {
            L.t(this, "Enter Purchase Product Price");
            return;
        }

        if (Double.isNaN(NumberUtils.toDouble(basePrice.getText().toString(), Double.NaN))) {
            L.t(this, "Enter Product Price");
            return;
        }

        // Blank text is checked separately so that it gets a different message from a number out
        // of range.
        if (StringUtils.isEmpty(interstateGST.getText().toString())) {
            L.t(this, "Enter Interstate GST/Tax Percentage");
            return;
        } else {
            // Valid range is 0 inclusive to 100 exclusive: 0 and 99.9 pass, 100 and -1 fail.
            // Non-numeric text reads as -1 and fails too.
            final double val = NumberUtils.toDouble(interstateGST.getText().toString(), -1);
            if (val >= 100 || val < 0) {
                L.t(this, "Enter Valid Interstate GST/Tax Percentage");
                return;
            }
        }

        if (StringUtils.isEmpty(intrastateGST.getText().toString())) {
            L.t(this, "Enter Intrastate GST/Tax Percentage");
            return;
        } else {
            // Same rule as interstate: 0 up to but not including 100, with non-numeric text read
            // as -1 and rejected.
            final double val = NumberUtils.toDouble(intrastateGST.getText().toString(), -1);
            if (val >= 100 || val < 0) {
                L.t(this, "Enter Valid Intrastate GST/Tax Percentage");
                return;
            }
        }

        confirmNewProduct();
    }

    public void cancel(final View view) {
        finish();
    }

    /**
     * The picture is stored at products/<productId>.jpg, where productId is the database push key,
     * so the picture can be found from the product record. The upload runs asynchronously after
     * this method returns.
     */
    public void uploadProductImage(final String productId) {

        final FirebaseStorage storage = FirebaseStorage.getInstance();
        final StorageReference storageRef = storage.getReference();
        final StorageReference productImageRef = storageRef.child("products/" + productId + ".jpg");

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 100 (the highest), encoded fully in memory before upload.
        productImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] data = baos.toByteArray();
        UploadTask uploadTask = productImageRef.putBytes(data);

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


    @Override
    public void onPickResult(PickResult r) {
        // A null error means a picture was picked; otherwise the picker's error message is shown
        // and any earlier picture is kept.
        if (r.getError() == null) {
            final ImageView imageView = findViewById(R.id.productImage);

            // Clear the previous image before setting the picked one
            imageView.setImageURI(null);
            imageView.setImageBitmap(r.getBitmap());
            // Kept so that submitNewProduct can upload it after the product is saved.
            productImage = r.getBitmap();
        } else {
            L.T(this, r.getError().getMessage());
        }
    }

    public void submitNewProduct() {
        GAUtil.trackEvent(this, "CreateNewProduct");

        final LoadingProcessDialog loadingProcessDialog = new LoadingProcessDialog(this);
        loadingProcessDialog.showProgressDialog();

        // Products are grouped under the app user's uid.
        mDatabase = FirebaseDatabase.getInstance().getReference("Products/" + mAppUser.getUid());
        // push() makes a unique child key on the client, so the product id is known before the
        // write.
        mDatabase = mDatabase.push();

        final Product product = new Product();
        product.setProductName(productName.getText().toString());
        product.setProductHsnSac(productHsnSac.getText().toString());
        product.setProductDesc(productDesc.getText().toString());
        // These parses do not throw because submitForm accepted each text as a number.
        product.setBasePrice(Double.parseDouble(basePrice.getText().toString()));
        product.setPurchasePrice(Double.parseDouble(purchasePrice.getText().toString()));
        product.setInterstateGST(Double.parseDouble(interstateGST.getText().toString()));
        product.setIntrastateGST(Double.parseDouble(intrastateGST.getText().toString()));
        product.setAddedDate(new Date().getTime());
        product.setProductId(mDatabase.getKey());
        // Every new product starts with the status "Available".
        product.setStatus("Available");


        mDatabase.setValue(product, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(final DatabaseError databaseError, final DatabaseReference databaseReference) {
                if (databaseError == null) {
                    L.T(NewProductActivity.this, "Product Added Successfully");
                } else {
                    L.T(NewProductActivity.this, "Something went wrong. Please try later");
                }

                // upload the product image if exists
                if (productImage != null) {
                    uploadProductImage(product.getProductId());
                }
                finish();

                loadingProcessDialog.dismissLoadingProcessDialog();
            }
        });
    }

    /**
     * Only Continue proceeds; Cancel or dismissing the dialog leaves the form filled.
     */
    public void confirmNewProduct() {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setTitle("Confirm New Product");
        builder.setCancelable(true);
        builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // confirm new product
                submitNewProduct();
            }
        })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        // 3. Show the dialog
        builder.show();
    }
}
