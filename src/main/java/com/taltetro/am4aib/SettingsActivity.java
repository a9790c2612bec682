/*
 * Shows the settings layout with an up-enabled toolbar and reports the screen to analytics.
 * Sign-out goes through logout, which takes a View, as an XML onClick handler needs; the class
 * itself sets no click listener.
 */
package com.taltetro.am4aib;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.util.UtilActions;

/**
 * The employer's settings: signing out. The weekly off days are set on the Holidays screen
 * (HolidayActivity).
 */
public class SettingsActivity extends AppCompatActivity {

    private static final String TAG = "Settings";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setupToolbar();
        GAUtil.trackScreen(this, TAG);
    }

    public void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Settings");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the activity instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The clicked view is not used; UtilActions does the whole sign-out with this activity as
     * context.
     */
    public void logout(View view) {
        UtilActions.logout(this);
    }
}
