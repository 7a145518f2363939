/*
 * Shows an invite sheet, over a blurred background on Android 12 and later, where a signed-in user
 * enters a friend's details and sends them to the customer auth endpoint as an "invite_referral"
 * action. onCreate wires the close, send and share buttons and disables sending when signed out.
 * sendInvite validates the input and disables the send button while the request runs. The Api
 * callback then either clears the form and shows the share button, or shows the error; send is
 * re-enabled in both cases.
 */
package tech.bellevo.nailsera.client;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import tech.bellevo.nailsera.client.data.Api;
import tech.bellevo.nailsera.client.data.SessionStore;

/** Blurred invite sheet for referring a friend. */
public class ReferOverlayActivity extends Activity {

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        // setBlurBehindRadius exists only from API 31 (S), so earlier versions get the sheet
        // without blur.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.setBlurBehindRadius(48);
            getWindow().setAttributes(lp);
        }
        setContentView(R.layout.activity_refer_overlay);
        findViewById(R.id.refer_close).setOnClickListener(v -> finish());
        // Tapping the scrim outside the sheet dismisses it, like the close button.
        findViewById(R.id.refer_scrim).setOnClickListener(v -> finish());
        findViewById(R.id.refer_send).setOnClickListener(v -> sendInvite());
        // Sharing opens the full-screen referral card rather than sharing from here.
        findViewById(R.id.refer_share).setOnClickListener(v -> PassCardActivity.openReferral(this));

        String code = SessionStore.referralCode(this);
        ((TextView) findViewById(R.id.refer_code)).setText(
                code.isEmpty() ? "Your code — sign in to unlock" : "Your code · " + code);
        // Sending is disabled and dimmed when signed out; sendInvite still checks again before any
        // request.
        if (!SessionStore.isAuthenticated(this)) {
            ((TextView) findViewById(R.id.refer_sub)).setText("Sign in to invite a friend.");
            findViewById(R.id.refer_send).setEnabled(false);
            findViewById(R.id.refer_send).setAlpha(.45f);
        }
    }

    private void sendInvite() {
        if (!SessionStore.isAuthenticated(this)) {
            Toast.makeText(this, "Sign in to invite a friend", Toast.LENGTH_SHORT).show();
            return;
        }
        EditText nameIn = findViewById(R.id.refer_invite_name);
        EditText emailIn = findViewById(R.id.refer_invite_email);
        EditText phoneIn = findViewById(R.id.refer_invite_phone);
        EditText notesIn = findViewById(R.id.refer_invite_notes);
        String name = nameIn.getText().toString().trim();
        String email = emailIn.getText().toString().trim();
        // Only digits are kept, so "(555) 123-4567" becomes "5551234567", which passes the
        // 10-digit check below.
        String phone = phoneIn.getText().toString().replaceAll("\\D+", "");
        String notes = notesIn.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(this, "Friend’s name is required", Toast.LENGTH_SHORT).show();
            return;
        }
        if (phone.length() < 10) {
            Toast.makeText(this, "Valid friend phone is required", Toast.LENGTH_SHORT).show();
            return;
        }
        // Email is optional and is validated only when something was typed.
        if (!email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(this, "Enter a valid email", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("action", "invite_referral");
            body.put("name", name);
            body.put("email", email);
            body.put("phone", phone);
            body.put("notes", notes);
        } catch (Exception ignored) {}
        View send = findViewById(R.id.refer_send);
        // The button stays disabled until one of the callbacks runs, which blocks duplicate
        // submissions while the request is in flight.
        send.setEnabled(false);
        send.setAlpha(.45f);
        Toast.makeText(this, "Sending invitation…", Toast.LENGTH_SHORT).show();
        Api.get(this).post("api/customer-auth.php", body, new Api.Cb() {
            @Override
            public void ok(JSONObject j) {
                // Shows the server's "message" if present, otherwise "Invite sent".
                Toast.makeText(ReferOverlayActivity.this,
                        j.optString("message", "Invite sent"), Toast.LENGTH_SHORT).show();
                nameIn.setText("");
                emailIn.setText("");
                phoneIn.setText("");
                notesIn.setText("");
                ((TextView) findViewById(R.id.refer_sub)).setText(
                        "Invite sent — share your referral card too.");
                View share = findViewById(R.id.refer_share);
                share.setVisibility(View.VISIBLE);
                send.setEnabled(true);
                send.setAlpha(1f);
            }

            @Override
            public void fail(String e) {
                // The error text is shown as given, and the form keeps its input for a retry.
                Toast.makeText(ReferOverlayActivity.this, e, Toast.LENGTH_LONG).show();
                send.setEnabled(true);
                send.setAlpha(1f);
            }
        });
    }
}
