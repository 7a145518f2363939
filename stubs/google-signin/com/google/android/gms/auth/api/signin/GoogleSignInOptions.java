// Stand-in for Google Sign-In's options (stubs/google-signin): keeps the web client id that the
// ID token is asked for.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions("");

    final String serverClientId;

    private GoogleSignInOptions(String serverClientId) { this.serverClientId = serverClientId; }

    public static final class Builder {
        private String serverClientId;

        public Builder(GoogleSignInOptions base) { serverClientId = base.serverClientId; }

        public Builder requestIdToken(String webClientId) { serverClientId = webClientId; return this; }

        public Builder requestEmail() { return this; }

        public Builder requestProfile() { return this; }

        public GoogleSignInOptions build() { return new GoogleSignInOptions(serverClientId); }
    }
}
