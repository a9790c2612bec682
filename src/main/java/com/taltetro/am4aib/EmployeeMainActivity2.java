/*
 * Builds the employee's tabbed home and keeps a server-based clock for the punch screen. onCreate
 * sets up the toolbar and tabs, asks for permissions, starts the clock request and loads the mail
 * key. The clock request first refreshes the account's ID token, then calls the attendance bucket
 * endpoint. The reply seeds mTimer, starts a one-second Timer that advances it, and is passed
 * along with mTimer to the punch fragment, which shares the array. The supervisor tab may be added
 * after the others once a remote flag read returns, and the Timer is cancelled in onDestroy.
 */
package com.taltetro.am4aib;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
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
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.employee.ActivityEmpId;
import com.taltetro.am4aib.employee.EmpHolidayListActivity;
import com.taltetro.am4aib.employee.EmpTrackerActivity;
import com.taltetro.am4aib.employee.EmpTracking;
import com.taltetro.am4aib.employee.EmployeeAdvancePaymentActivity;
import com.taltetro.am4aib.employee.EmployeeClaimListFragment;
import com.taltetro.am4aib.employee.EmployeeDailyTargetFragment;
import com.taltetro.am4aib.employee.EmployeeLeaveListFragment;
import com.taltetro.am4aib.employee.EmployeeMonthlyReportFragment;
import com.taltetro.am4aib.employee.EmployeeNotificationFragment;
import com.taltetro.am4aib.employee.EmployeeOrdersFragment;
import com.taltetro.am4aib.employee.EmployeeProfileFragment;
import com.taltetro.am4aib.employee.EmployeePunchInOutFragment;
import com.taltetro.am4aib.employee.EmployeeTripLogFragment;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.BucketResponse;
import com.taltetro.am4aib.pojo.EmpProfile;
import com.taltetro.am4aib.util.UtilActions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The employee's main screen: one tab per employee job (attendance, notifications, monthly
 * report, leaves, claims, trips, orders, targets, profile) plus the supervisor tools for a
 * supervisor, and a menu for the screens opened from nowhere else.
 */
public class EmployeeMainActivity2 extends AppCompatActivity {

    static final String TAG = "EmployeeMainActivity";
    /**
     * Read once in onCreate; its employee and employer ids key the supervisor lookup, the profile
     * menu item and the request headers.
     */
    private AppUser mAppUser;
    /**
     * Kept so that the bucket reply reaches the same punch fragment that is shown in the first
     * tab.
     */
    private EmployeePunchInOutFragment mPunchInOutFragment;
    /**
     * The server clock, advanced by 1000 every second once the bucket has arrived. The punch
     * screen reads this same array.
     */
    public long[] mTimer = new long[1];
    /**
     * Created only by the first setTimer call, so later bucket replies reuse the running Timer.
     */
    private Timer t;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employee_main);
        mAppUser = AMApp.getAppUser();
        setupToolbar();
        ViewPager viewPager = findViewById(R.id.viewPager);
        // The tabs are built before getBucket runs, so mPunchInOutFragment is already set by the
        // time a reply can arrive.
        setupViewPager(viewPager);
        managePermissions();
        getBucket();
        AMApp.loadSparkKey();
        GAUtil.trackScreen(this, TAG);
    }

    public void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("AI Workforce");
        toolbar.setLogo(R.mipmap.ic_launcher);
    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        mPunchInOutFragment = EmployeePunchInOutFragment.getInstance(this);
        adapter.addFragment(mPunchInOutFragment, "Attendance");
        // Next to the first tab, so it is created at start: it stores the "buId" preference and the
        // business units the supervisor tools read.
        adapter.addFragment(new EmployeeNotificationFragment(), "Notifications");
        adapter.addFragment(new EmployeeMonthlyReportFragment(), "Monthly Report");
        adapter.addFragment(EmployeeLeaveListFragment.getInstance(), "Leaves");
        adapter.addFragment(EmployeeClaimListFragment.getInstance(), "Claims");
        adapter.addFragment(EmployeeTripLogFragment.getInstance(this), "Trips");
        adapter.addFragment(EmployeeOrdersFragment.getInstance(this), "Orders");
        adapter.addFragment(EmployeeProductsFragment.getInstance(this), "Products");
        adapter.addFragment(new EmployeeDailyTargetFragment(), "Targets");
        adapter.addFragment(new EmployeeProfileFragment(), "Profile");
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        // setupWithViewPager links the tabs to the adapter, so a tab added later through
        // notifyDataSetChanged appears without further wiring.
        tabLayout.setupWithViewPager(viewPager);
        // Called after the tabs are linked, so a supervisor tab, added here or later in a
        // callback, appears after Profile as the last tab.
        setupSupervisor(adapter);
    }

    /**
     * A supervisor also gets the supervisor tools tab. The flag comes from the local copy of the
     * employee record; when there is none yet (it is saved in the background at sign-in), the
     * record's flag is read once.
     */
    private void setupSupervisor(final ViewPagerAdapter adapter) {
        // A local copy settles the question at once and skips the remote read, whatever its flag
        // says.
        EmpProfile empProfile = DBUtil.getEmpProfileById(mAppUser.getEmployeeId());
        if (empProfile != null) {
            if (empProfile.isSupervisor()) {
                addSupervisorTab(adapter);
            }
            return;
        }
        // Only the supervisor child of the employee record is read.
        String path = "AppUser/" + mAppUser.getEmployerId() + "/Employees/" + mAppUser.getEmployeeId() + "/supervisor";
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Boolean supervisor = dataSnapshot.getValue(Boolean.class);
                // A missing value maps to null, which is treated like false.
                if (supervisor != null && supervisor) {
                    addSupervisorTab(adapter);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "Error while fetching Data");
            }
        });
    }

    private void addSupervisorTab(ViewPagerAdapter adapter) {
        adapter.addFragment(EmployeeHomeFragment.getInstance(), "Supervisor");
        // Needed because getCount has grown; the pager and the tabs take the new count from this
        // call.
        adapter.notifyDataSetChanged();
    }

    /**
     * The punch screen needs the location and the camera (selfie); the ID card is saved to
     * storage.
     */
    public void managePermissions() {
        // Granting needs no action here. A denial only shows a toast listing the denied
        // permissions, and the screen stays open.
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                Toast.makeText(EmployeeMainActivity2.this, "Permission Denied\n" + deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
            }
        };
        // On denial, TedPermission shows the denied title and message with a button that leads to
        // the settings.
        TedPermission.with(this)
                .setPermissionListener(permissionlistener)
                .setDeniedTitle("Permission denied")
                .setDeniedMessage(
                        "If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                .setGotoSettingButtonText("Go To Settings")
                .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                .check();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_employee, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each item opens one screen and reports the click as handled; any other id falls through
        // to the superclass.
        if (id == R.id.action_id_card) {
            startActivity(new Intent(this, ActivityEmpId.class));
            return true;
        }
        if (id == R.id.action_holidays) {
            startActivity(new Intent(this, EmpHolidayListActivity.class));
            return true;
        }
        if (id == R.id.action_advances) {
            startActivity(new Intent(this, EmployeeAdvancePaymentActivity.class));
            return true;
        }
        if (id == R.id.action_profile) {
            Intent profile = new Intent(this, com.taltetro.am4aib.employee.EmployeeDetailActivity.class);
            // The detail screen is told which employee to show through the employeeId extra.
            profile.putExtra("employeeId", mAppUser.getEmployeeId());
            startActivity(profile);
            return true;
        }
        if (id == R.id.action_my_location) {
            startActivity(new Intent(this, EmpTracking.class));
            return true;
        }
        if (id == R.id.action_start_tracking) {
            startActivity(new Intent(this, EmpTrackerActivity.class));
            return true;
        }
        if (id == R.id.faq) {
            Intent faqs = new Intent(this, SecondaryActivity.class);
            // The menu item's own id is passed as viewId, and SecondaryActivity picks its fragment
            // from it.
            faqs.putExtra("viewId", id);
            startActivity(faqs);
            return true;
        }
        if (id == R.id.action_help) {
            UtilActions.sendWhatsApp(this);
            return true;
        }
        if (id == R.id.action_logout) {
            UtilActions.logout(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks the backend for the server's clock, time zone, bucket and day key (as the employer's
     * main screen does) and hands them to the punch screen. Without an answer the punch screen
     * keeps the device clock.
     */
    private void getBucket() {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // With no signed-in account or no stored user, no request is made at all.
        if (currentUser != null && mAppUser != null) {
            // getIdToken(true) refreshes the token before it is used. When that task fails,
            // nothing is requested and the device clock stays in use.
            currentUser.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                @Override
                public void onComplete(Task<GetTokenResult> task) {
                    if (task.isSuccessful()) {
                        getBucket(task.getResult().getToken());
                    }
                }
            });
        }
    }

    private void getBucket(final String token) {
        JSONObject data = new JSONObject();
        // Sent as a GET. AMApp.serverUrl swaps in the configured server's scheme and host when one
        // is set, and keeps the path.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                AMApp.serverUrl("https://backend.example/api/v1/attendance/bucket"), data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The reply is mapped onto BucketResponse with Gson; a null reply
                            // leaves this null and nothing changes.
                            BucketResponse bucketResponse = null;
                            if (response != null) {
                                bucketResponse = new Gson().fromJson(response.toString(), BucketResponse.class);
                            }
                            if (bucketResponse != null) {
                                // Seeded before setTimer starts ticking and before the fragment
                                // receives the array, so both work from the server's value.
                                mTimer[0] = bucketResponse.getTimer();
                                setTimer();
                                mPunchInOutFragment.setupRemoteBucket(bucketResponse, mTimer);
                            }
                        } catch (Exception e) {
                            // Any mapping or fragment error is only logged at debug level, and the
                            // clock stays as it was.
                            Log.d(TAG, String.valueOf(e.getMessage()));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and server errors are only logged; there is no retry.
                Log.d(TAG, String.valueOf(error.getMessage()));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // The backend gets the refreshed token, the user's type and the employer id with
                // this request.
                Map<String, String> params = new HashMap<>();
                params.put("X-Authorization-Firebase", token);
                params.put("Content-Type", "application/json");
                params.put("UserType", mAppUser.getUserType());
                params.put("EmployerId", mAppUser.getEmployerId());
                return params;
            }
        };
        AMApp.queue.add(request);
    }

    private void setTimer() {
        if (t == null) {
            t = new Timer();
            // Delay 0 and period 1000 ms: the first tick runs at once, then one runs each second
            // on the Timer's own thread. For example, a server value of 50000 reads 51000 right
            // away and 54000 three seconds later.
            t.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // The element is written on the Timer thread and read by the punch fragment.
                    mTimer[0] += 1000;
                }
            }, 0, 1000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops the Timer thread, so mTimer is no longer advanced once the screen is
        // gone. t is still null when no bucket arrived.
        if (t != null) {
            t.cancel();
        }
    }

    /**
     * Fragments and titles in two parallel lists sharing an index.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {

        /**
         * Index i of both lists belongs to the same tab, so addFragment must add to both lists.
         */
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions come straight from the list, so the tab order is the order of the
            // addFragment calls.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
