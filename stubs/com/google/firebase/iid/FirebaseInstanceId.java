// Stand-in for Firebase Instance ID (does not run here): a token made once per process and logged (android.util.Log); no messaging server is asked.
package com.google.firebase.iid;

import android.util.Log;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String TAG = "FirebaseInstanceId";
    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    private final String mToken = UUID.randomUUID().toString().replace("-", "");

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public String getToken() {
        Log.d(TAG, "token: " + mToken);
        return mToken;
    }
}
