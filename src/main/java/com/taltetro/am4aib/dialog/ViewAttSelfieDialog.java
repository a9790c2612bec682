/*
 * Shows an employee's punch-in or punch-out selfie in an alert dialog. PictureUtil loads the image
 * from the bucket, the employee's app user id and the action. The title is the employee's name
 * plus a suffix chosen by the action. The values come only from newInstance, and onCreate closes
 * an instance the system recreated without them.
 */
package com.taltetro.am4aib.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.taltetro.am4aib.R;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.util.PictureUtil;

public class ViewAttSelfieDialog extends DialogFragment {
    private Button closeButton;
    private ImageView profilePicture;
    Employee mEmployee;
    private String mBucket;
    /**
     * 1 or 2 adds a title suffix; any other value leaves the title as the name alone, but is still
     * passed to PictureUtil.
     */
    private int mAction;

    public ViewAttSelfieDialog() {

    }

    public static ViewAttSelfieDialog newInstance(Employee employee, String bucket, int action) {
        ViewAttSelfieDialog frag = new ViewAttSelfieDialog();
        frag.mEmployee = employee;
        frag.mBucket = bucket;
        frag.mAction = action;
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system without what newInstance hands in: close instead of showing it.
        if (mEmployee == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.view_image_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(rootView);
        profilePicture = rootView.findViewById(R.id.profilePicture);

        // The same mAction that picks the title is passed here, so the image and the title follow
        // the same value.
        PictureUtil.setSelfiePictureEmployer(profilePicture, mBucket, mEmployee.getAppUserId(), mAction);
        String title = mEmployee.getName();
        // action 1 is punch in, action 2 is punch out
        if(mAction == 1) {
            title = title + " Punch In Selfie";
        }
        if(mAction == 2) {
            title = title + " Punch Out Selfie";
        }
        builder.setTitle(title).setCancelable(true);
        closeButton = rootView.findViewById(R.id.cancelButton);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ViewAttSelfieDialog.this.dismiss();
            }
        });

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
