/*
 * Shows one claim's amount and bill image and lets the employer change its status, with a comment.
 * newInstance stores the claim, and onCreateDialog picks which action buttons appear from the
 * claim's current status. Each button calls claimAction with the new status. claimAction writes
 * the comment and status to the claim's node under the signed-in employer's uid, then closes the
 * dialog when the write completes.
 */
package com.taltetro.am4aib;

import android.app.Dialog;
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
import com.taltetro.am4aib.logging.L;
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

/**
 * The employer acts on a claim: a pending claim is approved or rejected, an approved one is paid,
 * each with an optional comment. The claim is updated where it is stored:
 * Claims/<uid>/<yyyyMM of its claim date>/<employeeAppUserId>/<claimId>.
 */
public class EmployerClaimActionDialog extends DialogFragment {

    /**
     * Set only through newInstance; every part of the dialog reads it.
     */
    private Claim mClaim;
    /**
     * Read only when an action is clicked, so the comment sent is whatever is typed at that
     * moment, possibly empty.
     */
    private EditText comment;

    public static EmployerClaimActionDialog newInstance(Claim claim) {
        EmployerClaimActionDialog fragment = new EmployerClaimActionDialog();
        fragment.mClaim = claim;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.employer_claim_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        // The title pairs the raw amount with the currency that CurrencyUtil returns for this
        // context.
        builder.setTitle("Claim Amount : " + mClaim.getAmount() + " " + CurrencyUtil.getCurrency(getContext()))
                .setCancelable(true);

        ImageView billAttachment = view.findViewById(R.id.billAttachment);
        // When no bill is attached, the image view is hidden instead.
        if (mClaim.isBillAttached()) {
            // The bill is stored as claims/<claim id>.jpg.
            String url = "https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/claims%2F{{id}}.jpg?alt=media"
                    .replace("{{id}}", mClaim.getId());
            PictureUtil.setPictureSmall(billAttachment, url, R.mipmap.ic_receipt_black_48dp);
        } else {
            billAttachment.setVisibility(View.GONE);
        }
        comment = view.findViewById(R.id.comment);
        Button approve = view.findViewById(R.id.approveClaim);
        Button reject = view.findViewById(R.id.rejectClaim);
        Button pay = view.findViewById(R.id.payClaim);
        // The status picks the buttons. Pending shows Approve and Reject, and Approved shows only
        // Pay. Any other status, such as Rejected or Paid, shows none of the three.
        boolean pending = StringUtils.equals(mClaim.getStatus(), "Pending");
        approve.setVisibility(pending ? View.VISIBLE : View.GONE);
        reject.setVisibility(pending ? View.VISIBLE : View.GONE);
        pay.setVisibility(StringUtils.equals(mClaim.getStatus(), "Approved") ? View.VISIBLE : View.GONE);

        approve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                claimAction("Approved");
            }
        });
        reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                claimAction("Rejected");
            }
        });
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                claimAction("Paid");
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

    private void claimAction(final String status) {
        final LoadingProcessDialog loadingProcessDialog = new LoadingProcessDialog(getContext());
        loadingProcessDialog.showProgressDialog();

        // The month in the path comes from the claim date, not from today, so the claim is found
        // under the month it was made even when acted on later.
        Calendar claimMonth = Calendar.getInstance();
        claimMonth.setTime(new Date(mClaim.getClaimDate()));
        // The employer segment comes from the app's signed-in user; the employee and claim
        // segments come from the claim itself.
        String path = "Claims/" + AMApp.getAppUser().getUid() + "/" + DateUtil.getYearMonth(claimMonth) + "/"
                + mClaim.getEmployeeAppUserId() + "/" + mClaim.getId();

        Map<String, Object> claimUpdate = new HashMap<>();
        // Only these two children change; the claim's other fields stay as stored.
        claimUpdate.put("employerComment", comment.getText().toString());
        claimUpdate.put("status", status);
        FirebaseDatabase.getInstance().getReference(path).updateChildren(claimUpdate, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                // On both outcomes the progress dialog closes, a toast reports the result and this
                // dialog is dismissed.
                loadingProcessDialog.dismissLoadingProcessDialog();
                if (databaseError != null) {
                    L.T(getActivity(), "Something went wrong. Please try later");
                } else {
                    // For example, a click on Pay shows Claim Paid.
                    L.T(getActivity(), "Claim " + status);
                }
                dismiss();
            }
        });
    }
}
