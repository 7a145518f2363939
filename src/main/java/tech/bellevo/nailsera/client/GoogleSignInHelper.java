package tech.bellevo.nailsera.client;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

import tech.bellevo.nailsera.client.data.Api;

/**
 * Google Sign-In helper. Handles the entire OAuth flow:
 *  1. Build GoogleSignInOptions with the OAuth 2.0 web client ID.
 *  2. Launch the sign-in intent via startActivityForResult.
 *  3. On callback, extract the ID token and POST it to the API.
 */
public final class GoogleSignInHelper {

    /**
     * Request code for startActivityForResult. The host activity must check for this value before
     * passing the result to handleResult.
     */
    public static final int RC_SIGN_IN = 7101;

    private GoogleSignInHelper() {}

    public static void start(Activity act, String webClientId) {
        // Without a web client ID no ID token can be requested. The call then does nothing, and no
        // activity result ever arrives.
        if (webClientId == null || webClientId.isEmpty()) {
            return;
        }
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(webClientId)
                .requestEmail()
                .requestProfile()
                .build();
        // The sign-in intent is launched from the sign-out completion listener whether or not
        // sign-out succeeded. This makes the account picker appear each time.
        GoogleSignInClient client = GoogleSignIn.getClient(act, gso);
        // Sign out of any prior account before launching the sign-in intent.
        client.signOut().addOnCompleteListener(t -> act.startActivityForResult(client.getSignInIntent(), RC_SIGN_IN));
    }

    /**
     * After the activity receives activity result, call this to extract the
     * ID token and call back via the supplied listener.
     */
    public static void handleResult(Activity act, Intent data, Cb cb) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            // getResult throws ApiException when sign-in failed or was cancelled; the catch below
            // reports it.
            GoogleSignInAccount account = task.getResult(ApiException.class);
            String idToken = account != null ? account.getIdToken() : null;
            if (idToken == null || idToken.isEmpty()) {
                cb.fail("Google did not return an ID token. Check OAuth Web client ID.");
                return;
            }
            JSONObject body = new JSONObject();
            try {
                // The same token is sent under both "credential" and "id_token".
                body.put("action",     "id_token");
                body.put("credential", idToken);
                body.put("id_token",   idToken);
            } catch (Exception ignored) {}
            Api.get(act).post("api/google-oauth.php", body, new Api.Cb() {
                @Override public void ok(JSONObject res) {
                    JSONObject profile = res.optJSONObject("profile");
                    // A success response without a "profile" object is reported as a failure, so
                    // cb.ok never receives a null profile.
                    if (profile == null) { cb.fail("Google sign-in succeeded but no profile returned"); return; }
                    cb.ok(profile, res);
                }
                @Override public void fail(String msg) { cb.fail(msg); }
            });
        } catch (ApiException e) {
            // Status 12501 is shown as a cancellation; any other status is shown as its raw
            // number.
            cb.fail(e.getStatusCode() == 12501 ? "Google sign-in cancelled" :
                "Google error " + e.getStatusCode());
        }
    }

    /**
     * ok receives the profile plus the full response; fail receives a message meant for the user.
     */
    public interface Cb {
        void ok(JSONObject profile, JSONObject rawResponse);
        void fail(String msg);
    }
}
