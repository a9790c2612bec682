/*
 * Shows one employee's profile and finance details, read live from the Firebase Realtime Database
 * under the signed-in user's node. onCreate binds the views, builds the bottom navigation, then
 * starts TaskGetEmployee, which attaches a value listener; each snapshot becomes an Employee that
 * populateData writes into the views. The bottom tabs either swap the profile and finance
 * containers or open EditEmployeeInfo with an action extra and the employee id. The listener is
 * detached in onDestroy, and the dates plus their views sit in public static fields that outlive
 * any one instance.
 */
package com.taltetro.am4aib;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.pojo.Finance;
import com.taltetro.am4aib.util.CurrencyUtil;
import com.taltetro.am4aib.util.PictureUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class EmployeeDetailActivity extends AppCompatActivity {

    Toolbar mToolbar;
    AppUser mAppUser;
    /**
     * Read from the "employeeId" intent extra; it is the last segment of the database path built
     * in TaskGetEmployee.
     */
    String mEmployeeId;
    /**
     * Null until the first snapshot arrives, and null again if a later snapshot has no value;
     * submitForm and the edit tabs check it before use.
     */
    Employee mEmployee;

    private LinearLayout profileContainer;
    private LinearLayout financeContainer;
    private ImageView profilePicture;
    private TextView name;
    private TextView phoneNumber;
    private TextView desc;
    private TextView panNumber;
    private TextView aadharNumber;
    private TextView linkingStatus;
    private TextView employeeCode;
    private TextView salaryAmount;
    /**
     * Static, so each onCreate overwrites these with the newest instance's views, and they keep
     * referring to them after that activity is gone.
     */
    public static TextView startDateText;
    public static TextView endDateText;
    public static LinearLayout startDateContainer;
    public static LinearLayout endDateContainer;
    private TextView numLeaves;
    private TextView emailId;
    private TextView accessCode;
    private TextView supervisor;
    private TextView overTimeAmount;
    private TextView daAmount;
    private TextView taAmount;
    private TextView mobileBillAmount;
    private TextView fuelPayPerKm;

    /**
     * Set only when the finance record has the matching date; when a later snapshot lacks it, the
     * previous value is left in place.
     */
    public static Date startDate;
    public static Date endDate;

    /**
     * Both are assigned inside TaskGetEmployee, so they stay null if the task never attaches a
     * listener.
     */
    private DatabaseReference rootRef;
    private ValueEventListener employeeListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employee_detail);
        setupToolbar();

        // getExtras returns null for an intent without extras, so this activity must be started
        // with an "employeeId" extra.
        mEmployeeId = getIntent().getExtras().getString("employeeId");
        mAppUser = AMApp.getAppUser();

        profilePicture = findViewById(R.id.profilePicture);
        name = findViewById(R.id.name);
        phoneNumber = findViewById(R.id.phoneNumber);
        salaryAmount = findViewById(R.id.salaryAmount);
        numLeaves = findViewById(R.id.numLeaves);
        desc = findViewById(R.id.desc);
        startDateText = findViewById(R.id.startDate);
        endDateText = findViewById(R.id.endDate);
        startDateContainer = findViewById(R.id.startDateContainer);
        endDateContainer = findViewById(R.id.endDateContainer);
        accessCode = findViewById(R.id.accessCode);
        employeeCode = findViewById(R.id.employeeCode);
        linkingStatus = findViewById(R.id.linkingStatus);
        emailId = findViewById(R.id.emailId);
        aadharNumber = findViewById(R.id.aadharNumber);
        panNumber = findViewById(R.id.panNumber);
        supervisor = findViewById(R.id.isSupervisor);
        overTimeAmount = findViewById(R.id.hourlyOverTimeAmount);
        taAmount = findViewById(R.id.taAmount);
        daAmount = findViewById(R.id.daAmount);
        mobileBillAmount = findViewById(R.id.mobileBillAmount);
        fuelPayPerKm = findViewById(R.id.fuelExpensePerKm);

        profileContainer = findViewById(R.id.profileContainer);
        financeContainer = findViewById(R.id.financeContainer);

        GAUtil.trackScreen(this, "EmployeeDetail");
        setupBottom();
        // Started after every view is bound, because the listener it attaches calls populateData,
        // which writes into those fields.
        new TaskGetEmployee().execute();

    }

    public void setupToolbar() {
        mToolbar = findViewById(R.id.app_bar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Employee Detail");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs again on every snapshot, so every view is set in both branches to overwrite what an
     * earlier snapshot wrote. StringUtils.isNotEmpty treats null like an empty string, so a
     * missing field shows "NA".
     */
    public void populateData() {

        PictureUtil.setAppUserPicture(profilePicture, mEmployee.getAppUserId(), R.drawable.placeholder);
        name.setText(mEmployee.getName());

        if (StringUtils.isNotEmpty(mEmployee.getPhoneNumber())) {
            phoneNumber.setText(mEmployee.getPhoneNumber());
        } else {
            phoneNumber.setText("NA");
        }


        if (StringUtils.isNotEmpty(mEmployee.getEmployeeCode())) {
            employeeCode.setText(mEmployee.getEmployeeCode());
        } else {
            employeeCode.setText("NA");
        }

        if (StringUtils.isNotEmpty(mEmployee.getWorkDesc())) {
            desc.setText(mEmployee.getWorkDesc());
        } else {
            desc.setText("NA");
        }

        if (StringUtils.isNotEmpty(mEmployee.getPanNumber())) {
            panNumber.setText(mEmployee.getPanNumber());
        } else {
            panNumber.setText("NA");
        }

        if (StringUtils.isNotEmpty(mEmployee.getAadharNumber())) {
            aadharNumber.setText(mEmployee.getAadharNumber());
        } else {
            aadharNumber.setText("NA");
        }

        // The test is the reverse of the others: empty or null shows "Not Linked" rather than
        // "NA".
        if (StringUtils.isEmpty(mEmployee.getLinkingStatus())) {
            linkingStatus.setText("Not Linked");
        } else {
            linkingStatus.setText(mEmployee.getLinkingStatus());
        }

        if (StringUtils.isNotEmpty(mEmployee.getEmailId())) {
            emailId.setText(mEmployee.getEmailId());
        } else {
            emailId.setText("NA");
        }

        supervisor.setText(mEmployee.isSupervisor() ? "Yes" : "No");

        TextView salaryMode = findViewById(R.id.salaryMode);
        // No "NA" fallback here, unlike the neighbouring fields.
        accessCode.setText(mEmployee.getAccessCode());

        Finance finance = mEmployee.getFinance();

        // A missing finance node is replaced by an empty Finance so the getters below can be
        // called without a null check.
        if (finance == null) {
            finance = new Finance();
        }

        // Pattern is two-digit day, short month name, four-digit year; without an explicit locale
        // the month name follows the device's default locale.
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");

        if (finance.getStartDate() != null) {
            startDate = new Date(finance.getStartDate());
            startDateText.setText(formatter.format(finance.getStartDate()));
        } else {
            startDateText.setText("NA");
        }


        if (finance.getEndDate() != null) {
            endDate = new Date(finance.getEndDate());
            endDateText.setText(formatter.format(finance.getEndDate()));
        } else {
            endDateText.setText("NA");
        }

        if (StringUtils.isNotEmpty(finance.getSalaryAmount())) {
            salaryAmount.setText(finance.getSalaryAmount());
        } else {
            salaryAmount.setText("NA");
        }

        // Only the codes "D" and "M" are recognised; any other value, including null, shows "NA".
        if (StringUtils.equals(finance.getSalaryMode(), "D")) {
            salaryMode.setText("Daily");
        } else if (StringUtils.equals(finance.getSalaryMode(), "M")) {
            salaryMode.setText("Monthly");
        } else {
            salaryMode.setText("NA");
        }

        if (StringUtils.isNotEmpty(finance.getHourlyOverTimeAmount())) {
            overTimeAmount.setText(finance.getHourlyOverTimeAmount());
        } else {
            overTimeAmount.setText("NA");
        }

        if (StringUtils.isNotEmpty(finance.getMonthlyTA())) {
            taAmount.setText(finance.getMonthlyTA());
        } else {
            taAmount.setText("NA");
        }

        if (StringUtils.isNotEmpty(finance.getMonthlyDA())) {
            daAmount.setText(finance.getMonthlyDA());
        } else {
            daAmount.setText("NA");
        }

        if (StringUtils.isNotEmpty(finance.getMonthlyMobileAllowance())) {
            mobileBillAmount.setText(finance.getMonthlyMobileAllowance());
        } else {
            mobileBillAmount.setText("NA");
        }

        if (StringUtils.isNotEmpty(finance.getNumLeaves())) {
            numLeaves.setText(finance.getNumLeaves());
        } else {
            numLeaves.setText("NA");
        }

        // The currency suffix comes from CurrencyUtil; an empty value shows "0.00" with the suffix
        // instead of "NA".
        if (StringUtils.isNotEmpty(finance.getFuelExpensePerKmAmount())) {
            fuelPayPerKm.setText(finance.getFuelExpensePerKmAmount() + " " + CurrencyUtil.getCurrency(this));
        } else {
            fuelPayPerKm.setText("0.00" + " " + CurrencyUtil.getCurrency(this));
        }

    }

    /**
     * Does nothing until mEmployee is loaded. This closes the detail screen after opening the
     * profile editor.
     */
    public void submitForm(View view) {
        if (mEmployee == null) {
            return;
        }
        // Same intent as the Edit Info tab, but this path also finishes the detail screen.
        Intent intent = new Intent(this, EditEmployeeInfo.class);
        intent.putExtra("action", "EditProfile");
        intent.putExtra("employeeId", mEmployee.getEmployeeId());
        startActivity(intent);
        finish();
    }

    public void close(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Both are still null if the activity is destroyed before the task ran or if no app user
        // was available.
        if (rootRef != null && employeeListener != null) {
            rootRef.removeEventListener(employeeListener);
        }
        super.onDestroy();
    }

    /**
     * Only attaches the listener off the main thread; Firebase delivers onDataChange on the main
     * thread, which is where populateData's view updates must run.
     */
    public class TaskGetEmployee extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // Re-read here; if it is null nothing is attached and the screen keeps the layout's
            // default text.
            mAppUser = AMApp.getAppUser();

            if (mAppUser == null) {
                return null;
            }

            // For uid "u1" and employee id "e7" the path is "AppUser/u1/Employees/e7".
            String path = "AppUser/" + mAppUser.getUid() + "/Employees/" + mEmployeeId;
            rootRef = FirebaseDatabase.getInstance().getReference(path);
            // The listener stays attached until onDestroy, so every later change to this
            // employee node runs populateData again and refreshes the screen.
            employeeListener = rootRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // getValue gives null when the node does not exist, for example after
                    // deletion; the views then keep their last contents.
                    mEmployee = dataSnapshot.getValue(Employee.class);
                    if (mEmployee != null) {
                        // The id is taken from the snapshot key so the edit intents can pass it
                        // on.
                        mEmployee.setEmployeeId(dataSnapshot.getKey());
                        populateData();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled read is only logged; the screen keeps whatever it showed last.
                    Log.e("Employee Detail", "Error while fetching Data");
                }
            });
            return null;
        }
    }


    /**
     * Four tabs are added; their positions 0 to 3 follow the addItem order and are the cases
     * handled in onTabSelected.
     */
    public void setupBottom() {
        AHBottomNavigation bottomNavigation = findViewById(R.id.bottom_navigation);

        AHBottomNavigationItem item1 = new AHBottomNavigationItem("Info",
                R.mipmap.ic_worker_white_48dp, R.color.colorLightGray);
        AHBottomNavigationItem item2 = new AHBottomNavigationItem("Finance",
                R.drawable.money, R.color.colorLightGray);
        AHBottomNavigationItem item3 = new AHBottomNavigationItem("Edit Info",
                R.mipmap.ic_pencil_white_24dp, R.color.colorLightGray);
        AHBottomNavigationItem item4 = new AHBottomNavigationItem("Edit Finance",
                R.mipmap.ic_credit_card_white_48dp, R.color.colorLightGray);


        // Add items
        bottomNavigation.addItem(item1);
        bottomNavigation.addItem(item2);
        bottomNavigation.addItem(item3);
        bottomNavigation.addItem(item4);


        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        // Set before the listener is attached, so which container shows at first comes from the
        // layout.
        bottomNavigation.setCurrentItem(0);

        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {

                // Positions 0 and 1 only toggle visibility; 2 and 3 open the editor without
                // finishing, so coming back lands here and the still-attached listener shows any
                // saved changes.
                switch (position) {
                    case 0:
                        profileContainer.setVisibility(View.VISIBLE);
                        financeContainer.setVisibility(View.GONE);
                        break;

                    case 1:
                        profileContainer.setVisibility(View.GONE);
                        financeContainer.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        // The tab can be tapped before the first snapshot arrives: nothing opens then.
                        if (mEmployee == null) {
                            break;
                        }
                        Intent intent = new Intent(EmployeeDetailActivity.this, EditEmployeeInfo.class);
                        intent.putExtra("action", "EditProfile");
                        intent.putExtra("employeeId", mEmployee.getEmployeeId());
                        startActivity(intent);
                        break;

                    case 3:
                        if (mEmployee == null) {
                            break;
                        }
                        // Differs from the Edit Info tab only in the "EditFinance" action extra.
                        Intent intent1 = new Intent(EmployeeDetailActivity.this, EditEmployeeInfo.class);
                        intent1.putExtra("action", "EditFinance");
                        intent1.putExtra("employeeId", mEmployee.getEmployeeId());
                        startActivity(intent1);
                        break;

                }
                return true;
            }
        });
    }

}
