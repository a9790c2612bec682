/*
 * Takes a description, an optional phone number and a day from the user, then writes a Target
 * record under the employee and that day. When the write succeeds, it sends an email through
 * EmailUtil. mTargetDay is the one piece of state shared by the date picker, the date label and
 * the write path, so the day shown is the day that is written. createTarget checks the employee
 * and the description, shows a loading dialog, writes, and closes both dialogs in the completion
 * listener whether or not the write failed.
 */
package com.taltetro.am4aib.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.Employee;
import com.taltetro.am4aib.pojo.Target;
import com.taltetro.am4aib.util.DateUtil;
import com.taltetro.am4aib.util.EmailUtil;
import com.taltetro.am4aib.util.LoadingProcessDialog;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Creates an "Open" daily target for an employee on a picked day (today unless changed):
 * Targets/<employeeId>/<yyyyMMdd>/<push key>, then mails the assignment to the employee.
 */
public class CreateTargetDialog extends DialogFragment {

    private Employee mEmployee;
    /**
     * Starts at the moment the dialog is created. The picker changes only year, month and day, so
     * the time of day is kept.
     */
    private Calendar mTargetDay = Calendar.getInstance();
    /**
     * Read only when Create is pressed; the phone number is not checked and may be empty.
     */
    private EditText targetDesc, phoneNumber;
    private TextView targetDateText;

    public CreateTargetDialog() {
    }

    /**
     * employee may still be null while its record loads; creating then asks to try again.
     */
    public static CreateTargetDialog newInstance(Employee employee) {
        CreateTargetDialog frag = new CreateTargetDialog();
        frag.mEmployee = employee;
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.create_target_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(rootView);
        builder.setTitle("Create Target").setCancelable(true);

        TextView name = rootView.findViewById(R.id.name);
        // With no employee yet, the name label is left as inflated.
        if (mEmployee != null) {
            name.setText(mEmployee.getName());
        }
        targetDesc = rootView.findViewById(R.id.targetDesc);
        phoneNumber = rootView.findViewById(R.id.phoneNumber);
        targetDateText = rootView.findViewById(R.id.targetDateText);
        // Called once here so the label shows today's date before any pick.
        showTargetDate();

        rootView.findViewById(R.id.targetDateContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // Changes the shared calendar in place, so the next picker opens on this
                        // day and the write path uses it.
                        mTargetDay.set(year, month, day);
                        showTargetDate();
                    }
                }, mTargetDay.get(Calendar.YEAR), mTargetDay.get(Calendar.MONTH), mTargetDay.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        rootView.findViewById(R.id.createTarget).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createTarget();
            }
        });
        rootView.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        GAUtil.trackScreen(getActivity(), "CreateDailyTarget");
        return builder.create();
    }

    private void showTargetDate() {
        targetDateText.setText("Target Date : " + DateUtil.getReadableDate(mTargetDay.getTime()));
    }

    private void createTarget() {
        if (mEmployee == null) {
            L.T(getContext(), "Employee details are loading. Please try again.");
            return;
        }
        // Only an empty description is refused; StringUtils.isEmpty does not trim, so whitespace
        // passes.
        if (StringUtils.isEmpty(targetDesc.getText().toString())) {
            L.T(getContext(), "Enter Target Description");
            return;
        }
        // Tracked only after both checks pass.
        GAUtil.trackEvent(getActivity(), "CreateDailyTarget");

        final LoadingProcessDialog loadingProcessDialog = new LoadingProcessDialog(getContext());
        loadingProcessDialog.showProgressDialog();

        // The day key comes from mTargetDay, not from the current time, so a target can be filed
        // under a past or future day.
        String path = "Targets/" + mEmployee.getEmployeeId() + "/" + DateUtil.getYearMonthDay(mTargetDay);
        // push() makes the key locally, so it is stored as the target's own id.
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference(path).push();

        final Target target = new Target();
        target.setId(ref.getKey());
        target.setDesc(targetDesc.getText().toString());
        target.setEmployeeId(mEmployee.getEmployeeId());
        target.setPhoneNumber(phoneNumber.getText().toString());
        target.setStatus("Open");
        // createdOn is the moment of creation and is separate from the target day used in the
        // path.
        target.setCreatedOn(new Date().getTime());
        // Records the user type of the signed-in user, not the user's id.
        target.setCreatedByUser(AMApp.getAppUser().getUserType());

        ref.setValue(target, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                loadingProcessDialog.dismissLoadingProcessDialog();
                if (databaseError != null) {
                    // After a failure no email is sent and nothing is retried.
                    L.T(getContext(), "Something went wrong. Please try later");
                } else {
                    L.T(getContext(), "Target Created Successfully.");
                    // The email is sent only after the database confirms the write.
                    EmailUtil.sendTargetAssignmentEmail(target, mEmployee);
                    GAUtil.trackEvent(getActivity(), "sendTargetAssignmentEmail");
                }
                // Dismissed after both outcomes, so a failed write means opening the dialog again.
                dismiss();
            }
        });
    }
}
