package com.taltetro.am4aib;

import androidx.fragment.app.Fragment;

import com.taltetro.am4aib.employee.SupLeaveListFragment;
import com.taltetro.am4aib.employee.SupMonthlyReportEmpListFragment;
import com.taltetro.am4aib.employee.SupWeeklyReportFragment;
import com.taltetro.am4aib.employee.SupervisorClaimListFragment;
import com.taltetro.am4aib.employee.SupervisorDailyReportFragment;
import com.taltetro.am4aib.employee.SupervisorManageEmployeeFragment;

/**
 * Hosts the supervisor's tools, like SecondaryActivity does the employer's screens. The int extra
 * "viewId" is the id of the tile clicked on EmployeeHomeFragment and picks the fragment shown.
 */
public class EmployeeSecondaryActivity extends SecondaryActivity {

    /**
     * Maps the clicked tile id to its screen and sets the title. An unknown id shows nothing.
     */
    @Override
    protected Fragment getFragment(int viewId) {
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
}
