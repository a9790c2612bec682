package com.taltetro.am4aib;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.taltetro.am4aib.employee.SupLeaveListFragment;
import com.taltetro.am4aib.employee.SupMonthlyReportEmpListFragment;
import com.taltetro.am4aib.employee.SupWeeklyReportFragment;
import com.taltetro.am4aib.employee.SupervisorClaimListFragment;
import com.taltetro.am4aib.employee.SupervisorDailyReportFragment;
import com.taltetro.am4aib.employee.SupervisorManageEmployeeFragment;

/**
 * Hosts the supervisor's tools. The int extra "viewId" is the id of the tile clicked on
 * EmployeeHomeFragment and picks the fragment shown below the toolbar.
 */
public class EmployeeSecondaryActivity extends AppCompatActivity {

    private String mTitle = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employee_secondary);
        int viewId = getIntent().getIntExtra("viewId", 0);
        Fragment fragment = getFragment(viewId);
        setupToolbar();
        // On a restore the fragment manager brings the fragment back itself.
        if (savedInstanceState == null && fragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(mTitle);
    }

    /**
     * Maps the clicked tile id to its screen and sets the title. An unknown id shows nothing.
     */
    private Fragment getFragment(int viewId) {
        if (viewId == R.id.dailyAttendance) {
            mTitle = "Daily Attendance";
            return new SupervisorDailyReportFragment();
        } else if (viewId == R.id.weeklyAttendance) {
            mTitle = "Weekly Attendance";
            return new SupWeeklyReportFragment();
        } else if (viewId == R.id.monthlyAttendance) {
            mTitle = "Monthly Attendance";
            return SupMonthlyReportEmpListFragment.getInstance();
        } else if (viewId == R.id.empClaims) {
            mTitle = "Claims";
            return SupervisorClaimListFragment.getInstance();
        } else if (viewId == R.id.empLeaves) {
            mTitle = "Leaves";
            // The fragment reads its preferences through this context.
            return SupLeaveListFragment.getInstance(this);
        } else if (viewId == R.id.manageProjectEmployees) {
            mTitle = "Manage Employees";
            return new SupervisorManageEmployeeFragment();
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
