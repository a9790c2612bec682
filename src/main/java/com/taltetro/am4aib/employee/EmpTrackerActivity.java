/*
 * Starts the background location tracker service once GPS is on and fine-location permission is
 * held, asking for the permission if it is not. The activity sets no layout and closes itself on
 * every path: after starting the service, when GPS is off, or when permission is not granted.
 */
package com.taltetro.am4aib.employee;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.taltetro.am4aib.services.EmployeeTrackerService;

public class EmpTrackerActivity extends AppCompatActivity {

    /**
     * This request code lets onRequestPermissionsResult recognise the answer to this activity's
     * own permission request.
     */
    private static final int PERMISSIONS_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // GPS is checked before permission; with GPS off the user sees a toast and the screen
        // closes without asking for anything.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(this, "Please enable location services", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Check Location Permissions
        int permissionCheck = ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            startTrackerService();
        } else {
            ActivityCompat.requestPermissions(
                this,
                new String[]{ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST);
        }
    }

    // Start tracker service
    private void startTrackerService() {
        // finish follows startService so the invisible screen does not stay open.
        startService(new Intent(this, EmployeeTrackerService.class));
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The service starts only when this request's single permission comes back granted; an
        // empty result array, which can occur if the request is interrupted, also falls through to
        // finish.
        if (requestCode == PERMISSIONS_REQUEST && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Start service
            startTrackerService();
        } else {
            // Permission denied
            finish();
        }
    }
}
