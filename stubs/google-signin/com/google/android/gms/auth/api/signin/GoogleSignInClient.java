// Stand-in for Google Sign-In's client (stubs/google-signin). Google Play services is not on this
// host: sign-out completes at once and the sign-in Intent goes to whatever answers
// ACTION_SIGN_IN, whose result must carry the "id_token" extra.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public final class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) { this.options = options; }

    public Task<Void> signOut() { return Task.done(null); }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).putExtra("server_client_id", options.serverClientId);
    }
}
