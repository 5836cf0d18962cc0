// Stand-in for Play services' Google sign-in API: the intent for the stand-in sign-in screen and reading its result.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {
    private final Api<GoogleSignInOptions> api;

    public GoogleSignInApi(Api<GoogleSignInOptions> api) {
        this.api = api;
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        if (!client.hasApi(api)) {
            throw new IllegalStateException("GoogleApiClient was not built with Auth.GOOGLE_SIGN_IN_API");
        }
        return new Intent(client.getContext(), SignInActivity.class);
    }

    /**
     * A missing id token means failed sign-in here, while in Play services sign-in can succeed
     * without one when no token was requested.
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String idToken = data != null ? data.getStringExtra(SignInActivity.EXTRA_ID_TOKEN) : null;
        if (idToken == null || idToken.isEmpty()) {
            return new GoogleSignInResult(null);
        }
        return new GoogleSignInResult(new GoogleSignInAccount(idToken,
                data.getStringExtra(SignInActivity.EXTRA_DISPLAY_NAME)));
    }
}
