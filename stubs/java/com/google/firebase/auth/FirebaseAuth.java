// Stand-in for Firebase Auth: accepts a Facebook or Google credential and keeps the signed-in user.
package com.google.firebase.auth;

import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /**
     * The uid depends only on the provider and the account holder (the name the login screen
     * was given, or the token itself when the token comes from elsewhere), so signing in again
     * as the same person gives the same uid.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential == null || credential.token == null || credential.token.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("The supplied auth credential is empty."));
        }
        String name;
        String prefix;
        if (FacebookAuthProvider.PROVIDER_ID.equals(credential.provider)) {
            name = FacebookActivity.holderOf(credential.token);
            prefix = "fb_";
        } else {
            name = SignInActivity.holderOf(credential.token);
            prefix = "g_";
        }
        String holder = name != null ? name : credential.token;
        String uid = prefix + Integer.toHexString(holder.hashCode());
        currentUser = new FirebaseUser(uid, name);
        return Tasks.forResult(new AuthResult(currentUser));
    }
}
