package com.taltetro.am4aib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.taltetro.am4aib.AMApp;
import com.taltetro.am4aib.R;

import org.apache.commons.lang3.StringUtils;

/**
 * Loads pictures from Firebase Storage into ImageViews: the placeholder is shown first and stays
 * when there is no picture or the download fails. Paths: profileImages/<appUserId>.jpg,
 * products/<productId>.jpg, selfieImages/<yyyyMMdd>/<appUserId>[_1].jpg.
 */
public class PictureUtil {

    private static final long MAX_DOWNLOAD_BYTES = 5 * 1024 * 1024;

    /**
     * The signed-in user's picture. An Admin's uid is the employer's, so an Admin sees the
     * employer's picture (logo).
     */
    public static void setAppUserPicture(ImageView imageView) {
        setAppUserPicture(imageView, AMApp.getAppUser().getUid(), R.drawable.placeholder);
    }

    public static void setAppUserPicture(ImageView imageView, String appUserId, int placeholder) {
        imageView.setImageResource(placeholder);
        imageView.setTag(null);
        if (StringUtils.isEmpty(appUserId)) {
            return;
        }
        load(imageView, FirebaseStorage.getInstance().getReference().child("profileImages/" + appUserId + ".jpg"));
    }

    /**
     * url is a Storage download URL (".../o/<encoded path>?alt=media").
     */
    public static void setPictureSmall(ImageView imageView, String url, int placeholder) {
        imageView.setImageResource(placeholder);
        imageView.setTag(null);
        if (StringUtils.isEmpty(url)) {
            return;
        }
        StorageReference reference;
        try {
            reference = FirebaseStorage.getInstance().getReferenceFromUrl(url);
        } catch (IllegalArgumentException e) {
            // Not a Storage URL: the placeholder stays.
            return;
        }
        load(imageView, reference);
    }

    public static void setProductPicture(ImageView imageView, String productId) {
        imageView.setImageResource(R.drawable.placeholder);
        imageView.setTag(null);
        if (StringUtils.isEmpty(productId)) {
            return;
        }
        load(imageView, FirebaseStorage.getInstance().getReference().child("products/" + productId + ".jpg"));
    }

    /**
     * action 1 is the punch-in selfie (<appUserId>.jpg), action 2 the punch-out one
     * (<appUserId>_1.jpg), as the punch screens upload them.
     */
    public static void setSelfiePictureEmployer(ImageView imageView, String dateFolder, String appUserId, int action) {
        imageView.setImageResource(R.drawable.placeholder);
        imageView.setTag(null);
        if (StringUtils.isEmpty(dateFolder) || StringUtils.isEmpty(appUserId)) {
            return;
        }
        String name = (action == 2) ? appUserId + "_1.jpg" : appUserId + ".jpg";
        load(imageView, FirebaseStorage.getInstance().getReference().child("selfieImages/" + dateFolder + "/" + name));
    }

    /**
     * The view is tagged with the reference it waits for, so a row reused for another item before
     * the download ends keeps its own picture.
     */
    private static void load(final ImageView imageView, final StorageReference reference) {
        imageView.setTag(reference);
        reference.getBytes(MAX_DOWNLOAD_BYTES).addOnSuccessListener(new OnSuccessListener<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                if (imageView.getTag() != reference) {
                    return;
                }
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // No picture stored: the placeholder stays.
            }
        });
    }
}
