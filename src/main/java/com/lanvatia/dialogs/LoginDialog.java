/*
 * Shows a small sign-in dialog with a title supplied by the caller and two buttons, one for
 * Facebook and one for Google. Facebook login is started through LoginManager with read
 * permissions. Google sign-in launches the Google sign-in intent for a result, so the host
 * activity must handle it.
 */
package com.lanvatia.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.lanvatia.R;
import com.lanvatia.utils.Utils;

import java.util.Arrays;

public class LoginDialog extends Dialog {

    private Activity activity;
    private String dialogTitle;
    /**
     * Google sign-in results return to the host activity's onActivityResult under this request
     * code, 9001. The host must check for the same value.
     */
    private static final int RC_SIGN_IN = 9001;
    private GoogleApiClient mGoogleApiClient;

    public LoginDialog(Activity activity, GoogleApiClient googleApiClient, String title) {
        super(activity);
        this.activity = activity;
        this.mGoogleApiClient = googleApiClient;
        this.dialogTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login_dialog);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String prefix = prefs.getString("prefix", "_" + Utils.getCountry(activity));
        Utils utils = new Utils(activity, prefix);

        Button fb = findViewById(R.id.loginFbButton);
        Button gp = findViewById(R.id.loginGoogleButton);
        TextView title = findViewById(R.id.loginTitle);
        TextView logoText = findViewById(R.id.logoText);
        utils.setText(title, Utils.Font.LIGHT, dialogTitle);
        utils.setText(fb, Utils.Font.LIGHT, "f");
        utils.setText(gp, Utils.Font.LIGHT, "g+");
        utils.setLogoText(logoText, "LanvaTia");

        // Requests the public_profile, user_friends and email read permissions. The login result
        // is delivered to the activity passed here, not to this dialog.
        fb.setOnClickListener(v -> LoginManager.getInstance().logInWithReadPermissions(activity , Arrays.asList("public_profile", "user_friends", "email")));
        gp.setOnClickListener(v -> signInGooglePlus());
    }

    /**
     * The GoogleApiClient comes from the caller and must already be configured with the sign-in
     * API for getSignInIntent to work.
     */
    private void signInGooglePlus() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        activity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }
}
