// Stand-in for FirebaseUI Auth's sign-in screens: signs in the account set with FirebaseAuth.setSignInAccount and returns RESULT_OK, or RESULT_CANCELED when none is set.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class SignInActivity extends Activity {

    /** The action AuthUI's sign-in intent carries; the manifest declares this activity for it. */
    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.action.SIGN_IN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseUser user = FirebaseAuth.signInWithSignInAccount();
        if (user != null) {
            Intent data = new Intent();
            data.putExtra(IdpResponse.EXTRA_IDP_RESPONSE, new IdpResponse(null));
            setResult(RESULT_OK, data);
        } else {
            // Like backing out of the real screen: no data, so IdpResponse.fromResultIntent gives null.
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
