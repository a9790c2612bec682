/*
 * Shows an employee's profile picture, titled with the employee's name. The image comes from the
 * Firebase Storage path profileImages/<appUserId>.jpg and is loaded only when that id is
 * non-empty. The employee is set only by newInstance, and onCreate closes an instance recreated
 * without one.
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

import org.apache.commons.lang3.StringUtils;

public class ViewImageDialog extends DialogFragment {
    private Button closeButton;
    private ImageView profilePicture;
    Employee mEmployee;

    public ViewImageDialog() {

    }

    public static ViewImageDialog newInstance(Employee employee) {
        ViewImageDialog frag = new ViewImageDialog();
        frag.mEmployee = employee;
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

        // With an empty or null app user id no image is requested, and the view keeps whatever the
        // layout shows.
        if(StringUtils.isNotEmpty(mEmployee.getAppUserId())) {
            String pictureUrl = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/profileImages%2F{{id}}.jpg?alt=media".replace("{{id}}", mEmployee.getAppUserId());
            PictureUtil.setPictureSmall(profilePicture, pictureUrl, R.drawable.placeholder);
        }
        builder.setTitle(mEmployee.getName()).setCancelable(true);
        closeButton = rootView.findViewById(R.id.cancelButton);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ViewImageDialog.this.dismiss();
            }
        });

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
