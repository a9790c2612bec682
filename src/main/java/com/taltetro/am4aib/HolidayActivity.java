/*
 * Manages the signed-in employer's holidays and weekly-off days. A holiday needs a trimmed name
 * and a picked date; it is pushed under the employer's node. It is not added to the list by hand:
 * the live listener from loadHolidays refills mHolidayList and the adapter on every change. The
 * weekly-off checkboxes are read once when the screen opens. Each tap then writes only that day's
 * flag. onDestroy removes the holiday listener; the one-shot settings read needs no removal.
 */
package com.taltetro.am4aib;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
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
import com.taltetro.am4aib.adapter.EmpHolidayAdapter;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Holiday;
import com.taltetro.am4aib.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

/**
 * The employer's holidays: adds holidays to Holidays/uid and sets the weekly-off days in
 * Setting/uid (keys saturdayHoliday .. fridayHoliday), which the employees' holiday list shows.
 */
public class HolidayActivity extends AppCompatActivity {

    private static final String TAG = "HolidayActivity";

    /**
     * Taken once in onCreate; every database path on this screen is built from its uid.
     */
    AppUser mAppUser;
    private EmpHolidayAdapter holidayAdapter;
    /**
     * The one list shared with the adapter; it is cleared and refilled in place on each change.
     */
    ArrayList<Holiday> mHolidayList = new ArrayList<>();
    EditText holidayName;
    TextView holidayDate;
    /**
     * The picked holiday date, null until one is picked.
     */
    Calendar mHolidayCalendar;
    /**
     * Kept so onDestroy can detach the live holiday listener.
     */
    DatabaseReference mHolidayReference;
    ValueEventListener mHolidayListener;

    /**
     * Checkbox ids and the setting key each one stores.
     */
    final int[] weekOffIds = {R.id.checkboxSaturday, R.id.checkboxSunday, R.id.checkboxMonday, R.id.checkboxTuesday,
            R.id.checkboxWednesday, R.id.checkboxThursday, R.id.checkboxFriday};
    /**
     * Must keep the same length and order as weekOffIds, since index i pairs a checkbox with its
     * key; for example, index 1 links the Sunday checkbox to "sundayHoliday".
     */
    final String[] weekOffKeys = {"saturdayHoliday", "sundayHoliday", "mondayHoliday", "tuesdayHoliday",
            "wednesdayHoliday", "thursdayHoliday", "fridayHoliday"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_holiday);
        setupToolbar();
        mAppUser = AMApp.getAppUser();

        RecyclerView recycler = findViewById(R.id.holidayList);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        holidayAdapter = new EmpHolidayAdapter(this);
        recycler.setAdapter(holidayAdapter);
        // The adapter gets the still-empty list now; the listener fills that same list later.
        holidayAdapter.setHolidayList(mHolidayList);

        holidayName = findViewById(R.id.holidayName);
        holidayDate = findViewById(R.id.holidayDate);
        holidayDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
        findViewById(R.id.addHoliday).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addHoliday();
            }
        });
        setupWeekOffs();
        loadHolidays();
        GAUtil.trackScreen(this, TAG);
    }

    public void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Holidays");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showDatePicker() {
        // The picker always opens on today's date, even when a date was picked before.
        Calendar c = Calendar.getInstance();
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                mHolidayCalendar = Calendar.getInstance();
                // clear() zeroes the time fields, so the stored millis are the start of the picked
                // day in local time instead of carrying the current time of day. DatePicker months
                // are 0-based like Calendar's, so they are passed straight through.
                mHolidayCalendar.clear();
                mHolidayCalendar.set(year, month, dayOfMonth);
                holidayDate.setText(DateUtil.getReadableDate(mHolidayCalendar.getTime()));
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE)).show();
    }

    /**
     * Pushes a new holiday; the key is kept in the record as its id.
     */
    private void addHoliday() {
        // The name is trimmed first, so a name of only spaces is rejected as empty.
        String name = holidayName.getText().toString().trim();
        if (StringUtils.isEmpty(name)) {
            L.T(this, "Enter Holiday Name");
            return;
        }
        if (mHolidayCalendar == null) {
            L.T(this, "Select Holiday Date");
            return;
        }
        // push() makes the key on the device before any write; these keys sort by creation time,
        // which is the order the list later shows.
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference("Holidays/" + mAppUser.getUid()).push();
        Holiday holiday = new Holiday();
        holiday.setId(ref.getKey());
        holiday.setName(name);
        holiday.setDate(mHolidayCalendar.getTimeInMillis());
        ref.setValue(holiday, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                // On failure the inputs are kept for a retry. On success the form is reset and the
                // date nulled, so the next holiday needs a newly picked date.
                if (databaseError != null) {
                    L.T(HolidayActivity.this, "Something went wrong. Please try later");
                } else {
                    L.T(HolidayActivity.this, "Holiday Added");
                    holidayName.setText("");
                    holidayDate.setText("Select Date");
                    mHolidayCalendar = null;
                }
            }
        });
    }

    /**
     * Live list of the employer's holidays, in key (creation) order.
     */
    private void loadHolidays() {
        mHolidayReference = FirebaseDatabase.getInstance().getReference("Holidays/" + mAppUser.getUid());
        mHolidayListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A value listener always delivers the whole node, so the list is cleared first to
                // avoid duplicates.
                mHolidayList.clear();
                for (DataSnapshot objSnapshot : dataSnapshot.getChildren()) {
                    Holiday holiday = objSnapshot.getValue(Holiday.class);
                    if (holiday != null) {
                        mHolidayList.add(holiday);
                    }
                }
                // The empty marker is shown only while the employer has no holidays.
                findViewById(R.id.noRecordFound).setVisibility(mHolidayList.isEmpty() ? View.VISIBLE : View.GONE);
                holidayAdapter.setHolidayList(mHolidayList);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "Error while fetching Data");
            }
        };
        mHolidayReference.addValueEventListener(mHolidayListener);
    }

    /**
     * Shows the stored weekly-off days, and stores each day again when its checkbox is tapped.
     */
    private void setupWeekOffs() {
        for (int i = 0; i < weekOffIds.length; i++) {
            final String key = weekOffKeys[i];
            final CheckBox checkBox = findViewById(weekOffIds[i]);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Writes only this day's key, using the checkbox state after the tap, so the
                    // other days' flags are untouched.
                    FirebaseDatabase.getInstance().getReference("Setting/" + mAppUser.getUid() + "/" + key)
                            .setValue(checkBox.isChecked());
                }
            });
        }
        // A single read: changes made elsewhere after the screen opens are not shown. setChecked
        // does not fire the click listeners, so restoring the boxes writes nothing back.
        FirebaseDatabase.getInstance().getReference("Setting/" + mAppUser.getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Keys other than the seven day flags are ignored; a missing day is
                        // unchecked.
                        for (int i = 0; i < weekOffKeys.length; i++) {
                            // getValue returns null for a missing key, and null is shown as
                            // unchecked.
                            Boolean value = dataSnapshot.child(weekOffKeys[i]).getValue(Boolean.class);
                            ((CheckBox) findViewById(weekOffIds[i])).setChecked(value != null && value);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e(TAG, "Error while fetching Data");
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Detaching here stops callbacks from reaching views of a destroyed activity.
        if (mHolidayReference != null && mHolidayListener != null) {
            mHolidayReference.removeEventListener(mHolidayListener);
        }
        super.onDestroy();
    }
}
