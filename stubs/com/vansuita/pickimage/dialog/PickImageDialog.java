// Stand-in for PickImage's PickImageDialog (not served): an androidx DialogFragment offering the sources of its
// PickSetup (Camera: ACTION_IMAGE_CAPTURE thumbnail; Gallery: ACTION_GET_CONTENT image) and Cancel. The picked bitmap,
// scaled so its longer side is at most the setup's max size, or the error, goes to the listener set with
// setOnPickResult, else to the host activity when it implements IPickResult; then the dialog closes.
// Test/start hooks: pickShown(Bitmap) and cancelShown() answer the dialog on screen.
package com.vansuita.pickimage.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.vansuita.pickimage.bean.PickResult;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.enums.EPickType;
import com.vansuita.pickimage.listeners.IPickCancel;
import com.vansuita.pickimage.listeners.IPickResult;

import java.io.InputStream;
import java.lang.ref.WeakReference;

public class PickImageDialog extends DialogFragment {

    private static final String DIALOG_TAG = "PickImageDialog";
    private static final String ARG_SETUP = "setup";
    private static final int REQUEST_CAMERA = 1801;
    private static final int REQUEST_GALLERY = 1802;

    private static WeakReference<PickImageDialog> sShown = new WeakReference<>(null);

    private IPickResult mOnPickResult;
    private IPickCancel mOnPickCancel;

    public PickImageDialog() {
    }

    public static PickImageDialog build(PickSetup setup) {
        PickImageDialog dialog = new PickImageDialog();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SETUP, setup);
        dialog.setArguments(args);
        return dialog;
    }

    public PickImageDialog setOnPickResult(IPickResult onPickResult) {
        mOnPickResult = onPickResult;
        return this;
    }

    public PickImageDialog setOnPickCancel(IPickCancel onPickCancel) {
        mOnPickCancel = onPickCancel;
        return this;
    }

    public PickImageDialog show(FragmentManager fragmentManager) {
        super.show(fragmentManager, DIALOG_TAG);
        return this;
    }

    public PickImageDialog show(FragmentActivity activity) {
        return show(activity.getSupportFragmentManager());
    }

    private PickSetup setup() {
        return (PickSetup) getArguments().getSerializable(ARG_SETUP);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        LinearLayout sources = new LinearLayout(context);
        sources.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        sources.setPadding(pad, pad, pad, 0);
        PickSetup setup = setup();
        for (final EPickType type : setup.getPickTypes()) {
            TextView source = new TextView(context);
            // The texts "Camera", "Gallery", the "Choose" title and "Cancel" are fixed English
            // strings in this stub, so any title or button texts set on PickSetup are ignored,
            // unlike PickImage, whose dialog shows the texts given to its PickSetup.
            source.setText(type == EPickType.CAMERA ? "Camera" : "Gallery");
            source.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            source.setGravity(Gravity.CENTER_VERTICAL);
            source.setPadding(0, pad / 2, 0, pad / 2);
            source.setCompoundDrawablePadding(pad);
            int icon = type == EPickType.CAMERA ? setup.getCameraIcon() : setup.getGalleryIcon();
            if (icon != 0) {
                source.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
            }
            source.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launch(type);
                }
            });
            sources.addView(source);
        }
        return new AlertDialog.Builder(context)
                .setTitle("Choose")
                .setView(sources)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelClicked();
                    }
                })
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        sShown = new WeakReference<>(this);
    }

    @Override
    public void onDestroy() {
        if (sShown.get() == this) {
            sShown = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    private void launch(EPickType type) {
        Intent intent;
        int requestCode;
        if (type == EPickType.CAMERA) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            requestCode = REQUEST_CAMERA;
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            requestCode = REQUEST_GALLERY;
        }
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            deliver(new PickResult().setError(e));
        }
    }

    /** A source that comes back without a picture leaves the dialog open, to choose again. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK || (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY)) {
            return;
        }
        try {
            Bitmap bitmap = null;
            if (requestCode == REQUEST_CAMERA) {
                Bundle extras = data == null ? null : data.getExtras();
                bitmap = extras == null ? null : (Bitmap) extras.get("data");
            } else {
                Uri uri = data == null ? null : data.getData();
                if (uri != null) {
                    InputStream in = requireContext().getContentResolver().openInputStream(uri);
                    try {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                    }
                }
            }
            if (bitmap == null) {
                throw new IllegalStateException("No image was picked");
            }
            deliver(new PickResult().setBitmap(scaled(bitmap)));
        } catch (Exception e) {
            deliver(new PickResult().setError(e));
        }
    }

    private Bitmap scaled(Bitmap bitmap) {
        int maxSize = setup().getMaxSize();
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (maxSize <= 0 || longer <= maxSize) {
            return bitmap;
        }
        float ratio = (float) maxSize / longer;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
    }

    private void deliver(PickResult result) {
        IPickResult target = mOnPickResult;
        if (target == null && getActivity() instanceof IPickResult) {
            target = (IPickResult) getActivity();
        }
        dismissAllowingStateLoss();
        if (target != null) {
            target.onPickResult(result);
        }
    }

    private void cancelClicked() {
        dismissAllowingStateLoss();
        if (mOnPickCancel != null) {
            mOnPickCancel.onCancelClick();
        }
    }

    /** Test/start hook: the user picked bitmap in the dialog on screen. Returns false when no dialog is shown. */
    public static boolean pickShown(Bitmap bitmap) {
        PickImageDialog dialog = sShown.get();
        if (dialog == null) {
            return false;
        }
        dialog.deliver(new PickResult().setBitmap(dialog.scaled(bitmap)));
        return true;
    }

    /** Test/start hook: Cancel pressed in the dialog on screen. Returns false when no dialog is shown. */
    public static boolean cancelShown() {
        PickImageDialog dialog = sShown.get();
        if (dialog == null) {
            return false;
        }
        dialog.cancelClicked();
        return true;
    }
}
