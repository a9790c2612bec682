package com.taltetro.am4aib;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.util.UtilActions;

import java.util.HashMap;
import java.util.Map;

/**
 * The employer's settings: the weekly off days, kept under Setting/<employerId> where the
 * employees' side reads them (LoginActivity.loadSettings, EmpHolidayListActivity), and logout.
 * For an Admin the uid already is the employer's id.
 */
public class SettingsActivity extends AppCompatActivity {

    private static final String TAG = "Settings";
    private static final String[] WEEK_OFF_KEYS = {"saturdayHoliday", "sundayHoliday", "mondayHoliday",
            "tuesdayHoliday", "wednesdayHoliday", "thursdayHoliday", "fridayHoliday"};
    private static final int[] WEEK_OFF_VIEWS = {R.id.saturdayHoliday, R.id.sundayHoliday, R.id.mondayHoliday,
            R.id.tuesdayHoliday, R.id.wednesdayHoliday, R.id.thursdayHoliday, R.id.fridayHoliday};

    private final CheckBox[] mWeekOffBoxes = new CheckBox[WEEK_OFF_KEYS.length];
    private AppUser mAppUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setupToolbar();
        for (int i = 0; i < WEEK_OFF_VIEWS.length; i++) {
            mWeekOffBoxes[i] = (CheckBox) findViewById(WEEK_OFF_VIEWS[i]);
        }
        mAppUser = AMApp.getAppUser();
        loadSettings();
        GAUtil.trackScreen(this, TAG);
    }

    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Settings");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadSettings() {
        FirebaseDatabase.getInstance().getReference("Setting/" + mAppUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (int i = 0; i < WEEK_OFF_KEYS.length; i++) {
                    Boolean weekOff = dataSnapshot.child(WEEK_OFF_KEYS[i]).getValue(Boolean.class);
                    mWeekOffBoxes[i].setChecked(weekOff != null && weekOff);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "Error while fetching Data");
            }
        });
    }

    /**
     * updateChildren writes only the seven day flags and keeps any other setting of the employer.
     */
    public void saveSettings(View view) {
        Map<String, Object> settingMap = new HashMap<>();
        for (int i = 0; i < WEEK_OFF_KEYS.length; i++) {
            settingMap.put(WEEK_OFF_KEYS[i], mWeekOffBoxes[i].isChecked());
        }
        FirebaseDatabase.getInstance().getReference("Setting/" + mAppUser.getUid()).updateChildren(settingMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    L.T(SettingsActivity.this, "Something went wrong. Please try later");
                } else {
                    L.T(SettingsActivity.this, "Settings Saved");
                    GAUtil.trackEvent(SettingsActivity.this, "Save Settings");
                }
            }
        });
    }

    public void logout(View view) {
        UtilActions.logout(this);
    }
}
