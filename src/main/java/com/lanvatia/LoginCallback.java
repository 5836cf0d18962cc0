/*
 * Handles the Facebook login result for DetailsActivity. On success it passes the access token to
 * the activity's auth helper, together with a lambda that closes the login dialog and opens the
 * review dialog with a null argument. A cancel is only logged, and an error shows a no-connection
 * toast.
 */
package com.lanvatia;

import android.util.Log;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

class LoginCallback implements FacebookCallback<LoginResult> {
    final DetailsActivity detailsActivity;

    LoginCallback(DetailsActivity detailsActivity) {
        this.detailsActivity = detailsActivity;
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        Log.d("Success", "Login");
        detailsActivity.mAuthUtils.handleFacebookAccessToken(loginResult.getAccessToken(), () -> {
            detailsActivity.loginDialog.dismiss();
            detailsActivity.openReviewDialog(null);
            return 0;
        });
    }

    @Override
    public void onCancel() {
        Log.d("Cancel", "Login");
    }

    @Override
    public void onError(FacebookException exception) {
        Log.d("FacebookAuthError", exception.getMessage());
        // Every Facebook error is reported as lost connectivity, whatever its cause.
        DetailsActivity.utils.showToast("No Internet Connection");
    }
}
