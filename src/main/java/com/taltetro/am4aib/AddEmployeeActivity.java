/*
 * Collects a new employee's details from a form and writes them as a new child under the signed-in
 * user's Employees node. It then links the record to a generated access code under EmployeeAccess
 * and opens UpdateFinancials for the new id. Business units come from the DBUtil cache or, when
 * that is empty, from a single read of BusinessUnits/<uid>. The multi-select listener turns the
 * chosen positions into mBusinessUnitId, which submitForm checks against the isSupervisor flag set
 * by the radio buttons. A background task keeps accessCodes in step with the Employees node until
 * onDestroy removes its listener.
 */
package com.taltetro.am4aib;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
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
import com.taltetro.am4aib.util.DataValidation;
import com.taltetro.am4aib.util.EmailUtil;
import com.taltetro.am4aib.util.LoadingProcessDialog;
import com.taltetro.am4aib.util.UtilActions;
import com.thomashaertel.widget.MultiSpinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AddEmployeeActivity extends AppCompatActivity {

    private TextInputLayout nameLayout;
    static final String TAG = "AddEmployee";
    private EditText name;
    private EditText desc;
    private EditText phoneNumber;
    private EditText employeeCode;
    private EditText emailId;
    private EditText panNumber;
    private EditText aadharNumber;
    /**
     * Set only by onRadioButtonClicked. It is read both when units are selected and again at
     * submit, because the radio choice can change after the selection.
     */
    boolean isSupervisor = false;

    DatabaseReference mDatabase;
    Toolbar mToolbar;
    private MultiSpinner spinner;
    boolean isSpinnerSetup;
    String mBusinessUnitId;
    /**
     * Kept in the same order as the spinner adapter, so a selected position i maps to
     * buList.get(i).
     */
    List<BusinessUnit> buList;

    /**
     * Access code of every employee under the user's Employees node, rebuilt as a whole on each
     * change.
     */
    ArrayList<String> accessCodes = new ArrayList<>();
    private DatabaseReference accessCodesRef;
    private ValueEventListener accessCodesListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_employee);

        setupToolbar();
        nameLayout = findViewById(R.id.inputLayoutName);
        name = findViewById(R.id.name);
        phoneNumber = findViewById(R.id.phoneNumber);
        desc = findViewById(R.id.desc);
        employeeCode = findViewById(R.id.employeeCode);
        emailId = findViewById(R.id.emailId);
        panNumber = findViewById(R.id.panNumber);
        aadharNumber = findViewById(R.id.aadharNumber);

        GAUtil.trackScreen(this, "AddEmployee");

        // Started before the spinner setup; both read AMApp.getAppUser(), and the remote path in
        // setupSupSpinner assumes it is non-null.
        new TaskLoadAccessCodes().execute();
        setupSupSpinner();
    }
    /**
     * doInBackground only registers a listener. The callbacks arrive later and refill accessCodes
     * on every change to the user's Employees node, not just once, until onDestroy.
     */
    public class TaskLoadAccessCodes extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Without a signed-in user no listener is registered, which leaves accessCodesRef null
            // for the check in onDestroy.
            if (AMApp.getAppUser() == null) {
                return null;
            }
            String path = "AppUser/" + AMApp.getAppUser().getUid() + "/Employees";
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            accessCodesRef = database.getReference(path);
            accessCodesListener = accessCodesRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Cleared first so each snapshot replaces the list rather than extending it.
                    accessCodes.clear();
                    for (DataSnapshot emp : dataSnapshot.getChildren() ) {
                        Employee emp1 = emp.getValue(Employee.class);
                        accessCodes.add(emp1.getAccessCode());
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "Error while fetching Data");
                }
            });
            return null;
        }
    }

    public void setupToolbar() {
        mToolbar = findViewById(R.id.app_bar);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Add Employee");
    }

    @Override
    protected void onDestroy() {
        // Both fields stay null if the task returned early, so a listener is removed only when one
        // was registered.
        if (accessCodesRef != null && accessCodesListener != null) {
            accessCodesRef.removeEventListener(accessCodesListener);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    public void submitForm(View view) {
        if (!validateName()) {
            requestFocus(name);
            return;
        }
        // Repeats the listener's check because the listener only warns, while this one blocks the
        // form. For example, "u1_@@@_u2" with non-supervisor chosen stops submission.
        if (!isSupervisor && StringUtils.contains(mBusinessUnitId, "_@@@_")) {
            L.T(this, "Select only one BU for non supervisor employee");
            return;
        }
        completeRegistration(view);
    }

    private boolean validateName() {
        return DataValidation.validateName(nameLayout, name, this);
    }

    /**
     * Switches the window to resize for the keyboard only when the field actually took focus.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Saves the new employee to the server and links it with a fresh access code.
     *
     * @param view view
     */
    public void completeRegistration(final View view) {
        final LoadingProcessDialog loadingProcessDialog = new LoadingProcessDialog(this);
        loadingProcessDialog.showProgressDialog();
        AppUser appUser = AMApp.getAppUser();

        final Employee employee = new Employee();
        employee.setName(name.getText().toString());
        employee.setPhoneNumber(phoneNumber.getText().toString());
        employee.setWorkDesc(desc.getText().toString());
        Date now = new Date();
        employee.setCreateDate(now.getTime());
        employee.setStatus("Active");
        // Optional fields are set only when non-empty, so blank inputs leave the Employee's own
        // defaults in place.
        if (StringUtils.isNotEmpty(panNumber.getText().toString())) {
            employee.setPanNumber(panNumber.getText().toString());
        }
        if (StringUtils.isNotEmpty(aadharNumber.getText().toString())) {
            employee.setAadharNumber(aadharNumber.getText().toString());
        }
        if (StringUtils.isNotEmpty(emailId.getText().toString())) {
            employee.setEmailId(emailId.getText().toString());
        }

        // Seven characters of a random string followed by the number drawn for the bounds 100 and
        // 999; for example, "abcdefg" + 412 gives "abcdefg412". generateRandomString must return
        // at least seven characters or substring throws.
        employee.setAccessCode(UtilActions.generateRandomString().substring(0, 7) + UtilActions.getRandomMinMax(100, 999));

        if (StringUtils.isNotEmpty(employeeCode.getText().toString())) {
            employee.setEmployeeCode(employeeCode.getText().toString());
        }

        // An empty or null selection leaves the business unit unset.
        if (StringUtils.isNotEmpty(mBusinessUnitId)) {
            employee.setBusinessUnitId(mBusinessUnitId);
        }
        employee.setSupervisor(isSupervisor);

        mDatabase = FirebaseDatabase.getInstance().getReference("AppUser/" + appUser.getUid() + "/Employees");
        // push() gives a new child with a generated key. mDatabase now points at it, and its key
        // becomes the employee id after the write.
        mDatabase = mDatabase.push();
        mDatabase.setValue(employee, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                // On failure the dialog is dismissed and the activity stays open, so the form can
                // be submitted again.
                if (databaseError != null) {
                    L.m("Data could not be saved. " + databaseError.getMessage());
                    L.T(AddEmployeeActivity.this, "Something went wrong. Please try later");
                    loadingProcessDialog.dismissLoadingProcessDialog();
                } else {
                    L.T(AddEmployeeActivity.this, "Employee Added Successfully");
                    L.m("Employee Added Successfully");
                    finish();
                    loadingProcessDialog.dismissLoadingProcessDialog();
                    // The id is known only after the write, so linking and the UpdateFinancials
                    // launch both come here and use the pushed key.
                    employee.setEmployeeId(mDatabase.getKey());
                    linkEmployee(employee);

                    Intent intent = new Intent(AddEmployeeActivity.this, UpdateFinancials.class);
                    intent.putExtra("employeeId", employee.getEmployeeId());
                    intent.putExtra("name", employee.getName());
                    startActivity(intent);
                }
            }
        });
    }

    public void cancelRegistration(View view) {
        finish();
    }

    public void getHelp(View view) {
        UtilActions.sendWhatsApp(this);
    }

    public void onRadioButtonClicked(View view) {
        // Each radio button reports its own click; only the one that ends up checked changes the
        // flag.
        boolean checked = ((RadioButton) view).isChecked();
        switch(view.getId()) {
            case R.id.supervisor:
                if (checked)
                    isSupervisor = true;
                break;
            case R.id.notSupervisor:
                if (checked)
                    isSupervisor = false;
                break;
        }
    }

    /**
     * Writes the record EmployeeAccess/<accessCode> naming this employee and employer. Once that
     * write completes, it stores the same code with linked=true and linkingStatus "Invited" on the
     * employee node. When the employee has an email address, an invitation email is then sent. The
     * nested callbacks keep this order, so the employee node is updated only after the access
     * record write finishes.
     */
    public void linkEmployee(final Employee employee) {
        final AppUser appUser = AMApp.getAppUser();
        if(appUser == null) return;

        String employerId = appUser.getUid();
        // For an Admin user, the access record stores getEmployerId() in place of the user's own
        // uid.
        if(StringUtils.equals(appUser.getUserType(), "Admin")) {
            employerId = appUser.getEmployerId();
        }

        final String employeeId = employee.getEmployeeId();

        // Employees coming from completeRegistration already carry a code; this only fills one in
        // when it is empty.
        if(StringUtils.isEmpty(employee.getAccessCode())) {
            employee.setAccessCode(UtilActions.generateRandomString().substring(0, 7) + UtilActions.getRandomMinMax(100, 999));
        }

        DatabaseReference employeeAccess = FirebaseDatabase.getInstance().getReference("EmployeeAccess/" + employee.getAccessCode());
        Map<String, Object> taskMap = new HashMap<>();
        taskMap.put("employeeId", employeeId);
        taskMap.put("employerId", employerId);
        taskMap.put("appUserId", "");
        taskMap.put("linkingStatus", "Invited");
        employeeAccess.updateChildren(taskMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                DatabaseReference employeeRef = FirebaseDatabase.getInstance().getReference("AppUser/" + AMApp.getAppUser().getUid() + "/Employees/" + employee.getEmployeeId());
                HashMap<String, Object> empMap = new HashMap<>();
                empMap.put("accessCode", employee.getAccessCode());
                empMap.put("linked", true);
                empMap.put("linkingStatus", "Invited");
                employeeRef.updateChildren(empMap, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        if (StringUtils.isNotEmpty(employee.getEmailId()) && StringUtils.isNotEmpty(employee.getEmailId())) {
                            EmailUtil.sendEmployeeInvitationEmail(employee);
                        }
                    }
                });
            }
        });
    }

    private void setupSupSpinner() {
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item);
        isSpinnerSetup = true;
        spinner = findViewById(R.id.buSpinner);

        // The cached list is used first; only a null or empty cache triggers the one-shot read
        // below.
        buList  = DBUtil.getBuList();
        if(buList != null && !buList.isEmpty()) {
            // Sorted before the adapter is filled, so spinner position and buList index agree.
            Collections.sort(buList);
            for (BusinessUnit bu : buList) {
                adapter.add(bu.getBuName());
            }
            spinner.setAdapter(adapter, false, onSelectedListener);
        }
        else {
            buList = new ArrayList<>();
            String path = "BusinessUnits/" + AMApp.getAppUser().getUid();
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            DatabaseReference databaseReference = database.getReference(path);
            // Single-value read, so later changes under BusinessUnits are not picked up by this
            // screen.
            databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // buList and the adapter are cleared together so their positions stay aligned.
                    buList.clear();
                    adapter.clear();
                    for (DataSnapshot dataValues : dataSnapshot.getChildren()) {
                        BusinessUnit bu = dataValues.getValue(BusinessUnit.class);
                        // Null entries are skipped, so they take no spinner position.
                        if (bu != null) {
                            buList.add(bu);
                        }
                    }
                    // The fetched list is cached through DBUtil, so the next setup can take the
                    // first branch.
                    DBUtil.saveBUList(buList);
                    Collections.sort(buList);
                    for (BusinessUnit bu : buList) {
                        adapter.add(bu.getBuName());
                    }

                    spinner.setAdapter(adapter, false, onSelectedListener);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
    }

    private MultiSpinner.MultiSpinnerListener onSelectedListener = new MultiSpinner.MultiSpinnerListener() {

        // selected[i] corresponds to buList.get(i) and to adapter position i.
        public void onItemsSelected(boolean[] selected) {

            // Join the ids of all selected business units with "_@@@_"
            mBusinessUnitId = null;
            int index = 0;
            for(boolean bool : selected) {
                if(bool) {
                    // The first selected id starts the string and later ones are appended with the
                    // separator. For example, selected [true,false,true] over ids a, b, c gives
                    // "a_@@@_c".
                    if(StringUtils.isEmpty(mBusinessUnitId)) {
                        mBusinessUnitId = buList.get(index).getUid();
                    }
                    else {
                        mBusinessUnitId = mBusinessUnitId + "_@@@_" + buList.get(index).getUid();
                    }
                }
                index++;
            }

            // Warns only; submitForm is what blocks a non-supervisor with several units.
            if(!isSupervisor && StringUtils.contains(mBusinessUnitId, "_@@@_")) {
                L.T(AddEmployeeActivity.this, "Select only one BU for non supervisor employee");
            }
        }
    };
}
