/*
 * Shows a claim's bill image from Firebase Storage, with the claim amount and currency as the
 * title. The claim id is put into a download URL template for claims/<id>.jpg, with a receipt icon
 * passed to PictureUtil. The fields are set only by newInstance, and onCreate closes an instance
 * recreated without them.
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
import com.taltetro.am4aib.adapter.EmployeeClaimAdapter;
import com.taltetro.am4aib.pojo.Claim;
import com.taltetro.am4aib.util.CurrencyUtil;
import com.taltetro.am4aib.util.PictureUtil;

public class ViewBillDialog extends DialogFragment {
    private Button closeButton;
    private ImageView billAttachment;
    Claim mClaim;
    EmployeeClaimAdapter mEmployeeClaimAdapter;

    public ViewBillDialog() {

    }

    public static ViewBillDialog newInstance(Claim claim, EmployeeClaimAdapter adapter) {
        ViewBillDialog frag = new ViewBillDialog();
        frag.mClaim = claim;
        frag.mEmployeeClaimAdapter = adapter;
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

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.view_bill_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(rootView);
        billAttachment = rootView.findViewById(R.id.billAttachment);

        // "{{id}}" is replaced with the claim id. The storage path claims/<id>.jpg appears
        // URL-encoded, with %2F standing for the slash.
        String pictureUrl = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/claims%2F{{id}}.jpg?alt=media".replace("{{id}}", mClaim.getId());
        PictureUtil.setPictureSmall(billAttachment, pictureUrl, R.mipmap.ic_receipt_black_48dp);
        // The amount is shown as stored, followed by the currency string from CurrencyUtil.
        builder.setTitle("Claim Amount : " +mClaim.getAmount() + " "+ CurrencyUtil.getCurrency(getContext())).setCancelable(true);
        closeButton = rootView.findViewById(R.id.cancelButton);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ViewBillDialog.this.dismiss();
            }
        });

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
