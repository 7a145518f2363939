/*
 * Turns server feed items into three stacked system notifications (chat, bookings, and everything
 * else), each kept as JSON state in private preferences so a new item is appended to earlier ones
 * and the whole stack is redrawn under one fixed notification id. onFeed filters out seen, read
 * and first-run items and passes each new one to notifyFor, which classifies it with kindOf and
 * checks the per-kind switch before pushChat or pushStack records it. Those push methods save
 * state, then a render method builds the notification with reply and open or mark-read actions,
 * optionally loads an avatar, and posts through postNotify on the main thread. clearStack drops
 * both the saved state and the shown notification.
 */
package tech.bellevo.nailsera.client.data;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.app.TaskStackBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.bellevo.nailsera.client.ChatActivity;
import tech.bellevo.nailsera.client.MainActivity;
import tech.bellevo.nailsera.client.R;

/**
 * Chat-style client alerts: separate Chat / Bookings / Other stacks.
 *
 * - Chat: MessagingStyle + Reply + Open chat
 * - Bookings / Other: stacked inbox + Open or Mark read + Reply
 */
public final class ClientAlerts {

    /**
     * Channel ids. Offer and general items share the other stack and its notification id but post
     * on different channels.
     */
    public static final String CH_CHAT    = "chat";
    public static final String CH_BOOKING = "bookings";
    public static final String CH_OFFERS  = "offers";
    public static final String CH_GENERAL = "general";

    /**
     * Key under which the RemoteInput reply text is delivered to the action receiver; the chat and
     * stack reply actions both use it.
     */
    public static final String KEY_REPLY = "reply_text";

    /**
     * Fixed ids, one per stack, so each new item replaces the previous notification in place; they
     * also serve as PendingIntent request codes, with offsets 50 to 52 in renderStack keeping each
     * action's intent distinct.
     */
    static final int NID_CHAT = 9101;
    static final int NID_BOOKING = 9102;
    static final int NID_OTHER = 9103;

    private static final String PREFS = "client_alerts";
    /**
     * Preference keys holding each stack's serialized JSON state; stackKeyForNid maps a
     * notification id back to these.
     */
    private static final String STATE_CHAT = "stack_chat";
    private static final String STATE_BOOKING = "stack_booking";
    private static final String STATE_OTHER = "stack_other";

    private ClientAlerts() {}

    /**
     * Channels exist only from Android 8.0, so earlier versions return at once; re-creating an
     * existing channel keeps the user's changes to it, so calling this on every feed leaves user
     * settings as they are.
     */
    public static void ensureChannels(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        nm.createNotificationChannel(new NotificationChannel(CH_CHAT, "Chat messages", NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(new NotificationChannel(CH_BOOKING, "Bookings & visits", NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(new NotificationChannel(CH_OFFERS, "Offers & rewards", NotificationManager.IMPORTANCE_DEFAULT));
        nm.createNotificationChannel(new NotificationChannel(CH_GENERAL, "Other alerts", NotificationManager.IMPORTANCE_DEFAULT));
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static boolean allowed(Context ctx) {
        return NotificationManagerCompat.from(ctx).areNotificationsEnabled();
    }

    /**
     * FLAG_UPDATE_CURRENT makes a PendingIntent with the same request code take the new extras,
     * such as the latest item id.
     */
    private static int flagsImmutable() {
        return PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
    }

    /**
     * Reply intents are mutable so the system can add the RemoteInput results to them.
     */
    private static int flagsMutable() {
        return PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
    }

    /**
     * Processes one fetched feed page. On the first run, when no seen_ids key exists yet, every
     * item is only recorded, so the existing backlog is not turned into alerts.
     */
    public static void onFeed(Context ctx, List<JSONObject> list) {
        if (ctx == null || list == null || !SessionStore.isAuthenticated(ctx)) return;
        ensureChannels(ctx);
        SharedPreferences sp = prefs(ctx);
        boolean first = !sp.contains("seen_ids");
        // Copied into a new set because the set returned by getStringSet must not be modified in
        // place.
        Set<String> seen = new HashSet<>(sp.getStringSet("seen_ids", new HashSet<String>()));

        for (JSONObject it : list) {
            if (it == null) continue;
            int id = it.optInt("id");
            if (id <= 0) continue;
            String sid = String.valueOf(id);
            // add returns false for an id already recorded, so each id is announced at most once
            // across calls; ids are recorded before the first-run and read checks, so a read item
            // is not announced later either.
            if (!seen.add(sid)) continue;
            if (first) continue;
            if (it.optInt("is_read", 0) != 0) continue;
            notifyFor(ctx, it);
        }

        // Once the set passes 500 entries it is cut to the 400 numerically largest ids, e.g. 520
        // entries keep indexes 120 to 519 of the sorted list; dropped ids are no longer
        // remembered.
        if (seen.size() > 500) {
            List<Integer> nums = new ArrayList<>();
            for (String s : seen) {
                try { nums.add(Integer.parseInt(s)); } catch (NumberFormatException ignored) {}
            }
            Collections.sort(nums);
            seen.clear();
            for (int i = Math.max(0, nums.size() - 400); i < nums.size(); i++) seen.add(String.valueOf(nums.get(i)));
        }
        // Writing seen_ids also ends the first-run state; any last_id entry is removed.
        sp.edit().putStringSet("seen_ids", seen).remove("last_id").apply();
    }

    /**
     * Uses kind, falling back to type, checked in the order chat, offer, booking, so a kind like
     * "chat_booking" counts as chat; a title starting with "chat" also counts as chat, and
     * anything unmatched is general.
     */
    public static String kindOf(JSONObject it) {
        String kind = it.optString("kind", it.optString("type", "")).toLowerCase(Locale.US);
        String title = it.optString("title", "").toLowerCase(Locale.US);
        if (kind.contains("chat") || title.startsWith("chat")) return "chat";
        if (kind.contains("offer") || kind.contains("promo") || kind.contains("reward") || kind.contains("spin")) return "offer";
        if (kind.contains("book") || kind.contains("appoint") || kind.contains("visit") || kind.contains("request")) return "booking";
        return "general";
    }

    public static String cleanMsg(JSONObject it) {
        String msg = it.optString("message", "").trim();
        msg = msg.replaceAll("\\[\\[pick:[^\\]]*\\]\\]\\s*", "");
        msg = msg.replaceAll("@@[A-Z_]+@@", "").trim();
        if (msg.startsWith("[") && msg.endsWith("]")) {
            try {
                JSONArray arr = new JSONArray(msg);
                StringBuilder sb = new StringBuilder();
                for (int j = 0; j < arr.length(); j++) {
                    String v = String.valueOf(arr.opt(j)).trim();
                    if (v.isEmpty() || "null".equals(v)) continue;
                    if (sb.length() > 0) sb.append(", ");
                    sb.append(v);
                }
                if (sb.length() > 0) msg = sb.toString();
            } catch (Exception ignored) {}
        }
        return msg;
    }

    /**
     * Substring test over title, message, kind and lifecycle joined and lower-cased, so words such
     * as "payment" or "confirmed" also match.
     */
    public static boolean needsAction(JSONObject it) {
        if (it == null) return false;
        String t = (it.optString("title", "") + " "
                + it.optString("message", "") + " "
                + it.optString("kind", "") + " "
                + it.optString("lifecycle", "")).toLowerCase(Locale.US);
        return t.contains("confirm") || t.contains("pay") || t.contains("action required")
                || t.contains("required") || t.contains("reschedule") || t.contains("respond")
                || t.contains("please reply") || t.contains("hold your slot");
    }

    /**
     * Nothing is posted when notifications are disabled for the app; otherwise chat goes to the
     * chat thread, bookings to the booking stack, and offers and general items to the shared other
     * stack.
     */
    public static void notifyFor(Context ctx, JSONObject it) {
        if (!allowed(ctx)) return;
        String kind = kindOf(it);
        // Each kind but general alerts has its own switch in Settings (notif_prefs, default on).
        String key = "chat".equals(kind) ? "notif_chat" : "booking".equals(kind) ? "notif_bookings"
                : "offer".equals(kind) ? "notif_offers" : null;
        if (key != null && !ctx.getSharedPreferences("notif_prefs", Context.MODE_PRIVATE).getBoolean(key, true)) return;
        if ("chat".equals(kind)) {
            pushChat(ctx, it);
            return;
        }
        if ("booking".equals(kind)) {
            pushStack(ctx, STATE_BOOKING, NID_BOOKING, CH_BOOKING, "Bookings", it, true);
            return;
        }
        // Offers and general items end up in the same notification, differing only in channel.
        String ch = "offer".equals(kind) ? CH_OFFERS : CH_GENERAL;
        pushStack(ctx, STATE_OTHER, NID_OTHER, ch, "Studio alerts", it, false);
    }

    /**
     * An absent entry or text that isn't valid JSON yields an empty object, which starts the stack
     * afresh instead of failing.
     */
    private static JSONObject loadState(Context ctx, String key) {
        try {
            String raw = prefs(ctx).getString(key, null);
            if (raw == null || raw.isEmpty()) return new JSONObject();
            return new JSONObject(raw);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static void saveState(Context ctx, String key, JSONObject st) {
        prefs(ctx).edit().putString(key, st.toString()).apply();
    }

    /**
     * The sender name is the title minus a leading "chat:" prefix, matched case-insensitively.
     */
    private static void pushChat(Context ctx, JSONObject it) {
        JSONObject st = loadState(ctx, STATE_CHAT);
        JSONArray msgs = st.optJSONArray("messages");
        if (msgs == null) msgs = new JSONArray();

        String rawTitle = it.optString("title", "Studio");
        String senderName = rawTitle.replaceFirst("(?i)^chat:\\s*", "").trim();
        // An empty or bare "chat" title falls back to the default studio name.
        if (senderName.isEmpty() || "chat".equalsIgnoreCase(senderName)) {
            senderName = "Nails Era Studio";
        }
        String msg = cleanMsg(it);
        if (msg.isEmpty()) msg = "New message";

        try {
            JSONObject m = new JSONObject();
            m.put("text", msg);
            m.put("time", System.currentTimeMillis());
            m.put("id", it.optInt("id"));
            msgs.put(m);
            // Each pass rebuilds the array without its first element, so with nine messages the
            // oldest goes and eight remain.
            while (msgs.length() > 8) {
                JSONArray trimmed = new JSONArray();
                for (int i = 1; i < msgs.length(); i++) trimmed.put(msgs.opt(i));
                msgs = trimmed;
            }
            st.put("messages", msgs);
            st.put("count", msgs.length());
            st.put("name", senderName);
            // The latest item id is the one the reply action carries.
            st.put("last_notif_id", it.optInt("id"));
            String av = it.optString("avatar", it.optString("studio_avatar", "")).trim();
            if (!av.isEmpty()) st.put("avatar", av);
            // If any put throws, the state is not saved but renderChat still draws the in-memory
            // object.
            saveState(ctx, STATE_CHAT, st);
        } catch (Exception ignored) {}

        renderChat(ctx, st);
    }

    /**
     * Every stored message is attributed to the studio; the collapsed text is the last message, or
     * with several a count such as "Studio · 3 messages".
     */
    private static void renderChat(Context ctx, JSONObject st) {
        JSONArray msgs = st.optJSONArray("messages");
        if (msgs == null || msgs.length() == 0) return;

        String name = st.optString("name", "Nails Era Studio");
        int lastId = st.optInt("last_notif_id", 0);

        Person studio = new Person.Builder().setName(name).build();
        Person me = new Person.Builder().setName("You").build();
        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(me);
        String lastText = "";
        for (int i = 0; i < msgs.length(); i++) {
            JSONObject m = msgs.optJSONObject(i);
            if (m == null) continue;
            String txt = m.optString("text", "");
            lastText = txt;
            style.addMessage(txt, m.optLong("time", System.currentTimeMillis()), studio);
        }

        String preview = lastText;
        int count = msgs.length();
        if (count > 1) {
            preview = name + " · " + count + " messages";
        }

        // CLEAR_TOP with SINGLE_TOP reuses an existing chat screen rather than stacking another
        // copy.
        Intent open = new Intent(ctx, ChatActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        RemoteInput ri = new RemoteInput.Builder(KEY_REPLY).setLabel("Reply to studio").build();
        // Request code NID_CHAT keeps this broadcast apart from the stack replies, which use nid +
        // 52.
        PendingIntent replyPi = PendingIntent.getBroadcast(ctx, NID_CHAT, new Intent(ctx,
                        ClientAlertActionReceiver.class)
                        .setAction("tech.bellevo.nailsera.client.REPLY")
                        .putExtra("nid", NID_CHAT)
                        .putExtra("session", SessionStore.id(ctx))
                        .putExtra("id", lastId),
                flagsMutable());
        NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(
                R.drawable.ic_send, "Reply", replyPi)
                .addRemoteInput(ri).setAllowGeneratedReplies(true).build();

        // The main screen sits under the chat in the back stack, so Back leaves the chat for the
        // app; both the tap and the "Open chat" action use this intent.
        PendingIntent openPi = TaskStackBuilder.create(ctx)
                .addNextIntent(new Intent(ctx, MainActivity.class))
                .addNextIntent(open)
                .getPendingIntent(NID_CHAT, flagsImmutable());

        // setOnlyAlertOnce applies only when more than one message is stacked, so follow-ups to a
        // showing thread stay quiet while a fresh thread alerts.
        NotificationCompat.Builder b = new NotificationCompat
                .Builder(ctx, CH_CHAT)
                .setSmallIcon(R.drawable.ic_chat)
                .setColor(0xFF0F3D2E)
                .setContentTitle(name)
                .setContentText(preview)
                .setStyle(style)
                .setNumber(count)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setOnlyAlertOnce(count > 1)
                .setGroup("ne_client_chat")
                .setContentIntent(openPi)
                .addAction(replyAction)
                .addAction(R.drawable.ic_check, "Open chat", openPi)
                .setSubText("Nails Era")
                .setShowWhen(true);

        // With an avatar, posting waits for the load; the callback sets the bitmap when one
        // arrived and posts either way.
        String ava = st.optString("avatar", "");
        if (!ava.isEmpty()) {
            NotifBitmaps.loadAsync(ctx.getApplicationContext(), ava, 128, bmp -> {
                if (bmp != null) b.setLargeIcon(bmp);
                postNotify(ctx, NID_CHAT, b, null);
            });
        } else {
            postNotify(ctx, NID_CHAT, b, null);
        }
    }

    /**
     * Each entry keeps a display line "title — message" (just the title when the message is
     * empty), its id and its needs-action flag, capped at the last eight like the chat thread.
     */
    private static void pushStack(Context ctx, String stateKey, int nid, String channel,
                                  String defaultTitle, JSONObject it, boolean withInbox) {
        JSONObject st = loadState(ctx, stateKey);
        JSONArray lines = st.optJSONArray("lines");
        if (lines == null) lines = new JSONArray();

        String title = it.optString("title", defaultTitle).trim();
        String msg = cleanMsg(it);
        String line = msg.isEmpty() ? title : title + " — " + msg;
        boolean action = needsAction(it);
        if (!action) st.optBoolean("needs_action", false);

        try {
            JSONObject l = new JSONObject();
            l.put("line", line);
            l.put("id", it.optInt("id"));
            l.put("title", title);
            l.put("msg", msg);
            l.put("needs_action", needsAction(it));
            lines.put(l);
            while (lines.length() > 8) {
                JSONArray trimmed = new JSONArray();
                for (int i = 1; i < lines.length(); i++) trimmed.put(lines.opt(i));
                lines = trimmed;
            }
            // The stack flag is recomputed over the kept lines, so it clears once every action
            // item has been trimmed out.
            boolean anyAction = false;
            for (int i = 0; i < lines.length(); i++) {
                JSONObject ln = lines.optJSONObject(i);
                if (ln != null && ln.optBoolean("needs_action")) anyAction = true;
            }
            st.put("lines", lines);
            st.put("count", lines.length());
            st.put("last_notif_id", it.optInt("id"));
            st.put("needs_action", anyAction);
            st.put("last_title", title);
            st.put("last_msg", msg);
            String ava = it.optString("avatar", it.optString("studio_avatar", "")).trim();
            if (!ava.isEmpty()) st.put("avatar", ava);
            try { saveState(ctx, stateKey, st); } catch (Exception ignored) {}
        } catch (Exception ignored) {}

        // withInbox becomes renderStack's bookingStyle flag, which picks icon, group, category,
        // the open extra and the action label.
        renderStack(ctx, stateKey, nid, channel, defaultTitle, withInbox);
    }

    /**
     * Reads the state back from preferences and redraws the whole stack from it.
     */
    private static void renderStack(Context ctx, String stateKey, int nid, String channel,
                                    String defaultTitle, boolean bookingStyle) {
        JSONObject st = loadState(ctx, stateKey);
        JSONArray lines = st.optJSONArray("lines");
        if (lines == null || lines.length() == 0) return;

        int count = lines.length();
        boolean anyAction = st.optBoolean("needs_action", false);
        String last = st.optString("last_title", defaultTitle);
        String lastMsg = st.optString("last_msg", "");
        int lastId = st.optInt("last_notif_id", 0);

        NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();
        // Shows "Bookings · 3" style titles when stacked, otherwise the single item's title.
        inbox.setBigContentTitle(count > 1 ? defaultTitle + " · " + count : last);
        for (int i = 0; i < lines.length(); i++) {
            JSONObject ln = lines.optJSONObject(i);
            if (ln != null) inbox.addLine(ln.optString("line", ""));
        }

        // E.g. three items whose last title is "Visit confirmed" give "3 updates — Visit
        // confirmed"; a single item shows its message, or its title when the message is empty.
        String summary = count > 1 ? count + " updates — " + last
                : (lastMsg.isEmpty() ? last : lastMsg);

        // MainActivity receives open_bookings or open_notifications, plus the last item id as
        // notif_id.
        Intent open = new Intent(ctx, MainActivity.class)
                .putExtra(bookingStyle ? "open_bookings" : "open_notifications", true)
                .putExtra("notif_id", lastId)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent openPi = TaskStackBuilder.create(ctx)
                .addNextIntent(new Intent(ctx, MainActivity.class))
                .addNextIntent(open)
                .getPendingIntent(nid, flagsImmutable());

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, channel)
                .setSmallIcon(bookingStyle ? R.drawable.ic_calendar : R.drawable.ic_bell)
                .setColor(0xFF0F3D2E)
                .setContentTitle(count > 1 ? defaultTitle + " · " + count : last)
                .setContentText(summary)
                .setStyle(inbox)
                .setNumber(count)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setOnlyAlertOnce(count > 1)
                .setGroup(bookingStyle ? "ne_client_booking" : "ne_client_other")
                .setContentIntent(openPi)
                .setSubText("Nails Era")
                .setShowWhen(true)
                .setCategory(bookingStyle ? NotificationCompat.CATEGORY_EVENT
                        : NotificationCompat.CATEGORY_RECOMMENDATION);

        // Only one of these two actions is added: Open or View booking when any kept line needs
        // action, Mark read otherwise, which also carries the stack key.
        if (anyAction) {
            // Request codes nid + 50, + 51 and + 52 keep the three broadcasts of a stack from
            // overwriting each other under FLAG_UPDATE_CURRENT.
            PendingIntent actPi = PendingIntent.getBroadcast(ctx, nid + 50,
                    new Intent(ctx, ClientAlertActionReceiver.class)
                            .setAction("tech.bellevo.nailsera.client.OPEN")
                            .putExtra("nid", nid)
                            .putExtra("id", lastId)
                            .putExtra("booking", bookingStyle),
                    flagsImmutable());
            b.addAction(R.drawable.ic_check, bookingStyle ? "View booking" : "Open", actPi);
        } else {
            PendingIntent readPi = PendingIntent.getBroadcast(ctx, nid + 51,
                    new Intent(ctx, ClientAlertActionReceiver.class)
                            .setAction("tech.bellevo.nailsera.client.READ")
                            .putExtra("nid", nid)
                            .putExtra("id", lastId)
                            .putExtra("stack", stateKey),
                    flagsImmutable());
            b.addAction(R.drawable.ic_check, "Mark read", readPi);
        }

        RemoteInput ri = new RemoteInput.Builder(KEY_REPLY).setLabel("Reply to studio").build();
        PendingIntent replyPi = PendingIntent.getBroadcast(ctx, nid + 52,
                new Intent(ctx, ClientAlertActionReceiver.class)
                        .setAction("tech.bellevo.nailsera.client.REPLY")
                        .putExtra("nid", nid)
                        .putExtra("session", SessionStore.id(ctx))
                        .putExtra("id", lastId),
                flagsMutable());
        b.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_send, "Reply", replyPi)
                .addRemoteInput(ri).setAllowGeneratedReplies(true).build());

        // Here the loaded bitmap goes to postNotify, which sets it only when non-null.
        String ava = st.optString("avatar", "");
        if (!ava.isEmpty()) {
            NotifBitmaps.loadAsync(ctx.getApplicationContext(), ava, 128, bmp -> {
                postNotify(ctx, nid, b, bmp);
            });
        } else {
            postNotify(ctx, nid, b, null);
        }
    }

    /**
     * Removes the stack's saved state so the next item starts a new stack, and cancels its
     * notification; the seen-id set is left as it is.
     */
    public static void clearStack(Context ctx, String stateKey, int nid) {
        prefs(ctx).edit().remove(stateKey).apply();
        NotificationManagerCompat.from(ctx).cancel(nid);
    }

    public static void clearChat(Context ctx) { clearStack(ctx, STATE_CHAT, NID_CHAT); }

    public static void clearBooking(Context ctx) { clearStack(ctx, STATE_BOOKING, NID_BOOKING); }

    public static void clearOther(Context ctx) { clearStack(ctx, STATE_OTHER, NID_OTHER); }

    /**
     * Returns an empty string for ids that belong to no stack.
     */
    public static String stackKeyForNid(int nid) {
        if (nid == NID_CHAT) return STATE_CHAT;
        if (nid == NID_BOOKING) return STATE_BOOKING;
        if (nid == NID_OTHER) return STATE_OTHER;
        return "";
    }

    /**
     * Builders finished on other threads, such as avatar-load callbacks, are posted through a
     * main-thread Handler; a SecurityException from notify is ignored, so that notification is
     * dropped.
     */
    private static void postNotify(Context ctx, int nid, NotificationCompat.Builder b, Bitmap large) {
        if (large != null) b.setLargeIcon(large);
        Runnable doPost = () -> {
            try {
                NotificationManagerCompat.from(ctx).notify(nid, b.build());
            } catch (SecurityException ignored) {}
        };
        if (Looper.myLooper() == Looper.getMainLooper()) doPost.run();
        else new Handler(Looper.getMainLooper()).post(doPost);
    }
}
