/*
 * Turns an incoming share into a Payload of text and image Uris, and carries that payload across
 * to MainActivity on a second intent. parse reads either a system ACTION_SEND or
 * ACTION_SEND_MULTIPLE intent, or an intent already tagged by attachPayload, which it recognises
 * by the EXTRA_ACTION extra. attachPayload writes the same three extras that parse reads back, and
 * grants read access to the Uris.
 */
package tech.bellevo.nailsera.client.data;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/** Text and photos shared into the app, and their hand-off to MainActivity. */
public final class ShareIngress {

    /** The chosen use ("chat", "booking", "avatar") on the intent handed to MainActivity. */
    public static final String EXTRA_ACTION = "ne_share_action";
    /**
     * Private keys; parse and attachPayload must agree on them.
     */
    private static final String EXTRA_TEXT = "ne_share_text";
    private static final String EXTRA_URIS = "ne_share_uris";

    private ShareIngress() {}

    public static final class Payload {
        /**
         * parse never stores null here, so isEmpty can trim without a null check.
         */
        public String text = "";
        public final List<Uri> uris = new ArrayList<>();

        public boolean isEmpty() { return text.trim().isEmpty() && uris.isEmpty(); }

        public boolean hasImages() { return !uris.isEmpty(); }
    }

    /** Reads ACTION_SEND / ACTION_SEND_MULTIPLE, or a payload that attachPayload put on the intent. */
    public static Payload parse(Context ctx, Intent intent) {
        Payload p = new Payload();
        if (intent == null) return p;
        // A tagged intent is read back as written, with no action or MIME check.
        if (intent.hasExtra(EXTRA_ACTION)) {
            String t = intent.getStringExtra(EXTRA_TEXT);
            p.text = t == null ? "" : t;
            ArrayList<Uri> uris = intent.getParcelableArrayListExtra(EXTRA_URIS);
            if (uris != null) p.uris.addAll(uris);
            return p;
        }
        String action = intent.getAction();
        // Any other action, such as a plain launch, yields an empty Payload.
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return p;
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        if (text != null) p.text = text.toString();
        List<Uri> streams = new ArrayList<>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Parcelable> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            // Entries in the stream list that are not Uris are skipped.
            if (list != null) for (Parcelable o : list) if (o instanceof Uri) streams.add((Uri) o);
        } else {
            Parcelable one = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (one instanceof Uri) streams.add((Uri) one);
        }
        for (Uri u : streams) {
            // The resolver's MIME type wins, and the intent's declared type is the fallback when
            // the provider reports none. Only image/ types are kept, so a shared PDF's Uri is
            // dropped while its text survives.
            String type = ctx.getContentResolver().getType(u);
            if (type == null) type = intent.getType();
            if (type != null && type.startsWith("image/")) p.uris.add(u);
        }
        return p;
    }

    /** Puts the payload and the chosen action on an intent for MainActivity, with read access. */
    public static void attachPayload(Intent target, Payload payload, String action) {
        target.putExtra(EXTRA_ACTION, action);
        target.putExtra(EXTRA_TEXT, payload.text);
        target.putParcelableArrayListExtra(EXTRA_URIS, new ArrayList<>(payload.uris));
        // Without Uris there is nothing to grant, so no ClipData or flag is set.
        if (payload.uris.isEmpty()) return;
        // The read-grant flag covers the Uris in the intent's ClipData, not those in extras, so
        // every Uri also goes into the clip; three photos give a clip of three items.
        ClipData clip = ClipData.newRawUri("shared", payload.uris.get(0));
        for (int i = 1; i < payload.uris.size(); i++) clip.addItem(new ClipData.Item(payload.uris.get(i)));
        target.setClipData(clip);
        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
