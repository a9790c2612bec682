/*
 * Support form that prefills the name, organization, phone and email fields from the stored app
 * user. It checks that the required fields are filled and then pushes a Request under
 * Feedback/<day key> in Firebase. On a successful write it sends a notification email, records an
 * analytics event and shows a confirmation dialog whose Close button finishes the activity.
 */
package com.taltetro.am4aib;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Request;
import com.taltetro.am4aib.util.DateUtil;
import com.taltetro.am4aib.util.EmailUtil;
import com.taltetro.am4aib.util.LoadingProcessDialog;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class FeedbackActivity extends AppCompatActivity {

    EditText desc, phoneNumber, emailId, organizationName, name;
    Toolbar mToolbar;
    AppUser mAppUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setupToolbar();
        name = findViewById(R.id.name);
        organizationName = findViewById(R.id.organizationName);
        desc = findViewById(R.id.desc);
        phoneNumber = findViewById(R.id.phoneNumber);
        emailId = findViewById(R.id.emailId);

        // When no stored user exists, the fields stay empty for the user to fill in.
        mAppUser = DBUtil.getAppUser();
        if(mAppUser != null) {
            name.setText(mAppUser.getName());
            organizationName.setText(mAppUser.getOrganizationName());
            phoneNumber.setText(mAppUser.getMobileNumber());
            emailId.setText(mAppUser.getEmailId());
        }
        GAUtil.trackScreen(this, "Support");
    }

    public void setupToolbar() {
        mToolbar = findViewById(R.id.app_bar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Support");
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
     * Checks name, phone, email and message in that order and stops at the first empty one with a
     * toast. Organization is optional. A value of only spaces counts as filled, because isEmpty is
     * used.
     */
    public void submitForm(View view) {

        if (StringUtils.isEmpty(name.getText().toString())) {
            L.T(this, "Enter Name");
            return;
        }
        if (StringUtils.isEmpty(phoneNumber.getText().toString())) {
            L.T(this, "Enter Mobile Number");
            return;
        }
        if (StringUtils.isEmpty(emailId.getText().toString())) {
            L.T(this, "Enter Email Id");
            return;
        }
        if (StringUtils.isEmpty(desc.getText().toString())) {
            L.T(this, "Message can not be blank");
            return;
        }
        sendFeedback(view);
    }


    public void sendFeedback(View view) {
        final LoadingProcessDialog loadingProcessDialog = new LoadingProcessDialog(this);
        loadingProcessDialog.showProgressDialog();
        // Takes the user from AMApp, not the one used for prefill, and needs it to be non-null to
        // read the uid.
        AppUser appUser = AMApp.getAppUser();
        final Request request = new Request();
        request.setName(name.getText().toString());
        request.setOrganizationName(organizationName.getText().toString());
        request.setDesc(desc.getText().toString());
        request.setMobileNumber(phoneNumber.getText().toString());
        request.setEmailId(emailId.getText().toString());
        // Stores the date as Date.toString text, which uses the device's default time zone.
        request.setDate(new Date().toString());
        request.setuId(appUser.getUid());
        request.setStatus("Open");

        // Requests are grouped per day under the DateUtil key. push() creates a unique child, and
        // its key is set as the request id before the write, so the stored record carries its own
        // id.
        String key = DateUtil.getDayKey(new Date());
        DatabaseReference dfrFeedback = FirebaseDatabase.getInstance()
                .getReference("Feedback" + "/" + key)
                .push();
        request.setRequestId(dfrFeedback.getKey());
        // The progress dialog is dismissed on both branches. Only a successful write sends the
        // email and shows the confirmation.
        dfrFeedback.setValue(request, (databaseError, databaseReference) -> {
            if (databaseError != null) {
                L.m("Data could not be saved. " + databaseError.getMessage());
                L.T(FeedbackActivity.this, "Something went wrong. Please try later");
                loadingProcessDialog.dismissLoadingProcessDialog();
            } else {
                L.T(FeedbackActivity.this, "Feedback Sent Successfully");
                L.m("Request Reported Successfully");
                EmailUtil.sendNewRequetReportedEmail(request);
                GAUtil.trackEvent(this, "SubmitFeedback");
                loadingProcessDialog.dismissLoadingProcessDialog();
                showConfirmation();
            }
        });
    }

    /**
     * Close dismisses the dialog and finishes the activity. Cancelling with Back or a tap outside
     * only dismisses it, which leaves the form open.
     */
    public void showConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Feedback Submitted Successfully");
        String detail = "Thanks for sharing feedback with us. Our team will get in touch with you very soon. You can also Call/WhatsApp us on +910000000000 for more details";
        builder.setMessage(detail);
        builder.setCancelable(true);
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                FeedbackActivity.this.finish();
            }
        });
        builder.show();
    }
}
