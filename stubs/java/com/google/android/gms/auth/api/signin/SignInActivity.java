// Stand-in for the Google sign-in screen: a name field and a "Sign in" button; returns a fresh id token.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import java.text.Normalizer;
import java.util.Locale;

import stubserver.LoginScreen;

public class SignInActivity extends LoginScreen {
    public static final String EXTRA_ID_TOKEN = "id_token";
    public static final String EXTRA_DISPLAY_NAME = "display_name";
    public static final String EXTRA_EMAIL = "email";
    static final String EXTRA_REQUEST_EMAIL = "request_email";

    @Override
    protected void fill(Intent data, String displayName, String idToken) {
        data.putExtra(EXTRA_ID_TOKEN, idToken);
        data.putExtra(EXTRA_DISPLAY_NAME, displayName);
        if (getIntent().getBooleanExtra(EXTRA_REQUEST_EMAIL, true)) {
            // The stand-in has no mailbox behind the name: the address is made from it.
            String local = Normalizer.normalize(displayName, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
            data.putExtra(EXTRA_EMAIL, local.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", ".") + "@example.com");
        }
    }
}
