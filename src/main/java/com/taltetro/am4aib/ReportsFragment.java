/*
 * Hosts the report screens: a container that shows one child fragment at a time, and three bottom
 * buttons that switch it between daily, weekly and monthly reports. onCreateView inflates the
 * layout, adds the daily report on first creation, and then calls setupBottom, which makes this
 * fragment the click listener of the three buttons. onClick swaps the child in place through the
 * child fragment manager.
 */
package com.taltetro.am4aib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.taltetro.am4aib.ga.GAUtil;

public class ReportsFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "ReportsFragment";
    /**
     * Set in onCreateView; setupBottom reads it, so it must be called only after inflation.
     */
    View layout;

    public ReportsFragment() {
    }

    public static ReportsFragment getInstance() {
        return new ReportsFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {


        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        layout = inflater.inflate(R.layout.fragment_reports, container, false);

        // Checking that the container view is available, and of course we will only do this if we're not restoring previous state
        if (layout.findViewById(R.id.report_container) != null && savedInstanceState == null) {
            // The child fragment manager restores its own children on recreation, so adding one
            // here again would stack a second daily report over the restored one.
            DailyReportFragment dailyReportFragment = new DailyReportFragment();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.report_container, dailyReportFragment).commit();
        }
        GAUtil.trackScreen(getActivity(), "Reports");
        setupBottom();
        return layout;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    public void setupBottom() {
        final View daily = layout.findViewById(R.id.daily);
        final View weekly = layout.findViewById(R.id.weekly);
        final View monthly = layout.findViewById(R.id.monthly);
        daily.setOnClickListener(this);
        weekly.setOnClickListener(this);
        monthly.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // replace removes whichever report is in the container and puts the new one in. No back
        // stack entry is added, so Back does not step through earlier reports. Any other view id
        // commits an empty transaction.
        Fragment newFragment = null;
        FragmentTransaction transaction = getChildFragmentManager()
                .beginTransaction();
        switch (v.getId()) {
            case R.id.daily:
                newFragment = new DailyReportFragment();
                transaction.replace(R.id.report_container, newFragment);
                break;
            case R.id.weekly:
                newFragment = new WeeklyReportFragment();
                transaction.replace(R.id.report_container, newFragment);
                break;
            case R.id.monthly:
                newFragment = new MonthlyReportEmpListFragment();
                transaction.replace(R.id.report_container, newFragment);
                break;

            default:
                break;
        }
        transaction.commit();
    }

}
