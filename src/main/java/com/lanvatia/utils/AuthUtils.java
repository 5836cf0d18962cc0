/*
 * Turns a Facebook access token or a Google account into a Firebase credential and runs one shared
 * sign-in path for both. On success it saves the user's uid and display name in the default shared
 * preferences and then calls the caller's callback. On failure it shows a toast and leaves the
 * preferences unchanged.
 */
package com.lanvatia.utils;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.concurrent.Callable;

/**
 * Signs in to Firebase with a Facebook or Google account. On success the user's uid and name are
 * stored ("firebase_uid", "userName") and the callback runs.
 */
public class AuthUtils {
    private Activity activity;
    private Utils utils;
    private FirebaseAuth mAuth;

    public AuthUtils(Activity activity, Utils utils, FirebaseAuth mAuth) {
        this.activity = activity;
        this.utils = utils;
        this.mAuth = mAuth;
    }

    public void handleFacebookAccessToken(AccessToken token, Callable<Integer> callback) {
        signIn(FacebookAuthProvider.getCredential(token.getToken()), callback);
    }

    public void firebaseAuthWithGoogle(GoogleSignInAccount account, Callable<Integer> callback) {
        // Google sign-in passes only the ID token; the access-token argument is null.
        signIn(GoogleAuthProvider.getCredential(account.getIdToken(), null), callback);
    }

    private void signIn(AuthCredential credential, Callable<Integer> callback) {
        // The Activity-scoped listener overload ties the completion callback to this activity's
        // lifecycle instead of letting it outlive the screen.
        mAuth.signInWithCredential(credential).addOnCompleteListener(activity, task -> {
            if (task.isSuccessful()) {
                FirebaseUser user = task.getResult().getUser();
                // apply() updates the in-memory preferences at once, so the callback can already
                // read firebase_uid and userName even though the disk write is asynchronous.
                PreferenceManager.getDefaultSharedPreferences(activity).edit()
                        .putString("firebase_uid", user.getUid())
                        .putString("userName", user.getDisplayName())
                        .apply();
                try {
                    // The callback's Integer result is ignored. Any exception it throws is logged
                    // and not rethrown, so the sign-in still counts as done.
                    callback.call();
                } catch (Exception e) {
                    Log.e("FATAL", String.valueOf(e.getMessage()));
                }
            } else {
                utils.showToast("Authentication failed.");
            }
        });
    }
}
