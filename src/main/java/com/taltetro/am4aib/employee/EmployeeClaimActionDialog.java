/*
 * Lets the current user approve or reject one claim with a comment. The status and comment are
 * written to the claim's node, using the year-month from the claim's own claim date. The write to
 * the second path is issued only from the first write's completion callback.
 */
package com.taltetro.am4aib.employee;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.adapter.EmployeeClaimAdapter;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.Claim;
import com.taltetro.am4aib.util.DateUtil;
import com.taltetro.am4aib.util.LoadingProcessDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EmployeeClaimActionDialog extends DialogFragment {

    /**
     * Static: newInstance stores the claim here rather than in the instance. It is therefore
     * shared by every instance of this dialog and can still be set when the system recreates one
     * in the same process.
     */
    static Claim mClaim;
    EditText comment;

    public static EmployeeClaimActionDialog newInstance(Claim claim, EmployeeClaimAdapter adapter) {
        EmployeeClaimActionDialog frag = new EmployeeClaimActionDialog();
        mClaim = claim;

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system without what newInstance hands in: close instead of showing it.
        if (mClaim == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.employer_claim_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle("Claim Action").setCancelable(true);

        // The comment text is read only when approve or reject is clicked, so whatever was typed
        // by then is sent.
        comment = view.findViewById(R.id.comment);
        Button approveClaim = view.findViewById(R.id.approveClaim);
        Button rejectClaim = view.findViewById(R.id.rejectClaim);
        Button cancelButton = view.findViewById(R.id.cancelButton);

        approveClaim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                claimAction(v);
            }
        });

        rejectClaim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                claimAction(v);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    public void claimAction(View view){

        final LoadingProcessDialog loadingProcessDialog = new LoadingProcessDialog(getContext());
        loadingProcessDialog.showProgressDialog();

        // Rebuilding the year-month from claimDate finds the node, because submitClaim in
        // EmpTripActionDialog files a claim under the month of the same time it stores as
        // claimDate.
        Calendar pathDate = Calendar.getInstance();
        pathDate.setTime(new Date(mClaim.getClaimDate()));
        String monthYear = DateUtil.getYearMonth(pathDate);

        // Claims live under Claims/<employerId>/<yearMonth>/<app user id>/<claim id>. The first
        // path is keyed by the claimant's app user id, the second by the current user's uid. Both
        // receive the same updates.
        String path = "Claims"
                + "/" + AMApp.getAppUser().getEmployerId()
                + "/" + monthYear
                + "/" + mClaim.getEmployeeAppUserId()
                + "/" + mClaim.getId();

        String path2 = "Claims"
                + "/" + AMApp.getAppUser().getEmployerId()
                + "/" + monthYear
                + "/" + AMApp.getAppUser().getUid()
                + "/" + mClaim.getId();

        DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference(path);
        DatabaseReference dbRef2 = FirebaseDatabase.getInstance().getReference(path2);

        // Both branches send the same two fields and differ only in status and toast text. The
        // second path gets the update inside the completion callback whether or not the first
        // write failed, and without a listener of its own.
        if(view.getId() == R.id.rejectClaim){
            Map<String, Object> updates = new HashMap<String,Object>();
            updates.put("employerComment", comment.getText().toString());
            updates.put("status", "Rejected");
            dbRef.updateChildren(updates, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if(databaseError != null){
                        L.T(getActivity(), "Something went wrong. Please try later");
                    } else {
                        L.T(getActivity(), "Claim Rejected Successfully");
                    }

                    // updates is captured by the callback, so the second path receives exactly the
                    // map sent to the first.
                    dbRef2.updateChildren(updates);
                    loadingProcessDialog.dismissLoadingProcessDialog();
                    dismiss();
                }
            });
        } else if(view.getId() == R.id.approveClaim) {
            Map<String, Object> updates = new HashMap<String,Object>();
            updates.put("employerComment", comment.getText().toString());
            updates.put("status", "Approved");
            dbRef.updateChildren(updates, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if(databaseError != null){
                        L.T(getActivity(), "Something went wrong. Please try later");
                    } else {
                        L.T(getActivity(), "Claim Approved Successfully");
                    }

                    dbRef2.updateChildren(updates);
                    loadingProcessDialog.dismissLoadingProcessDialog();
                }
            });
        }
    }
}
