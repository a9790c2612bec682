/*
 * Edits one advance record in place. Update writes the typed amount and comment, and Close writes
 * status Closed; both go through updateAdvance as a partial update of
 * Advance/<uid>/<employeeId>/<advanceId>. The close button is shown only while the status is Open.
 * When the write returns, a result message is shown using the context captured before the call,
 * and the adapter passed to newInstance is notified.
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

import com.google.firebase.database.FirebaseDatabase;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.adapter.AdvancePaymentAdapter;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.Advance;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Changes the amount or comment of one advance, or closes an open one (a closed advance no
 * longer counts toward the balance).
 */
public class ManageAdvanceDialog extends DialogFragment {
    Advance mAdvance;
    /**
     * The adapter that listed this advance; notifyDataSetChanged is called on it when the write
     * returns.
     */
    AdvancePaymentAdapter mAdapter;
    EditText amount, comment;

    public static ManageAdvanceDialog newInstance(Advance advance, AdvancePaymentAdapter adapter) {
        ManageAdvanceDialog dialog = new ManageAdvanceDialog();
        dialog.mAdvance = advance;
        dialog.mAdapter = adapter;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_manage_advance_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle("Manage Advance").setCancelable(true);

        amount = view.findViewById(R.id.amount);
        comment = view.findViewById(R.id.comment);
        // Shown in Java's double form, e.g. an amount of 1500 appears as 1500.0.
        amount.setText(String.valueOf(mAdvance.getAmount()));
        comment.setText(mAdvance.getComment());
        ((TextView) view.findViewById(R.id.status)).setText("Status : " + mAdvance.getStatus());

        View closeAdvance = view.findViewById(R.id.closeAdvanceButton);
        // Any status other than exactly Open, including null, hides the button, so a closed
        // advance cannot be closed again.
        closeAdvance.setVisibility(StringUtils.equals(mAdvance.getStatus(), "Open") ? View.VISIBLE : View.GONE);
        closeAdvance.setOnClickListener(v -> {
            // Only the status key is sent, so the stored amount and comment stay as they are.
            Map<String, Object> update = new HashMap<>();
            update.put("status", "Closed");
            updateAdvance(update, "Advance Closed");
        });
        view.findViewById(R.id.updateButton).setOnClickListener(v -> {
            // An empty amount is refused before parsing; the comment may be empty.
            if (StringUtils.isEmpty(amount.getText().toString())) {
                L.T(getContext(), "Enter Advance Amount");
                return;
            }
            Map<String, Object> update = new HashMap<>();
            // Stored as a double, e.g. typing 1500 stores 1500.0, which the salary sheet adds to
            // the employee's open balance.
            update.put("amount", Double.parseDouble(amount.getText().toString()));
            update.put("comment", comment.getText().toString());
            updateAdvance(update, "Advance Updated");
        });
        view.findViewById(R.id.cancelButton).setOnClickListener(v -> dismiss());
        return builder.create();
    }

    private void updateAdvance(Map<String, Object> update, final String message) {
        final Context context = getActivity();
        FirebaseDatabase.getInstance()
                .getReference("Advance/" + AMApp.getAppUser().getUid() + "/" + mAdvance.getEmployeeId() + "/" + mAdvance.getId())
                .updateChildren(update, (databaseError, databaseReference) -> {
                    // Uses the context captured before the call rather than getActivity, since the
                    // fragment has already been dismissed by the time the result arrives.
                    L.T(context, databaseError == null ? message : "Something went wrong. Please try later");
                    mAdapter.notifyDataSetChanged();
                });
        // Runs right after the write is sent, not in the callback, so the dialog closes before the
        // result arrives.
        dismiss();
    }
}
