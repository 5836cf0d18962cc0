// Stand-in for the Google sign-in screen: a name field and a "Sign in" button; returns a fresh id token.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import stubserver.LoginScreen;

public class SignInActivity extends LoginScreen {
    public static final String EXTRA_ID_TOKEN = "id_token";
    public static final String EXTRA_DISPLAY_NAME = "display_name";

    @Override
    protected void fill(Intent data, String displayName, String idToken) {
        data.putExtra(EXTRA_ID_TOKEN, idToken);
        data.putExtra(EXTRA_DISPLAY_NAME, displayName);
    }
}
