/*
 * Lets an employee pick a leave date and a full- or half-day type, then stores a pending leave
 * record in the Firebase Realtime Database. onCreate resets the static date, wires the date row to
 * the nested DatePickerFragment and starts an asynchronous read of the employee's business unit
 * id. The picker writes the chosen date into the static fields and the radio buttons set
 * leaveType. submitForm checks both values before applyLeave builds the Leave. The record is
 * written under the user's uid with a pushed key, and the completion callback copies it under the
 * employer's id with the same key before closing the screen.
 */
package com.taltetro.am4aib;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Leave;
import com.taltetro.am4aib.util.LoadingProcessDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class ApplyLeaveActivity extends AppCompatActivity {
    Toolbar mToolbar;
    /**
     * These fields are static so the static nested DatePickerFragment can set them without holding
     * a reference to the activity. onCreate clears the date, so an earlier leave's pick is not
     * reused.
     */
    public static LinearLayout dateContainer;
    DatabaseReference mDatabase;
    boolean isSupervisor = false;
    /**
     * Starts as "L", the full-day code, so a leave submitted without touching the radio buttons is
     * a full-day leave.
     */
    String leaveType = "L";
    public static TextView leaveDateText;
    public static Date leaveDate;
    static final String TAG = "ApplyLeave";

    private AppUser mAppUser;
    /**
     * Filled by loadBUnit's asynchronous read. It stays null if the user submits before that read
     * returns or if the node is absent, and then the leave is written without a business unit.
     */
    private String mBusinessUnitId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_leave);
        mAppUser = AMApp.getAppUser();
        leaveDate = null;
        setupToolbar();
        setupListeners();
        GAUtil.trackScreen(this, "ApplyLeave");
        loadBUnit();
    }


    public void setupToolbar() {
        mToolbar = findViewById(R.id.app_bar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Apply Leave");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow, enabled in setupToolbar, closes the screen instead of
            // navigating to a parent.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupListeners() {
        View leaveDateContainer = findViewById(R.id.leaveDateContainer);
        leaveDateContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog(v);
            }
        });

        leaveDateText = findViewById(R.id.leaveDate);
    }


    public void showDatePickerDialog(View view) {
        // The clicked row is kept in the static dateContainer field, while the date picker itself
        // writes only leaveDate and leaveDateText.
        dateContainer = (LinearLayout) view;
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Only a check event sets leaveType: "L" for the full-day button and "H" for the half-day one,
     * the same codes markAttendance stores for full and half day leave.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch (view.getId()) {
            case R.id.fullDay:
                if (checked)
                    leaveType = "L";
                break;
            case R.id.halfDay:
                if (checked)
                    leaveType = "H";
                break;
        }
    }

    public void submitForm(View view) {
        // Each guard shows a toast and returns before anything is written.
        if (StringUtils.isEmpty(leaveType)) {
            L.t(this, "Select Leave Type");
            return;
        }
        if (leaveDate == null) {
            L.t(this, "Select Leve Date");
            return;
        }

        applyLeave(view);
    }

    public void cancel(View view) {
        finish();
    }

    public void applyLeave(View view) {
        GAUtil.trackEvent(this, "NewLeave");
        final LoadingProcessDialog loadingProcessDialog = new LoadingProcessDialog(this);
        loadingProcessDialog.showProgressDialog();
        // push() creates a child with a generated key under Leaves/<uid>. That key becomes the
        // leave id, so both stored copies share it.
        mDatabase = FirebaseDatabase.getInstance().getReference("Leaves/" + mAppUser.getUid());
        mDatabase = mDatabase.push();
        final Leave leave = new Leave();

        String commentText = ((EditText) findViewById(R.id.comment)).getText().toString();
        leave.setId(mDatabase.getKey());
        leave.setComment(commentText);
        leave.setEmployeeId(mAppUser.getEmployeeId());
        leave.setEmployeeAppUserId(mAppUser.getUid());
        leave.setStatus("Pending");
        leave.setType(leaveType);
        // leaveDate is non-null here because submitForm checked it. It holds midnight of the
        // picked day in the device time zone, because onDateSet parses a pattern that has no time
        // fields.
        leave.setLeaveDate(leaveDate.getTime());
        leave.setEmployerId(mAppUser.getEmployerId());
        leave.setAppliedDate(new Date().getTime());

        if (StringUtils.isNotEmpty(mBusinessUnitId)) {
            leave.setBusinessUnitId(mBusinessUnitId);
        }
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // The profile name takes precedence. Otherwise the sign-in display name is used in upper
        // case, and if neither is set the leave has no name.
        if (StringUtils.isNotEmpty(mAppUser.getName())) {
            leave.setEmployeeName(mAppUser.getName());
        } else if (StringUtils.isNotEmpty(user.getDisplayName())) {
            leave.setEmployeeName(user.getDisplayName().toUpperCase());
        }


        // The listener runs on failure as well as on success. In both cases it shows a toast,
        // writes the employer copy, closes the activity and hides the progress dialog.
        mDatabase.setValue(leave, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    L.T(ApplyLeaveActivity.this, "Something went wrong. Please try later");
                } else {

                    L.T(ApplyLeaveActivity.this, "Leave Applied Successfully");
                }
                // Also store the leave under the employer's node
                String ref = "Leaves/" + mAppUser.getEmployerId();
                DatabaseReference employerLeaves = FirebaseDatabase.getInstance().getReference(ref);
                HashMap<String, Object> m = new HashMap<>();
                m.put(leave.getId(), leave);

                // updateChildren merges, so only this leave's key is added or replaced under
                // Leaves/<employerId> and the other leaves stored there are kept.
                employerLeaves.updateChildren(m);
                finish();
                loadingProcessDialog.dismissLoadingProcessDialog();
            }
        });
    }

    private void loadBUnit() {
        // Single-value read of the employee record's businessUnitId. onCancelled does nothing, so
        // on error the field simply stays null.
        String path = "AppUser/" + mAppUser.getEmployerId() + "/Employees/" + mAppUser.getEmployeeId() + "/businessUnitId";
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference(path);

        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                mBusinessUnitId = dataSnapshot.getValue(String.class);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }


    /**
     * A static nested class can be recreated by the fragment manager without an activity instance,
     * so it reaches the screen only through the static fields.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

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

        public void onDateSet(DatePicker view, int year, int month, int day) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MMM-yyyy");

                // DatePicker months are zero-based, so month 2 becomes 3 and is padded to "03".
                // The day is not padded; the parser still accepts it because the fields are
                // separated by dashes, so day 5 gives "5-03-" followed by the year.
                ++month;
                String mon = (month < 10) ? "0" + month : "" + month;
                String d = day + "-" + mon + "-" + year;

                leaveDate = sdf.parse(d);
                // The label uses a two-digit day and the abbreviated month name of the default
                // locale.
                leaveDateText.setText("Leave Date : " + sdf2.format(leaveDate));
            } catch (ParseException e) {
                Log.e("Update Finance", "Error in Date Parsing", e);
            }

        }
    }
}
