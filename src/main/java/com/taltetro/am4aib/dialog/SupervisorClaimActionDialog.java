/*
 * Shows a supervisor one expense claim, with its amount in the local currency and an optional bill
 * image, and lets them move the claim to a new status in the Firebase Realtime Database.
 * newInstance stores the claim in a static field that onCreateDialog and claimAction read later,
 * so it has to run before the dialog is shown. The claim's status decides which buttons appear: a
 * pending claim can be approved or rejected, and an approved claim can be paid. Each of these
 * buttons calls claimAction, which writes the supervisor's comment and the new status to the
 * claim's node and closes the dialog once the write completes.
 */
package com.taltetro.am4aib.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.R;
import com.taltetro.am4aib.adapter.SupervisorClaimAdapter;
import com.taltetro.am4aib.logging.L;
import com.taltetro.am4aib.pojo.AppUser;
import com.taltetro.am4aib.pojo.Claim;
import com.taltetro.am4aib.util.CurrencyUtil;
import com.taltetro.am4aib.util.DateUtil;
import com.taltetro.am4aib.util.LoadingProcessDialog;
import com.taltetro.am4aib.util.PictureUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SupervisorClaimActionDialog extends DialogFragment {
    /**
     * Static, so every instance of this dialog shares whichever claim was last passed to
     * newInstance.
     */
    static Claim mClaim;
    EditText comment;
    /**
     * Read once when the instance is created; claimAction takes the employer id from this user to
     * build the claim path.
     */
    AppUser mAppUser = AMApp.getAppUser();

    public static SupervisorClaimActionDialog newInstance(Claim claim, SupervisorClaimAdapter mAdapter) {
        mClaim = claim;
        return new SupervisorClaimActionDialog();
    }
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.employer_claim_dialog, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(view);
        // For an amount of 250 the title reads "Claim Amount : 250 " followed by whatever currency
        // string CurrencyUtil returns for this context.
        alertDialogBuilder.setTitle("Claim Amount : "+mClaim.getAmount()+" "+CurrencyUtil.getCurrency(getContext()))
                .setCancelable(true);
        ImageView billAttachment = view.findViewById(R.id.billAttachment);
        if(mClaim.isBillAttached()) {
            // The {{id}} placeholder is replaced with the claim id, so the image is fetched from
            // the object claims/<id>.jpg in storage; %2F is the URL-encoded slash in that object
            // path.
            String url = "https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/claims%2F{{id}}.jpg?alt=media"
                    .replace("{{id}}", mClaim.getId());
            PictureUtil.setPictureSmall(billAttachment, url, R.mipmap.ic_receipt_black_48dp);
        } else {
            // Without a bill the image view is taken out of the layout rather than left as an
            // empty space.
            billAttachment.setVisibility(View.GONE);
        }
        comment = view.findViewById(R.id.comment);
        Button accept = view.findViewById(R.id.approveClaim);
        Button reject = view.findViewById(R.id.rejectClaim);
        Button pay = view.findViewById(R.id.payClaim);
        Button cancel = view.findViewById(R.id.cancelButton);
        // StringUtils.equals is null-safe, so a null status matches neither branch; a null status
        // or any other value leaves the three buttons as the layout declares them.
        if (StringUtils.equals(mClaim.getStatus(), "Pending")) {
            accept.setVisibility(View.VISIBLE);
            reject.setVisibility(View.VISIBLE);
            pay.setVisibility(View.GONE);
        } else if (StringUtils.equals(mClaim.getStatus(), "Approved")) {
            accept.setVisibility(View.GONE);
            reject.setVisibility(View.GONE);
            pay.setVisibility(View.VISIBLE);
        }
        // Accept, pay and reject all call claimAction, which tells them apart by the clicked
        // view's id.
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                claimAction(view);
            }
        });

        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                claimAction(view);
            }
        });
        reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                claimAction(view);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the dialog without writing anything to the database.
                dismiss();
            }
        });

        return alertDialogBuilder.create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Writes two keys to the claim node, updateChildren leaving its other fields untouched. For
     * example, rejecting with the comment "missing bill" sends employerComment "Supervisor :
     * missing bill" and status "Rejected".
     */
    public void claimAction(final View view) {

        // The loading indicator stays up until the completion callback below hides it.
        final LoadingProcessDialog loadingProcessDialog = new LoadingProcessDialog(getContext());
        loadingProcessDialog.showProgressDialog();


        // The year-month segment is the claim's own month (its claim date), where the claim is stored.
        Calendar currentDate = Calendar.getInstance();
        // new Date(long) reads getClaimDate as milliseconds since the epoch, and DateUtil turns
        // that date into the year-month path segment.
        currentDate.setTime(new Date(mClaim.getClaimDate()));
        String month = DateUtil.getYearMonth(currentDate);

        // Claims/{employerId}/{yearMonth}/{employeeId}/{claimId}
        String path = "Claims/" + mAppUser.getEmployerId() + "/" + month + "/" + mClaim.getEmployeeAppUserId() + "/"
                + mClaim.getId();
        final DatabaseReference mClaimRef = FirebaseDatabase.getInstance().getReference(path);
        Map<String, Object> claimBundle = new HashMap<>();
        // Each of the three buttons wired in onCreateDialog matches exactly one branch; any other
        // view id leaves the map empty.
        if (view.getId() == R.id.rejectClaim) {
            claimBundle.put("employerComment", "Supervisor : "+comment.getText().toString());
            claimBundle.put("status", "Rejected");
        } else if (view.getId() == R.id.approveClaim) {
            claimBundle.put("employerComment", "Supervisor : "+comment.getText().toString());
            claimBundle.put("status", "Approved");
        } else if (view.getId() == R.id.payClaim) {
            claimBundle.put("employerComment", "Supervisor : "+comment.getText().toString());
            claimBundle.put("status", "Paid");
        }

        mClaimRef.updateChildren(claimBundle, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                // The callback shows a toast, hides the loading indicator and closes the dialog
                // whether the write succeeded or failed, so retrying means opening the dialog
                // again.
                if(databaseError != null) {
                    L.T(getActivity(), "Something went wrong. Please try later");
                } else {
                    L.T(getActivity(), "Claim Updated Successfully");
                }
                loadingProcessDialog.dismissLoadingProcessDialog();
                dismiss();
            }
        });
    }



}
