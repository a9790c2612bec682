/*
 * Shows the signed-in user's employee ID card. The profile picture and employer logo load at once.
 * A background task then registers two one-time Realtime Database reads: the employee record under
 * the employer, and the employer's organization name. When the employee record arrives with a
 * non-empty name, the card details are filled in, and only then are the download and share buttons
 * wired, so their handlers can rely on mEmployee. Both buttons render the idCard view to a bitmap
 * and save it; download then posts a notification, and share sends the saved file through a
 * chooser.
 */
package com.taltetro.am4aib.employee;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.util.DownloadFileUtill;
import com.taltetro.am4aib.util.PictureUtil;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class ActivityEmpId extends AppCompatActivity {

    Toolbar mToolbar;
    private Button downloadIdCard, shareIdCard;
    View idCard, empDetail;
    private ImageView profilePicture, employerLogo;
    private TextView name, employerName;
    AppUser mAppUser;
    String mEmployeeId;
    /**
     * mEmployee stays null until the employee read returns; mEmployeeId is taken from the app user
     * once in onCreate.
     */
    Employee mEmployee;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emp_id);
        setupToolbar();
        downloadIdCard = findViewById(R.id.downloadIdCard);
        shareIdCard = findViewById(R.id.shareIdCard);
        name = findViewById(R.id.name);
        profilePicture = findViewById(R.id.profilePicture);
        idCard = findViewById(R.id.idCard);
        empDetail = findViewById(R.id.empDetail);
        // The app user is dereferenced straight away, so this screen expects a signed-in user to
        // exist before it opens.
        mAppUser = AMApp.getAppUser();
        mEmployeeId = mAppUser.getEmployeeId();
        employerName = findViewById(R.id.employerName);
        employerLogo = findViewById(R.id.employerLogo);
        // The profile picture is keyed by the user's uid and the logo by the employer id, and each
        // is passed the placeholder drawable.
        PictureUtil.setAppUserPicture(profilePicture, mAppUser.getUid(), R.drawable.placeholder);
        PictureUtil.setAppUserPicture(employerLogo, mAppUser.getEmployerId(), R.drawable.placeholder);
        GAUtil.trackScreen(this, "EmployeeIdCard");
        // doInBackground only registers the two listeners and returns; the data arrives later in
        // the listener callbacks, which Firebase delivers on the main thread, so they can update
        // views directly.
        new TaskGetEmployee().execute();
    }
    public void setupToolbar() {
        mToolbar = findViewById(R.id.app_bar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Employee Id Card");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in setupToolbar closes this screen; every other item falls through
        // to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called only from the employee callback after mEmployee has a non-empty name, so the buttons
     * do nothing before that and both handlers can call mEmployee.getName().
     */
    public void setupListeners(){
        downloadIdCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmap = DownloadFileUtill.convertViewToBitmap(idCard);
                // The saved file name is the employee name with spaces removed, for example "First
                // Last" becomes "FirstLast".
                File file = DownloadFileUtill.saveBitmapInGallery( mEmployee.getName().replace(" ",""), bitmap, ActivityEmpId.this);
                DownloadFileUtill.showIdCardDownloadNotification(ActivityEmpId.this, file, file.getName());

            }
        });
        shareIdCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Share renders and saves the card again rather than reusing an earlier file, so
                // each share captures the card as it looks now.
                Bitmap bitmap = DownloadFileUtill.convertViewToBitmap(idCard);
                File file = DownloadFileUtill.saveBitmapInGallery( mEmployee.getName().replace(" ",""), bitmap, ActivityEmpId.this);
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("image/jpeg");
                // Add data to the intent, the receiving app will decide
                // what to do with it.
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "ID Card");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, "Employee Id Card for Empoyee : " + mEmployee.getName());
                // The file is exposed as a content URI through FileProvider under an authority
                // built from the package name plus a fixed suffix; that authority has to match a
                // provider declared for the app, or getUriForFile fails.
                sharingIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                        ActivityEmpId.this,
                        getPackageName() + ".com.vansuita.pickimage.provider",
                        file));
                startActivity(Intent.createChooser(sharingIntent, "Share Id Card"));

            }
        });
    }
    /**
     * Makes the detail block visible and fills in code, phone and email, writing "NA" for any
     * value that is null or empty, since StringUtils.isNotEmpty is false for both.
     */
    public void setupEmployeeData(){
        empDetail.setVisibility(View.VISIBLE);
        TextView employeeId, phoneNumber, emailId;
        employeeId = findViewById(R.id.employeeId);
        phoneNumber = findViewById(R.id.phoneNumber);
        emailId = findViewById(R.id.emailId);
        if (StringUtils.isNotEmpty(mEmployee.getEmployeeCode())) {
            employeeId.setText(mEmployee.getEmployeeCode());
        } else {
            employeeId.setText("NA");
        }
        if (StringUtils.isNotEmpty(mEmployee.getPhoneNumber())) {
            phoneNumber.setText(mEmployee.getPhoneNumber());
        } else {
            phoneNumber.setText("NA");
        }
        if (StringUtils.isNotEmpty(mEmployee.getEmailId())) {
            emailId.setText(mEmployee.getEmailId());
        } else {
            emailId.setText("NA");
        }
    }

    public class TaskGetEmployee extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... nothing) {
            // Builds the record path from two ids; for example, employer E1 and employee 7 give
            // AppUser/E1/Employees/7.
            String path = "AppUser/" + mAppUser.getEmployerId() + "/Employees/" + mEmployeeId;
            FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    mEmployee = dataSnapshot.getValue(Employee.class);
                    // A record counts only when it maps to an Employee with a non-empty name;
                    // otherwise nothing on the card changes and the buttons stay unwired.
                    if(mEmployee != null && StringUtils.isNotEmpty(mEmployee.getName())){
                        // The id is taken from the snapshot key because it is the node's name, not
                        // a field inside the stored value.
                        mEmployee.setEmployeeId(dataSnapshot.getKey());
                        name.setText(mEmployee.getName());
                        setupEmployeeData();
                        setupListeners();
                    }

                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
            // This read of the employer's organization name is independent of the employee read,
            // so the two callbacks may arrive in either order.
            String path1 = "Profile/" + mAppUser.getEmployerId() + "/organizationName";
            FirebaseDatabase.getInstance().getReference(path1).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    String employer = dataSnapshot.getValue(String.class);
                    // A missing or empty organization name is shown as "NA".
                    if(StringUtils.isNotEmpty(employer)){
                        employerName.setText(employer);
                    } else {
                        employerName.setText("NA");
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
            return null;
        }
    }

}
