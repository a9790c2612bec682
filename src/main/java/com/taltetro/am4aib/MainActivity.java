/*
 * MainActivity is the signed-in home screen: it fills the profile header, builds a tab pager and
 * starts several independent checks. The cached AppUser from AMApp drives all of it; without one,
 * control passes to LoginActivity. The subscription comes from the local DB, or else from
 * Firebase. Then getBucket gets a fresh ID token and calls the bucket endpoint. It seeds mTimer
 * from the response, starts a one-second ticker, and only then runs checkSubscription, which
 * compares the subscription end date against that clock. The ticker is cancelled in onDestroy.
 */
package com.taltetro.am4aib;

import android.Manifest;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.BucketResponse;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.pojo.UserSubscription;
import com.taltetro.am4aib.util.DateUtil;
import com.taltetro.am4aib.util.EmailUtil;
import com.taltetro.am4aib.util.PictureUtil;
import com.taltetro.am4aib.util.TopicSubscriptionUtil;
import com.taltetro.am4aib.util.UtilActions;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.codechimp.apprater.AppRater;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    static final String TAG = "EmployerMainActivity";
    private AppUser mAppUser;
    /**
     * Local copy of the user's subscription. It stays null when neither the local DB nor the
     * Firebase node has one.
     */
    private UserSubscription mSubscription;
    /**
     * Set only after the bucket response parses into a non-null object, so it is null until
     * getBucket(token) succeeds.
     */
    public BucketResponse mBucketResponse;
    /**
     * A one-element array so that anonymous callbacks and the TimerTask can change it. It holds a
     * millisecond clock, zero until the bucket response arrives, and the ticker advances it by
     * 1000 each second on the Timer's own thread.
     */
    public long[] mTimer = new long[1];
    /**
     * Created once by setTimer, whose null check keeps a second ticker from starting; cancelled in
     * onDestroy.
     */
    private Timer t;
    /**
     * Stays true for two seconds after a first back press; a second press inside that window
     * exits.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupToolbar();
        mAppUser = AMApp.getAppUser();
        // Nothing cached to run on: sign-in loads the user again and routes from there.
        if (mAppUser == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        // A locally stored subscription is used as is, and Firebase is read only when none is
        // stored.
        mSubscription = DBUtil.getUserSubscription();
        // The header only needs mAppUser, so it is filled before the subscription is known.
        setupData();
        if (mSubscription != null) {
            getBucket();
        } else {
            // One-time read of AppUser/<uid>/Subscription. When the node is empty, mSubscription
            // stays null and the user's subscription is set to null; getBucket is still called, so
            // the clock and the later check run in either case.
            String subscriptionRef = "AppUser/" + mAppUser.getUid() + "/Subscription";
            FirebaseDatabase fd = FirebaseDatabase.getInstance();
            fd.getReference(subscriptionRef).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    UserSubscription subscription = snapshot.getValue(UserSubscription.class);
                    if (subscription != null) {
                        DBUtil.saveUserSubscription(subscription);
                        mSubscription = subscription;
                    }
                    mAppUser.setSubscription(mSubscription);
                    getBucket();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
        // The pager is built at once, without waiting for the subscription read above.
        ViewPager viewPager = findViewById(R.id.viewPager);
        setupViewPager(viewPager);
        // Starts the read of the API key into AMApp.sparkKey; the value arrives later through a
        // database listener.
        new TaskLoadAPIKey().execute();
        setupNotification();
        managePermissions();
        AppRater.app_launched(this);
        // Both checks can show a dialog over this screen: access runs on the cached user, while
        // the version check waits for the AppConfig read.
        checkAccess();
        checkVersion();
    }

    public void setupToolbar(){
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("AI Workforce");
        toolbar.setLogo(R.mipmap.ic_launcher);
    }

    private void setupTabIcons(TabLayout tabLayout) {
        // Only the first tab, Home, which has an empty title, gets an icon. setupViewPager adds
        // Home first, so tab 0 always exists when this runs.
        tabLayout.getTabAt(0).setIcon(R.drawable.ic_menu_white);
    }

    private void setupViewPager(ViewPager viewPager) {
        // At most three pages are ever added, so a limit of 4 keeps every page alive while the
        // user swipes between tabs.
        viewPager.setOffscreenPageLimit(4);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(HomeFragment.getInstance(), "");
        adapter.addFragment(EmployeeFeedFragment.getInstance(), "Messages");
        // "My Attendance": at once for an employer or admin who already is an employee; otherwise
        // the employee record is created first and the tab follows.
        if (StringUtils.isNotEmpty(mAppUser.getEmployeeId())) {
            adapter.addFragment(EmployerPunchInOutFragment.getInstance(this), "My Attendance");
        } else if (StringUtils.equalsIgnoreCase(mAppUser.getUserType(), "Admin")) {
            addAdminAsEmployee(mAppUser, adapter);
        } else {
            addEmployerAsEmployee(mAppUser, adapter);
        }
        // The adapter is attached with two or three pages. A page added later by the
        // add-as-employee callbacks appears through notifyDataSetChanged.
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        setupTabIcons(tabLayout);
    }

    @Override
    public void onBackPressed() {
        //For Closing Navigation Drawer in case it is open
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // An open drawer takes the back press, and the exit counter is not touched.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        }
        //For Closing Application after 2 back Presses
        else {
            // Example: a press at 0 s sets the flag and shows the toast, and a press at 1.5 s
            // exits. If the second press comes at 2.5 s instead, the flag has already been reset,
            // so the toast shows again.
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                finish();
                return;
            }
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
            // The Handler is created on the main thread, so the reset runs there 2000 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_employer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_setting) {
            Intent settingActivity = new Intent(this, SettingsActivity.class);
            startActivity(settingActivity);
            return true;
        }
        if (id == R.id.referNEarn) {
            startActivity(new Intent(this, ReferNEarnActivity.class));
            return true;
        }
        // These menu items share SecondaryActivity. The item id goes in as "viewId", and that
        // extra is how the secondary screen chooses what to show.
        if (id == R.id.faq || id == R.id.products || id == R.id.orders || id == R.id.dailyTargets || id == R.id.employeeLocations) {
            Intent secondScreen = new Intent(this, SecondaryActivity.class);
            secondScreen.putExtra("viewId", id);
            startActivity(secondScreen);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void setupNotification(){
        // Writes this device's messaging token to AppUser/<uid>/fcmIdToken. updateChildren merges,
        // so the user node's other fields are kept. A signed-in FirebaseAuth user is assumed,
        // since getCurrentUser() is used without a check.
        final String iDToken = FirebaseInstanceId.getInstance().getToken();
        Map<String, Object> postMap = new HashMap<>();
        postMap.put("fcmIdToken", iDToken);
        FirebaseDatabase fd = FirebaseDatabase.getInstance();
        String noteRef = "AppUser/" + FirebaseAuth.getInstance().getCurrentUser().getUid();
        fd.getReference(noteRef).updateChildren(postMap);
    }

    public void managePermissions() {
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                Toast.makeText(MainActivity.this, "Permission Denied\n" + deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
            }
        };
        // All listed permissions are requested in one batch. A full grant does nothing more; a
        // denial shows a toast listing the denied permissions, and the library's denied dialog
        // offers a button to settings.
        TedPermission.with(this)
                .setPermissionListener(permissionlistener)
                .setRationaleTitle(R.string.rationale_title)
                .setRationaleMessage(R.string.rationale_message)
                .setDeniedTitle("Permission denied")
                .setDeniedMessage(
                        "If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                .setGotoSettingButtonText("Go To Settings")
                .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE)
                .check();
    }

    /**
     * Fills the drawer header from the cached user and routes its taps. With a null user the views
     * keep their layout defaults and get no listeners.
     */
    public void setupData() {
        View settingsIcon = findViewById(R.id.settingIcon);
        TextView companyName = findViewById(R.id.companyName);
        View profileEmployerView = findViewById(R.id.profile);
        TextView userName = findViewById(R.id.userName);
        ImageView imageProfileEmployer = findViewById(R.id.profilePicture);
        if (mAppUser != null) {
            PictureUtil.setAppUserPicture(imageProfileEmployer);
            if (StringUtils.isNotEmpty(mAppUser.getOrganizationName())) {
                companyName.setText(mAppUser.getOrganizationName());
            } else {
                companyName.setText("Company Name not Set");
            }
            // An empty name leaves the userName text as laid out; only the company name has a
            // fallback text.
            if (StringUtils.isNotEmpty(mAppUser.getName())) {
                userName.setText(mAppUser.getName());
            }
            // Both header listeners pass the tapped view's own id as "viewId", so
            // SecondaryActivity can tell the picture from the profile area.
            imageProfileEmployer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent secondScreen = new Intent(MainActivity.this, SecondaryActivity.class);
                    secondScreen.putExtra("viewId", view.getId());
                    startActivity(secondScreen);
                }
            });
            profileEmployerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent secondScreen = new Intent(MainActivity.this, SecondaryActivity.class);
                    secondScreen.putExtra("viewId", view.getId());
                    startActivity(secondScreen);
                }
            });
            settingsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent settings = new Intent(MainActivity.this, SettingsActivity.class);
                    startActivity(settings);
                }
            });
        }
    }

    /**
     * doInBackground only registers a single-value listener and returns. The read finishes later
     * and its callback runs through the database client, not on this task's thread.
     */
    private class TaskLoadAPIKey extends AsyncTask<Void, Void, Void> {
        private TaskLoadAPIKey() {
        }

        protected Void doInBackground(Void... params) {
            FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
            DatabaseReference configReference = firebaseDatabase.getReference("SparkKey");
            configReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Each child overwrites sparkKey, so the last child's string wins. If there
                    // are no children, the previous value is kept.
                    for (DataSnapshot ds: dataSnapshot.getChildren()) {
                        AMApp.sparkKey = ds.getValue(String.class);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("Report", "Error while fetching Data");
                }
            });

            return null;
        }
    }

    /**
     * Keeps two parallel lists that addFragment holds at equal length, so one position indexes
     * both the page and its tab title.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Once the adapter is attached to the pager, a caller must call notifyDataSetChanged after
         * adding, as the add-as-employee callbacks do.
         */
        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    private void checkVersion() {
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference luReference = firebaseDatabase.getReference("AppConfig");
        // addValueEventListener fires now and again on every later change under AppConfig, so a
        // release number raised while the app is open also shows the dialog.
        luReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Version code of this build
                int versionCode = 106;
                for(DataSnapshot ds : dataSnapshot.getChildren()){
                    // Each child of AppConfig is read as an integer release number, and a null
                    // value falls back to versionCode so it never counts as newer. Example: a
                    // child of 107 shows the dialog; 106 or lower does nothing. Two newer children
                    // show it twice.
                    int releaseValue = (ds.getValue(Integer.class) != null) ? ds.getValue(Integer.class) : versionCode;
                    if (versionCode < releaseValue) {
                        UtilActions.showUpdateDialog(MainActivity.this);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Report","Error while fetching Data");
            }
        });
    }

    private void checkAccess() {
        // The status is matched case-insensitively against both "Revoked" and "Removed".
        if (mAppUser != null && (StringUtils.equalsIgnoreCase("Revoked", mAppUser.getAccessStatus())||
                StringUtils.equalsIgnoreCase("Removed", mAppUser.getAccessStatus()))) {
            UtilActions.showAppUserAccessRevoked(this);
        }
    }

    /**
     * Re-reads the subscription from Firebase once mTimer holds the response time. The snapshot
     * decides expiry, but the local mSubscription is what gets changed and saved, so it must be
     * non-null by now.
     */
    private void checkSubscription() {
        String uid = mAppUser.getUid();
        String subscriptionRef = "AppUser/" + uid + "/Subscription";
        FirebaseDatabase fd = FirebaseDatabase.getInstance();
        fd.getReference(subscriptionRef).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                UserSubscription subscription = snapshot.getValue(UserSubscription.class);
                if (subscription != null) {
                    // The server already says Expired, so only the local copy is brought in line,
                    // and nothing is written back.
                    if (StringUtils.equalsIgnoreCase("Expired", subscription.getSubscriptionStatus())) {
                        mSubscription.setSubscriptionStatus("Expired");
                        DBUtil.saveUserSubscription(mSubscription);
                        // Employers get a support report and a renewal topic subscription, and
                        // this screen closes. Any other user type stays and sees the not-active
                        // dialog.
                        if (StringUtils.equalsIgnoreCase(mAppUser.getUserType(), "Employer")) {
                            reportExpiredSubscription();
                            TopicSubscriptionUtil.subscribeToRenewal();
                            finish();
                        } else {
                            UtilActions.showNotActiveSubscription(MainActivity.this);
                        }
                    } else if (subscription.getSubscriptionEndDate() < mTimer[0] &&
                            StringUtils.equalsIgnoreCase("Active", subscription.getSubscriptionStatus())) {
                        mSubscription.setSubscriptionStatus("Expired");
                        mSubscription.setSubscriptionEndDate(subscription.getSubscriptionEndDate());
                        updateSubscription();
                        DBUtil.saveUserSubscription(mSubscription);
                        if (StringUtils.equalsIgnoreCase(mAppUser.getUserType(), "Employer")) {
                            reportExpiredSubscription();
                            TopicSubscriptionUtil.subscribeToRenewal();
                            finish();
                        } else {
                            UtilActions.showNotActiveSubscription(MainActivity.this);
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Merges the whole local subscription map into the user's Subscription node, so the fields it
     * holds replace the stored ones.
     */
    private void updateSubscription() {
        String subscriptionRef = "AppUser/" + mAppUser.getUid() + "/Subscription";
        FirebaseDatabase fd = FirebaseDatabase.getInstance();
        fd.getReference(subscriptionRef).updateChildren(mSubscription.convertToMap());
    }

    private void getBucket() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = auth.getCurrentUser();
        if (currentUser != null && mAppUser != null) {
            // getIdToken(true) asks for a freshly refreshed token rather than a cached one. If the
            // task fails, nothing follows: no bucket request, no clock and no subscription check.
            currentUser.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                @Override
                public void onComplete(Task<GetTokenResult> task) {
                    if (task.isSuccessful()) {
                        String token = task.getResult().getToken();
                        getBucket(token);
                    }
                }
            });
        }
    }

    /**
     * Sends an authenticated GET for the bucket. Its success path is the only place that sets
     * mTimer and starts checkSubscription.
     */
    private void getBucket(final String token) {
        JSONObject data = new JSONObject();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                AMApp.serverUrl("https://backend.example/api/v1/attendance/bucket"), data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Gson gson = new Gson();
                            BucketResponse bucketResponse = null;
                            if (response != null) {
                                bucketResponse = gson.fromJson(response.toString(), BucketResponse.class);
                            }
                            // Only a parsed, non-null response starts the clock and the check, and
                            // the clock is seeded first so the end-date comparison has a real
                            // value.
                            if (bucketResponse != null) {
                                mBucketResponse = bucketResponse;
                                mTimer[0] = mBucketResponse.getTimer();
                                setTimer();
                                checkSubscription();
                            }
                        } catch (Exception e) {
                            Log.d(TAG, String.valueOf(e.getMessage()));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, String.valueOf(error.getMessage()));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Volley builds the headers when it sends the request, so the user type and
                // employer id come from mAppUser at that moment. The ID token travels in
                // X-Authorization-Firebase.
                Map<String, String> params = new HashMap<>();
                params.put("X-Authorization-Firebase",token);
                params.put("Content-Type", "application/json");
                params.put("UserType", mAppUser.getUserType());
                params.put("EmployerId", mAppUser.getEmployerId());
                return params;
            }
        };
        AMApp.queue.add(request);
    }

    /**
     * The first run is at delay 0, so the clock moves at once. Example: a response timer of 5000
     * reads 6000 right away and 7000 one second later.
     */
    private void setTimer() {
        Log.d(TAG, "Setting Timer");
        // A later bucket response reseeds mTimer[0] but reuses the running ticker, so only one
        // ever adds to the clock.
        if (t == null) {
            t = new Timer();
            t.scheduleAtFixedRate(
                    new TimerTask() {
                        @Override
                        public void run() {
                            mTimer[0] += 1000;
                        }
                    },
                    0,      // run first occurrence immediately
                    1000);  // run every 1000 Millis
        }
    }

    private void stopTimer() {
        if (t != null) {
            // cancel stops future runs, but t is not set back to null, so setTimer will not start
            // a new ticker on this instance.
            t.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopTimer();
    }

    /**
     * Checks Profile/<uid>/employeeId for this employer. If it is absent, an Employee record is
     * created under the employer's own Employees list, the profile is linked to it, the cached
     * user is updated and saved, and the attendance tab is appended. If an id is already there,
     * nothing happens.
     */
    public void addEmployerAsEmployee(final AppUser appUser, final ViewPagerAdapter adapter){
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference configReference = firebaseDatabase.getReference("Profile/" + appUser.getUid() + "/employeeId");
        configReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() == null) {
                    Employee employee = new Employee();
                    employee.setName(appUser.getName());
                    employee.setPhoneNumber(appUser.getMobileNumber());
                    employee.setWorkDesc("Employer As Employee");
                    employee.setCreateDate((new Date()).getTime());
                    employee.setStatus("Active");
                    if (StringUtils.isNotEmpty(appUser.getEmailId())) {
                        employee.setEmailId(appUser.getEmailId());
                    }
                    FirebaseDatabase fd = FirebaseDatabase.getInstance();
                    // push() makes a unique key on the client, so the key is known before any
                    // write lands. The same key becomes the employee's id, the profile's
                    // employeeId and the cached user's employeeId.
                    DatabaseReference employeeReference = fd.getReference("AppUser/" + appUser.getUid() + "/Employees").push();
                    employee.setEmployeeId(employeeReference.getKey());
                    employee.setAppUserId(FirebaseAuth.getInstance().getUid());
                    employee.setLinkingStatus("Linked");
                    employee.setLinked(true);
                    employeeReference.setValue(employee);
                    Map<String, Object> employeeMap = new HashMap<>();
                    employeeMap.put("employeeId", employeeReference.getKey());
                    employeeMap.put("employerId", appUser.getUid());
                    FirebaseDatabase eFd = FirebaseDatabase.getInstance();
                    // The writes are not awaited, so the cached user and the new tab change at
                    // once, whether or not the server accepts them.
                    eFd.getReference("Profile/" + FirebaseAuth.getInstance().getUid()).updateChildren(employeeMap);
                    mAppUser.setEmployeeId((String) employeeMap.get("employeeId"));
                    mAppUser.setEmployerId(appUser.getUid());
                    DBUtil.saveAppUser(mAppUser);
                    adapter.addFragment(EmployerPunchInOutFragment.getInstance(MainActivity.this), "My Attendance");
                    adapter.notifyDataSetChanged();
                    // The tabs are rebuilt from the adapter, so the Home tab's icon is set again.
                    setupTabIcons((TabLayout) findViewById(R.id.tabs));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Same steps as for an employer, with three differences. The lookup uses the signed-in user's
     * profile, the record goes under the employer's Employees list, and the cached employerId is
     * left unchanged.
     */
    public void addAdminAsEmployee(final AppUser appUser, final ViewPagerAdapter adapter){
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference configReference = firebaseDatabase.getReference("Profile/" + FirebaseAuth.getInstance().getUid() + "/employeeId");
        configReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() == null) {
                    Employee employee = new Employee();
                    employee.setName(appUser.getName());
                    employee.setPhoneNumber(appUser.getMobileNumber());
                    employee.setWorkDesc("Admin As Employee");
                    employee.setCreateDate((new Date()).getTime());
                    employee.setStatus("Active");
                    if (StringUtils.isNotEmpty(appUser.getEmailId())) {
                        employee.setEmailId(appUser.getEmailId());
                    }
                    FirebaseDatabase fd = FirebaseDatabase.getInstance();
                    DatabaseReference employeeReference = fd.getReference("AppUser/" + appUser.getEmployerId() + "/Employees").push();
                    employee.setEmployeeId(employeeReference.getKey());
                    employee.setAppUserId(FirebaseAuth.getInstance().getUid());
                    employee.setLinkingStatus("Linked");
                    employee.setLinked(true);
                    employeeReference.setValue(employee);
                    Map<String, Object> employeeMap = new HashMap<>();
                    employeeMap.put("employeeId", employeeReference.getKey());
                    employeeMap.put("employerId", appUser.getEmployerId());
                    FirebaseDatabase eFd = FirebaseDatabase.getInstance();
                    eFd.getReference("Profile/" + FirebaseAuth.getInstance().getUid()).updateChildren(employeeMap);
                    mAppUser.setEmployeeId((String) employeeMap.get("employeeId"));
                    DBUtil.saveAppUser(mAppUser);
                    adapter.addFragment(EmployerPunchInOutFragment.getInstance(MainActivity.this), "My Attendance");
                    adapter.notifyDataSetChanged();
                    // The tabs are rebuilt from the adapter, so the Home tab's icon is set again.
                    setupTabIcons((TabLayout) findViewById(R.id.tabs));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void reportExpiredSubscription() {
        // This check is case-sensitive, while the callers match "Employer" case-insensitively. A
        // user type spelled differently reaches here but sends no email.
        if (StringUtils.equals(mAppUser.getUserType(), "Employer")) {
            EmailUtil.sendSubscriptionExpiryAlertCustomerSupport(mAppUser, mSubscription);
        }
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        // The record is keyed by the day taken from mTimer and then by uid. setValue replaces the
        // node, so repeats for one user on the same day leave one entry.
        DatabaseReference dbReference = firebaseDatabase
                .getReference("ExpiredSubscription/" + DateUtil.getYearMonthDay(mTimer[0]) + "/" + mAppUser.getUid());
        Map<String, String> postMap = new HashMap<>();
        postMap.put("name", mAppUser.getName());
        postMap.put("emailId", mAppUser.getEmailId());
        postMap.put("uId", mAppUser.getUid());
        postMap.put("subscriptionType", mSubscription.getSubscriptionType());
        postMap.put("subscriptionMode", mSubscription.getSubscriptionMode());
        // The end date is stored as readable text, not as the raw millisecond value the
        // subscription holds.
        postMap.put("endDate", DateUtil.getReadableDate(new Date(mSubscription.getSubscriptionEndDate())));
        dbReference.setValue(postMap);
    }
}
