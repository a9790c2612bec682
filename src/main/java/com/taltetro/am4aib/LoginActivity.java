/*
 * Signs a person in with FirebaseUI, then routes them by the user type in their record to the
 * employee home, the main screen, a trial screen or onboarding. getAppUser either uses the cached
 * user from AMApp or fetches Profile/<uid>, falling back to AppUser/<uid>, which is then copied
 * into Profile. Routing happens in getSubscription, while sync methods copy employees, shifts,
 * settings and the subscription into local storage through DBUtil. Every database read is a
 * one-shot listener, so the navigation that follows it happens later, on a callback.
 */
package com.taltetro.am4aib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.employee.UserOnboardingActivity;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.EmpProfile;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.pojo.Setting;
import com.taltetro.am4aib.pojo.Shift;
import com.taltetro.am4aib.pojo.UserSubscription;
import com.taltetro.am4aib.reciever.PunchInNotificationReceiver;
import com.taltetro.am4aib.reciever.PunchOutNotificationReceiver;
import com.taltetro.am4aib.util.UtilActions;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps the signed-in FirebaseUser and its uid in fields so callbacks that run after sign-in can
 * reuse them.
 */
public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "AuthUIActivity";
    /**
     * Request code passed to startActivityForResult in signIn and checked in onActivityResult; the
     * two must match for the sign-in result to be handled.
     */
    private static final int RC_SIGN_IN = 100;
    /**
     * Loading spinner made visible by getAppUser while the user record and the route are being
     * resolved.
     */
    private AVLoadingIndicatorView avi;
    /**
     * Reused for whichever screen getSubscription, manageSubscription or handleDomesticSub starts
     * next.
     */
    private Intent intent;
    View mRootView;

    /**
     * Set in onCreate or after a successful sign-in; getSubscription reads its display name and
     * email for admins, and updateLinkedId reads its email.
     */
    FirebaseUser user;
    String userId;
    FirebaseAuth auth;
    /**
     * Set by the first Back press and cleared by a delayed task 2000 ms later; a second press
     * inside that window exits.
     */
    boolean doubleBackToExitPressedOnce = false;

    /**
     * With a session persisted from earlier, skips the sign-in screen and loads the user record at
     * once; otherwise opens FirebaseUI sign-in, whose result comes back through onActivityResult.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mRootView = findViewById(android.R.id.content);
        avi=findViewById(R.id.avi);
        auth = FirebaseAuth.getInstance();
        user = auth.getCurrentUser();
        if (user != null) {
            showSnackBar("User Logged in Successfully as " + user.getEmail());
            getAppUser(user);
        } else {
            // not signed in
            signIn();
        }
    }

    /**
     * Launches the FirebaseUI flow offering email and Google accounts, with Smart Lock turned off.
     */
    public void signIn() {
        startActivityForResult(AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setTheme(R.style.DarkTheme)
                .setLogo(R.mipmap.ic_launcher)
                .setIsSmartLockEnabled(false)
                .setAvailableProviders(Arrays.asList(
                        new AuthUI.IdpConfig.EmailBuilder().build(),
                        new AuthUI.IdpConfig.GoogleBuilder().build()
                ))
                .build(),
                RC_SIGN_IN);
    }

    /**
     * Handles only the RC_SIGN_IN result. Success continues the same way onCreate does for an
     * existing session. A null response means the user left the flow with Back. Any error only
     * shows a snackbar, and the user stays on this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            IdpResponse response = IdpResponse.fromResultIntent(data);

            // Successfully signed in
            if (resultCode == RESULT_OK) {
                // The auth instance now holds the newly signed-in account, so the field is
                // refreshed from it rather than from the result intent.
                user = auth.getCurrentUser();
                showSnackBar("User Logged in Successfully as " + user.getEmail());
                getAppUser(user);
                return;
            } else {
                // Sign in failed
                if (response == null) {
                    // User pressed back button
                    showSnackBar("User Sign in Cancelled.");
                    return;
                }

                // NO_NETWORK and UNKNOWN_ERROR get their own checks; any other error code falls
                // through to the same generic message below.
                if (response.getError().getErrorCode() == ErrorCodes.NO_NETWORK) {
                    showSnackBar("Network not Available.");
                    return;
                }

                if (response.getError().getErrorCode() == ErrorCodes.UNKNOWN_ERROR) {
                    showSnackBar("Unknown Error. Try Again.");
                    return;
                }
                showSnackBar("Unknown Error. Try Again.");
            }
        }
    }

    private void showSnackBar(String messageStr) {
        Snackbar.make(mRootView, messageStr, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Entry point after sign-in. If AMApp already holds a user, routing starts at once from that
     * cached copy while syncAppUser refreshes local data from the server alongside. If not,
     * loadAppUser fetches the record first and routes only once it arrives.
     */
    public void getAppUser(FirebaseUser user) {
        avi.setVisibility(View.VISIBLE);
        avi.show();
        // Kept in a field so the later employee branch of getSubscription can read it from its
        // callback.
        userId = user.getUid();
        AMApp.loadSparkKey();
        AppUser appUser = AMApp.getAppUser();
        if (appUser == null) {
            loadAppUser(userId);
        } else {
            syncAppUser(userId);
            getSubscription(appUser);
        }
    }

    /**
     * Requires two Back presses within 2000 ms to leave; a single press only shows a toast and
     * arms the flag.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            finish();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

        // Posts to this thread's looper; the reset means that a later single press again only
        // warns.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);
    }

    /**
     * Reads Profile/<uid> first, and a node with children is taken as the user's profile.
     * Otherwise it falls back to AppUser/<uid>, mirrors that record into Profile through
     * setupProfile, and carries on. Either path ends in performUtilActions, which routes the user
     * or sends them to onboarding. A cancelled read closes the activity.
     */
    private void loadAppUser(String uId) {
        // One-element array so the nested anonymous listeners can assign the result, since
        // captured locals must be effectively final.
        final AppUser[] appUser = new AppUser[1];
        String url = "Profile/" + uId;
        FirebaseDatabase.getInstance().getReference(url).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChildren()) {
                    appUser[0] = dataSnapshot.getValue(AppUser.class);
                    performUtilActions(appUser[0]);
                } else {
                    String url = "AppUser/" + uId;
                    FirebaseDatabase.getInstance().getReference(url).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            try {
                                appUser[0] = dataSnapshot.getValue(AppUser.class);
                                // A missing AppUser node gives null here, which setupProfile
                                // ignores and performUtilActions sends to onboarding. A conversion
                                // exception lands in the catch, which only shows a toast and
                                // leaves the user on this screen.
                                setupProfile(appUser[0], uId);
                                performUtilActions(appUser[0]);
                            } catch (Exception e) {
                                L.T(LoginActivity.this, "Error in Server Communication");
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Log.w(TAG, "getUser:onCancelled", databaseError.toException());
                            finish();
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w(TAG, "getUser:onCancelled", databaseError.toException());
                finish();
            }
        });
    }

    /**
     * Same Profile-then-AppUser lookup as loadAppUser, but used when a cached user has already
     * driven routing. It ends in performUtilSyncAction, which refreshes local data without
     * navigating.
     */
    private void syncAppUser(String uId) {
        final AppUser[] appUser = new AppUser[1];
        String url = "Profile/" + uId;
        FirebaseDatabase.getInstance().getReference(url).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.hasChildren()) {
                    appUser[0] = dataSnapshot.getValue(AppUser.class);
                    performUtilSyncAction(appUser[0]);
                }
                else {
                    String url = "AppUser/" + uId;
                    FirebaseDatabase.getInstance().getReference(url).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            try {
                                appUser[0] = dataSnapshot.getValue(AppUser.class);
                                setupProfile(appUser[0], uId);
                                performUtilSyncAction(appUser[0]);
                            }
                            catch (Exception e){
                                L.T(LoginActivity.this, "Error in Server Communication");
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            finish();
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                finish();
            }
        });
    }

    /**
     * Background refresh of the stored subscription, called when a local copy already exists; a
     * missing node leaves both the local row and the cached user unchanged.
     */
    private void syncSubscription(final String uId){
        String url = "AppUser/%s/Subscription";
        url  = String.format(url,uId);
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference(url);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                UserSubscription userSubscription = dataSnapshot.getValue(UserSubscription.class);
                if(userSubscription != null){
                    // Fills an empty UId with the path's uid so the saved row is tied to this
                    // user.
                    if(StringUtils.isEmpty(userSubscription.getUId())){
                        userSubscription.setUId(uId);
                    }
                    DBUtil.saveUserSubscription(userSubscription);
                    // Also updates the app-wide cached user so screens reading AMApp see the new
                    // subscription.
                    AMApp.getAppUser().setSubscription(userSubscription);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w(TAG, "getUser:onCancelled", databaseError.toException());
                finish();
            }
        });
    }

    /**
     * Admins read their employer's Employees node, and every other type reads the node under its
     * own uid. Each child with a non-empty name gets the child key as its employee id. Only those
     * whose status is exactly "Active" are copied into EmpProfile rows.
     */
    private void syncEmployees(AppUser appUser) {
        String appUserId = appUser.getUid();
        String childNode = "AppUser/%s/Employees";
        String url = String.format(childNode,StringUtils.equals(appUser.getUserType(),"Admin")?appUser.getEmployerId():appUserId);
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference(url);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<EmpProfile> empProfileList = new ArrayList<>();
                for (DataSnapshot employeeSnapshot : dataSnapshot.getChildren()) {
                    Employee employee = employeeSnapshot.getValue(Employee.class);
                    if (employee != null && !StringUtils.isEmpty(employee.getName())) {
                        employee.setEmployeeId(employeeSnapshot.getKey());
                        if(StringUtils.equals(employee.getStatus(),"Active")) {
                            EmpProfile empProfile = new EmpProfile();
                            empProfile.setuId(employee.getEmployeeId());
                            empProfile.setName(employee.getName());
                            empProfile.setPhoneNumber(employee.getPhoneNumber());
                            empProfile.setWorkDesc(employee.getWorkDesc());
                            empProfile.setStatus(employee.getStatus());
                            empProfile.setEmployeeCode(employee.getEmployeeCode());
                            empProfile.setAccessCode(employee.getAccessCode());
                            empProfile.setAppUserId(employee.getAppUserId());
                            empProfile.setLinkingStatus(employee.getLinkingStatus());
                            empProfile.setEmailId(employee.getEmailId());
                            empProfile.setSupervisor(employee.isSupervisor());
                            empProfile.setBusinessUnitId(employee.getBusinessUnitId());
                            empProfile.setShiftId(employee.getShiftId());
                            empProfile.setImeiNumber(employee.getImeiNumber());
                            empProfile.setAccessStatus(employee.getAccessStatus());
                            empProfile.setLinkedEmailId(employee.getLinkedEmailId());
                            empProfileList.add(empProfile);
                        }
                    }
                }
                // The local table is wiped and rewritten only when at least one active employee
                // came back, so an empty result keeps the previous rows.
                if(!empProfileList.isEmpty()){
                    DBUtil.cleanEmpProfile();
                    DBUtil.saveEmpProfile(empProfileList);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG,"Error while fetching Data");
            }
        });
    }

    /**
     * Reads only this user's record under the employer's Employees node. If it has a name and is
     * active, it replaces the whole local EmpProfile table with that single row and then syncs the
     * assigned shift.
     */
    private void syncEmployee(AppUser appUser) {
        String childNode = "AppUser/" + appUser.getEmployerId() + "/Employees/" + appUser.getEmployeeId();
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference(childNode);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Employee employee = dataSnapshot.getValue(Employee.class);
                if (employee != null && !StringUtils.isEmpty(employee.getName())) {
                    // The id comes from the node key, as in syncEmployees.
                    employee.setEmployeeId(dataSnapshot.getKey());
                    if(StringUtils.equals(employee.getStatus(),"Active")) {
                        EmpProfile empProfile = new EmpProfile();
                        empProfile.setuId(employee.getEmployeeId());
                        empProfile.setName(employee.getName());
                        empProfile.setPhoneNumber(employee.getPhoneNumber());
                        empProfile.setWorkDesc(employee.getWorkDesc());
                        empProfile.setStatus(employee.getStatus());
                        empProfile.setEmployeeCode(employee.getEmployeeCode());
                        empProfile.setAccessCode(employee.getAccessCode());
                        empProfile.setAppUserId(employee.getAppUserId());
                        empProfile.setLinkingStatus(employee.getLinkingStatus());
                        empProfile.setEmailId(employee.getEmailId());
                        empProfile.setSupervisor(employee.isSupervisor());
                        empProfile.setBusinessUnitId(employee.getBusinessUnitId());
                        empProfile.setShiftId(employee.getShiftId());
                        empProfile.setImeiNumber(employee.getImeiNumber());
                        empProfile.setAccessStatus(employee.getAccessStatus());
                        empProfile.setLinkedEmailId(employee.getLinkedEmailId());
                        DBUtil.cleanEmpProfile();
                        DBUtil.saveEmpProfile(empProfile);
                        syncShift(empProfile, appUser);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG,"Error while fetching Data");
            }
        });
    }

    /**
     * Finishes routing for an employer with a subscription: caches the user, attaches the
     * subscription, opens the main screen and closes this one.
     */
    private void handleDomesticSub(AppUser appUser, UserSubscription userSubscription) {
        this.intent = new Intent(this, MainActivity.class);
        AMApp.setAppUser(appUser);
        appUser.setSubscription(userSubscription);
        startActivity(this.intent);
        finish();
    }

    /**
     * Turns each child of Setting/<employerId> into a key/value Setting; the list is saved only
     * when at least one child exists.
     */
    private void loadSettings(AppUser appUser){
        String settingNode = "Setting/%s";
        settingNode = String.format(settingNode, appUser.getEmployerId());
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference(settingNode);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<Setting> settingList = new ArrayList<>();
                for (DataSnapshot settingSnapshot : dataSnapshot.getChildren()) {
                    Setting setting = new Setting(settingSnapshot.getKey(), settingSnapshot.getValue());
                    settingList.add(setting);
                }
                if(!settingList.isEmpty()){
                    DBUtil.saveSettings(settingList);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Employee Detail", "Error while fetching Data");
            }
        });
    }

    /**
     * Routes by user type, after the topic subscription that runs for every type. Employees are
     * checked for deactivation and for device binding before the employee home opens. Admins open
     * the main screen under their employer's uid. Every other type goes through the subscription
     * check.
     */
    private void getSubscription(AppUser appUser) {
        UtilActions.subscribeToTopic(appUser);
        if (StringUtils.equalsIgnoreCase(appUser.getUserType(), "Employee")) {
            if(StringUtils.equals(appUser.getStatus(),"Deactivated")){
                //Employee Login Not Active
                showNotActiveStatusEmployee();
            }else {
                String userImeiNumber = appUser.getImeiNumber();
                String currentIMEINumber = UtilActions.getDeviceIMEI(this);

                // A stored IMEI blocks login only when it is non-empty and differs from this
                // device's; an empty stored value lets any device through.
                if(StringUtils.isNotEmpty(userImeiNumber) && !StringUtils.equals(userImeiNumber,currentIMEINumber)) {
                    showInvalidSecondaryDevice();
                }else {
                    AMApp.saveToPreferences(this, "userType", "Employee");
                    // userId is the Firebase uid captured in getAppUser. That uid replaces the one
                    // in the record before it is used for Profile/<uid> and cached.
                    appUser.setUid(userId);
                    UtilActions.setupMacAddress(appUser, this);
                    // Settings and the linked email are written in the background; navigation does
                    // not wait for them.
                    loadSettings(appUser);
                    updateLinkedId(appUser);
                    AMApp.setAppUser(appUser);
                    this.intent = new Intent(this, EmployeeMainActivity2.class);
                    startActivity(this.intent);
                    finish();
                }
            }
        }else if(StringUtils.equalsIgnoreCase(appUser.getUserType(),"Admin")){
            // The admin record is filled from the Firebase account, and its uid becomes the
            // employer id, so later reads and writes that use getUid act on the employer's data.
            appUser.setName(user.getDisplayName());
            appUser.setEmailId(user.getEmail());
            appUser.setUserType("Admin");
            appUser.setUid(appUser.getEmployerId());
            AMApp.setAppUser(appUser);
            this.intent = new Intent(this, MainActivity.class);
            GAUtil.trackEvent(this,"Admin Login");
            startActivity(this.intent);
            finish();
        } else {
            getUserSubscription(appUser);
        }
    }

    /**
     * If a subscription is stored locally, routing uses it at once and the server copy is
     * refreshed in the background. Otherwise it waits for AppUser/<uid>/Subscription, stores any
     * result, and routes with it, which may be null. A cancelled read does nothing, so the user
     * stays on this screen.
     */
    private void getUserSubscription(final AppUser appUser){
        UserSubscription userSubscription = DBUtil.getUserSubscription();
        if(userSubscription == null){
            String userId = appUser.getUid();
            String subscriptionFetchUrl =  "AppUser/"+userId+"/Subscription";
            FirebaseDatabase.getInstance().getReference(subscriptionFetchUrl).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    UserSubscription userSubscription = dataSnapshot.getValue(UserSubscription.class);
                    if(userSubscription != null){
                        DBUtil.saveUserSubscription(userSubscription);
                    }
                    manageSubscription(appUser, userSubscription);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }else {
            syncSubscription(appUser.getUid());
            manageSubscription(appUser, userSubscription);
        }
    }

    /**
     * Acts only for the type "Employer", matched exactly. With no subscription it opens the trial
     * screen, and with one it opens the main screen through handleDomesticSub. For any other type
     * nothing is started.
     */
    private void manageSubscription(AppUser appUser, UserSubscription userSubscription){
        if(userSubscription==null && StringUtils.equals(appUser.getUserType(),"Employer")){
            this.intent = new Intent(this, TrialActivity.class);
            startActivity(this.intent);
            finish();
        }else if(userSubscription != null && StringUtils.equals(appUser.getUserType(),"Employer")){
            handleDomesticSub(appUser, userSubscription);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs only when the record has no linked email and the Firebase account has one. The same
     * linkedEmailId key is merged into the employer's employee record and into the user's own
     * Profile node; updateChildren changes only that key. The record is then saved locally.
     */
    private void updateLinkedId(AppUser appUser) {
        if(StringUtils.isEmpty(appUser.getLinkedEmailId())) {
            if (user != null && StringUtils.isNotEmpty(user.getEmail())) {
                DatabaseReference ref = FirebaseDatabase.getInstance().getReference("AppUser/" + appUser.getEmployerId() + "/Employees/" + appUser.getEmployeeId());
                DatabaseReference selfRef = FirebaseDatabase.getInstance().getReference("Profile/" + appUser.getUid());
                Map<String, Object> updateMap = new HashMap<>();
                updateMap.put("linkedEmailId", user.getEmail());
                ref.updateChildren(updateMap);
                selfRef.updateChildren(updateMap);
                DBUtil.saveAppUser(appUser);
            }
        }
    }

    /**
     * The dialog cannot be cancelled and has no buttons, and no navigation follows it.
     */
    public void showNotActiveStatusEmployee() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Account Deactivated");
        alertDialogBuilder.setMessage("Your account has been deactivated. Please contact your employer for more info");
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
    }

    /**
     * Shown when the stored IMEI doesn't match this device. The Logout button runs the package
     * manager's clear command on this app's package, which erases the app's data. If starting that
     * command throws, UtilActions.logout runs instead.
     */
    public void showInvalidSecondaryDevice() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Secondary Mobile Device");
        alertDialogBuilder.setMessage("This Employee Account is already logged in on other Phone. Please contact your Employer to Reset or Change Login Mobile.");
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("Logout", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Runtime.getRuntime().exec("pm clear com.taltetro.am4aib");
                }catch (Exception e){
                    UtilActions.logout(LoginActivity.this);
                }
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Handles a freshly fetched record. A record with a user type is saved locally and routed by
     * getSubscription, while the employee, shift and time-zone syncs start alongside. A null
     * record, or one without a type, removes the local user and opens onboarding.
     */
    private void performUtilActions(AppUser appUser){
        if(appUser != null && StringUtils.isNotEmpty(appUser.getUserType())) {
            DBUtil.saveAppUser(appUser);
            getSubscription(appUser);
            if (StringUtils.equals(appUser.getUserType(), "Employer") || StringUtils.equals(appUser.getUserType(), "Admin")) {
                syncEmployees(appUser);
                syncShifts(appUser);
            }
            if (StringUtils.equals(appUser.getUserType(), "Employee")) {
                syncEmployee(appUser);
            }
            // DBUtil.updateTimeZone is called only when the record has no time zone id.
            if (StringUtils.isEmpty(appUser.getTimeZoneId())) {
                DBUtil.updateTimeZone(appUser);
            }
        } else {
            DBUtil.removeAppUser();
            startActivity(new Intent(this, UserOnboardingActivity.class));
            finish();
        }
    }

    /**
     * Runs the same syncs as performUtilActions but does not route, because routing already ran
     * from the cached user; an invalid record only removes the local copy.
     */
    private void performUtilSyncAction(AppUser appUser){
        if(appUser != null && StringUtils.isNotEmpty(appUser.getUserType())) {
            DBUtil.saveAppUser(appUser);
            if (StringUtils.equals(appUser.getUserType(), "Employer") || StringUtils.equals(appUser.getUserType(), "Admin")) {
                syncEmployees(appUser);
                syncShifts(appUser);
            }
            if (StringUtils.equals(appUser.getUserType(), "Employee")) {
                syncEmployee(appUser);
            }
            if (StringUtils.isEmpty(appUser.getTimeZoneId())) {
                DBUtil.updateTimeZone(appUser);
            }
        }else{
            DBUtil.removeAppUser();
        }
    }

    /**
     * Copies a record from AppUser into Profile/<uid>. The subscription is detached for the write
     * so it is not stored under Profile, then reattached so callers still see it. The app version
     * is set to a fixed value first. The write is not awaited.
     */
    private void setupProfile(AppUser appUser, String uId){
        if(appUser != null && StringUtils.isNotEmpty(appUser.getUserType())) {
            UserSubscription userSubscription = appUser.getSubscription();
            appUser.setSubscription(null);
            appUser.setAppVersion(106);
            String url = String.format("Profile/%s", uId);
            FirebaseDatabase.getInstance().getReference(url).setValue(appUser);
            appUser.setSubscription(userSubscription);

        }
    }

    /**
     * Loads each shift with a non-empty name from Shifts/<owner>, choosing the owner as
     * syncEmployees does, and saves the list only if it is non-empty.
     */
    public void syncShifts(AppUser appUser){
        String appUserId = appUser.getUid();
        String childNode = "Shifts/%s";
        String url = String.format(childNode,StringUtils.equals(appUser.getUserType(),"Admin")?appUser.getEmployerId():appUserId);
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference(url);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<Shift> shiftList = new ArrayList<>();
                for (DataSnapshot shiftSnapShot : dataSnapshot.getChildren()) {
                    Shift shift = shiftSnapShot.getValue(Shift.class);
                    if(shift != null && !StringUtils.isEmpty(shift.getShiftName())){
                        shiftList.add(shift);
                    }
                }
                if(!shiftList.isEmpty()){
                    DBUtil.saveShiftList(shiftList);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG,"Error while fetching Data");
            }
        });
    }

    /**
     * Reads the employee's assigned shift under the employer's Shifts node; a shift with a name is
     * saved locally and passed on for reminder alarms.
     */
    public void syncShift(EmpProfile empProfile, AppUser appUser){
        // The shift id is joined on before formatting, so the single %s receives the employer id.
        String childNode = "Shifts/%s/"+empProfile.getShiftId();
        String url = String.format(childNode, appUser.getEmployerId());
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference(url);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Shift shift = dataSnapshot.getValue(Shift.class);
                if(shift != null && !StringUtils.isEmpty(shift.getShiftName())){
                    DBUtil.saveShift(shift);
                    setupShiftNotifications(shift);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG,"Error while fetching Data");
            }
        });
    }

    /**
     * Alarms are scheduled only when the shift uid differs from the stored "shiftId" preference,
     * so repeat logins on the same shift leave them alone. The preference is saved before
     * scheduling.
     */
    private void setupShiftNotifications(Shift shift){
        if(!StringUtils.equals(AMApp.readFromPreferences(this, "shiftId", ""), shift.getUid())) {
            AMApp.saveToPreferences(this, "shiftId", shift.getUid());
            startShiftAlarm(shift);
        }
    }

    /**
     * Treats shift times as minutes of the day, split into hour and minute by /60 and %60. The
     * punch-in reminder falls 15 minutes before the start and the punch-out reminder 15 minutes
     * after the end. For punchInTime 540 the first alarm is at 525, that is 8:45; for punchOutTime
     * 1020 the second is at 1035, that is 17:15.
     */
    private void startShiftAlarm(Shift shift){
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();

        // Both alarms start tomorrow and then repeat daily; seconds and milliseconds keep the
        // current time's values.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, (int) ((shift.getPunchInTime()-15) / 60));
        calendar.set(Calendar.MINUTE, (int) ((shift.getPunchInTime()-15) % 60));

        Intent intent1 = new Intent(this, PunchInNotificationReceiver.class);
        // Both PendingIntents use request code 0 but target different receiver classes, so they
        // remain separate alarms. A later call for the same receiver replaces its earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent1, 0);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),AlarmManager.INTERVAL_DAY, pendingIntent);

        // Reuses the same calendar, so the punch-out alarm also falls on tomorrow.
        calendar.set(Calendar.HOUR_OF_DAY, (int) ((shift.getPunchOutTime()+15) / 60));
        calendar.set(Calendar.MINUTE, (int) ((shift.getPunchOutTime()+15) % 60));

        Intent intent2 = new Intent(this, PunchOutNotificationReceiver.class);
        PendingIntent pendingIntent2 = PendingIntent.getBroadcast(this, 0, intent2, 0);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent2);
    }
}
