/*
 * Receives a share intent, parses it through ShareIngress, and offers destinations that depend on
 * what was shared. Text alone gets only the chat option. Images add a booking-reference option,
 * and a single image also adds a profile-photo option. A signed-in chat choice opens ChatActivity
 * directly. Every other choice, and chat or avatar while signed out, forwards the payload and
 * chosen action to MainActivity, and each path finishes this activity.
 */
package tech.bellevo.nailsera.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import tech.bellevo.nailsera.client.data.SessionStore;
import tech.bellevo.nailsera.client.data.ShareIngress;

/**
 * Share-sheet target: asks the user where shared text or photos should go
 * and hands them off to the chat or to MainActivity.
 */
public class ShareTargetActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ShareIngress.Payload payload = ShareIngress.parse(this, getIntent());
        // With nothing usable in the intent, the activity closes without showing a dialog.
        if (payload.isEmpty()) {
            toast("Nothing to share");
            finish();
            return;
        }
        showChooser(payload);
    }

    private void showChooser(ShareIngress.Payload payload) {
        final ArrayList<String> labels = new ArrayList<>();
        // Kept parallel to labels: the tapped index picks the action string at the same position.
        final ArrayList<String> actions = new ArrayList<>();
        labels.add("Send to studio chat");
        actions.add("chat");
        if (payload.hasImages()) {
            labels.add("Add as booking reference");
            actions.add("booking");
            if (payload.uris.size() == 1) {
                labels.add("Use as profile photo");
                actions.add("avatar");
            }
        }
        final String title = payload.hasImages()
                ? (payload.uris.size() == 1 ? "Shared photo" : payload.uris.size() + " shared photos")
                : "Shared text";
        String body = payload.text;
        // Example: a 200-character text becomes its first 117 characters plus an ellipsis, 118 in
        // all.
        if (body != null && body.length() > 120) {
            body = body.substring(0, 117) + "…";
        }
        final CharSequence message = (body == null || body.isEmpty())
                ? "Choose where to use this in NailsEra Studio"
                : body;
        // A dialog message would hide the list, so the preview goes under the title.
        final TextView heading = new TextView(this);
        heading.setText(title + "\n" + message);
        final int pad = Math.round(24 * getResources().getDisplayMetrics().density);
        heading.setPadding(pad, pad, pad, pad / 2);
        new AlertDialog.Builder(this)
                .setCustomTitle(heading)
                .setItems(labels.toArray(new CharSequence[0]), (dialog, which) -> {
                    // An index outside the action list closes the activity instead of dispatching.
                    if (which < 0 || which >= actions.size()) {
                        finish();
                        return;
                    }
                    dispatch(actions.get(which), payload);
                })
                .setOnCancelListener(dialog -> finish())
                .setNegativeButton("Cancel", (dialog, which) -> finish())
                .show();
    }

    private void dispatch(String action, ShareIngress.Payload payload) {
        // Only chat and avatar check for a session here. Booking goes straight to MainActivity
        // without the check.
        final boolean authed = "chat".equals(action)
                || "avatar".equals(action);
        if (authed && !SessionStore.isAuthenticated(this)) {
            toast("Sign in to continue");
            final Intent main = new Intent(this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of
            // stacking a new copy, and NEW_TASK allows the start from a share context.
            main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The chosen action travels with the payload, so MainActivity receives both the
            // content and the destination picked here.
            ShareIngress.attachPayload(main, payload, action);
            startActivity(main);
            finish();
            return;
        }
        if ("chat".equals(action)) {
            ChatActivity.openWithShare(this, payload.text, payload.uris);
            finish();
            return;
        }
        // Reached for booking, and for avatar once signed in.
        final Intent main = new Intent(this, MainActivity.class);
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ShareIngress.attachPayload(main, payload, action);
        startActivity(main);
        finish();
    }

    private void toast(String message) {
        // Uses the application context because this activity usually finishes right after showing
        // the toast.
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }
}
