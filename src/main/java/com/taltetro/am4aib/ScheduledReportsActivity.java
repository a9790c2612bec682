/*
 * Lets the user create emailed report schedules and see the ones already stored under
 * ReportSchedules/<uid> in Firebase. onCreate reads the schedule limit from the user's
 * subscription, sets up the list and the form, and starts TaskLoadSchedule. That task attaches a
 * lasting listener which rebuilds mReportScheduleList and the header count on every change. The
 * form's spinners store the chosen type, time and day in fields. submitForm checks them against
 * what the type needs and against the limit, and scheduleReport pushes a new record and, on
 * success, restarts this activity. Two tab buttons toggle between the form and the list.
 */
package com.taltetro.am4aib;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.taltetro.am4aib.adapter.ScheduledReportAdapter;
import com.taltetro.am4aib.db.DBUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.ReportSchedule;
import com.taltetro.am4aib.pojo.UserSubscription;
import com.taltetro.am4aib.util.DataValidation;
import com.taltetro.am4aib.util.LoadingProcessDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ScheduledReportsActivity extends AppCompatActivity {

    private static final String TAG = "ScheduledReports";

    /**
     * Static, but replaced with a new adapter on each onCreate; it wraps the same list object that
     * the listener refills.
     */
    private static ScheduledReportAdapter mAdapter;

    /**
     * One list object for the activity's whole life: the listener clears and refills it in place,
     * and submitForm compares its size with mReportLimit.
     */
    List<ReportSchedule> mReportScheduleList = new ArrayList<>();
    /**
     * Count of schedules whose status is exactly Active, recounted on every data change and shown
     * in the header.
     */
    int activeSchedules;
    Toolbar mToolbar;
    MaterialSpinner reportTypeSpinner;
    MaterialSpinner deliveryTimeSpinner;
    MaterialSpinner deliveryDaySpinner;
    TextView deliveryDayMonth;
    LinearLayout deliveryTimeContainer;
    LinearLayout deliveryDayContainer;
    TextView recipient;
    LinearLayout newReportButton;
    LinearLayout viewListButton;
    LinearLayout newScheduleForm;
    View scheduleListContainer;
    TextView scheduleCount;
    private AppUser mAppUser;
    /**
     * reportType, deliveryTime and deliveryDay hold the spinner selections. They stay null until
     * chosen, and picking a new report type clears the other two.
     */
    private String reportType;
    private String deliveryTime;
    private String deliveryDay;

    /* Max Schedule limit for user */
    private int mReportLimit;

    private RecyclerView mRecycler;

    UserSubscription mSubscription;
    DatabaseReference myRef;
    /**
     * Kept alongside myRef so onDestroy can detach exactly this listener.
     */
    ValueEventListener mScheduleListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheduled_reports);
        setupToolbar();
        mSubscription = DBUtil.getUserSubscription();
        /* Get max schedule limit for user from user subscription details */
        if (mSubscription != null) {
            // A limit of 0 falls back to 5, so a subscription with reportLimit 0 allows 5
            // schedules and one with 12 allows 12.
            mReportLimit = (mSubscription.getReportLimit() == 0) ? 5 : mSubscription.getReportLimit();
        }

        scheduleCount = findViewById(R.id.scheduleCount);
        mAppUser = AMApp.getAppUser();

        newReportButton = findViewById(R.id.addNewSchedule);
        viewListButton = findViewById(R.id.scheduledReports);
        // These values match what the list tab's click sets (form hidden, list shown); the add
        // tab's click reverses them.
        newReportButton.setAlpha(1.0f);
        viewListButton.setAlpha(0.7f);

        mRecycler = findViewById(R.id.listScheduledReports);
        mRecycler.setLayoutManager(new LinearLayoutManager(this));

        mAdapter = new ScheduledReportAdapter(this);
        mRecycler.setAdapter(mAdapter);
        mAdapter.setScheduleList(mReportScheduleList);
        setupSpinners();
        // Loading starts only after the adapter and scheduleCount are set up, because the listener
        // writes to both.
        new TaskLoadSchedule().execute();
    }

    @Override
    protected void onDestroy() {
        // The listener is added by the background task, so it may not be there yet.
        if (myRef != null && mScheduleListener != null) {
            myRef.removeEventListener(mScheduleListener);
        }
        super.onDestroy();
    }

    public void setupToolbar() {
        mToolbar = findViewById(R.id.app_bar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Scheduled Reports");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    public void setupSpinners() {

        reportTypeSpinner = findViewById(R.id.reportTypeSpinner);
        deliveryTimeSpinner = findViewById(R.id.deliveryTimeSpinner);

        deliveryDaySpinner = findViewById(R.id.deliveryDaySpinner);
        deliveryDayMonth = findViewById(R.id.deliveryDayMonth);

        deliveryTimeContainer = findViewById(R.id.deliveryTimeContainer);
        deliveryDayContainer = findViewById(R.id.deliveryDayContainer);

        recipient = findViewById(R.id.recipient);

        newScheduleForm = findViewById(R.id.newScheduleForm);
        scheduleListContainer = findViewById(R.id.listFrame);

        reportTypeSpinner.setItems(Arrays.asList(getResources().getStringArray(R.array.reportTypes)));

        reportTypeSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, String item) {

                // Position 0 is ignored, so selecting the first entry leaves the previous report
                // type and its visible fields as they were.
                if (position == 0) {
                    return;
                }
                reportType = item;
                // Switching type resets time and day, so a value chosen for another type cannot
                // slip into the new schedule.
                deliveryTime = null;
                deliveryDay = null;
                deliveryTimeSpinner.setSelectedIndex(0);
                deliveryDaySpinner.setSelectedIndex(0);

                // Daily-style reports need only a time. These six names must match the entries in
                // R.array.reportTypes and the same lists in submitForm and scheduleReport, or a
                // type would show the wrong fields or skip validation.
                if (StringUtils.equalsAny(reportType, "Daily Attendance Report", "Employee Activity Report"
                        , "Early Punch In Report", "Late Punch In Report", "Early Punch Out Report", "Late Punch Out Report")) {
                    deliveryTimeContainer.setVisibility(View.VISIBLE);
                    deliveryDayContainer.setVisibility(View.GONE);
                    deliveryDayMonth.setVisibility(View.GONE);

                } else if (StringUtils.equals(reportType, "Weekly Attendance Report")) {
                    deliveryTimeContainer.setVisibility(View.VISIBLE);
                    deliveryDayContainer.setVisibility(View.VISIBLE);
                    // The monthly choice hides the day spinner, so show it again here
                    deliveryDaySpinner.setVisibility(View.VISIBLE);
                    deliveryDayMonth.setVisibility(View.GONE);

                } else if (StringUtils.equals(reportType, "Monthly Attendance Report")) {
                    deliveryTimeContainer.setVisibility(View.VISIBLE);
                    deliveryDayContainer.setVisibility(View.VISIBLE);
                    deliveryDaySpinner.setVisibility(View.GONE);
                    deliveryDayMonth.setVisibility(View.VISIBLE);
                    // Monthly reports have no day to pick, so deliveryDay gets a fixed value;
                    // scheduleReport writes its own fixed day text for this type instead.
                    deliveryDay = "LastDay";
                } else if (StringUtils.equals(reportType, "Employee Activity Report")) {
                    deliveryTimeContainer.setVisibility(View.VISIBLE);
                    deliveryDayContainer.setVisibility(View.GONE);
                    deliveryDayMonth.setVisibility(View.GONE);
                }


            }

        });

        deliveryTimeSpinner.setItems(Arrays.asList(getResources().getStringArray(R.array.reportDeliveryTime)));
        deliveryTimeSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, String item) {
                // As with the type spinner, position 0 leaves the previous time in place.
                if (position == 0) {
                    return;
                }
                deliveryTime = item;

            }

        });

        deliveryDaySpinner.setItems(Arrays.asList(getResources().getStringArray(R.array.weekdays)));
        deliveryDaySpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, String item) {
                if (position == 0) {
                    return;
                }
                // Only the weekly path reads this day: submitForm requires it and scheduleReport
                // stores it.
                deliveryDay = item;


            }

        });


        findViewById(R.id.submitButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitForm(view);

            }
        });

        findViewById(R.id.addNewSchedule).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tab whose content is showing is dimmed and the other one is set to full
                // alpha.
                newReportButton.setAlpha(0.7f);
                viewListButton.setAlpha(1.0f);
                newScheduleForm.setVisibility(View.VISIBLE);
                scheduleListContainer.setVisibility(View.GONE);

            }
        });

        findViewById(R.id.scheduledReports).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newReportButton.setAlpha(1.0f);
                viewListButton.setAlpha(0.7f);
                newScheduleForm.setVisibility(View.GONE);
                scheduleListContainer.setVisibility(View.VISIBLE);

            }
        });
    }

    public void submitForm(View view) {
        // Checks run in this order and stop at the first failure with a toast. The limit counts
        // every schedule not marked Removed, while the header counts only Active ones. With a
        // limit of 5 and 3 Active schedules plus 2 with another status, the header reads 3/5 and a
        // new schedule is still refused.
        if (mReportScheduleList.size() == mReportLimit) {
            L.T(this, "Max limit exceeded. Contact Support to increase Scheduled Report Limit ");
            return;
        }
        // The recipient text must be non-empty and pass DataValidation.isValidEmail before the
        // report type is even checked.
        if (StringUtils.isEmpty(recipient.getText().toString()) || !DataValidation.isValidEmail(recipient.getText().toString())) {
            L.T(this, "Enter Valid Email");
            return;
        }
        if (StringUtils.isEmpty(reportType)) {
            L.T(this, "Select Report Type");
            return;
        }
        if (StringUtils.equalsAny(reportType, "Daily Attendance Report", "Employee Activity Report"
                , "Early Punch In Report", "Late Punch In Report", "Early Punch Out Report", "Late Punch Out Report")) {
            if (StringUtils.isEmpty(deliveryTime)) {
                L.T(this, "Select Report Delivery time");
                return;
            }
        }

        // Weekly needs both a time and a weekday; monthly, below, needs only a time because its
        // day is fixed.
        if (StringUtils.equals(reportType, "Weekly Attendance Report")) {
            if (StringUtils.isEmpty(deliveryTime)) {
                L.T(this, "Select Report Delivery time");
                return;
            }

            if (StringUtils.isEmpty(deliveryDay)) {
                L.T(this, "Select Report Delivery day");
                return;
            }
        }

        if (StringUtils.equals(reportType, "Monthly Attendance Report")) {
            if (StringUtils.isEmpty(deliveryTime)) {
                L.T(this, "Select Report Delivery time");
                return;
            }
        }
        scheduleReport();


    }


    public void scheduleReport() {

        // The dialog stays up until the write's completion callback, which dismisses it on both
        // success and failure.
        final LoadingProcessDialog loadingProcessDialog = new LoadingProcessDialog(this);
        loadingProcessDialog.showProgressDialog();

        // The uid comes from a fresh AMApp.getAppUser call, while the time zone and the database
        // path use mAppUser, the object read in onCreate.
        AppUser appUser = AMApp.getAppUser();
        final ReportSchedule reportSchedule = new ReportSchedule();
        reportSchedule.setUserId(appUser.getUid());
        reportSchedule.setReportType(reportType);
        reportSchedule.setDeliveryTime(deliveryTime);
        // The stored day text depends on the type: Every Day for the daily-style list, Last Day of
        // Month for monthly, and the chosen weekday for weekly.
        if (StringUtils.equalsAny(reportType, "Daily Attendance Report", "Employee Activity Report"
                , "Early Punch In Report", "Late Punch In Report", "Early Punch Out Report", "Late Punch Out Report")) {
            reportSchedule.setDeliveryDay("Every Day");
        } else if (reportType.equals("Monthly Attendance Report")) {
            reportSchedule.setDeliveryDay("Last Day of Month");
        } else if (reportType.equals("Weekly Attendance Report")) {
            reportSchedule.setDeliveryDay(deliveryDay);
        }
        reportSchedule.setBody(reportType);
        reportSchedule.setTitle(reportType);
        reportSchedule.setRecipients(recipient.getText().toString());
        // Creation time in milliseconds since the epoch.
        reportSchedule.setCreateDate(new Date().getTime());
        reportSchedule.setStatus("Active");
        reportSchedule.setTimeZoneId(mAppUser.getTimeZoneId());

        // push creates a new unique child key on the client. It is copied into scheduleId before
        // writing, so the stored record carries its own key.
        DatabaseReference myRef = FirebaseDatabase.getInstance().getReference("ReportSchedules/" + mAppUser.getUid()).push();
        reportSchedule.setScheduleId(myRef.getKey());

        myRef.setValue(reportSchedule, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError firebaseError, DatabaseReference firebase) {
                if (firebaseError != null) {
                    L.m("Data could not be saved. " + firebaseError.getMessage());
                    L.T(ScheduledReportsActivity.this, "Something went wrong. Please try later");
                } else {
                    L.T(ScheduledReportsActivity.this, "Schedule Saved Successfully");
                    L.m("Schedule Saved Successfully");
                    // On success the activity restarts itself and finishes, so the screen comes
                    // back with no selections held in the fields.
                    Intent intent = new Intent(ScheduledReportsActivity.this, ScheduledReportsActivity.class);
                    startActivity(intent);
                    finish();
                }
                loadingProcessDialog.dismissLoadingProcessDialog();

            }
        });
    }

    /**
     * The task only attaches the listener in the background. Firebase delivers onDataChange on the
     * main thread, which is why the listener can touch views directly.
     */
    public class TaskLoadSchedule extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void[] params) {


            String refString = "ReportSchedules/" + mAppUser.getUid();

            myRef = FirebaseDatabase.getInstance().getReference(refString);
            // This listener stays registered until onDestroy and fires again on every change under
            // the user's schedules, not just once.
            myRef.addValueEventListener(mScheduleListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // The list is rebuilt from scratch each time because the snapshot holds every
                    // schedule under the user's path.
                    mReportScheduleList.clear();
                    activeSchedules = 0;
                    for (DataSnapshot scheduleSnapshot : dataSnapshot.getChildren()) {
                        ReportSchedule temp = scheduleSnapshot.getValue(ReportSchedule.class);
                        // Records with status Removed stay in the database but are left out of
                        // both the list and the limit check; only Active ones raise
                        // activeSchedules.
                        if (!StringUtils.equals(temp.getStatus(), "Removed")) {
                            mReportScheduleList.add(temp);
                            if (StringUtils.equals(temp.getStatus(), "Active")) {
                                activeSchedules++;
                            }

                        }

                    }
                    if (mReportScheduleList.isEmpty()) {
                        findViewById(R.id.noRecordFound).setVisibility(View.VISIBLE);
                    } else {
                        // The order comes from ReportSchedule's own compareTo.
                        Collections.sort(mReportScheduleList);
                        findViewById(R.id.noRecordFound).setVisibility(View.GONE);
                    }
                    // For example, 3 active schedules with a limit of 5 show Scheduled
                    // Reports(3/5).
                    scheduleCount.setText("Scheduled Reports(" + activeSchedules + "/" + mReportLimit + ")");
                    // Passing the same list again and notifying makes the adapter redraw every
                    // row.
                    mAdapter.setScheduleList(mReportScheduleList);
                    mAdapter.notifyDataSetChanged();

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // On a failed read the list and header keep their last values.
                    Log.e(TAG, "Error while fetching Data");
                }
            });
            return null;
        }

    }


}
