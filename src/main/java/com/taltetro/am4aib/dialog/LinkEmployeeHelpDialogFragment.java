/*
 * Builds numbered linking steps for one employee, shows the employee's access code or NA, and
 * passes the employee to EmailUtil.shareAccessCode when Share is pressed. The sign-in step
 * includes the employee's email only when one is set.
 */
package com.taltetro.am4aib.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.taltetro.am4aib.R;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.util.EmailUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * The steps an employee follows to link with the employer, with the employee's access code, and
 * a button that shares them.
 */
public class LinkEmployeeHelpDialogFragment extends DialogFragment {
    /**
     * Must be non-null: the title reads its name before anything else.
     */
    Employee mEmployee;

    public static LinkEmployeeHelpDialogFragment newInstance(Employee employee) {
        LinkEmployeeHelpDialogFragment fragment = new LinkEmployeeHelpDialogFragment();
        fragment.mEmployee = employee;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_link_employee_help, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle("Linking Steps for " + mEmployee.getName()).setCancelable(true);

        // Empty when there is no email, so step 2 then reads just "Sign in.".
        String email = StringUtils.isNotEmpty(mEmployee.getEmailId()) ? " with " + mEmployee.getEmailId() : "";
        String steps = "1. Install the AI Workforce app on the employee's phone.\n"
                + "2. Sign in" + email + ".\n"
                + "3. Select User Type as Employee.\n"
                + "4. Enter the 10 character access code below.";
        ((TextView) view.findViewById(R.id.linkingSteps)).setText(steps);
        ((TextView) view.findViewById(R.id.accessCode)).setText(StringUtils.isNotEmpty(mEmployee.getAccessCode()) ? mEmployee.getAccessCode() : "NA");

        // Passes the whole employee rather than the shown text, so Share works even when the code
        // is displayed as NA.
        view.findViewById(R.id.shareButton).setOnClickListener(v -> EmailUtil.shareAccessCode(getActivity(), mEmployee));
        view.findViewById(R.id.cancelButton).setOnClickListener(v -> dismiss());
        return builder.create();
    }
}
