// Stand-in for Firebase Auth's FirebaseUser: the signed-in account, with ID tokens made here.
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.Gson;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseUser {

    private final String mUid;
    private final String mEmail;
    private final String mDisplayName;

    FirebaseUser(String uid, String email, String displayName) {
        mUid = uid;
        mEmail = email;
        mDisplayName = displayName;
    }

    public String getUid() {
        return mUid;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    /**
     * A fresh ID token in JWT form (header.payload.signature, base64url) naming this user, valid
     * for an hour. Nothing signs it here, so its signature part is empty.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        long issuedAt = System.currentTimeMillis() / 1000;
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("alg", "none");
        header.put("typ", "JWT");
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("user_id", mUid);
        payload.put("sub", mUid);
        payload.put("email", mEmail);
        payload.put("name", mDisplayName);
        payload.put("iat", issuedAt);
        payload.put("exp", issuedAt + 3600);
        Gson gson = new Gson();
        String token = base64Url(gson.toJson(header)) + "." + base64Url(gson.toJson(payload)) + ".";
        TaskCompletionSource<GetTokenResult> source = new TaskCompletionSource<>();
        source.setResult(new GetTokenResult(token));
        return source.getTask();
    }

    private static String base64Url(String json) {
        return Base64.encodeToString(json.getBytes(Charset.forName("UTF-8")),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
