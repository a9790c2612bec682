package com.taltetro.am4aib;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.util.DownloadFileUtill;
import com.taltetro.am4aib.util.PictureUtil;

import java.io.File;

import net.glxn.qrgen.android.QRCode;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows an employee ID card that can display either a QR code or contact details, and saves or
 * shares the card as an image.
 */
public class ActivityQRCodeCreation extends AppCompatActivity
{
    Bitmap qrBitmap;
    ImageView qrImageView;

    private TextView name;
    File myPath,directory;
    private ImageView profilePicture;
    private Button downloadIdCard;
    private Button shareIdCard;

    View idCard,empDetail;

    Employee mEmployee;

    private ImageView employerLogo;
    private TextView employerName;

    Toolbar mToolbar;

    Switch qrSwitch;

    AppUser mAppUser;

    String mEmployeeId;

    private DatabaseReference myRef;
    private ValueEventListener employeeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_creation);

        setupToolbar();

        // Requires an "employeeId" extra. Without any extras this line throws.
        mEmployeeId = getIntent().getExtras().getString("employeeId");

        downloadIdCard = findViewById(R.id.downloadIdCard);
        shareIdCard = findViewById(R.id.shareIdCard);
        name = findViewById(R.id.name);
        profilePicture = findViewById(R.id.profilePicture);

        idCard = findViewById(R.id.idCard);

        qrSwitch = findViewById(R.id.qrSwitch);
        qrImageView = findViewById(R.id.qrCode);
        empDetail = findViewById(R.id.empDetail);

        mAppUser = AMApp.getAppUser();

        employerName = findViewById(R.id.employerName);
        employerLogo = findViewById(R.id.employerLogo);

        if(StringUtils.isNotEmpty(mAppUser.getOrganizationName())) {
            employerName.setText(mAppUser.getOrganizationName());
        }
        else  {
            employerName.setText(mAppUser.getName());
        }

        PictureUtil.setAppUserPicture(employerLogo);

        qrSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateIdCard(isChecked);
            }
        });

        GAUtil.trackScreen(this, "QRCodeCreation");

        // doInBackground only registers a Firebase listener. Its callbacks run on the main thread,
        // so the UI updates inside them are made there.
        new TaskGetEmployee().execute();
    }

    @Override
    protected void onDestroy() {
        if (myRef != null && employeeListener != null) {
            myRef.removeEventListener(employeeListener);
        }
        super.onDestroy();
    }

    public void setupToolbar()
    {
        mToolbar = findViewById(R.id.app_bar);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Employee QR");
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public class TaskGetEmployee extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            String profilePath = "AppUser/" + mAppUser.getUid()+"/Employees/" + mEmployeeId;
            myRef = FirebaseDatabase.getInstance().getReference(profilePath);
            // Stays subscribed until onDestroy, so every change re-renders the card, shows the QR
            // side again and re-wires the buttons.
            employeeListener = myRef.addValueEventListener(new ValueEventListener()
            {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot)
                {
                    // This method is called once with the initial value and again
                    // whenever data at this location is updated.
                    mEmployee = dataSnapshot.getValue(Employee.class);

                    // Nothing is rendered until a non-empty name exists. The button handlers rely
                    // on getName being present.
                    if(mEmployee != null && StringUtils.isNotEmpty(mEmployee.getName())) {
                        mEmployee.setEmployeeId(dataSnapshot.getKey());
                        PictureUtil.setAppUserPicture(profilePicture,mEmployee.getAppUserId(), R.drawable.placeholder);
                        name.setText(mEmployee.getName());

                        // Shows the QR side regardless of the switch position.
                        setupQRCode();

                        setupListeners();
                    }

                }

                @Override
                public void onCancelled(DatabaseError error)
                {
                    // Failed to read value
                    Log.e("Employee Detail", "Error while fetching Data");
                }
            });

            return null;
        }
    }

    public void setupListeners() {
        downloadIdCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap b = DownloadFileUtill.convertViewToBitmap(idCard);
                // The file name is the employee name with spaces removed, e.g. "Jane Roe" becomes
                // "JaneRoe".
                File file = DownloadFileUtill.saveBitmapInGallery(mEmployee.getName().replace(" ",""),b,ActivityQRCodeCreation.this);

                DownloadFileUtill.showIdCardDownloadNotification(ActivityQRCodeCreation.this, file,file.getName());

            }
        });

        shareIdCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap b = DownloadFileUtill.convertViewToBitmap(idCard);
                File file = DownloadFileUtill.saveBitmapInGallery(mEmployee.getName().replace(" ",""),b,ActivityQRCodeCreation.this);


                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "ID Card");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Employee Id Card for Empoyee : "+mEmployee.getName());
                // The authority must match a FileProvider declared with this package-prefixed
                // suffix, or getUriForFile throws.
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ActivityQRCodeCreation.this, getPackageName()+  ".com.vansuita.pickimage.provider", file));
                startActivity(Intent.createChooser(shareIntent, "Share Id Card"));
            }
        });

        PictureUtil.setAppUserPicture(profilePicture,mEmployee.getAppUserId(), R.drawable.placeholder);
    }


    public void setupQRCode() {
        qrImageView.setVisibility(View.VISIBLE);
        empDetail.setVisibility(View.GONE);

        // QR payload: "qrn" holds the employee id, "qrm" the signed-in user's uid and "name" the
        // employee name. Whatever reads the code must use these keys.
        JSONObject obj = new JSONObject();
        try {
            obj.put("qrn", mEmployee.getEmployeeId());
            obj.put("qrm", mAppUser.getUid());
            obj.put("name", mEmployee.getName());
        } catch (JSONException e) {
            Log.e("JSON Error", e.getMessage());
        }

        // A 200x200 pixel image with opaque ARGB colors: a dark foreground on a white background.
        qrBitmap = QRCode.from(obj.toString()).withSize(200, 200).withColor(0xFF0560BA, 0xFFffffff).bitmap();
        qrImageView.setImageBitmap(qrBitmap);
    }

    /**
     * Each empty field shows "NA".
     */
    public void setupEmployeeData() {
        qrImageView.setVisibility(View.GONE);
        empDetail.setVisibility(View.VISIBLE);

        TextView employeeId = findViewById(R.id.employeeId);
        TextView phoneNumber = findViewById(R.id.phoneNumber);
        TextView emailId = findViewById(R.id.emailId);

        if(StringUtils.isNotEmpty(mEmployee.getEmployeeCode())) {
            employeeId.setText(mEmployee.getEmployeeCode());
        }
        else {
            employeeId.setText("NA");
        }

        if(StringUtils.isNotEmpty(mEmployee.getPhoneNumber())) {
            phoneNumber.setText(mEmployee.getPhoneNumber());
        }
        else {
            phoneNumber.setText("NA");
        }

        if(StringUtils.isNotEmpty(mEmployee.getEmailId())) {
            emailId.setText(mEmployee.getEmailId());
        }
        else {
            emailId.setText("NA");
        }

    }

    /**
     * Checked shows the QR code, unchecked shows the contact details; nothing before the employee
     * has loaded.
     */
    public void updateIdCard(boolean isChecked) {
        if (mEmployee == null) {
            return;
        }
        if(isChecked) {
            setupQRCode();
        }
        else {
            setupEmployeeData();
        }
    }
}
