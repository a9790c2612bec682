/*
 * Shows the signed-in employee's profile and lets them replace the profile picture. onCreateView
 * binds the views and shows the current picture. It then starts TaskGetEmployee and wires the
 * click handlers. The background task only registers a one-shot Firebase read; its callback stores
 * the Employee in mEmployee and calls populateData to fill the text views. Tapping the picture or
 * the upload button opens a gallery/camera picker. A picked bitmap is shown at once, kept in
 * profileBitmap and handed to uploadImage, which stores it as a JPEG in Firebase Storage under the
 * user's uid taken from mAppUser.
 */
package com.taltetro.am4aib.employee;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.pojo.Finance;
import com.taltetro.am4aib.util.PictureUtil;
import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.enums.EPickType;
import com.vansuita.pickimage.listeners.IPickResult;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class EmployeeProfileFragment extends Fragment implements View.OnClickListener{
    private static final String TAG = "EmployeeProfile";
    private ImageView profilePicture;
    private TextView name;
    private TextView phoneNumber;
    private TextView salaryAmount;
    private TextView numLeaves;
    private TextView desc;
    private TextView emailId;
    private TextView panNumber;
    private TextView aadharNumber;
    private TextView employeeCode;
    /**
     * These are static, so they hold the views and dates of whichever instance last ran
     * onCreateView or populateData; populateData sets startDate and endDate from the finance
     * record's millisecond values.
     */
    public static TextView startDateText, endDateText;
    public static LinearLayout startDateContainer, endDateContainer;
    public static Date startDate, endDate;
    private String salaryMode="M";
    private TextView accessCode, linkingStatus;
    AppUser mAppUser;
    Employee mEmployee;

    View layout;

    /**
     * Holds the last bitmap returned by the picker; uploadImage reads it, so it must be set before
     * that call.
     */
    Bitmap profileBitmap;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_employee_profile, container,false);


        // uploadImage builds the storage path from this user's uid, so it must be set before any
        // picture is picked.
        this.mAppUser = AMApp.getAppUser();



        profilePicture = layout.findViewById(R.id.profilePicture);
        name = layout.findViewById(R.id.name);
        phoneNumber = layout.findViewById(R.id.phoneNumber);
        salaryAmount = layout.findViewById(R.id.salaryAmount);
        numLeaves = layout.findViewById(R.id.numLeaves);
        desc = layout.findViewById(R.id.desc);
        panNumber = layout.findViewById(R.id.panNumber);
        aadharNumber = layout.findViewById(R.id.aadharNumber);
        employeeCode = layout.findViewById(R.id.employeeCode);
        startDateText = layout.findViewById(R.id.startDate);
        emailId =layout.findViewById(R.id.emailId);
        endDateText = layout.findViewById(R.id.endDate);
        startDateContainer = layout.findViewById(R.id.startDateContainer);
        endDateContainer = layout.findViewById(R.id.endDateContainer);
        accessCode = layout.findViewById(R.id.accessCode);
        linkingStatus= layout.findViewById(R.id.linkingStatus);

        // The stored picture is shown before the employee record arrives; only the text fields
        // wait for the network read.
        PictureUtil.setAppUserPicture(profilePicture);

        // Views are bound above because the read's callback calls populateData, which writes to
        // all of them.
        new TaskGetEmployee().execute();

        GAUtil.trackScreen(getActivity(), TAG);

        // Must run after layout is assigned, since it looks up the upload button inside it.
        setupListeners();

        return layout;
    }

    @Override
    public void onClick(View view) {
        // Both the picture and the upload button open the same picker.
        if(view.getId()==R.id.profilePicture || view.getId()==R.id.uploadButton) {
            // The picker offers gallery and camera, with a maximum size of 500 passed to the
            // picker setup.
            PickImageDialog.build(new PickSetup().setMaxSize(500)
                    .setPickTypes(EPickType.GALLERY, EPickType.CAMERA)
                    .setGalleryIcon(R.mipmap.gallery_colored)
                    .setCameraIcon(R.mipmap.camera_colored))
                    .setOnPickResult(new IPickResult() {
                        @Override
                        public void onPickResult(PickResult r) {
                            // Only an error-free result changes the picture; a result carrying an
                            // error leaves the view and profileBitmap as they were.
                            if (r.getError() == null) {
                                profilePicture.setImageURI(null);
                                profilePicture.setImageBitmap(r.getBitmap());
                                profileBitmap = r.getBitmap();

                                // The upload starts only when the picker returned a bitmap, so
                                // uploadImage never compresses a null.
                                if(profileBitmap!=null){
                                    uploadImage();
                                }
                            }
                        }
                    }).show(getFragmentManager());
        }
    }

    public void setupListeners(){
        profilePicture.setOnClickListener(this);
        layout.findViewById(R.id.uploadButton).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called only from the read callback after its null check, so mEmployee is non-null here. Each
     * text field shows its value, or "NA" when the value is null or empty, except linking status,
     * which falls back to "Not Linked", and access code, which is set with no fallback.
     */
    public void populateData(){

        name.setText(mEmployee.getName());

        if(StringUtils.isNotEmpty(mEmployee.getLinkingStatus())){
            this.linkingStatus.setText(mEmployee.getLinkingStatus());
        }else{
            this.linkingStatus.setText("Not Linked");
        }

        if(StringUtils.isNotEmpty(mEmployee.getPhoneNumber())){
            phoneNumber.setText(mEmployee.getPhoneNumber());
        }else {
            phoneNumber.setText("NA");
        }

        if(StringUtils.isNotEmpty(mEmployee.getWorkDesc())){
            desc.setText(mEmployee.getWorkDesc());
        }else {
            desc.setText("NA");
        }

        if(StringUtils.isNotEmpty(mEmployee.getPanNumber())){
            panNumber.setText(mEmployee.getPanNumber());
        }else {
            panNumber.setText("NA");
        }

        if(StringUtils.isNotEmpty(mEmployee.getAadharNumber())){
            aadharNumber.setText(mEmployee.getAadharNumber());
        }else {
            aadharNumber.setText("NA");
        }

        if(StringUtils.isNotEmpty(mEmployee.getEmployeeCode())){
            employeeCode.setText(mEmployee.getEmployeeCode());
        }else {
            employeeCode.setText("NA");
        }

        if(StringUtils.isNotEmpty(mEmployee.getEmailId())){
            emailId.setText(mEmployee.getEmailId());
        }else {
            emailId.setText("NA");
        }

        accessCode.setText(mEmployee.getAccessCode());

        Finance finance = mEmployee.getFinance();
        // This view is not kept in a field, so it is looked up on each populate.
        TextView salaryModeText = layout.findViewById(R.id.salaryMode);

        // With no finance record, every finance field, including the salary mode, shows "NA".
        if(finance!=null) {

            if(StringUtils.isNotEmpty(finance.getSalaryAmount())){
                this.salaryAmount.setText(String.valueOf(finance.getSalaryAmount()));
            }else {
                this.salaryAmount.setText("NA");
            }

            if(StringUtils.isNotEmpty(finance.getNumLeaves())){
                this.numLeaves.setText(String.valueOf(finance.getNumLeaves()));
            }else {
                this.numLeaves.setText("NA");
            }

            // Formats as two-digit day, abbreviated month name and four-digit year, joined by
            // hyphens.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");

            if (finance.getStartDate() != null) {
                startDate = new Date(finance.getStartDate());
                // DateFormat.format accepts a Number and treats it as epoch milliseconds, so the
                // raw value is formatted directly.
                startDateText.setText(sdf.format(finance.getStartDate()));
            } else {
                this.startDateText.setText("NA");
            }

            if (finance.getEndDate() != null) {
                endDate = new Date(finance.getEndDate());
                endDateText.setText(sdf.format(finance.getEndDate()));
            } else {
                endDateText.setText("NA");
            }

            // Salary mode is read from finance, where it is saved. Only "D" and "M" are
            // recognised.
            if(StringUtils.equals(finance.getSalaryMode(), "D")){
                salaryModeText.setText("Daily");
            }else if(StringUtils.equals(finance.getSalaryMode(), "M")){
                salaryModeText.setText("Monthly");
            }else
                salaryModeText.setText("NA");


        }else {
            this.salaryAmount.setText("NA");
            this.numLeaves.setText("NA");
            this.startDateText.setText("NA");
            this.endDateText.setText("NA");
            salaryModeText.setText("NA");
        }

    }



    /**
     * doInBackground only registers the listener and returns at once; the data arrives later in
     * onDataChange.
     */
    public class TaskGetEmployee extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... params) {

            mAppUser = AMApp.getAppUser();
            // With no app user, no read is made and the views keep their layout defaults.
            if(mAppUser==null){
                return null;
            }

            // The record is read from the employer's employee list, keyed by this user's employee
            // id.
            String path = "AppUser/"+mAppUser.getEmployerId()+"/Employees/"+mAppUser.getEmployeeId();


            FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    mEmployee = dataSnapshot.getValue(Employee.class);
                    // A missing node gives null, and the views are left unfilled.
                    if(mEmployee==null){
                        return;
                    }
                    // The id lives in the node key rather than in the stored value, so it is
                    // copied onto the object here.
                    mEmployee.setEmployeeId(dataSnapshot.getKey());
                    populateData();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("Employee Detail", "Error while fetching Data");
                }
            });


            return null;

        }

    }

    /**
     * Expects profileBitmap and mAppUser to be non-null. Each upload goes to the same uid-based
     * object, so a new picture overwrites the previous one.
     */
    public void uploadImage(){
        GAUtil.trackScreen(getActivity(), "EmployeeUpdateProfilePic");

        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        StorageReference profileImagesRef = storageRef.child("profileImages/"+mAppUser.getUid()+".jpg");

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The image is compressed as JPEG at quality 70 into memory, and those bytes are uploaded.
        profileBitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
        byte[] data = baos.toByteArray();

        UploadTask uploadTask = profileImagesRef.putBytes(data);
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                // Upload failures are ignored
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                L.T(getContext(), "Image Updated Successfully");
            }
        });
    }
}
