/*
 * Creates a trip log entry for the current employee in Firebase Realtime Database. The spinner
 * listener sets tripType, submitForm checks the type and purpose, and confirmTrip opens a dialog
 * whose Continue button calls submitNewTrip. submitNewTrip pushes a TripLog under
 * TripLogs/<employerId>/<year-month-day>/<uid> with status "Not Started", shows a toast for the
 * write's result, and closes the activity.
 */
package com.taltetro.am4aib.employee;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.TripLog;
import com.taltetro.am4aib.util.DateUtil;
import com.taltetro.am4aib.util.LoadingProcessDialog;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class NewTripActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Supplies the employer id, uid and name written into each trip.
     */
    AppUser mAppUser;
    DatabaseReference mDatabase;

    static final String TAG = "EmpNewTripLog";

    Toolbar mToolbar;

    /**
     * Null until a non-placeholder spinner entry is chosen; submitForm rejects null or empty.
     */
    String tripType = null;

    EditText purposeEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_trip);
        mAppUser = AMApp.getAppUser();

        purposeEditText = findViewById(R.id.tripPurpose);

        setupSpinner();
        setupToolbar();
        setupListeners();

        GAUtil.trackScreen(this, TAG);

    }

    public void setupToolbar(){
        mToolbar = findViewById(R.id.app_bar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("New Trip");
    }

    /**
     * The toolbar's Up arrow closes the screen, and true is returned only for that item; any other
     * item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void setupListeners(){

    }

    /**
     * Checks run in order (type, then purpose), and only the first failure is shown;
     * StringUtils.isEmpty tests only length, so a purpose made of spaces passes.
     */
    public void submitForm(View view){

            if(StringUtils.isEmpty(tripType)){
                L.t(this,"Select Trip Type");
                return;
            }

            if(StringUtils.isEmpty(purposeEditText.getText().toString())){
                L.t(this,"Enter the purpose of Trip");
                return;
            }
            confirmTrip();

    }

    public void cancel(View view){
        finish();
    }

    public void submitNewTrip(){
        GAUtil.trackEvent(this,"CreateTripLog");
        final LoadingProcessDialog loadingProcessDialog =  new LoadingProcessDialog(NewTripActivity.this);
        loadingProcessDialog.showProgressDialog();
        Calendar calTime = Calendar.getInstance();
        calTime.setTime(new Date());
        // Trips are bucketed by the day they are created.
        String eventYearMonthDay = DateUtil.getYearMonthDay(calTime);
        mDatabase = FirebaseDatabase.getInstance()
                .getReference("TripLogs/" + mAppUser.getEmployerId() + "/" + eventYearMonthDay + "/" + mAppUser.getUid());

        // push() creates a child with a new unique key, which is also stored as the trip id.
        mDatabase = mDatabase.push();
        final TripLog tripLog = new TripLog();
        String purpose = purposeEditText.getText().toString();

        tripLog.setTripId(mDatabase.getKey());
        tripLog.setStatus("Not Started");
        tripLog.setType(tripType);
        // Uses the same calTime as the path, so the day bucket and createdOn always describe the
        // same moment.
        tripLog.setCreatedOn(calTime.getTimeInMillis());
        tripLog.setPurpose(purpose);
        tripLog.setAppUserId(mAppUser.getUid());
        tripLog.setName(mAppUser.getName());
        // The completion callback shows a toast for success or failure and then closes the
        // activity in both cases.
        mDatabase.setValue(tripLog, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if(databaseError!=null){
                    L.T(NewTripActivity.this,"Something went wrong. Please try later");
                }else{
                    L.T(NewTripActivity.this,"Trip Created Successfully");
                }
                finish();
                loadingProcessDialog.dismissLoadingProcessDialog();
            }
        });
    }

    public void setupSpinner(){
        Spinner spinner = findViewById(R.id.tripTypeSpinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.trip_type_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Position 0 is the placeholder entry in trip_type_array; selecting it, including the
        // spinner's initial selection, leaves tripType null.
        if (i != 0) {
            tripType = adapterView.getItemAtPosition(i).toString();
        }else{
            tripType = null;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // Shows a toast; tripType keeps its last value.
        L.T(this,"Nothing Selected");
    }

    /**
     * Unlike the claim dialog, this one has no message text; only Continue writes anything, while
     * Cancel, back or an outside tap just closes the dialog.
     */
    public void confirmTrip(){
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("Confirm New Trip");
        builder1.setCancelable(true);

        builder1.setPositiveButton(
                "Continue",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        submitNewTrip();
                    }
                });

        builder1.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        builder1.show();
    }
}
