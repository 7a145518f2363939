// Stand-in for Google Sign-In's account (stubs/google-signin): only the ID token is read.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
    private final String idToken;

    GoogleSignInAccount(String idToken) { this.idToken = idToken; }

    public String getIdToken() { return idToken; }
}
