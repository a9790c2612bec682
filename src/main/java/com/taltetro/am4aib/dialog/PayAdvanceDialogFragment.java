/*
 * Shows a form with the employee's name, an amount and a comment, and on Pay writes one advance
 * record to Firebase. payAdvance checks the amount, shows a loading dialog and builds the record
 * under a newly pushed key. In the write callback it hides the loading dialog and shows a toast.
 * The form closes only when the write succeeds.
 */
package com.taltetro.am4aib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.util.LoadingProcessDialog;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Records an advance paid to an employee: a new "Open" entry under
 * Advance/<uid>/<employeeId>/<push>, which counts toward the open balance until it is closed.
 */
public class PayAdvanceDialogFragment extends DialogFragment {
    String mEmployeeId;
    String mEmployeeName;
    /**
     * Used for the toasts and the loading dialog instead of getActivity().
     */
    Context mContext;
    /**
     * Bound in onCreateDialog, so payAdvance can only run after the dialog has been created.
     */
    EditText amount, comment;

    public static PayAdvanceDialogFragment newInstance(String employeeId, String employeeName, Context context) {
        PayAdvanceDialogFragment fragment = new PayAdvanceDialogFragment();
        fragment.mEmployeeId = employeeId;
        fragment.mEmployeeName = employeeName;
        fragment.mContext = context;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_pay_advance_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle("Pay Advance").setCancelable(true);

        ((TextView) view.findViewById(R.id.name)).setText(mEmployeeName);
        amount = view.findViewById(R.id.amount);
        comment = view.findViewById(R.id.comment);
        view.findViewById(R.id.payButton).setOnClickListener(v -> payAdvance());
        view.findViewById(R.id.cancelButton).setOnClickListener(v -> dismiss());
        return builder.create();
    }

    private void payAdvance() {
        // Only an empty amount is turned away here; any other text goes straight to
        // Double.parseDouble below.
        if (StringUtils.isEmpty(amount.getText().toString())) {
            L.T(mContext, "Enter Advance Amount");
            return;
        }
        // Shown before the write starts and hidden in the write callback, whichever way the write
        // ends.
        final LoadingProcessDialog loadingProcessDialog = new LoadingProcessDialog(mContext);
        loadingProcessDialog.showProgressDialog();
        // push() makes a new unique child key on the client, so each payment becomes a separate
        // entry under the signed-in user's uid and this employee.
        DatabaseReference advanceRef = FirebaseDatabase.getInstance()
                .getReference("Advance/" + AMApp.getAppUser().getUid() + "/" + mEmployeeId).push();
        Map<String, Object> advanceMap = new HashMap<>();
        // The key is also stored inside the entry as its id, so a reader of one entry knows where
        // it lives.
        advanceMap.put("id", advanceRef.getKey());
        advanceMap.put("employeeId", mEmployeeId);
        advanceMap.put("amount", Double.parseDouble(amount.getText().toString()));
        advanceMap.put("comment", comment.getText().toString());
        advanceMap.put("status", "Open");
        // Client clock in epoch milliseconds, which Advance.compareTo uses to sort newest first.
        advanceMap.put("advanceDate", new Date().getTime());
        // The callback runs once, with databaseError null on success.
        advanceRef.updateChildren(advanceMap, (databaseError, databaseReference) -> {
            loadingProcessDialog.dismissLoadingProcessDialog();
            if (databaseError != null) {
                L.T(mContext, "Something went wrong. Please try later");
            } else {
                L.T(mContext, "Advance Paid Successfully");
                // On failure the dialog stays open with the typed values, so the user can try
                // again.
                dismiss();
            }
        });
    }
}
