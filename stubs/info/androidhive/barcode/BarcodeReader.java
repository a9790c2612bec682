// Stand-in for the androidhive BarcodeReader camera fragment (no camera here): an androidx Fragment with a plain
// view that hands each scanned value to its host activity's BarcodeReaderListener. A test or the start delivers a
// scan with BarcodeReader.scanShown(String) to the one on screen.
package info.androidhive.barcode;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.vision.barcode.Barcode;

import java.lang.ref.WeakReference;
import java.util.List;

public class BarcodeReader extends Fragment {

    public interface BarcodeReaderListener {
        void onScanned(Barcode barcode);

        void onScannedMultiple(List<Barcode> barcodes);

        void onBitmapScanned(SparseArray<Barcode> sparseArray);

        void onScanError(String errorMessage);

        void onCameraPermissionDenied();
    }

    private static WeakReference<BarcodeReader> sShown = new WeakReference<>(null);

    private BarcodeReaderListener mListener;

    public BarcodeReader() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BarcodeReaderListener) {
            mListener = (BarcodeReaderListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setBackgroundColor(Color.BLACK);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setText("Point the camera at a QR code");
        return view;
    }

    /** The camera runs only with the CAMERA permission; without it the host is told, as the real reader does. */
    @Override
    public void onResume() {
        super.onResume();
        sShown = new WeakReference<>(this);
        if (!hasCamera() && mListener != null) {
            mListener.onCameraPermissionDenied();
        }
    }

    @Override
    public void onPause() {
        if (sShown.get() == this) {
            sShown = new WeakReference<>(null);
        }
        super.onPause();
    }

    private boolean hasCamera() {
        return getContext() != null && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The camera reads value. Delivered to the listener (on the calling thread, the main thread
     * in the app) while the reader is resumed and the CAMERA permission is granted; returns
     * whether it was delivered.
     */
    private boolean scan(String value) {
        if (mListener == null || !isResumed() || !hasCamera()) {
            return false;
        }
        Barcode barcode = new Barcode();
        barcode.displayValue = value;
        mListener.onScanned(barcode);
        return true;
    }

    /** Test/start hook: scan(value) on the reader that is on screen (resumed); false when there is none. */
    public static boolean scanShown(String value) {
        BarcodeReader reader = sShown.get();
        return reader != null && reader.scan(value);
    }
}
