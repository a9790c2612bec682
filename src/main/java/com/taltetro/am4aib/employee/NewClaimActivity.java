/*
 * Collects an expense claim and writes it to Firebase Realtime Database, optionally followed by a
 * bill photo in Firebase Storage. The spinner listener sets claimType, the static
 * DatePickerFragment sets the static expenseDate and expenseDateText, and onPickResult sets
 * billImage. submitForm validates these fields and hands off to confirmClaim, whose Continue
 * button calls submitClaim. submitClaim pushes a new Claim node, and once that write completes it
 * calls uploadBillImage if a photo was picked and then closes the activity. The push key in
 * mDatabase is the claim id, the Storage file name, and the node that a failed upload updates.
 */
package com.taltetro.am4aib.employee;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Claim;
import com.taltetro.am4aib.util.DateUtil;
import com.taltetro.am4aib.util.LoadingProcessDialog;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.enums.EPickType;
import com.vansuita.pickimage.listeners.IPickResult;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class NewClaimActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, IPickResult {

    /**
     * Supplies the employer id, employee id, uid and name written into each claim.
     */
    AppUser mAppUser;
    /**
     * Points at the pushed claim node after submitClaim, so uploadBillImage's failure handler can
     * update that same claim.
     */
    DatabaseReference mDatabase;

    static final String TAG = "EmpNewClaim";

    /**
     * Set only by onPickResult; null means no bill, which changes the confirmation text and skips
     * the upload.
     */
    Bitmap billImage;

    Toolbar mToolbar;

    public static LinearLayout dateContainer;

    public static TextView expenseDateText;

    /**
     * Stays null until a date is picked (onCreate clears an earlier claim's), and submitForm
     * refuses to continue while it is null.
     */
    public static Date expenseDate;
    /**
     * Null until a non-placeholder spinner entry is chosen; submitForm rejects null or empty.
     */
    String claimType = null;

    EditText amountEditText,commentEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_claim);
        mAppUser = AMApp.getAppUser();
        expenseDate = null;

        amountEditText = findViewById(R.id.claimAmout);
        commentEditText = findViewById(R.id.comment);

        setupSpinner();
        setupToolbar();
        setupListeners();

        GAUtil.trackScreen(this, TAG);

    }

    public void setupToolbar(){
        mToolbar = findViewById(R.id.app_bar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("New Claim");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up arrow closes the screen, and true is returned only for that item; any
        // other item goes to the superclass.
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void setupListeners(){
        findViewById(R.id.expenseDateContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog(v);
            }
        });

        // The date fragment writes into this static view, so it has to be assigned before the date
        // container can be clicked.
        expenseDateText =   findViewById(R.id.expenseDate);

        findViewById(R.id.billAttachment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offers gallery and camera sources with custom icons and passes 500 as the
                // picker's maximum size; the result comes back through onPickResult.
                PickImageDialog.build(new PickSetup().setMaxSize(500).setPickTypes(EPickType.GALLERY, EPickType.CAMERA)
                        .setGalleryIcon(R.mipmap.gallery_colored).setCameraIcon(R.mipmap.camera_colored))
                        .show(NewClaimActivity.this);

            }
        });

    }




    public void showDatePickerDialog(View v) {
        // The cast assumes the clicked view is a LinearLayout, or it throws ClassCastException.
        dateContainer = (LinearLayout) v;
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "datePicker");

    }

    /**
     * Checks run in order (type, date, amount), and only the first failure is shown. The
     * confirmation dialog opens only once all three pass. The amount must be a whole number in
     * int range.
     */
    public void submitForm(View view){

        if(StringUtils.isEmpty(claimType)){
            L.t(this,"Select Claim Type");
            return;
        }

        if(expenseDate == null){
            L.t(this,"Select Claim Date");
            return;
        }

        if(StringUtils.isEmpty(amountEditText.getText().toString())){
            L.t(this,"Enter Claim Amount");
            return;
        }
        try {
            // The parsed value is discarded and this only tests the format: "12.50" or
            // "3000000000" fails and shows the same toast as an empty field.
            Integer.parseInt(amountEditText.getText().toString());
        } catch (NumberFormatException e) {
            L.t(this,"Enter Claim Amount");
            return;
        }

        confirmClaim();

    }
    public void cancel(View view){
        finish();
    }

    public void submitClaim(){
        GAUtil.trackEvent(this,"SubmitNewClaim");
        final LoadingProcessDialog loadingProcessDialog =  new LoadingProcessDialog(NewClaimActivity.this);
        loadingProcessDialog.showProgressDialog();
        Calendar calTime = Calendar.getInstance();
        calTime.setTime(new Date());
        // The path bucket comes from the submission time, not from expenseDate, so an expense
        // dated in an earlier month is filed under the month it was submitted.
        String eventYearMonth = DateUtil.getYearMonth(calTime);

        mDatabase = FirebaseDatabase.getInstance()
                .getReference("Claims/" + mAppUser.getEmployerId() + "/" + eventYearMonth + "/" + mAppUser.getUid());
        // push() creates a child with a new unique key; that key becomes the claim id and later
        // the Storage file name.
        mDatabase = mDatabase.push();
        final Claim claim = new Claim();
        String comment = commentEditText.getText().toString();
        claim.setId(mDatabase.getKey());
        claim.setEmployeeName(mAppUser.getName());
        claim.setDesc(comment);
        // submitForm has checked that the amount parses.
        claim.setAmount(Integer.parseInt(amountEditText.getText().toString()));
        // Stored as epoch milliseconds, taken from the midnight local time that the date fragment
        // parsed.
        claim.setExpenseDate(expenseDate.getTime());
        claim.setEmployeeId(mAppUser.getEmployeeId());
        claim.setEmployeeAppUserId(mAppUser.getUid());
        claim.setStatus("Pending");
        claim.setType(claimType);

        // Submission time in milliseconds, kept separate from the expense date.
        claim.setClaimDate(new Date().getTime());

        // This records whether an image was picked. The upload starts only after setValue
        // completes, and a failed upload sets it back to false.
        if(billImage!=null){
            claim.setBillAttached(Boolean.TRUE);
        }else{
            claim.setBillAttached(Boolean.FALSE);
        }

        // The completion callback runs after the write succeeds or fails, shows a matching toast,
        // and then closes the activity.
        mDatabase.setValue(claim, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if(databaseError!=null){
                    L.T(NewClaimActivity.this,"Something went wrong. Please try later");
                }else{
                    L.T(NewClaimActivity.this,"Claim Submitted Successfully");
                }

                if(billImage!=null){
                    // Uses the same key as the database node, so the image is stored as
                    // claims/<claimId>.jpg.
                    uploadBillImage(claim.getId());
                }

                finish();
                loadingProcessDialog.dismissLoadingProcessDialog();
            }
        });
    }

    public void uploadBillImage(String claimId){

        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        // The path is built from the claim id alone, so uploading again for the same id overwrites
        // the earlier image.
        StorageReference billImageRef = storageRef.child("claims/" + claimId + ".jpg");

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 100; the whole encoded image is held in memory before putBytes sends it.
        billImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] data = baos.toByteArray();

        UploadTask uploadTask = billImageRef.putBytes(data);
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                // Clears the flag that submitClaim set to true on the node that mDatabase still
                // points at, so the stored claim no longer reports a bill.
                mDatabase.child("billAttached").setValue(Boolean.FALSE);
                L.T(getApplicationContext(), "Bill upload failed. Claim submitted without Bill");
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

            }
        });
    }

    public void setupSpinner(){
        Spinner spinner = findViewById(R.id.claimTypeSpinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.claim_type_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Position 0 is the placeholder entry in claim_type_array; choosing it, including the
        // spinner's initial selection, clears claimType so submitForm blocks submission.
        if (i != 0) {
            claimType = adapterView.getItemAtPosition(i).toString();
        }else{
            claimType = null;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // Shows a toast; claimType keeps its last value.
        L.T(this,"Nothing Selected");
    }

    /**
     * Static nested, so it holds no reference to the activity and passes its result through the
     * outer class's static expenseDate and expenseDateText.
     */
    public static class DatePickerFragment extends androidx.fragment.app.DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // The dialog opens on the current day.
            final Calendar calendar = Calendar.getInstance();
            int yy = calendar.get(Calendar.YEAR);
            int mm = calendar.get(Calendar.MONTH);
            int dd = calendar.get(Calendar.DAY_OF_MONTH);
            return new DatePickerDialog(getActivity(), this, yy, mm, dd);

        }

        public void onDateSet(DatePicker view, int yy, int mm, int dd) {

            Date date = null;
            // Both formatters use the device's default locale and time zone, so the month
            // abbreviation in the label follows the device language.
            SimpleDateFormat inSDF = new SimpleDateFormat("dd-MM-yyyy");
            SimpleDateFormat outSDF = new SimpleDateFormat("dd-MMM-yyyy");

            try {
                // DatePicker months are zero-based: day 5 with mm 2 builds "5-03-" plus the year,
                // which parses as March 5 at local midnight and displays as "05-Mar-" plus the
                // year.
                int actualMonth = mm + 1;
                date = inSDF.parse(dd + "-" + ((actualMonth < 10) ? "0" + actualMonth : actualMonth) + "-" + yy);
                // If parsing throws, the assignment and label update are skipped and any earlier
                // date stays in place.
                expenseDate = date;
                expenseDateText.setText("Expense Date : " + outSDF.format(date));

            } catch (ParseException e) {
                //Do nothing
            }


        }

    }

    @Override
    public void onPickResult(PickResult r) {
        // On success, the picked bitmap replaces the attachment icon as a preview and is kept for
        // upload; on error, only a toast with the error message is shown.
        if (r.getError() == null) {
            ImageView img = findViewById(R.id.billAttachment);
            // Clears any image source set by URI before the bitmap is applied.
            img.setImageURI(null);
            img.setImageBitmap(r.getBitmap());
            billImage = r.getBitmap();
        } else {
            L.T(this,r.getError().getMessage());

        }
    }

    public void confirmClaim(){
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("Confirm New Claim");
        // Only the dialog text depends on the attachment; a claim without a bill can still be
        // confirmed.
        if(billImage == null){
            builder1.setMessage("No Bill Attached to Claim. Are you sure to submit Claim?");
        }else{
            builder1.setMessage("Are you sure to submit Claim?");
        }
        // Tapping outside or pressing back closes the dialog without submitting, the same as
        // Cancel.
        builder1.setCancelable(true);

        builder1.setPositiveButton(
                "Continue",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        submitClaim();
                    }
                });

        builder1.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        builder1.show();
    }
}
