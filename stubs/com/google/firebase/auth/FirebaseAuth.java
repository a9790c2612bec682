// Stand-in for Firebase Auth (not served here): a plain sign-in whose account (uid, email, name) the start command or a test sets.
package com.google.firebase.auth;

public class FirebaseAuth {

    private static final FirebaseAuth sInstance = new FirebaseAuth();

    private static volatile FirebaseUser sCurrentUser;
    private static volatile FirebaseUser sSignInAccount;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return sInstance;
    }

    /** The signed-in user, or null when signed out. */
    public FirebaseUser getCurrentUser() {
        return sCurrentUser;
    }

    /** The signed-in user's uid, or null when signed out. */
    public String getUid() {
        FirebaseUser user = sCurrentUser;
        return user == null ? null : user.getUid();
    }

    public void signOut() {
        sCurrentUser = null;
    }

    // ---- hooks for the start command and tests (not part of Firebase) --------------------------

    /** The account the sign-in screen (AuthUI's intent) signs in; a null uid means none, so the screen is cancelled. */
    public static void setSignInAccount(String uid, String email, String displayName) {
        sSignInAccount = uid == null ? null : new FirebaseUser(uid, email, displayName);
    }

    /** Signs this account in at once, as if it had come through the sign-in screen. */
    public static FirebaseUser signIn(String uid, String email, String displayName) {
        FirebaseUser user = new FirebaseUser(uid, email, displayName);
        sCurrentUser = user;
        return user;
    }

    /** Signs in the account set with setSignInAccount; null (and nobody signed in) when none is set. */
    public static FirebaseUser signInWithSignInAccount() {
        FirebaseUser account = sSignInAccount;
        if (account != null) {
            sCurrentUser = account;
        }
        return account;
    }
}
