// Stand-in for Google Sign-In's entry point (stubs/google-signin): the sign-in result Intent
// carries the account's ID token as the "id_token" extra; no result or no token fails as
// cancelled (status 12501).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String token = data == null ? null : data.getStringExtra("id_token");
        if (token == null || token.isEmpty()) return Task.failed(new ApiException(SIGN_IN_CANCELLED));
        return Task.done(new GoogleSignInAccount(token));
    }
}
