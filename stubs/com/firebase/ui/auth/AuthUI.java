// Stand-in for FirebaseUI Auth's AuthUI (served but unusable here): its sign-in intent opens SignInActivity, which signs in the account set with FirebaseAuth.setSignInAccount.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

public class AuthUI {

    private static final AuthUI sInstance = new AuthUI();

    private AuthUI() {
    }

    public static AuthUI getInstance() {
        return sInstance;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    /** A sign-in provider; the stand-in screen signs in the set account whichever is offered. */
    public static final class IdpConfig {
        private IdpConfig() {
        }

        public static final class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }

        public static final class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }

    /**
     * Builds the intent that opens the stand-in sign-in screen (SignInActivity, by its action).
     * Theme, logo, Smart Lock and providers only shape the real screen.
     */
    public final class SignInIntentBuilder {
        private SignInIntentBuilder() {
        }

        public SignInIntentBuilder setTheme(int theme) {
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            return this;
        }

        public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) {
            return this;
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            return this;
        }

        public Intent build() {
            return new Intent(SignInActivity.ACTION_SIGN_IN);
        }
    }
}
