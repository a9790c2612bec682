// Stand-in for TedPermission 2.x (not served): check() looks up each asked permission with
// ContextCompat.checkSelfPermission and tells the listener, on the main looper, either that all are granted or which
// ones are denied. It asks the user nothing (no rationale or settings dialog), so the texts are not kept.
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

public class TedPermission {

    private TedPermission() {
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context mContext;
        private PermissionListener mListener;
        private String[] mPermissions = new String[0];

        Builder(Context context) {
            mContext = context;
        }

        public Builder setPermissionListener(PermissionListener listener) {
            mListener = listener;
            return this;
        }

        public Builder setRationaleTitle(int stringRes) {
            return this;
        }

        public Builder setRationaleMessage(int stringRes) {
            return this;
        }

        public Builder setDeniedTitle(String deniedTitle) {
            return this;
        }

        public Builder setDeniedMessage(String deniedMessage) {
            return this;
        }

        public Builder setGotoSettingButtonText(String text) {
            return this;
        }

        public Builder setPermissions(String... permissions) {
            mPermissions = permissions;
            return this;
        }

        public void check() {
            // Each permission once, in the order asked.
            final ArrayList<String> denied = new ArrayList<>();
            for (String permission : new LinkedHashSet<>(Arrays.asList(mPermissions))) {
                if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permission);
                }
            }
            final PermissionListener listener = mListener;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (denied.isEmpty()) {
                        listener.onPermissionGranted();
                    } else {
                        listener.onPermissionDenied(denied);
                    }
                }
            });
        }
    }
}
