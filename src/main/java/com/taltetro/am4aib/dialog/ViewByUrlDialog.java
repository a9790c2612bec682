/*
 * Shows the image at a caller-given URL, titled "Attachment", with a receipt icon passed to
 * PictureUtil. The URL is held only in a field set by newInstance, not in the fragment's
 * arguments.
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
import com.taltetro.am4aib.util.PictureUtil;

public class ViewByUrlDialog extends DialogFragment {
    private Button closeButton;
    private ImageView billAttachment;
    private String mUrl;

    public ViewByUrlDialog() {

    }

    public static ViewByUrlDialog newInstance(String url) {
        ViewByUrlDialog frag = new ViewByUrlDialog();
        frag.mUrl = url;
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.view_bill_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(rootView);
        billAttachment = rootView.findViewById(R.id.billAttachment);
        // The URL is handed to PictureUtil as given, with no check here.
        PictureUtil.setPictureSmall(billAttachment, mUrl, R.mipmap.ic_receipt_black_48dp);
        builder.setTitle("Attachment").setCancelable(true);
        closeButton = rootView.findViewById(R.id.cancelButton);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ViewByUrlDialog.this.dismiss();
            }
        });

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
