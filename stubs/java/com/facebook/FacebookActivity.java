// Stand-in for the Facebook login screen: a name field and a "Sign in" button; returns a fresh access token.
package com.facebook;

import android.content.Intent;

import stubserver.LoginScreen;

public class FacebookActivity extends LoginScreen {
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_USER_NAME = "user_name";
    public static final String EXTRA_PERMISSIONS = "permissions";

    @Override
    protected void fill(Intent data, String name, String token) {
        data.putExtra(EXTRA_ACCESS_TOKEN, token);
        data.putExtra(EXTRA_USER_NAME, name);
    }
}
