/*
 * Scans codes with a barcode reader. A scan with a non-empty value opens MarkScannedActivity,
 * passing the scanned text as "param" under request code 2. A result of 1 from that screen closes
 * the scanner, and a result of 2 calls onResume. Multiple codes, scan errors and a denied camera
 * permission each pass a fixed message to L.T.
 */
package com.taltetro.am4aib.employee;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.vision.barcode.Barcode;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.MarkScannedActivity;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;

import info.androidhive.barcode.BarcodeReader;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class SupervisorQRScanner extends AppCompatActivity implements BarcodeReader.BarcodeReaderListener {

    private static final String TAG = "SupervisorQRScanner";

    AppUser mAppUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scanner);
        mAppUser = AMApp.getAppUser();
        GAUtil.trackScreen(this, "SupervisorQRScanner");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && resultCode == 2) {
            this.onResume();
        }
        if (requestCode == 2 && resultCode == 1) {
            this.finish();
        }
    }

    @Override
    public void onScanned(Barcode barcode) {
        // Codes with a null or empty value are ignored; StringUtils.isNotEmpty accepts null.
        if (StringUtils.isNotEmpty(barcode.displayValue)) {
            Intent intent = new Intent(this, MarkScannedActivity.class);
            intent.putExtra("param", barcode.displayValue);
            // The request code 2 here is the value that onActivityResult checks.
            startActivityForResult(intent, 2);
        }
    }

    @Override
    public void onScannedMultiple(List<Barcode> barcode) {
        L.T(this, "Multiple QR detected");
    }

    @Override
    public void onScanError(String errorMessage) {
        L.T(this, "Error Scanning. Try Again");
    }

    @Override
    public void onCameraPermissionDenied() {
        L.T(this, "Camera permission not granted");
    }

    @Override
    public void onBitmapScanned(SparseArray<Barcode> sparseArray) {

    }
}
