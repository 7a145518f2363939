/*
 * Handles three notification actions, told apart by the intent's action string. REPLY posts the
 * typed reply to the chat API and clears the notification's stack once the server accepts it. OPEN
 * starts MainActivity on the bookings or notifications screen and clears the stack. READ clears
 * the stack and, when a feed item id is present, marks that item read through markRead.
 */
package tech.bellevo.nailsera.client.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import tech.bellevo.nailsera.client.MainActivity;

/** Reply, Open and Mark read actions of the ClientAlerts notifications. */
public class ClientAlertActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        // Both default to 0 when the extra is missing; an id of 0 makes READ skip the server call.
        int nid = intent.getIntExtra("nid", 0);
        int id = intent.getIntExtra("id", 0);
        if ("tech.bellevo.nailsera.client.REPLY".equals(action)) {
            Bundle in = RemoteInput.getResultsFromIntent(intent);
            CharSequence text = in == null ? null : in.getCharSequence(ClientAlerts.KEY_REPLY);
            // An empty or whitespace-only reply sends nothing and leaves the notification in
            // place. A result bundle without the reply key does the same.
            if (text == null || text.toString().trim().isEmpty()) return;
            String session = intent.getStringExtra("session");
            // Falls back to the stored session id when the notification carried none.
            if (session == null || session.isEmpty()) session = SessionStore.id(ctx);
            Map<String, String> f = new HashMap<>();
            f.put("body", text.toString().trim());
            f.put("session_id", session);
            f.put("customer_id", session);
            f.put("customer_name", SessionStore.name(ctx));
            f.put("customer_phone", SessionStore.phone(ctx));
            f.put("customer_type", "member");
            // goAsync keeps the broadcast alive after onReceive returns, until finish is called.
            // The ok and fail callbacks each call finish once, so both paths must keep that call.
            PendingResult done = goAsync();
            Api.get(ctx).postForm("api/chat.php", f, new Api.Cb() {
                @Override public void ok(JSONObject res) {
                    // The stack is cleared only after the server accepted the reply; on failure it
                    // is left untouched.
                    ClientAlerts.clearStack(ctx, ClientAlerts.stackKeyForNid(nid), nid);
                    done.finish();
                }
                @Override public void fail(String message) { done.finish(); }
            });
        } else if ("tech.bellevo.nailsera.client.OPEN".equals(action)) {
            // The booking extra picks which MainActivity flag is set to true. NEW_TASK is required
            // when starting an activity from a receiver's context. CLEAR_TOP with SINGLE_TOP
            // reuses a running MainActivity instead of stacking a new one.
            Intent open = new Intent(ctx, MainActivity.class)
                    .putExtra(intent.getBooleanExtra("booking", false) ? "open_bookings" : "open_notifications", true)
                    .putExtra("notif_id", id)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            ctx.startActivity(open);
            ClientAlerts.clearStack(ctx, ClientAlerts.stackKeyForNid(nid), nid);
        } else if ("tech.bellevo.nailsera.client.READ".equals(action)) {
            String stack = intent.getStringExtra("stack");
            // An explicit stack key on the intent wins; without one the key is derived from the
            // notification id.
            ClientAlerts.clearStack(ctx, stack == null ? ClientAlerts.stackKeyForNid(nid) : stack, nid);
            if (id > 0) markRead(ctx, id, null);
        }
    }

    /** Marks one feed item read on the server. */
    public static void markRead(Context ctx, int id, Api.Cb cb) {
        // If a put fails, the exception is ignored and the request is still sent with whatever
        // fields were set.
        JSONObject body = new JSONObject();
        try {
            body.put("action", "mark_read");
            body.put("id", id);
            body.put("customer_id", SessionStore.id(ctx));
        } catch (Exception ignored) {}
        // A null callback is replaced with one that ignores the reply, so callers such as the READ
        // action need not supply one.
        Api.get(ctx).post("api/notifications.php", body, cb != null ? cb : res -> { });
    }
}
