package com.taltetro.am4aib;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.UserSubscription;
import com.taltetro.am4aib.util.LoadingProcessDialog;

import java.util.Calendar;

/**
 * Shown to an employer with no subscription. Starting the trial stores a trial subscription under
 * AppUser/<uid>/Subscription and locally, then opens the main screen. MainActivity checks its end
 * date against the server clock.
 */
public class TrialActivity extends AppCompatActivity {

    /** The subscription type MyEmployeesActivity caps at 5 employees. */
    private static final String TRIAL_SUBSCRIPTION = "am_trial_subscription";
    private static final int TRIAL_DAYS = 15;
    private static final int TRIAL_EMPLOYEE_LIMIT = 5;
    private static final int TRIAL_REPORT_LIMIT = 5;

    private AppUser mAppUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trial);
        mAppUser = AMApp.getAppUser();
        GAUtil.trackScreen(this, "Trial");
    }

    public void startTrial(View view) {
        final LoadingProcessDialog loadingProcessDialog = new LoadingProcessDialog(this);
        loadingProcessDialog.showProgressDialog();
        // The trial runs from now for TRIAL_DAYS days.
        Calendar calendar = Calendar.getInstance();
        long startDate = calendar.getTimeInMillis();
        calendar.add(Calendar.DAY_OF_MONTH, TRIAL_DAYS);
        final UserSubscription trialSubscription = new UserSubscription(TRIAL_SUBSCRIPTION, "Active", "Trial",
                startDate, calendar.getTimeInMillis(), TRIAL_EMPLOYEE_LIMIT, TRIAL_REPORT_LIMIT, mAppUser.getUid());

        String subscriptionRef = "AppUser/" + mAppUser.getUid() + "/Subscription";
        FirebaseDatabase.getInstance().getReference(subscriptionRef).setValue(trialSubscription.convertToMap(), new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                loadingProcessDialog.dismissLoadingProcessDialog();
                if (databaseError != null) {
                    L.m("Trial could not be saved. " + databaseError.getMessage());
                    L.T(TrialActivity.this, "Something went wrong. Please try later");
                    return;
                }
                DBUtil.saveUserSubscription(trialSubscription);
                mAppUser.setSubscription(trialSubscription);
                AMApp.setAppUser(mAppUser);
                GAUtil.trackEvent(TrialActivity.this, "Trial Started");
                startActivity(new Intent(TrialActivity.this, MainActivity.class));
                finish();
            }
        });
    }
}
