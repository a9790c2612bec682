// Stand-in for FirebaseUI Auth's IdpResponse: the outcome the sign-in screen returns in its result intent.
package com.firebase.ui.auth;

import android.content.Intent;

import java.io.Serializable;

public class IdpResponse implements Serializable {

    static final String EXTRA_IDP_RESPONSE = "extra_idp_response";

    private final FirebaseUiException mError;

    IdpResponse(FirebaseUiException error) {
        mError = error;
    }

    /** The response in a sign-in result, or null when the user backed out (no data). */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null) {
            return null;
        }
        return (IdpResponse) resultIntent.getSerializableExtra(EXTRA_IDP_RESPONSE);
    }

    /** The failure, or null after a successful sign-in. */
    public FirebaseUiException getError() {
        return mError;
    }
}
