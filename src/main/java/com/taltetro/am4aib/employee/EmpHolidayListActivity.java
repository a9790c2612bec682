/*
 * Shows the employer's holiday list and its weekly days off. onCreate attaches an adapter to
 * mHolidayList and then starts two tasks, each registering a one-time database read keyed by the
 * employer id. One read replaces the holiday list; the other reads the week-off flags into
 * weekOffSettings and ticks the matching checkboxes. Both tasks stop early when there is no app
 * user, which leaves an empty list and unchecked boxes.
 */
package com.taltetro.am4aib.employee;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.adapter.EmpHolidayAdapter;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Holiday;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

public class EmpHolidayListActivity extends AppCompatActivity {

  private static final String TAG = "EmpHolidayActivity";

  Toolbar mToolbar;
  private RecyclerView mRecycler;
  private EmpHolidayAdapter holidayAdapter;
  TextView holidayYear;
  CheckBox sundayCheckBox, saturdayCheckBox, mondayCheckBox, tuesdayCheckBox, wednesdayCheckBox, thursdayCheckBox, fridayCheckBox;
  /**
   * Index order starts at Saturday: 0 is Saturday, 1 Sunday, 2 Monday, and so on through 6 Friday.
   * Days not found in the settings node keep the default false.
   */
  boolean[] weekOffSettings = new boolean[7];
  ArrayList<Holiday> mHolidayList = new ArrayList<>();
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_emp_holiday_list);
    setupToolbar();
    mRecycler = findViewById(R.id.holidayList);
    mRecycler.setLayoutManager(new LinearLayoutManager(this));
    holidayAdapter = new EmpHolidayAdapter(this);
    mRecycler.setAdapter(holidayAdapter);
    // The adapter is handed mHolidayList now, while it is still empty, and handed it again after
    // each load.
    holidayAdapter.setHolidayList(mHolidayList);
    holidayYear = findViewById(R.id.holidayYear);
    saturdayCheckBox = findViewById(R.id.checkboxSaturday);
    sundayCheckBox = findViewById(R.id.checkboxSunday);
    mondayCheckBox = findViewById(R.id.checkboxMonday);
    tuesdayCheckBox = findViewById(R.id.checkboxTuesday);
    wednesdayCheckBox = findViewById(R.id.checkboxWednesday);
    thursdayCheckBox = findViewById(R.id.checkboxThursday);
    fridayCheckBox = findViewById(R.id.checkboxFriday);

    Calendar calendar = Calendar.getInstance();
    // The heading shows the device's current calendar year, not a year taken from the loaded
    // holidays.
    holidayYear.setText("Holiday List : " + calendar.get(Calendar.YEAR));
    GAUtil.trackScreen(this, "EmpHolidayActivity");
    // The two tasks fill separate state, so the order in which their reads complete does not
    // matter.
    new TaskLoadHolidays().execute();
    new TaskLoadSettings().execute();
  }

  public void setupToolbar() {
    mToolbar = findViewById(R.id.app_bar);
    setSupportActionBar(mToolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setTitle("Holiday List");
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

  public class TaskLoadSettings extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... nothing) {
      final AppUser appUser = AMApp.getAppUser();
      if(appUser == null){
        return null;
      }
      // Reads the whole Setting/<employerId> node and picks out the day flags by child key; any
      // other children are ignored.
      String path = "Setting/" + appUser.getEmployerId();
      FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
          // Each flag is matched by its exact key, so a key with different spelling or case leaves
          // that day false.
          for(DataSnapshot objSnapshot : dataSnapshot.getChildren()){
            if(StringUtils.equals(objSnapshot.getKey(), "saturdayHoliday")){
              weekOffSettings[0] = objSnapshot.getValue(Boolean.class);
            }
            if(StringUtils.equals(objSnapshot.getKey(), "sundayHoliday")){
              weekOffSettings[1] = objSnapshot.getValue(Boolean.class);
            }
            if(StringUtils.equals(objSnapshot.getKey(), "mondayHoliday")){
              weekOffSettings[2] = objSnapshot.getValue(Boolean.class);
            }
            if(StringUtils.equals(objSnapshot.getKey(), "tuesdayHoliday")){
              weekOffSettings[3] = objSnapshot.getValue(Boolean.class);
            }
            if(StringUtils.equals(objSnapshot.getKey(), "wednesdayHoliday")){
              weekOffSettings[4] = objSnapshot.getValue(Boolean.class);
            }
            if(StringUtils.equals(objSnapshot.getKey(), "thursdayHoliday")){
              weekOffSettings[5] = objSnapshot.getValue(Boolean.class);
            }
            if(StringUtils.equals(objSnapshot.getKey(), "fridayHoliday")){
              weekOffSettings[6] = objSnapshot.getValue(Boolean.class);
            }
          }

          // The checkboxes are set after the loop so each one reflects the final array value,
          // including false for days absent from the node.
          saturdayCheckBox.setChecked(weekOffSettings[0]);
          sundayCheckBox.setChecked(weekOffSettings[1]);
          mondayCheckBox.setChecked(weekOffSettings[2]);
          tuesdayCheckBox.setChecked(weekOffSettings[3]);
          wednesdayCheckBox.setChecked(weekOffSettings[4]);
          thursdayCheckBox.setChecked(weekOffSettings[5]);
          fridayCheckBox.setChecked(weekOffSettings[6]);

        }
        @Override
        public void onCancelled(DatabaseError databaseError) {
          // A cancelled read only logs; the checkboxes keep their previous state.
          Log.e("Employee Detail", "Error while fetching Data");
        }
      });
      return null;
    }
  }

  public class TaskLoadHolidays extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... nothing) {
      final AppUser appUser = AMApp.getAppUser();
      if(appUser == null){
        return null;
      }
      // Holidays/<employerId> holds one child per holiday, and each child is mapped to a Holiday
      // in the order the database returns them.
      String path = "Holidays/" + appUser.getEmployerId();
      FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
          // Clearing first means the list holds only this read's holidays and never duplicates
          // earlier entries.
          mHolidayList.clear();
            for(DataSnapshot objSnapshot: dataSnapshot.getChildren()) {
              Holiday holiday = objSnapshot.getValue(Holiday.class);
              mHolidayList.add(holiday);
            }

          // The refilled list is passed to the adapter again so that it can show the loaded rows.
          holidayAdapter.setHolidayList(mHolidayList);
        }
        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
      });
      return null;
    }
  }

}
