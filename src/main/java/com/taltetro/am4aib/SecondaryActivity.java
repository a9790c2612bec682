/*
 * One host activity for many employer screens, chosen by the int extra "viewId". getFragment maps
 * the id to a fragment and also sets mTitle, so it must run before setupToolbar reads the title.
 * The chosen fragment is placed in the container only on first creation. On a restore it is still
 * built, so the title gets set, but it is then dropped.
 */
package com.taltetro.am4aib;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

/**
 * Hosts the employer's screens. The int extra "viewId" is the id of the clicked dashboard tile,
 * drawer header view or menu item, and picks the fragment shown below the toolbar.
 */
public class SecondaryActivity extends AppCompatActivity {

    /**
     * Set only by getFragment; it stays empty when the id matches no screen.
     */
    protected String mTitle = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secondary);
        // A missing extra gives 0, which matches no branch, so the screen shows an empty container
        // with a blank title.
        int viewId = getIntent().getIntExtra("viewId", 0);
        // Called before setupToolbar because it sets mTitle; swapping the two calls would leave
        // the toolbar title empty.
        Fragment fragment = getFragment(viewId);
        setupToolbar();
        // On a restore the fragment manager brings the fragment back itself.
        if (savedInstanceState == null && fragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    public void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(mTitle);
    }

    /**
     * Maps the clicked view id to its screen and sets the title. An unknown id shows nothing.
     */
    protected Fragment getFragment(int viewId) {
        if (viewId == R.id.linkEmployee) {
            mTitle = "Link Employees";
            return LinkEmployeeFragment.getInstance();
        } else if (viewId == R.id.attendance) {
            mTitle = "Attendance";
            return ReportsFragment.getInstance();
        } else if (viewId == R.id.payments) {
            mTitle = "Payments";
            return PaymentEmpListFragment.getInstance();
        } else if (viewId == R.id.manageAdmin) {
            mTitle = "Manage Admins";
            return ManageAdminFragment.getInstance();
        } else if (viewId == R.id.leaveApplications) {
            mTitle = "Leave Applications";
            return new EmployerLeaveListFragment();
        } else if (viewId == R.id.claims) {
            mTitle = "Claims";
            return new EmployerClaimListFragment();
        } else if (viewId == R.id.businessUnits) {
            mTitle = "Business Units";
            return new BusinessUnitFragment();
        } else if (viewId == R.id.tripLog) {
            mTitle = "Trip Log";
            return new EmployerTripLogFragment();
        } else if (viewId == R.id.shifts) {
            mTitle = "Shifts";
            return new ShiftFragment();
        } else if (viewId == R.id.reports) {
            mTitle = "Download Reports";
            return DownloadReportFragment.getInstance();
        } else if (viewId == R.id.profilePicture || viewId == R.id.profile) {
            mTitle = "Profile";
            return new EmployerProfileFragment();
        } else if (viewId == R.id.faq) {
            mTitle = "FAQs";
            return FAQFragment.getInstance();
        } else if (viewId == R.id.products) {
            mTitle = "Products";
            return new EmployerProductsFragment();
        } else if (viewId == R.id.orders) {
            mTitle = "Orders";
            return new EmployerOrdersFragment();
        } else if (viewId == R.id.dailyTargets) {
            mTitle = "Daily Targets";
            return DailyTargetsEmpListFragment.getInstance();
        } else if (viewId == R.id.employeeLocations) {
            mTitle = "Employee Locations";
            return EmployeeLocationFragment.getInstance();
        }
        // Null means nothing is added to the container.
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow just finishes this activity, returning to the screen below it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
