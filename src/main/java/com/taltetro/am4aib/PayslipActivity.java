package com.taltetro.am4aib;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Date;

public class PayslipActivity extends AppCompatActivity {
    Date startDate, endDate;
    double advanceBalance = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payslip);

        // EmployeeId (String), StartDate (long), EndDate (long)
        Bundle bundle = getIntent().getExtras();
        String employeeId = bundle.getString("employeeId");
        // Missing number extras read as 0, so a missing date becomes the epoch start and a missing
        // balance becomes 0.
        Long startEpocDate = bundle.getLong("startDate");
        Long endEpocDate = bundle.getLong("endDate");
        Double advanceBal = bundle.getDouble("advanceBalance");

        startDate = new Date(startEpocDate);
        endDate = new Date(endEpocDate);
        if(advanceBal != null){
            advanceBalance = advanceBal;
        }

        if (findViewById(R.id.fragment_container) != null) {
            // Restored state already holds the fragment, so adding it again would stack a second
            // copy.
            if (savedInstanceState != null) {      // However, if we're being restored from a previous state, then we don't need to do anything and should return or else we could end up with overlapping fragments.
                return;
            }
            if (findViewById(R.id.fragment_container) != null) {
                // The fragment receives the bundle value for the balance, not the advanceBalance
                // field.
                PaymentReportFragment reportFragment = PaymentReportFragment.newInstance(employeeId, startDate, endDate, advanceBal);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, reportFragment).commit();
            }
        }
    }
}
