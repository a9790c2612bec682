/*
 * A supervisor's approve-or-reject dialog for one leave. newInstance stores the leave and the
 * adapter in static fields, which onCreateDialog and leaveAction read later, so it must be called
 * before the dialog is shown. The dialog shows the date, with the type after " | " when present,
 * and the employee's comment or "NA". Approve and Reject both call leaveAction with a status
 * string. The update for the employee's copy is sent without waiting. The employer copy's
 * completion shows the toast, refreshes the adapter and closes both the loading dialog and this
 * dialog.
 */
package com.taltetro.am4aib;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.taltetro.am4aib.adapter.SupLeaveAdapter;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Leave;
import com.taltetro.am4aib.util.DateUtil;
import com.taltetro.am4aib.util.LoadingProcessDialog;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A supervisor approves or rejects a pending leave. The leave is stored twice, under the employer
 * (Leaves/<employerId>/<leaveId>) and under the employee (Leaves/<employee app user id>/<leaveId>),
 * and both copies get the same update.
 */
public class SupLeaveActionDialog extends DialogFragment {
    /**
     * Static, so shared by every instance; a later newInstance call replaces these for any dialog
     * still open.
     */
    static Leave mLeave;
    static SupLeaveAdapter mAdapter;
    EditText comment;
    /**
     * Captured when the dialog object is built; its employerId chooses the employer copy's path.
     */
    AppUser mAppUser = AMApp.getAppUser();

    public static SupLeaveActionDialog newInstance(Leave leave, SupLeaveAdapter adapter) {
        mLeave = leave;
        mAdapter = adapter;
        return new SupLeaveActionDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the AlertDialog supplies the container.
        View view = getActivity().getLayoutInflater().inflate(R.layout.sup_leave_action_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle("Leave : " + mLeave.getEmployeeName()).setCancelable(true);

        ((TextView) view.findViewById(R.id.leaveDate)).setText(DateUtil.getReadableDate(new Date(mLeave.getLeaveDate()))
                + (StringUtils.isNotEmpty(mLeave.getType()) ? " | " + mLeave.getType() : ""));
        ((TextView) view.findViewById(R.id.leaveComment)).setText(StringUtils.isNotEmpty(mLeave.getComment()) ? mLeave.getComment() : "NA");
        // Read only when a button is tapped, so whatever is typed by then becomes the supervisor's
        // comment.
        comment = view.findViewById(R.id.comment);
        Button approve = view.findViewById(R.id.approveLeave);
        Button reject = view.findViewById(R.id.rejectLeave);
        Button cancel = view.findViewById(R.id.cancelButton);

        approve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status strings are stored exactly as written here.
                leaveAction("Approved");
            }
        });
        reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leaveAction("Rejected");
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return builder.create();
    }

    /**
     * Writes the new status, the supervisor's comment and the update time to both copies. The
     * dialog closes whether the write succeeds or fails.
     */
    public void leaveAction(String status) {
        final LoadingProcessDialog loadingProcessDialog = new LoadingProcessDialog(getContext());
        loadingProcessDialog.showProgressDialog();

        // updateChildren changes only these three keys and leaves the leave's other fields as they
        // are.
        Map<String, Object> leaveUpdate = new HashMap<>();
        leaveUpdate.put("status", status);
        // The prefix is always added, so an empty comment is stored as "Supervisor : ".
        leaveUpdate.put("employerComment", "Supervisor : " + comment.getText().toString());
        // Millis since the epoch, taken from the device clock.
        leaveUpdate.put("updatedDate", new Date().getTime());

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        // The employee copy has no completion listener, so its outcome is neither awaited nor
        // reported; only the employer copy decides the toast.
        database.getReference("Leaves/" + mLeave.getEmployeeAppUserId() + "/" + mLeave.getId()).updateChildren(leaveUpdate);
        // The employer id comes from the supervisor's own user record, not from the leave.
        database.getReference("Leaves/" + mAppUser.getEmployerId() + "/" + mLeave.getId())
                .updateChildren(leaveUpdate, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        if (databaseError != null) {
                            L.T(getActivity(), "Something went wrong. Please try later");
                        } else {
                            L.T(getActivity(), "Leave Updated Successfully");
                        }
                        // Runs on success and on failure alike; the adapter redraws the data it
                        // already holds.
                        mAdapter.notifyDataSetChanged();
                        loadingProcessDialog.dismissLoadingProcessDialog();
                        // Dismissed inside the callback, so the loading dialog stays up until the
                        // employer copy's write finishes or fails.
                        dismiss();
                    }
                });
    }
}
