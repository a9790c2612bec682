/*
 * Lets the user edit one stored employee record, either its profile fields or its finance
 * settings, as chosen by the "action" extra. onCreate shows one of two containers, finds the views
 * and starts TaskGetEmployee, which listens on the employee node under the signed-in app user.
 * Each time data arrives, populateEmployeeInfo fills the form and setupSupSpinner builds the
 * business-unit multi-select. Radio buttons, the spinner listener and the static date picker write
 * into shared fields (isSupervisor, salaryMode, mBusinessUnitId, startDate, endDate), which
 * submitForm and updateEmployee later read to write back to the Firebase Realtime Database.
 * Several business-unit uids are joined into one string with "_@@@_", and a non-supervisor may
 * save only one.
 */
package com.taltetro.am4aib;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.BusinessUnit;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.pojo.Finance;
import com.taltetro.am4aib.util.LoadingProcessDialog;
import com.taltetro.am4aib.util.PictureUtil;
import com.thomashaertel.widget.MultiSpinner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class EditEmployeeInfo extends AppCompatActivity {
    /**
     * Tag for Log.e calls here and in the static nested fragment, which can reach it only because
     * it is static.
     */
    static final String TAG = "EditEmployee";
    /**
     * Employee last read from the database; null until the first onDataChange brings a non-null
     * value. The finance save returns early while it is null, and setupSupSpinner reads its
     * business-unit ids.
     */
    private Employee mEmployee;
    /**
     * Set in TaskGetEmployee together with employeeListener, so it is non-null whenever the
     * listener is, which onDestroy relies on.
     */
    private DatabaseReference employeesRef;
    private ValueEventListener employeeListener;
    private EditText empName;
    private EditText monthlyTA;
    private EditText monthlyDA;
    private EditText mobileBillAllowance;
    private EditText fuelExpensePerKm;
    private EditText overTimeAmount;
    private EditText salaryAmount;
    private EditText numLeaves;
    private EditText desc;
    private EditText emailId;
    private EditText panNumber;
    private EditText aadharNumber;
    private EditText employeeCode;
    private EditText phoneNumber;
    private ImageView profilePicture;
    private TextView name;
    private TextView linkingStatus;

    /**
     * Set from the stored record by populateEmployeeInfo and changed by the supervisor radio
     * buttons. It is saved as "supervisor" and decides whether several business units may be
     * saved.
     */
    boolean isSupervisor = false;
    private String mEmployeeId;
    /**
     * "EditProfile" or "EditFinance" from the intent. Any other value leaves both containers as
     * the layout sets them and makes updateEmployee write nothing.
     */
    private String action;
    private LinearLayout profileContainer;
    private LinearLayout financeContainer;
    /**
     * These are static so the static DatePickerFragment, which has no reference to the activity,
     * can read and write them. onCreate clears the dates, so one employee's pick is not saved for
     * the next.
     */
    public static Date startDate;
    public static Date endDate;
    public static TextView startDateText;
    public static TextView endDateText;
    public static LinearLayout startDateContainer;
    public static LinearLayout endDateContainer;
    /**
     * Set by showDatePickerDialog to the container the user tapped, so onDateSet can tell whether
     * the start or the end date was picked.
     */
    public static LinearLayout dateContainer;

    /**
     * Starts as "M" and is switched between "M" and "D" by the salary radio buttons or by a stored
     * Finance; it is saved as the salary mode.
     */
    private String salaryMode = "M";
    String mBusinessUnitId;
    Toolbar mToolbar;
    private MultiSpinner spinner;
    /**
     * Sorted list whose positions match the spinner adapter's positions; onSelectedListener maps a
     * selected index to a uid through this list.
     */
    List<BusinessUnit> buList;
    boolean isSpinnerSetup;

    /**
     * Requires an extras bundle holding "employeeId" and "action", because getExtras is read
     * without a null check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_employee_info);
        setupToolbar();

        Bundle b = getIntent().getExtras();
        mEmployeeId = b.getString("employeeId");
        action = b.getString("action");
        startDate = null; endDate = null;
        profileContainer = findViewById(R.id.profileContainer);
        financeContainer = findViewById(R.id.financeContainer);
        // Only the container for the chosen action stays visible, so the user sees only the fields
        // that updateEmployee will save.
        if (StringUtils.equals(action, "EditProfile")) {
            profileContainer.setVisibility(View.VISIBLE);
            financeContainer.setVisibility(View.GONE);
        }
        if (StringUtils.equals(action, "EditFinance")) {
            profileContainer.setVisibility(View.GONE);
            financeContainer.setVisibility(View.VISIBLE);
        }
        profilePicture = findViewById(R.id.profilePicture);
        name = findViewById(R.id.name);
        linkingStatus = findViewById(R.id.linkingStatus);
        empName = findViewById(R.id.empName);
        phoneNumber = findViewById(R.id.phoneNumber);
        salaryAmount = findViewById(R.id.salaryAmount);
        numLeaves = findViewById(R.id.numLeaves);
        desc = findViewById(R.id.desc);
        panNumber = findViewById(R.id.panNumber);
        aadharNumber = findViewById(R.id.aadharNumber);
        employeeCode = findViewById(R.id.employeeCode);
        emailId = findViewById(R.id.emailId);

        // The static date views are rebound on each onCreate, so the date fragment writes into
        // this activity's views and not into those of an earlier instance.
        startDateText = findViewById(R.id.startDate);
        endDateText = findViewById(R.id.endDate);

        startDateContainer = findViewById(R.id.startDateContainer);
        endDateContainer = findViewById(R.id.endDateContainer);

        overTimeAmount = findViewById(R.id.hourlyOverTimeAmount);
        monthlyTA = findViewById(R.id.taAmount);
        monthlyDA = findViewById(R.id.daAmount);
        mobileBillAllowance = findViewById(R.id.mobileBillAmount);
        fuelExpensePerKm = findViewById(R.id.fuelExpensePerKm);
        GAUtil.trackScreen(this, "EditEmployee");
        // Listeners are set and every view is found before the load starts, because the load
        // callback fills these views.
        setupListeners();
        new TaskGetEmployee().execute();
    }

    /**
     * Removing the listener stops later database changes from refilling the form of a finished
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (employeeListener != null) {
            employeesRef.removeEventListener(employeeListener);
        }
    }

    /**
     * The up arrow shown here is handled in onOptionsItemSelected, which finishes the activity.
     */
    public void setupToolbar() {
        mToolbar = findViewById(R.id.app_bar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Edit Employee");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {

            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Both containers call the same method; the clicked view it receives decides which date is
     * set.
     */
    private void setupListeners() {
        startDateContainer.setOnClickListener(new View.OnClickListener() {
                                                  @Override
                                                  public void onClick(View v) {
                                                      showDatePickerDialog(v);
                                                  }
                                              }
        );
        endDateContainer.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    showDatePickerDialog(v);
                                                }
                                            }
        );
    }

    public void submitForm(View view) {
        if (!isSupervisor && StringUtils.contains(mBusinessUnitId, "_@@@_")) {
            L.T(this, "Select only one BU for non supervisor employee");
            return;
        }

        updateEmployee();
    }

    /**
     * Builds the write for the current action and finishes the activity once the database reports
     * completion, whether the write succeeded or failed. A failed write is only logged, plus a
     * toast in finance mode.
     */
    public void updateEmployee() {
        final LoadingProcessDialog loadingProcessDialog = new LoadingProcessDialog(this);
        final AppUser appUser = AMApp.getAppUser();
        Map<String, Object> contentToUpdate = new HashMap<>();

        // updateChildren merges only the given keys. PAN, Aadhaar and the business unit are left
        // out when empty, so blanking those fields keeps their stored values, while name, code,
        // email, phone and description are written even when empty.
        if (StringUtils.equals(action, "EditProfile")) {

            loadingProcessDialog.showProgressDialog();
            contentToUpdate.put("name", empName.getText().toString());
            contentToUpdate.put("employeeCode", employeeCode.getText().toString());
            contentToUpdate.put("emailId", emailId.getText().toString());
            contentToUpdate.put("phoneNumber", phoneNumber.getText().toString());
            contentToUpdate.put("supervisor", isSupervisor);
            contentToUpdate.put("workDesc", desc.getText().toString());
            // With no business unit chosen (null or empty), the stored businessUnitId is left as
            // it is.
            if (StringUtils.isNotEmpty(mBusinessUnitId)){
                contentToUpdate.put("businessUnitId", mBusinessUnitId);
            }
            if (StringUtils.isNotEmpty(panNumber.getText().toString())) {
                contentToUpdate.put("panNumber", panNumber.getText().toString());
            }
            if (StringUtils.isNotEmpty(aadharNumber.getText().toString())) {
                contentToUpdate.put("aadharNumber", aadharNumber.getText().toString());
            }

            // Writes under AppUser/<uid>/Employees/<employeeId>, the same node that
            // TaskGetEmployee listens on, so that listener also fires after the save.
            FirebaseDatabase.getInstance().getReference("AppUser/" + appUser.getUid() +
                    "/Employees/" + mEmployeeId).updateChildren(contentToUpdate,
                    new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError firebaseError, DatabaseReference firebase) {
                            if (firebaseError != null) {
                                L.m("Data could not be saved. " + firebaseError.getMessage());
                            } else {
                                L.T(EditEmployeeInfo.this, "Employee updated successfully");
                            }
                            loadingProcessDialog.dismissLoadingProcessDialog();
                            finish();
                        }
                    });
        }
        // Each check (start date, mode, amount) shows its toast and returns before the progress
        // dialog is shown, so there is nothing to dismiss on those paths.
        if (StringUtils.equals(action, "EditFinance")) {
            // The stored Finance is read below: nothing is saved before the employee has loaded.
            if (mEmployee == null) {
                return;
            }
            if (startDate == null) {
                L.T(this, "Select Start Date");
                return;
            }
            if (StringUtils.isEmpty(salaryMode)) {
                L.T(this, "Select Salary Mode");
                return;
            }
            if (StringUtils.isEmpty(salaryAmount.getText().toString())) {
                L.T(this, "Enter Salary Amount");
                return;
            }
            loadingProcessDialog.showProgressDialog();
            // Starts from the stored Finance so optional fields left blank keep their stored
            // values; for example, an empty TA field leaves the stored TA in the object. setValue
            // below replaces the whole Finance node with this object.
            Finance finance = mEmployee.getFinance();
            if (finance == null) {
                finance = new Finance();
            }
            finance.setStartDate(startDate.getTime());
            // Without a newly picked end date, the end date already in the stored Finance is kept.
            if (endDate !=null) {
                finance.setEndDate(endDate.getTime());
            }
            finance.setSalaryMode(salaryMode);
            finance.setSalaryAmount(salaryAmount.getText().toString());
            // These lookups find the same views that onCreate stored in fields.
            String hourlyOverTimeAmountString = ((EditText) findViewById(R.id.hourlyOverTimeAmount)).getText().toString();
            String monthlyTAString = ((EditText) findViewById(R.id.taAmount)).getText().toString();
            String monthlyDAString = ((EditText) findViewById(R.id.daAmount)).getText().toString();
            String monthlyMobileAllowanceString = ((EditText) findViewById(R.id.mobileBillAmount)).getText().toString();
            String fuelExpensePerKmString = ((EditText) findViewById(R.id.fuelExpensePerKm)).getText().toString();
            if (StringUtils.isNotEmpty(hourlyOverTimeAmountString)) {
                finance.setHourlyOverTimeAmount(hourlyOverTimeAmountString);
            }
            if (StringUtils.isNotEmpty(monthlyTAString)) {
                finance.setMonthlyTA(monthlyTAString);
            }
            if (StringUtils.isNotEmpty(monthlyDAString)) {
                finance.setMonthlyDA(monthlyDAString);
            }
            if (StringUtils.isNotEmpty(monthlyMobileAllowanceString)) {
                finance.setMonthlyMobileAllowance(monthlyMobileAllowanceString);
            }
            if (StringUtils.isNotEmpty(fuelExpensePerKmString)) {
                finance.setFuelExpensePerKmAmount(fuelExpensePerKmString);
            }

            if (StringUtils.isNotEmpty(numLeaves.getText().toString())) {
                finance.setNumLeaves(numLeaves.getText().toString());
            }
            // Marks the finance record as saved at least once.
            finance.setFinanceSaved(true);
            // Replaces the Finance child as a whole, unlike the profile path, which merges keys.
            FirebaseDatabase.getInstance().getReference("AppUser/" + appUser.getUid() +
                    "/Employees/" + mEmployeeId + "/Finance").setValue(finance,
                    new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError firebaseError, DatabaseReference firebase) {
                            if (firebaseError != null) {
                                L.m("Data could not be saved. " + firebaseError.getMessage());
                                L.T(EditEmployeeInfo.this, "Something went wrong. Please try later");
                            } else {
                                L.T(EditEmployeeInfo.this, "Employee data saved Successfully");
                                L.m("Employee data saved Successfully");
                            }
                            finish();
                            loadingProcessDialog.dismissLoadingProcessDialog();
                        }
                    });
        }
    }

    /**
     * Click handler that leaves without saving.
     */
    public void cancelRegistration(View view) {
        finish();
    }

    /**
     * The tapped container must be stored before the dialog opens, because onDateSet reads it to
     * pick the target date.
     */
    public void showDatePickerDialog(View v) {
        dateContainer = (LinearLayout) v;
        DatePickerFragment newFragment = new DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Static nested fragment, so the fragment manager can recreate it without an enclosing
     * activity instance; it works only through the activity's static fields.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        /**
         * The picker always opens on today's date, not on a date picked or loaded earlier.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * Builds a "d-MM-yyyy" string and parses it back into a Date at midnight in the default
         * time zone. The selected container decides whether startDate or endDate is set, and the
         * text shows a "Start Date : " or "End Date : " prefix.
         */
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                SimpleDateFormat disDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
                // DatePicker months are zero-based; for example index 2 becomes 3, is padded to
                // "03", and day 5 gives "5-03-" followed by the year, which the "dd" pattern still
                // accepts.
                month++;
                String monthCol = month < 10 ? "0" + month : String.valueOf(month);
                String details = day + "-" + monthCol + "-" + year;
                if (dateContainer.getId() == R.id.startDateContainer) {
                    startDate = dateFormat.parse(details);
                    startDateText.setText("Start Date : " + disDateFormat.format(startDate));
                }
                if (dateContainer.getId() == R.id.endDateContainer) {
                    endDate = dateFormat.parse(details);
                    endDateText.setText("End Date : " + disDateFormat.format(endDate));
                }
            } catch (ParseException e) {
                Log.e(TAG, "Error in Date Parsing", e);
            }
        }
    }

    /**
     * Always shows the picture, the name and the linking status ("Not Linked" when empty). It then
     * fills only the fields of the current action, and it runs again on every database change.
     */
    public void populateEmployeeInfo() {
        PictureUtil.setAppUserPicture(profilePicture, mEmployee.getAppUserId(), R.drawable.placeholder);
        name.setText(mEmployee.getName());
        if (StringUtils.isEmpty(mEmployee.getLinkingStatus())) {
            linkingStatus.setText("Not Linked");
        } else {
            linkingStatus.setText(mEmployee.getLinkingStatus());
        }

        if (StringUtils.equals(action, "EditProfile")) {
            empName.setText(mEmployee.getName());

            // Fields are set only when the stored value is non-empty, so the layout's empty fields
            // or hints remain otherwise.
            if (StringUtils.isNotEmpty(mEmployee.getEmployeeCode())) {
                employeeCode.setText(mEmployee.getEmployeeCode());
            }
            if (StringUtils.isNotEmpty(mEmployee.getEmailId())) {
                emailId.setText(mEmployee.getEmailId());
            }
            if (StringUtils.isNotEmpty(mEmployee.getPhoneNumber())) {
                phoneNumber.setText(mEmployee.getPhoneNumber());
            }
            if (StringUtils.isNotEmpty(mEmployee.getWorkDesc())) {
                desc.setText(mEmployee.getWorkDesc());
            }
            if (StringUtils.isNotEmpty(mEmployee.getPanNumber())) {
                panNumber.setText(mEmployee.getPanNumber());
            }
            if (StringUtils.isNotEmpty(mEmployee.getAadharNumber())) {
                aadharNumber.setText(mEmployee.getAadharNumber());
            }
            // The flag is set directly as well, because checking a radio button in code does not
            // call the layout's onRadioButtonClicked handler.
            if (mEmployee.isSupervisor()) {
                RadioButton supervisor = findViewById(R.id.supervisor);
                supervisor.setChecked(true);
                isSupervisor = true;
            } else {
                RadioButton notSupervisor = findViewById(R.id.notSupervisor);
                notSupervisor.setChecked(true);
                isSupervisor = false;
            }
            // mBusinessUnitId is loaded only in profile mode; in finance mode it stays null unless
            // the spinner changes it.
            if (StringUtils.isNotEmpty(mEmployee.getBusinessUnitId())) {
                mBusinessUnitId = mEmployee.getBusinessUnitId();
            }
        }
        if (StringUtils.equals(action, "EditFinance")) {
            // With no stored Finance nothing is filled: salaryMode stays "M" and both dates stay
            // null, so a start date must be picked before saving.
            Finance finance = mEmployee.getFinance();
            if (finance != null) {
                // Any stored mode other than "D" or "M" leaves the radio buttons unchecked and
                // salaryMode at its current value.
                if (StringUtils.equals(finance.getSalaryMode(), "D")) {
                    RadioButton salaryMode = findViewById(R.id.daily);
                    this.salaryMode = "D";
                    salaryMode.setChecked(true);
                }
                if (StringUtils.equals(finance.getSalaryMode(), "M")) {
                    RadioButton salaryMode = findViewById(R.id.monthly);
                    this.salaryMode = "M";
                    salaryMode.setChecked(true);
                }
                SimpleDateFormat disDateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
                // Restoring startDate lets a finance save pass the start-date check without a new
                // pick. The shown text here has no "Start Date : " prefix, unlike text set by the
                // picker.
                if (finance.getStartDate() != null) {
                    startDate = new Date(finance.getStartDate());
                    startDateText.setText(disDateFormat.format(finance.getStartDate()));
                }
                if (finance.getEndDate() != null) {
                    endDate = new Date(finance.getEndDate());
                    endDateText.setText(disDateFormat.format(finance.getEndDate()));
                }
                if (StringUtils.isNotEmpty(finance.getSalaryAmount())) {
                    salaryAmount.setText(finance.getSalaryAmount());
                }
                overTimeAmount.setText(finance.getHourlyOverTimeAmount());
                monthlyTA.setText(finance.getMonthlyTA());
                monthlyDA.setText(finance.getMonthlyDA());
                mobileBillAllowance.setText(finance.getMonthlyMobileAllowance());
                fuelExpensePerKm.setText(finance.getFuelExpensePerKmAmount());
                if (StringUtils.isNotEmpty(finance.getSalaryAmount())) {
                    salaryAmount.setText(finance.getSalaryAmount());
                }
                if (StringUtils.isNotEmpty(finance.getNumLeaves())) {
                    numLeaves.setText(finance.getNumLeaves());
                }
            }
        }
    }

    /**
     * Layout click handler shared by all four radio buttons. Only a checked button changes state,
     * so a click that leaves a button unchecked does nothing.
     */
    public void onRadioButtonClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        switch (view.getId()) {
            case R.id.supervisor:
                if (checked) {
                    isSupervisor = true;
                }
                break;
            case R.id.notSupervisor:
                if (checked) {
                    isSupervisor = false;
                }
                break;
            case R.id.monthly:
                if (checked) {
                    salaryMode = "M";
                }
                break;
            case R.id.daily:
                if (checked) {
                    salaryMode = "D";
                }
                break;
        }
    }

    private void setupSupSpinner() {
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        isSpinnerSetup = true;
        spinner = findViewById(R.id.buSpinner);
        buList = DBUtil.getBuList();
        if (buList != null && !buList.isEmpty()) {
            // Sorting before adding names keeps adapter indices equal to buList indices, which
            // onSelectedListener needs.
            Collections.sort(buList);
            for (BusinessUnit bu : buList) {
                adapter.add(bu.getBuName());
            }
            spinner.setAdapter(adapter, false, onSelectedListener);
            String businessUnitId = mEmployee.getBusinessUnitId();
            if (StringUtils.isNotEmpty(businessUnitId)) {
                // The whole "_@@@_" string is the separator, so uids holding '_' stay whole.
                String[] split = StringUtils.splitByWholeSeparator(businessUnitId, "_@@@_");
                boolean[] boolval = new boolean[adapter.getCount()];
                for (String bui : split) {
                    int count = 0;
                    for (BusinessUnit bu : buList) {
                        if (StringUtils.equals(bu.getUid(), bui)) {
                            boolval[count] = true;
                        }
                        count++;
                    }
                }
                spinner.setSelected(boolval);
            }
        } else {
            buList = new ArrayList<>();
            final String businessRef = "BusinessUnits/" + AMApp.getAppUser().getUid();
            DatabaseReference businessUnitsRef = FirebaseDatabase.getInstance().getReference(businessRef);
            businessUnitsRef.addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Both lists are cleared first, so a repeated callback does not add units
                    // twice.
                    buList.clear();
                    adapter.clear();
                    for (DataSnapshot newBUSnapshot : dataSnapshot.getChildren()) {
                        BusinessUnit newBU = newBUSnapshot.getValue(BusinessUnit.class);
                        if (newBU != null) {
                            buList.add(newBU);
                        }
                    }
                    // The cache receives the list in snapshot order; the cached path at the top
                    // sorts it again before use.
                    DBUtil.saveBUList(buList);
                    Collections.sort(buList);
                    for (BusinessUnit bu : buList) {
                        adapter.add(bu.getBuName());
                    }
                    spinner.setAdapter(adapter, false, onSelectedListener);
                    // Reads the employee current when the read finishes, which can be newer than
                    // the one that started the read.
                    String businessUnitId = mEmployee.getBusinessUnitId();
                    if (StringUtils.isNotEmpty(businessUnitId)) {
                        String[] split = StringUtils.splitByWholeSeparator(businessUnitId, "_@@@_");
                        boolean[] boolval = new boolean[adapter.getCount()];
                        for (String bui : split) {
                            int count = 0;
                            for (BusinessUnit bu : buList) {
                                if (StringUtils.equals(bu.getUid(), bui)) {
                                    boolval[count] = true;
                                }
                                count++;
                            }
                        }
                        spinner.setSelected(boolval);
                    }
                }

                // A cancelled read leaves the spinner without entries.
                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    private MultiSpinner.MultiSpinnerListener onSelectedListener = new MultiSpinner.MultiSpinnerListener() {
        @Override
        public void onItemsSelected(boolean[] selected) {
            mBusinessUnitId = null;
            int count = 0;
            for (boolean val : selected) {
                if (val) {
                    if (StringUtils.isEmpty(mBusinessUnitId)) {
                        mBusinessUnitId = buList.get(count).getUid();
                    } else {
                        mBusinessUnitId = mBusinessUnitId + "_@@@_" + buList.get(count).getUid();
                    }
                }
                count++;
            }
            if ((!isSupervisor && StringUtils.contains(mBusinessUnitId, "_@@@_"))) {
                L.T(EditEmployeeInfo.this, "Select only one BU for non supervisor employee");
            }
        }
    };

    /**
     * Started once from onCreate; the listener it registers drives every later refill of the form.
     */
    class TaskGetEmployee extends AsyncTask<Void, Void, Void> {
        public TaskGetEmployee() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Same node that updateEmployee writes to, under the signed-in app user's uid.
            String ref = "AppUser/" + AMApp.getAppUser().getUid() + "/Employees/" + mEmployeeId;
            employeesRef = FirebaseDatabase.getInstance().getReference(ref);
            // This is a persistent listener. It fires for the first read and again on every later
            // change to this employee node, each time repopulating the form and rebuilding the
            // spinner, until onDestroy removes it. doInBackground only registers it and returns at
            // once; the Firebase callbacks run on the main thread, so they may touch views.
            employeeListener = employeesRef.addValueEventListener(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // getValue gives null when the node does not exist, and then the form is left
                    // unfilled.
                    mEmployee = dataSnapshot.getValue(Employee.class);
                    if (mEmployee != null) {
                        // The id is the node key, not a stored child, so it is set on the object
                        // from the intent value.
                        mEmployee.setEmployeeId(mEmployeeId);
                        populateEmployeeInfo();
                        setupSupSpinner();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A failed or denied read is only logged, and the form stays empty.
                    Log.e(TAG, "Error while fetching Data");
                }
            });
            return null;
        }
    }

}
