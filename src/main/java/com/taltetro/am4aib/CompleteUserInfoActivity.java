/*
 * Collects an employer's name, organization, mobile number and email, prefilled where the
 * signed-in account has them. It writes them under Profile/<uid> with the user type Employer.
 * submitForm lets registerEmployer run only when all four fields are filled. A successful write
 * hands control back to LoginActivity and this screen closes.
 */
package com.taltetro.am4aib;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.util.LoadingProcessDialog;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Employer registration, reached from onboarding when no user type was chosen. It writes the
 * employer's Profile/<uid> and then goes back through LoginActivity, which routes the new employer
 * to the trial or the main screen.
 */
public class CompleteUserInfoActivity extends AppCompatActivity {

    EditText name, organizationName, mobileNumber, emailId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_user_info);
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Employer Registration");
        name = findViewById(R.id.name);
        organizationName = findViewById(R.id.organizationName);
        mobileNumber = findViewById(R.id.mobileNumber);
        emailId = findViewById(R.id.emailId);

        // Only the name and email can be prefilled from the account; the other two fields start
        // empty.
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            name.setText(firebaseUser.getDisplayName());
            emailId.setText(firebaseUser.getEmail());
        }
        GAUtil.trackScreen(this, "Employer Registration");
    }

    public void submitForm(View view) {
        // Fields are checked in this order, and the first empty one is reported on its own. Only
        // emptiness is tested, so a field holding just spaces passes.
        if (StringUtils.isEmpty(name.getText().toString())) {
            L.T(this, "Enter Name");
            return;
        }
        if (StringUtils.isEmpty(organizationName.getText().toString())) {
            L.T(this, "Enter Organization Name");
            return;
        }
        if (StringUtils.isEmpty(mobileNumber.getText().toString())) {
            L.T(this, "Enter Mobile Number");
            return;
        }
        if (StringUtils.isEmpty(emailId.getText().toString())) {
            L.T(this, "Enter Email Id");
            return;
        }
        registerEmployer();
    }

    /**
     * The Employer path of LoginActivity never sets the uid from the signed-in account, so the
     * profile carries its own uid.
     */
    private void registerEmployer() {
        final LoadingProcessDialog loadingProcessDialog = new LoadingProcessDialog(this);
        loadingProcessDialog.showProgressDialog();
        // The signed-in account's uid both names the profile node and is stored inside it.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<String, Object> userMap = new HashMap<>();
        userMap.put("uid", uid);
        userMap.put("userType", "Employer");
        userMap.put("name", name.getText().toString());
        userMap.put("organizationName", organizationName.getText().toString());
        userMap.put("mobileNumber", mobileNumber.getText().toString());
        userMap.put("emailId", emailId.getText().toString());
        // A fixed number, stored as is with each registration.
        userMap.put("appVersion", 106);
        // updateChildren writes only these keys and leaves any other children already under
        // Profile/<uid> in place.
        FirebaseDatabase.getInstance().getReference("Profile/" + uid).updateChildren(userMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                // The progress dialog closes on both outcomes. On failure the form stays filled,
                // so the user can submit again.
                loadingProcessDialog.dismissLoadingProcessDialog();
                if (databaseError != null) {
                    L.T(CompleteUserInfoActivity.this, "Internal Error. Please try later");
                    return;
                }
                GAUtil.trackEvent(CompleteUserInfoActivity.this, "Employer Registered");
                // finish removes this form from the back stack, so pressing back on the next
                // screen does not return here.
                startActivity(new Intent(CompleteUserInfoActivity.this, LoginActivity.class));
                finish();
            }
        });
    }
}
