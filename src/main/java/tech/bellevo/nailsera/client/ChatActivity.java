/*
 * Runs the customer's chat screen with the studio. It renders the conversation from the chat
 * endpoint and sends text, picked or shared photos and recorded voice notes. It also shows
 * assistant action chips and a typing placeholder. Data flows from load(), which rebuilds the
 * whole messages container from each response, into addBubble(), which picks one display form per
 * message and inserts day pills through the shared lastDayLabel. One main-thread Handler drives
 * both the 5-second poll loop (started in onResume, cleared in onPause) and the 60-second
 * voice-note cap. Each successful send, upload or delete ends with load(true), so the list shows
 * the server's copy.
 */
package tech.bellevo.nailsera.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.bellevo.nailsera.client.data.Api;
import tech.bellevo.nailsera.client.data.SessionStore;
import tech.bellevo.nailsera.client.ui.ChatCardRenderer;
import tech.bellevo.nailsera.client.ui.ChatRichText;

public class ChatActivity extends Activity {
    /**
     * Request codes that tie startActivityForResult to onActivityResult (photo picker) and
     * requestPermissions to onRequestPermissionsResult (microphone).
     */
    private static final int REQ_CHAT_PHOTO = 4101;
    private static final int REQ_RECORD_AUDIO = 4102;
    /**
     * Shared by the poll loop (tick) and the voice-note cap (voiceLimit), so onPause's
     * removeCallbacksAndMessages(null) cancels both.
     */
    private final Handler poll = new Handler(Looper.getMainLooper());
    private String sessionId;
    private String customerName;
    private String customerPhone;
    private LinearLayout messages;
    private ScrollView scroll;
    /**
     * Gate checked by tick(), so a tick that runs after onPause does nothing and does not
     * reschedule itself.
     */
    private boolean polling;
    /**
     * Stays empty until loadStudioHeader succeeds with a phone value, and dialStudio refuses an
     * empty value. The title likewise keeps its default until the settings call returns a name.
     */
    private String studioPhone = "";
    private String studioTitle = "Demo Salon";
    /**
     * Message count from the previous load. Starting at -1 makes the first load always count as
     * grown, because even an empty list (0) differs from it.
     */
    private int lastCount = -1;
    private MediaRecorder mediaRecorder;
    private File voiceFile;
    private MediaPlayer mediaPlayer;
    private boolean isRecording = false;
    /**
     * Posted with a 60-second delay when recording starts, so a note that is never stopped by hand
     * is stopped and sent automatically.
     */
    private final Runnable voiceLimit = this::stopAndSendVoice;
    /**
     * Key (yyyy-MM-dd) of the day of the last rendered message. It is cleared before each rebuild
     * and compared by maybeAddDayHeader to decide when a new day pill is needed.
     */
    private String lastDayLabel = "";

    /**
     * Entry point that refuses to start the screen without a signed-in session and shows a toast
     * instead.
     */
    public static void open(Activity from) {
        if (!SessionStore.isAuthenticated(from)) {
            Toast.makeText(from, "Sign in to message the studio", Toast.LENGTH_LONG).show();
            return;
        }
        Intent i = new Intent(from, ChatActivity.class);
        from.startActivity(i);
    }

    /**
     * Same sign-in gate as open(). Shared text is trimmed and attached only when non-blank, and
     * shared URIs travel as strings because the extra is a string list.
     */
    public static void openWithShare(Activity from, String text, List<Uri> uris) {
        if (!SessionStore.isAuthenticated(from)) {
            Toast.makeText(from, "Sign in to message the studio", Toast.LENGTH_LONG).show();
            return;
        }
        Intent i = new Intent(from, ChatActivity.class);
        if (text != null && !text.trim().isEmpty())
            i.putExtra("ne_share_text", text.trim());
        if (uris != null && !uris.isEmpty()) {
            // Null URIs are dropped, so the extra may hold fewer entries than the list passed in.
            ArrayList<String> s = new ArrayList<>();
            for (Uri u : uris) {
                if (u != null)
                    s.add(u.toString());
            }
            i.putStringArrayListExtra("ne_share_uris", s);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        from.startActivity(i);
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // Checked again here because open() is not the only way the activity can start; recreation
        // by the system, for example, skips it.
        if (!SessionStore.isAuthenticated(this)) {
            Toast.makeText(this, "Sign in to message the studio", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_chat);
        // Cached once per creation and reused by chatFields, ping, load and deleteMessage for
        // every request.
        sessionId = SessionStore.id(this);
        customerName = SessionStore.name(this);
        customerPhone = SessionStore.phone(this);
        messages = findViewById(R.id.chat_messages);
        scroll = findViewById(R.id.chat_scroll);
        findViewById(R.id.chat_back).setOnClickListener(v -> finish());
        findViewById(R.id.chat_send).setOnClickListener(v -> send());
        View attach = findViewById(R.id.chat_attach);
        // Attach, mic, call and menu buttons are optional in the layout, so each listener is set
        // only when its view exists.
        if (attach != null)
            attach.setOnClickListener(v -> pickPhoto());
        View mic = findViewById(R.id.chat_mic);
        if (mic != null)
            mic.setOnClickListener(v -> toggleVoiceRecord());
        View call = findViewById(R.id.chat_call);
        if (call != null)
            call.setOnClickListener(v -> dialStudio());
        View menu = findViewById(R.id.chat_menu);
        if (menu != null)
            menu.setOnClickListener(this::showHeaderMenu);
        EditText input = findViewById(R.id.chat_input);
        if (input != null) {
            // Only onTextChanged matters: every edit re-evaluates whether the send button or the
            // mic button is shown.
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    syncComposerButton();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            input.setOnFocusChangeListener((v, has) -> {
                if (has)
                    scrollToBottom();
            });
        }
        // The bottom edge moving up (btm < ob), as when the soft keyboard opens, would hide the
        // newest messages, so the list is pinned to the end again.
        scroll.addOnLayoutChangeListener((v, l, t, r, btm, ol, ot, orr, ob) -> {
            if (btm < ob)
                scrollToBottom();
        });
        // Button state is set before the first load. The shared extras are handled last, so their
        // media uploads start after the initial load and ping requests have been issued.
        syncComposerButton();
        loadStudioHeader();
        load(true);
        ping();
        // Picks up text/media handed over by openWithShare.
        consumeShareExtras(getIntent());
    }

    /**
     * Consume {@code ne_share_text} / {@code ne_share_uris} extras stamped onto
     * the launching Intent. Prefills the composer with any shared text and
     * sends any shared media as separate messages.
     */
    private void consumeShareExtras(Intent intent) {
        // A null intent or one without the extras does nothing, so calling this on every creation
        // is harmless.
        if (intent == null)
            return;
        String text = intent.getStringExtra("ne_share_text");
        ArrayList<String> uriStrs = intent.getStringArrayListExtra("ne_share_uris");
        // Clear the extras so a re-create doesn't resend them.
        intent.removeExtra("ne_share_text");
        intent.removeExtra("ne_share_uris");
        if (text != null && !text.isEmpty()) {
            EditText input = findViewById(R.id.chat_input);
            if (input != null) {
                input.setText(text);
                input.setSelection(text.length());
            }
            syncComposerButton();
        }
        if (uriStrs != null && !uriStrs.isEmpty()) {
            // Each string is parsed back into a Uri. Empty strings and any that throw while
            // parsing are skipped, and the queue starts only if at least one remains.
            ArrayList<Uri> pending = new ArrayList<>();
            for (String s : uriStrs) {
                if (s == null || s.isEmpty())
                    continue;
                try {
                    pending.add(Uri.parse(s));
                } catch (Exception ignored) {
                }
            }
            if (!pending.isEmpty())
                sendSharedMediaQueue(pending, 0);
        }
    }

    /**
     * Upload each shared media URI as a separate chat message, one after the
     * other.
     */
    private void sendSharedMediaQueue(ArrayList<Uri> uris, int index) {
        // Works as a chain: the next URI is uploaded only from the success callback of the
        // previous one, so uploads run strictly one after another and a failure stops the chain,
        // leaving later items unsent. The chain ends when index reaches the list size.
        if (uris == null || index >= uris.size())
            return;
        Uri uri = uris.get(index);
        View sendBtn = findViewById(R.id.chat_send);
        if (sendBtn != null) {
            sendBtn.setEnabled(false);
            sendBtn.setAlpha(0.5f);
        }
        // With three items the second upload shows "Sending photo 2/3…". A single item gets the
        // plain "Sending photo…".
        Toast.makeText(this,
                uris.size() == 1 ? "Sending photo…" : "Sending photo " + (index + 1) + "/" + uris.size() + "…",
                Toast.LENGTH_SHORT).show();
        Api.get(this).multipart("api/chat.php", chatFields(""), "media", uri, new Api.Cb() {
            public void ok(JSONObject res) {
                if (sendBtn != null) {
                    sendBtn.setEnabled(true);
                    sendBtn.setAlpha(1f);
                }
                load(true);
                // The list is reloaded before the next upload starts, so each photo appears as
                // soon as it has been accepted.
                sendSharedMediaQueue(uris, index + 1);
            }

            // The send button is re-enabled and the server message, or a default text when it is
            // null or empty, is shown. No retry is attempted.
            public void fail(String m) {
                if (sendBtn != null) {
                    sendBtn.setEnabled(true);
                    sendBtn.setAlpha(1f);
                }
                Toast.makeText(ChatActivity.this, m != null && !m.isEmpty() ? m : "Could not send photo",
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    private void loadStudioHeader() {
        Api.get(this).get("api/settings.php", new Api.Cb() {
            public void ok(JSONObject res) {
                // Accepts settings either wrapped in a "data" object or at the top level of the
                // response.
                JSONObject d = res.optJSONObject("data");
                if (d == null)
                    d = res;
                // site_name wins, then business_name. If both are missing or empty the title stays
                // at its current value.
                String name = d.optString("site_name", d.optString("business_name", ""));
                if (!name.isEmpty())
                    studioTitle = name;
                String phone = d.optString("phone", "");
                // Everything except digits and '+' is stripped for the tel: URI; for example "(12)
                // 345-67" becomes "1234567".
                if (!phone.isEmpty())
                    studioPhone = phone.replaceAll("[^0-9+]", "");
                TextView title = findViewById(R.id.chat_title);
                if (title != null)
                    title.setText(studioTitle);
            }

            public void fail(String m) {
            }
        });
    }

    private void dialStudio() {
        if (studioPhone == null || studioPhone.isEmpty()) {
            Toast.makeText(this, "Studio phone not available", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // ACTION_DIAL only opens the dialer with the number filled in and places no call. The
            // catch covers devices with no app to handle it.
            Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + studioPhone));
            startActivity(i);
        } catch (Exception e) {
            Toast.makeText(this, "Cannot open dialer", Toast.LENGTH_SHORT).show();
        }
    }

    private void showHeaderMenu(View anchor) {
        PopupMenu pm = new PopupMenu(this, anchor);
        pm.getMenu().add("Refresh");
        pm.getMenu().add("About studio chat");
        pm.setOnMenuItemClickListener(item -> {
            // Items are told apart by their title text. Anything not starting with "Refresh" opens
            // the about dialog, so renaming a menu item changes which branch runs.
            if (item.getTitle().toString().startsWith("Refresh")) {
                load(true);
                Toast.makeText(this, "Refreshed", Toast.LENGTH_SHORT).show();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(studioTitle)
                        .setMessage(
                                "Message the studio here — photos and voice notes are supported. Replies may include automated assistant messages when the studio enables AI chat.")
                        .setPositiveButton("OK", null)
                        .show();
            }
            return true;
        });
        pm.show();
    }

    public void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Only a successful photo pick that returned a content URI is sent. Cancelled picks and
        // other request codes are ignored.
        if (req == REQ_CHAT_PHOTO && res == RESULT_OK && data != null && data.getData() != null) {
            sendMedia(data.getData());
        }
    }

    private void pickPhoto() {
        // The chooser lists apps that can return an openable image. The result arrives in
        // onActivityResult under REQ_CHAT_PHOTO.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(i, "Send photo"), REQ_CHAT_PHOTO);
    }

    /**
     * Builds the form fields shared by every message post. The session id is sent as both
     * session_id and customer_id, a null name becomes "", and customer_phone is omitted entirely
     * when null.
     */
    private Map<String, String> chatFields(String bodyText) {
        Map<String, String> fields = new HashMap<>();
        fields.put("body", bodyText == null ? "" : bodyText);
        fields.put("session_id", sessionId);
        fields.put("customer_id", sessionId);
        fields.put("customer_name", customerName != null ? customerName : "");
        if (customerPhone != null)
            fields.put("customer_phone", customerPhone);
        fields.put("customer_type", "member");
        return fields;
    }

    /**
     * Single-photo upload from the picker. The send button is greyed out while the upload runs and
     * restored on either outcome.
     */
    private void sendMedia(Uri uri) {
        View sendBtn = findViewById(R.id.chat_send);
        if (sendBtn != null) {
            sendBtn.setEnabled(false);
            sendBtn.setAlpha(0.5f);
        }
        Toast.makeText(this, "Sending photo…", Toast.LENGTH_SHORT).show();
        Api.get(this).multipart("api/chat.php", chatFields(""), "media", uri, new Api.Cb() {
            public void ok(JSONObject res) {
                if (sendBtn != null) {
                    sendBtn.setEnabled(true);
                    sendBtn.setAlpha(1f);
                }
                load(true);
            }

            public void fail(String m) {
                if (sendBtn != null) {
                    sendBtn.setEnabled(true);
                    sendBtn.setAlpha(1f);
                }
                Toast.makeText(ChatActivity.this, m, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void onResume() {
        super.onResume();
        // The first poll runs 5 seconds after resuming. onCreate's load(true) covers the initial
        // fetch on first start.
        polling = true;
        poll.postDelayed(this::tick, 5000);
    }

    public void onPause() {
        // An unfinished recording is stopped and sent before the Handler is cleared, because
        // clearing it also cancels the 60-second cap.
        if (isRecording)
            stopAndSendVoice();
        polling = false;
        poll.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Removes the cap callback and frees the recorder and any player, so no native media
        // resources outlive the activity.
        poll.removeCallbacks(voiceLimit);
        releaseRecorder();
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception ignored) {
            }
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_RECORD_AUDIO)
            return;
        // An empty grantResults array, which happens when the request is interrupted, is treated
        // as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startVoiceRecord();
        } else {
            Toast.makeText(this, "Microphone permission is required for voice notes", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each tick fetches messages quietly (no error toast, scroll only when the count changed),
     * pings presence, then schedules itself 5 seconds later.
     */
    private void tick() {
        if (!polling)
            return;
        load(false);
        ping();
        poll.postDelayed(this::tick, 5000);
    }

    /**
     * Fire-and-forget presence ping; both callbacks ignore the response.
     */
    private void ping() {
        Map<String, String> f = new HashMap<>();
        f.put("action", "ping");
        f.put("session_id", sessionId);
        Api.get(this).postForm("api/chat.php", f, new Api.Cb() {
            public void ok(JSONObject res) {
            }

            public void fail(String m) {
            }
        });
    }

    /**
     * Fetches the conversation with mark_read=1 and rebuilds the list from scratch. scrollIfGrew
     * is true for user-driven loads: it forces a scroll to the end and enables the error toast.
     */
    private void load(boolean scrollIfGrew) {
        Api.get(this).get("api/chat.php?session_id=" + Uri.encode(sessionId) + "&mark_read=1", new Api.Cb() {
            public void ok(JSONObject res) {
                JSONObject d = res.optJSONObject("data");
                if (d == null)
                    return;
                JSONObject chat = d.optJSONObject("chat");
                if (chat != null) {
                    // Accepts is_online as either a JSON boolean or the number 1. When offline,
                    // the status shows the formatted last_seen_at, or a generic label if it is
                    // empty.
                    boolean online = chat.optBoolean("is_online", chat.optInt("is_online") == 1);
                    String seen = chat.optString("last_seen_at");
                    TextView status = findViewById(R.id.chat_status);
                    if (status != null)
                        status.setText(
                                online ? "Studio online"
                                        : (seen.isEmpty() ? "Studio chat" : "Last seen " + formatTs(seen)));
                }
                JSONArray arr = d.optJSONArray("messages");
                // Any change in count, up or down, counts as growth. For example, going from 12 to
                // 11 after a delete still triggers the scroll.
                int count = arr == null ? 0 : arr.length();
                boolean grew = count != lastCount;
                lastCount = count;
                // Every row, day pill and typing placeholder is removed. lastDayLabel is reset so
                // the first message of the rebuild always gets a day pill.
                messages.removeAllViews();
                lastDayLabel = "";
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject m = arr.optJSONObject(i);
                        // Null entries and messages flagged hidden_for_customer = 1 are skipped,
                        // but they still count toward lastCount above.
                        if (m == null || m.optInt("hidden_for_customer") == 1)
                            continue;
                        addBubble(m);
                    }
                }
                // The rebuild removed the placeholder, so it is mounted again while a text send is
                // still in flight.
                if (awaitingAiReply)
                    mountTypingIndicator();
                // The scroll is posted so it runs after the new rows have been laid out. An empty
                // list is not scrolled.
                if ((scrollIfGrew || grew || awaitingAiReply) && messages.getChildCount() > 0)
                    scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
            }

            public void fail(String m) {
                // Background poll failures stay silent. Only user-driven loads report an error.
                if (scrollIfGrew)
                    Toast.makeText(ChatActivity.this, m, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Reads meta_json, falling back to meta, and looks for the literal text "ai":true with or
     * without one space after the colon. The meta is not parsed as JSON here.
     */
    private static boolean isAiMessage(JSONObject m) {
        String meta = m.optString("meta_json", m.optString("meta", ""));
        return meta.contains("\"ai\":true") || meta.contains("\"ai\": true");
    }

    /**
     * Parses the meta as JSON and reads reply_to.body, falling back to reply_to.text. A body
     * longer than 80 characters is cut to 80 plus "…" and prefixed with "↩ ". An empty body gives
     * "Replying to attachment". Missing or invalid meta gives "".
     */
    private static String replyPreviewText(JSONObject m) {
        String meta = m.optString("meta_json", m.optString("meta", ""));
        if (meta.isEmpty())
            return "";
        try {
            JSONObject reply = new JSONObject(meta).optJSONObject("reply_to");
            if (reply == null)
                return "";
            String body = reply.optString("body", reply.optString("text", ""));
            if (body.isEmpty())
                return "Replying to attachment";
            if (body.length() > 80)
                body = body.substring(0, 80) + "…";
            return "↩ " + body;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the local HH:mm of a parseable timestamp. An unparseable value of at least 16
     * characters falls back to characters 11–15, the HH:mm slot of a "yyyy-MM-dd HH:mm" layout.
     * Shorter values are returned unchanged.
     */
    private String formatTs(String ts) {
        if (ts == null || ts.isEmpty())
            return "";
        Date d = parseTs(ts);
        if (d != null) {
            return new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(d);
        }
        if (ts.length() >= 16)
            return ts.substring(11, 16);
        return ts;
    }

    /** Tolerant server timestamp parser (handles Z, ±HH:MM, MySQL space form). */
    private static java.util.Date parseTs(String ts) {
        // Normalises the value first: a space separator becomes 'T' and a trailing Z becomes
        // +00:00, so MySQL-style and UTC forms fit the same patterns.
        String s = ts.trim().replace(' ', 'T');
        if (s.endsWith("Z"))
            s = s.substring(0, s.length() - 1) + "+00:00";
        String[] patterns = {
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm"
        };
        // Patterns go from most to least specific, and the first that parses wins. Patterns
        // without a zone interpret the value in the device's default time zone.
        for (String p : patterns) {
            try {
                return new SimpleDateFormat(p, Locale.ENGLISH).parse(s);
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /** Pins the list to the newest message. */
    private void scrollToBottom() {
        if (scroll != null)
            scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    /** WhatsApp-style date pill whenever the calendar day changes while rendering. */
    private void maybeAddDayHeader(String ts) {
        // Values shorter than 10 characters cannot hold a yyyy-MM-dd day, so no pill is added.
        if (ts == null || ts.length() < 10)
            return;
        java.util.Date local = parseTs(ts);
        // The day key comes from the parsed local date when possible, so a UTC time just after
        // midnight can land on the previous local day. Otherwise the first 10 raw characters are
        // used.
        String day = local != null ? new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(local)
                : ts.substring(0, 10);
        if (day.equals(lastDayLabel))
            return;
        lastDayLabel = day;
        String label = day;
        try {
            java.text.SimpleDateFormat ymd = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            java.util.Date dt = ymd.parse(day);
            String today = ymd.format(new java.util.Date());
            // Yesterday is taken as exactly 24 hours (DateUtils.DAY_IN_MILLIS) before now.
            String yesterday = ymd.format(new java.util.Date(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS));
            // Anything other than today or yesterday is shown as day of month, short month name
            // and year. If parsing the key fails, the raw yyyy-MM-dd key is shown.
            if (day.equals(today))
                label = "Today";
            else if (day.equals(yesterday))
                label = "Yesterday";
            else if (dt != null)
                label = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(dt);
        } catch (Exception ignored) {
        }
        // The pill is added straight to the messages container, and addBubble calls this before
        // adding its own row, so the pill sits above the first message of that day.
        TextView pill = new TextView(this);
        pill.setText(label);
        pill.setTextSize(11.5f);
        pill.setTextColor(getColor(R.color.muted));
        pill.setBackgroundResource(R.drawable.bg_chip_soft);
        pill.setPadding(dpx(12), dpx(4), dpx(12), dpx(4));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.topMargin = dpx(10);
        lp.bottomMargin = dpx(6);
        messages.addView(pill, lp);
    }

    /**
     * Converts dp to pixels for the current screen; at density 2.75, dpx(12) = round(33.0) = 33.
     */
    private int dpx(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * Inflates one message row and chooses its side, sender label, reply preview, body form,
     * timestamp and interactions. It appends the row to the container and may first append a day
     * pill.
     */
    private void addBubble(JSONObject m) {
        // Only sender "customer" (any case) counts as the user's own message. Everything else is
        // drawn on the studio side, and only those messages can be marked AI.
        boolean mine = "customer".equalsIgnoreCase(m.optString("sender"));
        boolean ai = !mine && isAiMessage(m);
        View row = LayoutInflater.from(this).inflate(R.layout.item_chat_bubble, messages, false);
        LinearLayout wrap = row.findViewById(R.id.wrap);
        LinearLayout bubble = row.findViewById(R.id.bubble);
        TextView sender = row.findViewById(R.id.sender);
        TextView reply = row.findViewById(R.id.reply_preview);
        TextView text = row.findViewById(R.id.text);
        TextView meta = row.findViewById(R.id.meta);
        maybeAddDayHeader(m.optString("created_at"));

        wrap.setGravity(mine ? Gravity.END : Gravity.START);
        // The 48dp inset on the opposite side keeps bubbles from spanning the full width.
        wrap.setPadding(mine ? dpx(48) : 0, 0, mine ? 0 : dpx(48), 0);
        bubble.setBackgroundResource(mine ? R.drawable.bg_bubble_out : R.drawable.bg_bubble_in);
        if (!mine) {
            // The default name is used only when sender_name is absent. A present but empty name
            // ends up as "Studio". AI messages whose lowercased name lacks "ai" get the assistant
            // prefix.
            String who = m.optString("sender_name", ai ? "AI assistant" : "Studio");
            if (ai && !who.toLowerCase(Locale.ROOT).contains("ai"))
                who = "✦ AI assistant · " + who;
            sender.setVisibility(View.VISIBLE);
            sender.setText(who.isEmpty() ? "Studio" : who);
            sender.setTextColor(getColor(ai ? R.color.champagne : R.color.gold));
        } else {
            sender.setVisibility(View.GONE);
        }
        String replyTxt = replyPreviewText(m);
        if (reply != null) {
            if (replyTxt.isEmpty()) {
                reply.setVisibility(View.GONE);
            } else {
                reply.setVisibility(View.VISIBLE);
                reply.setText(replyTxt);
            }
        }

        boolean deleted = m.optInt("is_deleted") == 1;
        // Two cleaning passes run. For example, "Pick one [[pick:x]] @@TAG@@ now" becomes rawBody
        // "Pick one @@TAG@@ now" and body "Pick one  now". The card renderer receives rawBody with
        // the @@…@@ markers intact, while rich and plain text get body.
        String rawBody = m.optString("body").replaceAll("\\[\\[pick:[^\\]]*\\]\\]\\s*", "");
        String body = rawBody.replaceAll("@@[A-Z]+@@", "").trim();
        String mediaUrl = m.optString("media_url");
        // A message counts as audio when is_audio is 1 or its media URL ends in a known audio
        // extension. Deleted messages never count as audio.
        boolean audio = !deleted && (m.optInt("is_audio") == 1 || isAudioUrl(mediaUrl));
        // Precedence: deleted, then voice note, then media with no text, then a card built from
        // rawBody, then rich text (studio side only), then plain text. Only the first match
        // applies.
        if (deleted) {
            text.setText("This message was deleted");
            text.setTypeface(null, Typeface.ITALIC);
        } else if (audio) {
            text.setText("🎤 Voice note — tap to play");
            if (!mediaUrl.isEmpty())
                bubble.setOnClickListener(v -> playMedia(Api.url(mediaUrl)));
        } else if (body.isEmpty() && !mediaUrl.isEmpty()) {
            text.setText("📷 Attachment — tap to open");
            bubble.setOnClickListener(v -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Api.url(mediaUrl))));
                } catch (Exception e) {
                    Toast.makeText(this, "Cannot open attachment", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // A non-null card replaces the text view at the same position in the bubble, with a
            // fixed 250dp width.
            View card = ChatCardRenderer.build(this, rawBody, mine);
            if (card != null) {
                text.setVisibility(View.GONE);
                bubble.addView(card, bubble.indexOfChild(text),
                        new LinearLayout.LayoutParams(dpx(250), ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                View rich = mine ? null : ChatRichText.build(this, body);
                if (rich != null) {
                    text.setVisibility(View.GONE);
                    bubble.addView(rich, bubble.indexOfChild(text),
                            new LinearLayout.LayoutParams(dpx(250), ViewGroup.LayoutParams.WRAP_CONTENT));
                } else {
                    text.setText(body);
                }
            }
        }
        // White text is used only on the user's own live bubbles. Deleted ones use the normal text
        // colour.
        text.setTextColor(mine && !deleted ? 0xFFFFFFFF : getColor(R.color.text_primary));
        text.setMaxWidth(dpx(260));

        String ts = m.optString("created_at");
        String clock = formatTs(ts);
        // When created_at is missing, the current time is shown instead.
        if (clock.isEmpty())
            clock = new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(new java.util.Date());
        // Own messages get one check mark, or two once is_read is 1. Studio messages get none.
        String tick = mine ? (m.optInt("is_read") == 1 ? "  ✓✓" : "  ✓") : "";
        meta.setText(clock + tick);
        meta.setTextColor(mine ? 0xCCFFFFFF : getColor(R.color.muted));

        // Action chips are offered only on live studio-side messages, and long-press delete only
        // on the user's own live messages.
        if (!mine && !deleted)
            bindChatActions(bubble.findViewById(R.id.chat_actions), m);

        if (mine && !deleted) {
            bubble.setOnLongClickListener(v -> {
                messageMenu(v, m);
                return true;
            });
        }
        messages.addView(row);
    }

    /**
     * Render the assistant's action chips under a reply, wrapping them into
     * rows at most 250dp wide. Tapping a chip goes through {@code onChatAction}.
     */
    private void bindChatActions(LinearLayout host, JSONObject m) {
        // The host is cleared and hidden first, so a row with no usable actions shows nothing.
        // Actions come from a top-level chat_actions array, or else from chat_actions inside the
        // meta JSON.
        if (host == null) return;
        host.removeAllViews();
        host.setVisibility(View.GONE);
        JSONArray acts = m.optJSONArray("chat_actions");
        if (acts == null) {
            String meta = m.optString("meta_json", m.optString("meta", ""));
            if (!meta.isEmpty()) {
                try {
                    JSONObject j = new JSONObject(meta);
                    acts = j.optJSONArray("chat_actions");
                } catch (Exception ignored) {}
            }
        }
        if (acts == null || acts.length() == 0) return;
        host.setVisibility(View.VISIBLE);
        host.setOrientation(LinearLayout.VERTICAL);
        final int maxRowW = dpx(250);
        final int gap = dpx(6);
        LinearLayout row = null;
        int used = 0;
        for (int i = 0; i < acts.length(); i++) {
            JSONObject act = acts.optJSONObject(i);
            if (act == null) continue;
            String label = act.optString("label", "").trim();
            // Entries that are not objects, or whose trimmed label is empty, are skipped without a
            // chip.
            if (label.isEmpty()) continue;
            View chip = buildChatActionChip(act, label);
            // Measuring with UNSPECIFIED gives the chip's natural width. The width is capped at
            // the row limit, so an oversized chip sits alone on its row.
            chip.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int chipW = Math.min(chip.getMeasuredWidth(), maxRowW);
            // Greedy wrapping with a 250dp limit and 6dp gap: chips of 100, 100 and 80dp go 100,
            // then 100+6+100 = 206 ≤ 250 on the same row, then 206+6+80 = 292 > 250 starts a new
            // row.
            boolean needRow = row == null || (used > 0 && (used + gap + chipW) > maxRowW);
            if (needRow) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The first row has no top margin. Later rows are spaced 6dp apart.
                if (host.getChildCount() > 0) rowLp.topMargin = dpx(6);
                host.addView(row, rowLp);
                used = 0;
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (used > 0) lp.setMarginStart(gap);
            chip.setLayoutParams(lp);
            row.addView(chip);
            used += (used > 0 ? gap : 0) + chipW;
        }
    }

    private View buildChatActionChip(JSONObject act, String label) {
        // Chips with a recognised icon get a pill drawn in code. Others fall back to the
        // bg_chat_action background without an icon. Every chip sends its action object to
        // onChatAction.
        Integer icon = chatActionIcon(act, label);
        if (icon != null) {
            // Only the calendar (booking) chip is primary: filled brand background with white
            // text. The others are outlined with transparent fill.
            boolean primary = (icon == R.drawable.ic_calendar);
            TextView btn = new TextView(this);
            btn.setText(label);
            btn.setTextSize(12.5f);
            btn.setTypeface(null, android.graphics.Typeface.BOLD);
            final int fg = primary ? 0xFFFFFFFF : getColor(R.color.brand_forest);
            btn.setTextColor(fg);
            android.graphics.drawable.Drawable d = getDrawable(icon);
            if (d != null) {
                // mutate() gives this chip its own drawable state, so tinting it does not recolour
                // other uses of the same icon.
                android.graphics.drawable.Drawable mutable = d.mutate();
                mutable.setTint(fg);
                // setCompoundDrawablesRelative uses the drawable's current bounds, so they are set
                // to 16dp first; without them the icon would not show.
                mutable.setBounds(0, 0, dpx(16), dpx(16));
                btn.setCompoundDrawablesRelative(mutable, null, null, null);
                btn.setCompoundDrawablePadding(dpx(6));
            }
            android.graphics.drawable.GradientDrawable bg =
                    new android.graphics.drawable.GradientDrawable();
            bg.setCornerRadius(dpx(18));
            if (primary) {
                bg.setColor(getColor(R.color.brand_forest));
            } else {
                bg.setColor(android.graphics.Color.TRANSPARENT);
                bg.setStroke(dpx(1), getColor(R.color.brand_forest));
            }
            btn.setBackground(bg);
            btn.setGravity(Gravity.CENTER_VERTICAL);
            btn.setPadding(dpx(12), dpx(8), dpx(14), dpx(8));
            btn.setSingleLine(true);
            btn.setClickable(true);
            btn.setFocusable(true);
            btn.setOnClickListener(v -> onChatAction(act));
            return btn;
        }
        TextView chip = new TextView(this);
        chip.setText(label);
        chip.setTextSize(12f);
        chip.setTypeface(null, android.graphics.Typeface.BOLD);
        chip.setTextColor(getColor(R.color.brand_forest));
        chip.setBackgroundResource(R.drawable.bg_chat_action);
        chip.setPadding(dpx(11), dpx(8), dpx(11), dpx(8));
        chip.setClickable(true);
        chip.setFocusable(true);
        chip.setSingleLine(true);
        chip.setOnClickListener(v -> onChatAction(act));
        return chip;
    }

    private Integer chatActionIcon(JSONObject act, String label) {
        // Joins id, modal, auth and action into one lowercased, trimmed string. For example, modal
        // "book" with the rest empty yields "book", and id "modal" with modal "book" yields "modal
        // book". Checks run top to bottom and the first match wins.
        String id = ((act.optString("id", "") + " " + act.optString("modal", "") + " "
                + act.optString("auth", "") + " " + act.optString("action", ""))
                .toLowerCase(Locale.ROOT)).trim();
        String lab = label.toLowerCase(Locale.ROOT).trim();
        if (lab.equals("book") || id.equals("book") || id.contains("modal book")) {
            return R.drawable.ic_calendar;
        }
        if (lab.equals("call") || lab.equals("phone") || id.equals("call") || id.contains("phone")) {
            return R.drawable.ic_phone;
        }
        if (lab.equals("whatsapp") || lab.equals("wa") || id.contains("whatsapp")) {
            return R.drawable.ic_chat;
        }
        if (lab.equals("services") || lab.equals("service") || id.equals("services")) {
            return R.drawable.ic_grid;
        }
        if (lab.equals("my tickets") || lab.equals("tickets") || id.equals("tickets")) {
            return R.drawable.ic_schedule;
        }
        if (lab.equals("offers") || lab.equals("rewards") || id.equals("offers")) {
            return R.drawable.ic_gift;
        }
        if (lab.equals("shop") || id.equals("shop")) {
            return R.drawable.ic_bag;
        }
        if (lab.equals("help") || lab.equals("faq") || id.equals("faq")) {
            return R.drawable.ic_help;
        }
        return null;
    }

    /** Tap handler for assistant action chips. */
    private void onChatAction(JSONObject act) {
        // The action kind is read from "type", falling back to "action". Any object with a
        // "message" key is treated as a send, whatever its type.
        String type = act.optString("type", act.optString("action", "")).toLowerCase(Locale.ROOT);
        if ("send".equals(type) || act.has("message")) {
            String msg = act.optString("message", act.optString("label", "")).trim();
            if (!msg.isEmpty()) sendText(msg);
            return;
        }
        // A link needs a non-empty href. A link without one falls through to the default and sends
        // its label as a message.
        if ("link".equals(type) && act.optString("href").length() > 0) {
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(act.optString("href")))); }
            catch (Exception e) {
                Toast.makeText(this, "Cannot open link", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Default: forward the label as a chat message.
        String fallback = act.optString("message", act.optString("label", "")).trim();
        if (!fallback.isEmpty()) sendText(fallback);
    }

    /**
     * Only one item exists, so any tap on the menu deletes the message.
     */
    private void messageMenu(View anchor, JSONObject m) {
        PopupMenu pm = new PopupMenu(this, anchor);
        pm.getMenu().add("Delete message");
        pm.setOnMenuItemClickListener(item -> {
            deleteMessage(m);
            return true;
        });
        pm.show();
    }

    private void deleteMessage(JSONObject m) {
        Map<String, String> f = new HashMap<>();
        f.put("action", "delete_message");
        // optInt gives 0 when the message has no numeric id, and that 0 is sent as the id.
        f.put("message_id", String.valueOf(m.optInt("id")));
        f.put("session_id", sessionId);
        Api.get(this).postForm("api/chat.php", f, new Api.Cb() {
            public void ok(JSONObject res) {
                Toast.makeText(ChatActivity.this, res.optString("message", "Deleted"), Toast.LENGTH_SHORT).show();
                load(true);
            }

            public void fail(String m) {
                Toast.makeText(ChatActivity.this, m, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * One button both starts and stops recording. It asks for the microphone first when needed,
     * and recording then starts from onRequestPermissionsResult if granted.
     */
    private void toggleVoiceRecord() {
        if (isRecording) {
            stopAndSendVoice();
        } else if (checkSelfPermission(
                android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { android.Manifest.permission.RECORD_AUDIO }, REQ_RECORD_AUDIO);
        } else {
            startVoiceRecord();
        }
    }

    private void startVoiceRecord() {
        // Any earlier recorder is freed first. Each note gets a new millisecond-stamped file in
        // the cache directory.
        releaseRecorder();
        voiceFile = new File(getCacheDir(), "voice_" + System.currentTimeMillis() + ".m4a");
        try {
            // The constructor that takes a Context exists from Android 12 (API S) onward. Older
            // versions use the no-argument constructor.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                mediaRecorder = new MediaRecorder(this);
            } else {
                mediaRecorder = new MediaRecorder();
            }
            // MediaRecorder needs this order: source, format, encoder, output file, prepare,
            // start. Calling them out of order throws, which lands in the catch below.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(voiceFile.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
            isRecording = true;
            setMicRecording(true);
            // Any cap left over from an earlier recording is cleared before the new one is
            // scheduled.
            poll.removeCallbacks(voiceLimit);
            poll.postDelayed(voiceLimit, 60_000);
            Toast.makeText(this, "Recording… tap mic again to send", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // On failure the recorder is freed, isRecording is reset inside releaseRecorder, and
            // the partial file is removed.
            releaseRecorder();
            if (voiceFile != null)
                voiceFile.delete();
            Toast.makeText(this, "Could not start the microphone", Toast.LENGTH_LONG).show();
        }
    }

    private void stopAndSendVoice() {
        // The cap is cancelled first, so a manual stop is not followed by a second stop from the
        // timer.
        poll.removeCallbacks(voiceLimit);
        if (!isRecording)
            return;
        isRecording = false;
        setMicRecording(false);
        try {
            // MediaRecorder.stop() throws when no valid audio was captured, which typically means
            // a very quick tap. That case is reported as too short and the file is removed.
            if (mediaRecorder != null)
                mediaRecorder.stop();
        } catch (Exception e) {
            releaseRecorder();
            if (voiceFile != null)
                voiceFile.delete();
            Toast.makeText(this, "Recording was too short", Toast.LENGTH_SHORT).show();
            return;
        }
        releaseRecorder();
        final File file = voiceFile;
        // Files under 200 bytes are treated as empty recordings and discarded rather than
        // uploaded.
        if (file == null || !file.exists() || file.length() < 200) {
            if (file != null)
                file.delete();
            Toast.makeText(this, "Recording was too short", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, "Sending voice note…", Toast.LENGTH_SHORT).show();
        // Uploaded as audio/mp4 named voice.m4a. The local file is deleted on both success and
        // failure, so each cached note lives only until its upload finishes.
        Api.get(this).multipartFile("api/chat.php", chatFields(""), "media", file, "audio/mp4", "voice.m4a",
                new Api.Cb() {
                    public void ok(JSONObject res) {
                        file.delete();
                        load(true);
                    }

                    public void fail(String m) {
                        file.delete();
                        Toast.makeText(ChatActivity.this, m, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * While recording, the mic shows the send icon and the text input is disabled. The status line
     * is restored to "Studio chat" afterwards until the next load rewrites it.
     */
    private void setMicRecording(boolean on) {
        ImageView mic = findViewById(R.id.chat_mic);
        if (mic != null) {
            mic.setImageResource(on ? R.drawable.ic_send : R.drawable.ic_mic);
            mic.setContentDescription(on ? "Stop and send voice note" : "Record voice note");
        }
        EditText input = findViewById(R.id.chat_input);
        if (input != null) {
            input.setEnabled(!on);
            input.setHint(on ? "Recording… tap send to finish" : "Message");
        }
        TextView status = findViewById(R.id.chat_status);
        if (status != null)
            status.setText(on ? "Recording voice note…" : "Studio chat");
    }

    /** Show send for text; show mic for voice when composer is empty. */
    private void syncComposerButton() {
        EditText input = findViewById(R.id.chat_input);
        View mic = findViewById(R.id.chat_mic);
        View sendBtn = findViewById(R.id.chat_send);
        if (input == null || mic == null || sendBtn == null)
            return;
        // The send button shows only for non-blank text while not recording. Otherwise the mic
        // shows, so exactly one of the two is visible.
        boolean hasText = input.getText().toString().trim().length() > 0;
        if (isRecording)
            hasText = false;
        sendBtn.setVisibility(hasText ? View.VISIBLE : View.GONE);
        mic.setVisibility(hasText ? View.GONE : View.VISIBLE);
    }

    /**
     * reset and release are guarded separately, so a failure in reset still lets release run.
     * isRecording is cleared even when no recorder exists.
     */
    private void releaseRecorder() {
        if (mediaRecorder != null) {
            try {
                mediaRecorder.reset();
            } catch (Exception ignored) {
            }
            try {
                mediaRecorder.release();
            } catch (Exception ignored) {
            }
            mediaRecorder = null;
        }
        isRecording = false;
    }

    private boolean isAudioUrl(String url) {
        if (url == null || url.isEmpty())
            return false;
        // The query string is dropped before the extension check; for example "…/note.M4A?v=2" is
        // checked as "…/note.m4a" and counts as audio.
        String u = url.split("\\?")[0].toLowerCase(Locale.ROOT);
        return u.endsWith(".m4a") || u.endsWith(".aac") || u.endsWith(".mp3") || u.endsWith(".ogg")
                || u.endsWith(".wav") || u.endsWith(".opus") || u.endsWith(".webm");
    }

    private void playMedia(String url) {
        try {
            // Any player still holding a previous note is released first, so at most one voice
            // note plays at a time.
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(url);
            // prepareAsync does the preparation, which may fetch over the network, in the
            // background. Playback starts from the prepared callback.
            mediaPlayer.setOnPreparedListener(MediaPlayer::start);
            mediaPlayer.setOnCompletionListener(mp -> {
                mp.release();
                // The field is cleared only if it still points at this player, so a newer player
                // started meanwhile is kept.
                if (mediaPlayer == mp)
                    mediaPlayer = null;
            });
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Toast.makeText(this, "Could not play that voice note", Toast.LENGTH_LONG).show();
        }
    }

    private void send() {
        EditText input = findViewById(R.id.chat_input);
        if (input == null)
            return;
        // Blank or whitespace-only input is ignored. Otherwise the trimmed text is sent.
        String text = input.getText().toString().trim();
        if (text.isEmpty())
            return;
        sendText(text);
    }

    /**
     * Marker stored as the view tag of the typing placeholder row, so it can be found among
     * ordinary message rows.
     */
    private static final int TYPING_TAG = 8257953;
    /**
     * True from the start of a text send until its request returns. load() reads it to re-mount
     * the placeholder after each rebuild.
     */
    private boolean awaitingAiReply;

    /** Show a transient ● ● ● bubble while a reply is awaited. */
    private void showTypingIndicator() {
        // Setting the flag before mounting matters, because mountTypingIndicator returns without
        // doing anything while the flag is false.
        awaitingAiReply = true;
        mountTypingIndicator();
        scrollToBottom();
    }

    private void hideTypingIndicator() {
        awaitingAiReply = false;
        if (messages == null)
            return;
        // Walks backwards so removing a row does not shift the indices still to be visited.
        for (int i = messages.getChildCount() - 1; i >= 0; i--) {
            View child = messages.getChildAt(i);
            if (isTypingRow(child)) {
                messages.removeViewAt(i);
            }
        }
    }

    private boolean isTypingRow(View child) {
        return child != null && child.getTag() instanceof Integer
                && ((Integer) child.getTag()) == TYPING_TAG;
    }

    private void mountTypingIndicator() {
        if (messages == null || !awaitingAiReply)
            return;
        // Returns early when a placeholder row is already present, so repeated loads never stack
        // more than one.
        for (int i = 0; i < messages.getChildCount(); i++) {
            if (isTypingRow(messages.getChildAt(i)))
                return;
        }
        View row = LayoutInflater.from(this).inflate(R.layout.item_chat_bubble, messages, false);
        // The tag is what isTypingRow matches later, letting hideTypingIndicator remove this row
        // without touching real messages.
        row.setTag(TYPING_TAG);
        LinearLayout wrap = row.findViewById(R.id.wrap);
        LinearLayout bubble = row.findViewById(R.id.bubble);
        TextView sender = row.findViewById(R.id.sender);
        TextView text = row.findViewById(R.id.text);
        TextView meta = row.findViewById(R.id.meta);
        TextView reply = row.findViewById(R.id.reply_preview);
        wrap.setGravity(Gravity.START);
        wrap.setPadding(0, 0, dpx(48), 0);
        bubble.setBackgroundResource(R.drawable.bg_bubble_in);
        sender.setVisibility(View.VISIBLE);
        sender.setText("✦ AI · Working on a reply…");
        sender.setTextColor(getColor(R.color.champagne));
        text.setText("● ● ●");
        text.setTextColor(getColor(R.color.muted));
        if (meta != null)
            meta.setVisibility(View.GONE);
        if (reply != null)
            reply.setVisibility(View.GONE);
        messages.addView(row);
    }

    /**
     * Send a text message and show the assistant's reply inline immediately
     * when the response carries one.
     */
    private void sendText(String text) {
        // Used both by the composer and by action chips. The send button stays disabled and the
        // placeholder visible until the request returns.
        if (text == null || text.trim().isEmpty())
            return;
        EditText input = findViewById(R.id.chat_input);
        View sendBtn = findViewById(R.id.chat_send);
        if (sendBtn != null) {
            sendBtn.setEnabled(false);
            sendBtn.setAlpha(0.5f);
        }
        showTypingIndicator();
        Api.get(this).postForm("api/chat.php", chatFields(text.trim()), new Api.Cb() {
            public void ok(JSONObject res) {
                hideTypingIndicator();
                if (sendBtn != null) {
                    sendBtn.setEnabled(true);
                    sendBtn.setAlpha(1f);
                }
                // The composer is cleared only after the server accepts the message. On failure
                // the typed text stays for another try.
                if (input != null)
                    input.setText("");
                syncComposerButton();
                JSONObject ai = res.optJSONObject("ai_reply");
                if (ai != null && ai.optString("body", "").trim().length() > 0) {
                    try {
                        // Defaults that route the inline reply through addBubble correctly:
                        // "admin" puts it on the studio side, and {"ai":true} makes isAiMessage
                        // mark it as the assistant.
                        if (!ai.has("sender"))
                            ai.put("sender", "admin");
                        if (!ai.has("meta_json"))
                            ai.put("meta_json", "{\"ai\":true}");
                        addBubble(ai);
                        scrollToBottom();
                    } catch (Exception ignored) {
                    }
                }
                // The inline bubble shows the reply at once. The load that follows rebuilds the
                // list from the server, replacing it with the stored copy.
                load(true);
            }

            public void fail(String m) {
                // The placeholder is removed and the button re-enabled before the error appears,
                // so the composer is usable again immediately.
                hideTypingIndicator();
                if (sendBtn != null) {
                    sendBtn.setEnabled(true);
                    sendBtn.setAlpha(1f);
                }
                Toast.makeText(ChatActivity.this, m, Toast.LENGTH_LONG).show();
            }
        });
    }
}
