/*
 * Handles the outcome of a Facebook login started from PlacesActivity. On success, the access
 * token goes to the activity's AuthUtils, whose completion callback closes the login dialog and
 * reopens the add-castle flow. Errors show a connectivity toast.
 */
package com.lanvatia;

import android.util.Log;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

class FacebookLoginCallback implements FacebookCallback<LoginResult> {
    final PlacesActivity placesActivity;

    FacebookLoginCallback(final PlacesActivity placesActivity) {
        this.placesActivity = placesActivity;
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        Log.d("Success", "Login");
        placesActivity.mAuthUtils.handleFacebookAccessToken(loginResult.getAccessToken(), () -> {
            // dialog is the LoginDialog that openAddNewCastleDialog stored before the login began.
            placesActivity.dialog.dismiss();
            placesActivity.openAddNewCastleDialog(null);
            return 0;
        });
    }

    @Override
    public void onCancel() {
        Log.d("Cancel", "Login");
    }

    @Override
    public void onError(FacebookException error) {
        Log.d("FacebookAuthError", error.getMessage());
        placesActivity.utils.showToast("No Internet Connection");
    }
}
