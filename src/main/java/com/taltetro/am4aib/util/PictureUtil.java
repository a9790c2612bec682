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
        load(imageView, placeholder, StringUtils.isEmpty(appUserId) ? null : child("profileImages/" + appUserId + ".jpg"));
    }

    /**
     * url is a Storage download URL (".../o/<encoded path>?alt=media").
     */
    public static void setPictureSmall(ImageView imageView, String url, int placeholder) {
        StorageReference reference = null;
        if (StringUtils.isNotEmpty(url)) {
            try {
                reference = FirebaseStorage.getInstance().getReferenceFromUrl(url);
            } catch (IllegalArgumentException e) {
                // Not a Storage URL: the placeholder stays.
            }
        }
        load(imageView, placeholder, reference);
    }

    public static void setProductPicture(ImageView imageView, String productId) {
        load(imageView, R.drawable.placeholder, StringUtils.isEmpty(productId) ? null : child("products/" + productId + ".jpg"));
    }

    /**
     * action 1 is the punch-in selfie (<appUserId>.jpg), action 2 the punch-out one
     * (<appUserId>_1.jpg), as the punch screens upload them.
     */
    public static void setSelfiePictureEmployer(ImageView imageView, String dateFolder, String appUserId, int action) {
        String name = (action == 2) ? appUserId + "_1.jpg" : appUserId + ".jpg";
        load(imageView, R.drawable.placeholder, StringUtils.isAnyEmpty(dateFolder, appUserId) ? null
                : child("selfieImages/" + dateFolder + "/" + name));
    }

    private static StorageReference child(String path) {
        return FirebaseStorage.getInstance().getReference().child(path);
    }

    /**
     * Shows the placeholder, then the picture at reference (none when null). The view is tagged
     * with the reference it waits for, so a row reused for another item before the download ends
     * keeps its own picture.
     */
    private static void load(final ImageView imageView, int placeholder, final StorageReference reference) {
        imageView.setImageResource(placeholder);
        imageView.setTag(reference);
        if (reference == null) {
            return;
        }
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
