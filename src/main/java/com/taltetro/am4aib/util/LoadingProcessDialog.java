package com.taltetro.am4aib.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A progress indicator that the user can't cancel; the screen that shows it dismisses it when its
 * work is done.
 */
public class LoadingProcessDialog {

    private ProgressDialog mProgressDialog;

    public LoadingProcessDialog(Context context) {
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage("Please wait...");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
    }

    public void showProgressDialog() {
        try {
            mProgressDialog.show();
        } catch (Exception e) {
            // The window is gone when the activity has already finished.
        }
    }

    /**
     * Safe to call when the dialog is not showing, or after its activity has finished.
     */
    public void dismissLoadingProcessDialog() {
        try {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            // The window is gone when the activity has already finished.
        }
    }
}
