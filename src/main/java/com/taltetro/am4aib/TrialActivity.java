/*
 * Starts a free trial for the signed-in employer. startTrial fetches a fresh Firebase ID token and
 * sends an authenticated GET to the backend to read its current time. saveTrial builds the trial
 * subscription from that time and writes it to the Realtime Database. Only after the write
 * succeeds does it save the subscription locally, update the cached AppUser and open MainActivity.
 * A loading dialog covers the whole chain and is dismissed on each failure path or when the write
 * completes.
 */
package com.taltetro.am4aib;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.BucketResponse;
import com.taltetro.am4aib.pojo.UserSubscription;
import com.taltetro.am4aib.util.LoadingProcessDialog;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Shown to an employer with no subscription. Starting the trial stores a trial subscription under
 * AppUser/<uid>/Subscription and locally, then opens the main screen. MainActivity checks its end
 * date against the server clock.
 */
public class TrialActivity extends AppCompatActivity {

    /** The subscription type MyEmployeesActivity caps at 5 employees. */
    private static final String TRIAL_SUBSCRIPTION = "am_trial_subscription";
    /**
     * Length of the trial in calendar days, added to the server time in saveTrial.
     */
    private static final int TRIAL_DAYS = 15;
    /**
     * Both limits are stored in the subscription as passed to UserSubscription.
     */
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

    /**
     * The trial runs for TRIAL_DAYS days from the backend's clock (the clock MainActivity checks the
     * end date against), so the device's own date can't lengthen it.
     */
    public void startTrial(View view) {
        final LoadingProcessDialog loadingProcessDialog = new LoadingProcessDialog(this);
        loadingProcessDialog.showProgressDialog();
        // Passing true forces a token refresh, so the backend receives an unexpired token. A user
        // must be signed in, or getCurrentUser() returns null.
        FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(Task<GetTokenResult> task) {
                if (!task.isSuccessful()) {
                    loadingProcessDialog.dismissLoadingProcessDialog();
                    L.T(TrialActivity.this, "Something went wrong. Please try later");
                    return;
                }
                final String token = task.getResult().getToken();
                // A GET with an empty JSON body; only the response's time value is used.
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                        AMApp.serverUrl("https://backend.example/api/v1/attendance/bucket"), new JSONObject(),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // The response's timer is taken as the trial's start time in
                                // milliseconds.
                                saveTrial(new Gson().fromJson(response.toString(), BucketResponse.class).getTimer(),
                                        loadingProcessDialog);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingProcessDialog.dismissLoadingProcessDialog();
                        L.T(TrialActivity.this, "Something went wrong. Please try later");
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<>();
                        // The Firebase ID token authenticates the request, and UserType tells the
                        // backend which kind of user is calling.
                        params.put("X-Authorization-Firebase", token);
                        params.put("Content-Type", "application/json");
                        params.put("UserType", mAppUser.getUserType());
                        return params;
                    }
                };
                // The request runs asynchronously on the shared queue, and Volley delivers the
                // listeners on the main thread.
                AMApp.queue.add(request);
            }
        });
    }

    private void saveTrial(long serverTime, final LoadingProcessDialog loadingProcessDialog) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(serverTime);
        // Adds 15 calendar days and keeps the time of day, rolling into the next month or year
        // when needed.
        calendar.add(Calendar.DAY_OF_MONTH, TRIAL_DAYS);
        // The start and end are both derived from server time, with the type constant, status
        // "Active" and the label "Trial".
        final UserSubscription trialSubscription = new UserSubscription(TRIAL_SUBSCRIPTION, "Active", "Trial",
                serverTime, calendar.getTimeInMillis(), TRIAL_EMPLOYEE_LIMIT, TRIAL_REPORT_LIMIT, mAppUser.getUid());

        String subscriptionRef = "AppUser/" + mAppUser.getUid() + "/Subscription";
        // The server write comes first. If it fails, nothing is changed locally, so the app and
        // the database stay in step.
        FirebaseDatabase.getInstance().getReference(subscriptionRef).setValue(trialSubscription.convertToMap(), new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                // Dismissed before the error check so that both outcomes close the dialog.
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
                // Finishing keeps Back from returning to the trial offer.
                finish();
            }
        });
    }
}
