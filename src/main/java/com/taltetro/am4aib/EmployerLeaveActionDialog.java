/*
 * Shows one pending leave and lets the employer approve or reject it with a comment. newInstance
 * stores the leave on the fragment, and onCreateDialog fills the view from it and wires the
 * approve, reject and cancel buttons. leaveAction builds one update map and writes it to both
 * copies of the leave. A progress dialog stays up until the write to the employer's copy
 * completes; then the result is toasted and the dialog closes.
 */
package com.taltetro.am4aib;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.taltetro.am4aib.adapter.EmployerLeaveAdapter;
import com.taltetro.am4aib.ga.GAUtil;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.Leave;
import com.taltetro.am4aib.util.DateUtil;
import com.taltetro.am4aib.util.LoadingProcessDialog;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The employer approves or rejects a pending leave with a comment. Both copies of the leave are
 * updated: the employee's (Leaves/<employeeAppUserId>/<id>) and the employer's (Leaves/<uid>/<id>),
 * which the leave list listens to.
 */
public class EmployerLeaveActionDialog extends DialogFragment {

    /**
     * Assigned only in newInstance; onCreateDialog and leaveAction both read it.
     */
    private Leave mLeave;
    /**
     * The employer's comment box, bound in onCreateDialog; leaveAction reads its text when a
     * button is pressed.
     */
    private EditText comment;

    public static EmployerLeaveActionDialog newInstance(Leave leave, EmployerLeaveAdapter adapter) {
        EmployerLeaveActionDialog fragment = new EmployerLeaveActionDialog();
        fragment.mLeave = leave;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.employer_leave_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle("Leave Application").setCancelable(true);

        ((TextView) view.findViewById(R.id.name)).setText(mLeave.getEmployeeName());
        ((TextView) view.findViewById(R.id.date)).setText("Leave Date | " + DateUtil.getReadableDate(new Date(mLeave.getLeaveDate()))
                + (StringUtils.equals(mLeave.getType(), "H") ? " (Half Day)" : ""));
        ((TextView) view.findViewById(R.id.leaveComment)).setText(mLeave.getComment());
        comment = view.findViewById(R.id.comment);

        view.findViewById(R.id.approveLeave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leaveAction("Approved");
            }
        });
        view.findViewById(R.id.rejectLeave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leaveAction("Rejected");
            }
        });
        view.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return builder.create();
    }

    /**
     * status is Approved or Rejected, coming from the buttons. It is the stored value and also
     * part of the analytics event and the toast, for example LeaveApproved and Leave Approved.
     */
    private void leaveAction(String status) {
        GAUtil.trackEvent(getActivity(), "Leave" + status);
        final LoadingProcessDialog loadingProcessDialog = new LoadingProcessDialog(getContext());
        loadingProcessDialog.showProgressDialog();

        // The same three fields go to both copies so that the employee's and the employer's
        // records agree. updatedDate is the current time in milliseconds.
        Map<String, Object> leaveUpdate = new HashMap<>();
        leaveUpdate.put("status", status);
        leaveUpdate.put("employerComment", comment.getText().toString());
        leaveUpdate.put("updatedDate", new Date().getTime());

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        // The employee's copy is written only when the leave names an employee. This write has no
        // completion listener, so the progress dialog and the toast follow the employer's copy
        // alone.
        if (StringUtils.isNotEmpty(mLeave.getEmployeeAppUserId())) {
            database.getReference("Leaves/" + mLeave.getEmployeeAppUserId() + "/" + mLeave.getId()).updateChildren(leaveUpdate);
        }
        // Only this write's callback ends the flow. It closes the progress dialog, toasts success
        // or failure, and dismisses the dialog in both cases.
        database.getReference("Leaves/" + AMApp.getAppUser().getUid() + "/" + mLeave.getId())
                .updateChildren(leaveUpdate, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        loadingProcessDialog.dismissLoadingProcessDialog();
                        if (databaseError != null) {
                            L.T(getContext(), "Something went wrong. Please try later");
                        } else {
                            L.T(getContext(), "Leave " + status);
                        }
                        dismiss();
                    }
                });
    }
}
