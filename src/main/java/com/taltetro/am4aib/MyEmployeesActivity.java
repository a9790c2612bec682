/*
 * Shows the user's employees in two tabs, active and former, and gates the add-employee button
 * behind an employee limit. onCreate reads the stored subscription to set maxEmployees, falling
 * back to 5 when there is no subscription or its limit is 0, then wires the button and builds a
 * ViewPager whose adapter serves the two fragments in the order they were added. On each tap the
 * button sums the searchList sizes of both fragments and either opens AddEmployeeActivity or shows
 * a limit dialog.
 */
package com.taltetro.am4aib;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.UserSubscription;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MyEmployeesActivity extends AppCompatActivity {

    static final String TAG = "MyEmployees";
    /**
     * Kept as fields because the add button reads each fragment's searchList.
     */
    public ActiveEmployeesFragment mActiveEmployeesFragment;
    public ExEmployeesFragment mExEmployeesFragment;
    private AppUser mAppUser;
    private UserSubscription mSubscription;
    /**
     * Default limit, used when no subscription is stored or its limit comes back as 0.
     */
    private int maxEmployees = 5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_employees);

        setupToolbar();

        mAppUser = AMApp.getAppUser();
        mSubscription = DBUtil.getUserSubscription();

        if (mSubscription != null) {
            maxEmployees = mSubscription.getEmployeeLimit();
            // A limit of 0 is treated as unset rather than as "no employees allowed".
            if (maxEmployees == 0) {
                maxEmployees = 5;
            }
        }
        setupFab();

        ViewPager viewPager = findViewById(R.id.viewPager);
        setupViewPager(viewPager);
    }

    public void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("My Employees");

    }

    private void setupViewPager(ViewPager viewPager) {
        // The pager has two pages, so a limit of 2 keeps both tabs' fragments retained while
        // either one is shown.
        viewPager.setOffscreenPageLimit(2);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        mActiveEmployeesFragment = ActiveEmployeesFragment.getInstance();
        mExEmployeesFragment = ExEmployeesFragment.getInstance();

        adapter.addFragment(mActiveEmployeesFragment, "Active Employees");
        adapter.addFragment(mExEmployeesFragment, "Ex Employees");
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Holds two parallel lists that addFragment keeps aligned, so one position indexes both the
     * fragment and its tab title.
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

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    @Override
    public void onBackPressed() {
        // Back finishes the activity directly, the same as the toolbar's Up button.
        finish();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The subscription is read again on every tap, so the branch follows the current subscription
     * while maxEmployees keeps the value set in onCreate. A non-trial subscription is checked
     * against maxEmployees; a trial subscription or none at all is checked against a fixed 5.
     * Example: maxEmployees 20 with 12 active and 8 former employees gives 20 >= 20, so the limit
     * dialog is shown.
     */
    public void setupFab() {
        FloatingActionButton fab = findViewById(R.id.addEmployeeFAB);
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UserSubscription mSubscription = DBUtil.getUserSubscription();
                if (mSubscription != null) {
                    if (!StringUtils.equals("am_trial_subscription", mSubscription.getSubscriptionType())) {

                        // Former employees count toward the limit as well as active ones.
                        if ((mActiveEmployeesFragment.searchList.size() + mExEmployeesFragment.searchList.size()) >= maxEmployees) {
                            showEmployeeLimitDialog(maxEmployees);
                        } else {
                            Intent intent = new Intent(MyEmployeesActivity.this, AddEmployeeActivity.class);
                            startActivity(intent);
                        }

                    } else {
                        if ((mActiveEmployeesFragment.searchList.size() + mExEmployeesFragment.searchList.size()) >= 5) {
                            showTrialEmployeeLimitDialog(5);
                        } else {
                            Intent intent = new Intent(MyEmployeesActivity.this, AddEmployeeActivity.class);
                            startActivity(intent);
                        }
                    }
                } else {
                    if ((mActiveEmployeesFragment.searchList.size() + mExEmployeesFragment.searchList.size()) >= 5) {
                        showTrialEmployeeLimitDialog(5);
                    } else {
                        Intent intent = new Intent(MyEmployeesActivity.this, AddEmployeeActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });
    }


    /**
     * Same layout as showEmployeeLimitDialog but worded for the trial; setCancelable(true) also
     * lets Back close it.
     */
    public void showTrialEmployeeLimitDialog(int maxSize) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Trial Version Employee Limit Exceeded ");
        // The maxSize passed in appears in the message; callers pass 5.
        builder.setMessage("Maximum " + maxSize + " Employees allowed in trial version.\n\nClick on Upgrade to increase Employee Limit.");
        builder.setCancelable(true);

        builder.setPositiveButton(
                "Contact Support Upgrade",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    public void showEmployeeLimitDialog(int maxSize) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Max Employee Limit Reached ");
        // maxSize is the subscription limit the caller compared against.
        builder.setMessage("Max " + maxSize + " Employees allowed in current subscription.\n\nClick on Upgrade to increase Employee Limit.");
        builder.setCancelable(true);

        builder.setPositiveButton(
                "Contact Support to Upgrade",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }
}
