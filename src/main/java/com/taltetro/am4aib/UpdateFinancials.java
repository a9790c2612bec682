/*
 * A form to view and save one employee's pay settings. onCreate binds the fields, points
 * mFinanceRef at the employee's Finance node under the signed-in user's uid, and loadFinance reads
 * it once to prefill the form. Both the date picker and the loaded record set startDate.
 * submitForm requires startDate and a salary amount, copies the form into the loaded Finance (or a
 * new one) and writes the whole object, closing the screen only after the write succeeds.
 */
package com.taltetro.am4aib;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.Finance;
import com.taltetro.am4aib.util.LoadingProcessDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Sets the financials of one employee (extras "employeeId", "name"), shown after an employee is
 * added and from the payments list. Saves AppUser/<uid>/Employees/<employeeId>/Finance.
 */
public class UpdateFinancials extends AppCompatActivity {
    static final String TAG = "UpdateFinancials";
    private String mEmployeeId;
    /**
     * Null until a stored record is found. submitForm reuses it, so values of Finance not shown on
     * the form are written back unchanged.
     */
    private Finance mFinance;
    /**
     * Null until picked or loaded; submitForm refuses to save without it.
     */
    private Date startDate;
    private TextView startDateText;
    private EditText salaryAmount, numLeaves, overTimeAmount, monthlyTA, monthlyDA, mobileBillAllowance, fuelExpensePerKm;
    private RadioButton daily;
    private DatabaseReference mFinanceRef;
    /**
     * Used only for display; the value saved is epoch milliseconds.
     */
    private final SimpleDateFormat disDateFormat = new SimpleDateFormat("dd-MMM-yyyy");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_financials);

        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Update Financials");

        Bundle b = getIntent().getExtras();
        // The intent must carry extras, because getExtras() returns null without them.
        mEmployeeId = b.getString("employeeId");
        ((TextView) findViewById(R.id.name)).setText(b.getString("name"));

        startDateText = findViewById(R.id.startDate);
        salaryAmount = findViewById(R.id.salaryAmount);
        numLeaves = findViewById(R.id.numLeaves);
        overTimeAmount = findViewById(R.id.hourlyOverTimeAmount);
        monthlyTA = findViewById(R.id.taAmount);
        monthlyDA = findViewById(R.id.daAmount);
        mobileBillAllowance = findViewById(R.id.mobileBillAmount);
        fuelExpensePerKm = findViewById(R.id.fuelExpensePerKm);
        daily = findViewById(R.id.daily);
        findViewById(R.id.startDateContainer).setOnClickListener(v -> showDatePicker());

        GAUtil.trackScreen(this, TAG);
        // Built from the app user's own uid, so the employee must belong to that user's node.
        mFinanceRef = FirebaseDatabase.getInstance().getReference("AppUser/" + AMApp.getAppUser().getUid()
                + "/Employees/" + mEmployeeId + "/Finance");
        loadFinance();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills the form with the stored financials, if any.
     */
    private void loadFinance() {
        mFinanceRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Null when no Finance is stored. The form then stays empty and submitForm creates
                // a new object.
                mFinance = dataSnapshot.getValue(Finance.class);
                if (mFinance == null) {
                    return;
                }
                if (mFinance.getStartDate() != null) {
                    startDate = new Date(mFinance.getStartDate());
                    startDateText.setText(disDateFormat.format(startDate));
                }
                // Only "D" is applied here. Any other mode leaves the layout's default radio
                // choice.
                if (StringUtils.equals(mFinance.getSalaryMode(), "D")) {
                    daily.setChecked(true);
                }
                // A null value leaves the field empty, because TextView shows null text as an
                // empty string.
                salaryAmount.setText(mFinance.getSalaryAmount());
                numLeaves.setText(mFinance.getNumLeaves());
                overTimeAmount.setText(mFinance.getHourlyOverTimeAmount());
                monthlyTA.setText(mFinance.getMonthlyTA());
                monthlyDA.setText(mFinance.getMonthlyDA());
                mobileBillAllowance.setText(mFinance.getMonthlyMobileAllowance());
                fuelExpensePerKm.setText(mFinance.getFuelExpensePerKmAmount());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "Error while fetching Data");
            }
        });
    }

    private void showDatePicker() {
        // The picker opens on today, not on the current start date.
        Calendar c = Calendar.getInstance();
        new DatePickerDialog(this, (picker, year, month, day) -> {
            Calendar picked = Calendar.getInstance();
            // clear() zeroes the time fields, so startDate is local midnight of the picked day.
            // The picker's month is zero-based like Calendar's, so it is passed through unchanged.
            picked.clear();
            picked.set(year, month, day);
            startDate = picked.getTime();
            startDateText.setText(disDateFormat.format(startDate));
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    public void submitForm(View view) {
        if (startDate == null) {
            L.T(this, "Select Start Date");
            return;
        }
        // Only emptiness is checked; the amount is stored as entered, as a string.
        if (StringUtils.isEmpty(salaryAmount.getText().toString())) {
            L.T(this, "Enter Salary Amount");
            return;
        }
        final LoadingProcessDialog loadingProcessDialog = new LoadingProcessDialog(this);
        loadingProcessDialog.showProgressDialog();
        Finance finance = mFinance != null ? mFinance : new Finance();
        finance.setStartDate(startDate.getTime());
        // "D" for daily, otherwise "M", the same codes loadFinance reads back.
        finance.setSalaryMode(daily.isChecked() ? "D" : "M");
        finance.setSalaryAmount(salaryAmount.getText().toString());
        // Optional fields are stored only when filled in: an empty one is left out.
        finance.setNumLeaves(StringUtils.defaultIfEmpty(numLeaves.getText().toString(), null));
        finance.setHourlyOverTimeAmount(StringUtils.defaultIfEmpty(overTimeAmount.getText().toString(), null));
        finance.setMonthlyTA(StringUtils.defaultIfEmpty(monthlyTA.getText().toString(), null));
        finance.setMonthlyDA(StringUtils.defaultIfEmpty(monthlyDA.getText().toString(), null));
        finance.setMonthlyMobileAllowance(StringUtils.defaultIfEmpty(mobileBillAllowance.getText().toString(), null));
        finance.setFuelExpensePerKmAmount(StringUtils.defaultIfEmpty(fuelExpensePerKm.getText().toString(), null));
        // Marks that this employee's financials have been saved at least once.
        finance.setFinanceSaved(true);
        // setValue replaces the whole Finance node with this object.
        mFinanceRef.setValue(finance, (databaseError, databaseReference) -> {
            loadingProcessDialog.dismissLoadingProcessDialog();
            if (databaseError != null) {
                // The screen stays open on failure so the user can retry.
                L.T(UpdateFinancials.this, "Something went wrong. Please try later");
            } else {
                L.T(UpdateFinancials.this, "Financials saved Successfully");
                finish();
            }
        });
    }

    public void skip(View view) {
        finish();
    }
}
