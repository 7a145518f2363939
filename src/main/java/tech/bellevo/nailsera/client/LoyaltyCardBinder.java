/*
 * Renders the signed-in customer's loyalty stamp card into a host container, first from a static
 * cache and then from the server. loadInto clears the slot, shows a sign-in prompt when signed
 * out, otherwise draws the cached card or cached message at once, then asks the primary endpoint
 * and falls back to a second endpoint when no card is found or the request fails. bind and
 * inflateEmpty inflate the same layout and share helpers for the avatar, studio footer, IDs and QR
 * code, stamp row and share button. The static fields outlive each call, and the share button
 * reads them when a view was bound without its own card.
 */
package tech.bellevo.nailsera.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import org.json.JSONObject;

import tech.bellevo.nailsera.client.data.Api;
import tech.bellevo.nailsera.client.data.SessionStore;
import tech.bellevo.nailsera.client.data.StudioInfo;
import tech.bellevo.nailsera.client.ui.BrandShareCard;
import tech.bellevo.nailsera.client.ui.CardShine;

/** Loads the branded loyalty stamp card into a host container. */
public final class LoyaltyCardBinder {

    /**
     * Last card and program drawn from a server answer, kept static so the next loadInto can show
     * them before the network replies; lastProgram is null when the card came from the fallback
     * endpoint.
     */
    private static JSONObject lastCard;
    private static JSONObject lastProgram;
    /**
     * Message shown after both endpoints failed. It is reset when the primary endpoint returns
     * a card, or when a signed-out slot is loaded.
     */
    private static String     lastEmptyMsg;

    private LoyaltyCardBinder() {}

    /**
     * A null slot is ignored. Each call replaces whatever the slot holds, so calling it again on
     * resume does not stack cards.
     */
    public static void loadInto(Context ctx, ViewGroup slot) {
        if (slot == null) return;
        slot.removeAllViews();

        if (!SessionStore.isAuthenticated(ctx)) {
            // Signed out, the cache is dropped, so the next customer never sees this card.
            lastCard = null; lastProgram = null; lastEmptyMsg = null;
            slot.addView(inflateEmpty(ctx, slot, "Sign in to see your loyalty stamp card"));
            return;
        }

        // With neither a cached card nor a cached message, the slot stays empty until one of the
        // callbacks below fills it.
        if (lastCard != null) {
            slot.addView(bind(ctx, slot, lastCard, lastProgram));
        } else if (lastEmptyMsg != null) {
            slot.addView(inflateEmpty(ctx, slot, lastEmptyMsg));
        }

        Api.get(ctx).get("api/loyalty-cards.php?action=my", new Api.Cb() {
            @Override public void ok(JSONObject res) {
                // The card is looked up under "card", then "data", then "loyalty_card"; the first
                // object found wins.
                JSONObject card    = res.optJSONObject("card");
                if (card == null)  card = res.optJSONObject("data");
                if (card == null && res.optJSONObject("loyalty_card") != null)
                    card = res.optJSONObject("loyalty_card");
                JSONObject program = res.optJSONObject("program");
                // No card under any key counts as a miss, not a failure, and goes to the second
                // endpoint.
                if (card == null) {
                    Api.get(ctx).get("api/customer-auth.php?action=loyalty", new Api.Cb() {
                        @Override public void ok(JSONObject r) {
                            // The fallback answer may hold the card under "loyalty_card" or
                            // "loyalty"; if neither exists, lc is null and bind draws the
                            // first-visit placeholder.
                            JSONObject lc = r.optJSONObject("loyalty_card");
                            if (lc == null) lc = r.optJSONObject("loyalty");
                            // The fallback card replaces the cache with no program, while
                            // lastEmptyMsg is left as it was.
                            lastCard = lc; lastProgram = null;
                            // Clearing again removes the cached view drawn before the request, so
                            // the fresh card replaces it.
                            slot.removeAllViews();
                            slot.addView(bind(ctx, slot, lc, null));
                        }
                        @Override public void fail(String m) {
                            Log.w("LoyaltyCard", "request failed: " + m);
                            slot.removeAllViews();
                            // This message is only drawn here; lastEmptyMsg is not set, so the
                            // next load again starts from whatever is cached.
                            slot.addView(inflateEmpty(ctx, slot, "Sign in again to load your stamps and rewards."));
                        }
                    });
                    return;
                }
                lastCard = card; lastProgram = program; lastEmptyMsg = null;
                slot.removeAllViews();
                slot.addView(bind(ctx, slot, card, program));
            }
            // A failed primary request tries the same second endpoint as a miss does.
            @Override public void fail(String m) {
                Log.w("LoyaltyCard", "request failed: " + m);
                Api.get(ctx).get("api/customer-auth.php?action=loyalty", new Api.Cb() {
                    // This success path draws the card but writes none of the cached fields, so
                    // the next load still starts from the earlier cache.
                    @Override public void ok(JSONObject r) {
                        JSONObject lc = r.optJSONObject("loyalty_card");
                        if (lc == null) lc = r.optJSONObject("loyalty");
                        slot.removeAllViews();
                        slot.addView(bind(ctx, slot, lc, null));
                    }
                    @Override public void fail(String m2) {
                        Log.w("LoyaltyCard", "loyalty unavailable: " + m2);
                        // Both endpoints failed: the card cache is dropped and the message is
                        // stored so the next load shows it at once; lastProgram is kept.
                        lastCard = null;
                        lastEmptyMsg = "Sign in again to load your stamps and rewards.";
                        slot.removeAllViews();
                        slot.addView(inflateEmpty(ctx, slot, lastEmptyMsg));
                    }
                });
            }
        });
    }

    /**
     * Builds a card with no stamps earned, showing the customer's name when signed in or "Guest"
     * otherwise, and the given message as the offer. Share and QR get no card, so they fall back
     * to the cache and the session's customer id.
     */
    private static View inflateEmpty(Context ctx, ViewGroup parent, String msg) {
        View v = LayoutInflater.from(ctx).inflate(R.layout.component_loyalty_card, parent, false);
        TextView customer = v.findViewById(R.id.loyalty_customer);
        TextView offer    = v.findViewById(R.id.loyalty_offer);
        TextView progress = v.findViewById(R.id.loyalty_progress);
        if (customer != null) customer.setText(SessionStore.isAuthenticated(ctx) ? SessionStore.name(ctx) : "Guest");
        if (offer    != null) offer.setText(msg);
        if (progress != null) progress.setText("");
        bindStudioFoot(ctx, v);
        bindAvatar(ctx, v);
        View tier = v.findViewById(R.id.loyalty_tier);
        if (tier != null) tier.setVisibility(View.GONE);
        bindIdsAndQr(ctx, v, null);
        // Five slots with the label "Reward": four faded hearts and a reward tile; "Reward" is six
        // characters, so shortReward shows it as-is.
        fillStamps(ctx, v.findViewById(R.id.loyalty_stamps_row), 0, 5, "Reward");
        wireShare(ctx, v, null, null);
        CardShine.attach(v);
        return v;
    }

    /**
     * A null card gives a placeholder saying the card starts at the first visit; otherwise every
     * field is read from card, with program and StudioInfo as fallbacks.
     */
    private static View bind(Context ctx, ViewGroup parent, JSONObject card, JSONObject program) {
        View root = LayoutInflater.from(ctx).inflate(R.layout.component_loyalty_card, parent, false);

        bindAvatar(ctx, root);

        // This branch returns before the studio header, footer and CardShine are bound.
        if (card == null) {
            TextView offer = root.findViewById(R.id.loyalty_offer);
            if (offer != null) offer.setText("Your stamp card starts with your first visit.");
            TextView customer = root.findViewById(R.id.loyalty_customer);
            if (customer != null) customer.setText(SessionStore.name(ctx));
            TextView progress = root.findViewById(R.id.loyalty_progress);
            if (progress != null) progress.setText("");
            View tier = root.findViewById(R.id.loyalty_tier);
            if (tier != null) tier.setVisibility(View.GONE);
            bindIdsAndQr(ctx, root, null);
            fillStamps(ctx, root.findViewById(R.id.loyalty_stamps_row), 0, 5, "Reward");
            wireShare(ctx, root, null, null);
            return root;
        }

        TextView studio   = root.findViewById(R.id.loyalty_studio);
        TextView tag      = root.findViewById(R.id.loyalty_tag);
        TextView customer = root.findViewById(R.id.loyalty_customer);
        TextView offer    = root.findViewById(R.id.loyalty_offer);
        TextView progress = root.findViewById(R.id.loyalty_progress);
        TextView tier     = root.findViewById(R.id.loyalty_tier);

        String site = card.optString("site_name", StudioInfo.siteName(ctx));
        // An empty site name falls back to a fixed studio name; Locale.ROOT keeps the upper-casing
        // the same on every device language.
        if (studio != null) studio.setText((site.isEmpty() ? "Nails Era" : site).toUpperCase(java.util.Locale.ROOT));
        if (tag != null) {
            // The tagline is taken from "tagline", then "brand_sub", then StudioInfo, and an empty
            // result shows a fixed label.
            String sub = card.optString("tagline", card.optString("brand_sub", StudioInfo.tagline(ctx)));
            tag.setText(sub.isEmpty() ? "Loyalty stamp card" : sub);
        }
        bindStudioFoot(ctx, root);
        if (customer != null) {
            String name = card.optString("customer_name", "");
            customer.setText(name.isEmpty() ? SessionStore.name(ctx) : name);
        }
        String offerText = card.optString("offer_text", "");
        if (offerText.isEmpty() && program != null) offerText = program.optString("offer_text", "");
        if (offer != null)
            offer.setText(offerText.isEmpty() ? "Collect stamps for a reward visit." : offerText);

        // The stamp target comes from the card, then from the program's "visits_required" or
        // "stamps_required" (default 5), and any value of zero or less becomes 5.
        int filled   = card.optInt("stamps", 0);
        int required = card.optInt("stamps_required", 0);
        if (required <= 0 && program != null)
            required = program.optInt("visits_required", program.optInt("stamps_required", 5));
        if (required <= 0) required = 5;
        int cycle      = Math.max(1, card.optInt("cycle", 1));
        // Cycle is at least 1, and earlier cycles count as full; for cycle 3, required 5 and
        // filled 2, totalVisits is 2·5+2 = 12, which visitTier calls Premium.
        int totalVisits = Math.max(0, (cycle - 1) * required + filled);
        String expires = card.optString("expires_at", card.optString("valid_until", ""));
        // Only the first ten characters are kept, the date part of an ISO timestamp; shorter
        // strings stay whole.
        if (expires.length() >= 10) expires = expires.substring(0, 10);
        if (expires.isEmpty()) expires = "No expiry";
        if (progress != null)
            progress.setText(filled + "/" + required + " stamps    Cycle " + cycle + "    "
                + totalVisits + (totalVisits == 1 ? " visit" : " visits") + "\nExpires  " + expires);
        if (tier != null) tier.setText(visitTier(totalVisits, required).toUpperCase(java.util.Locale.ROOT));

        // The reward label comes from the card, then the program, else empty, which shortReward
        // turns into a gift emoji.
        String reward = card.optString("reward_label", program != null ? program.optString("reward_label", "") : "");
        fillStamps(ctx, root.findViewById(R.id.loyalty_stamps_row), filled, required, reward);
        bindIdsAndQr(ctx, root, card);
        wireShare(ctx, root, card, program);
        CardShine.attach(root);
        return root;
    }

    /**
     * Sign-in is checked when the button is tapped, not when it is bound; a null card or program
     * is swapped for the static cache at tap time.
     */
    private static void wireShare(Context ctx, View root, JSONObject card, JSONObject program) {
        View share = root.findViewById(R.id.loyalty_share);
        if (share == null) return;
        share.setOnClickListener(v -> {
            if (!SessionStore.isAuthenticated(ctx)) {
                Toast.makeText(ctx, "Sign in to share your loyalty card", Toast.LENGTH_SHORT).show();
                return;
            }
            BrandShareCard.shareLoyalty(ctx, card != null ? card : lastCard,
                    program != null ? program : lastProgram);
        });
    }

    /**
     * The customer id comes from the card, else the session; the card number from "card_number",
     * else "uid", and an empty formatted number reads "Issued at first visit".
     */
    private static void bindIdsAndQr(Context ctx, View root, JSONObject card) {
        TextView number     = root.findViewById(R.id.loyalty_card_number);
        TextView customerId = root.findViewById(R.id.loyalty_customer_id);
        String cid = card != null ? card.optString("customer_id", "") : "";
        if (cid.isEmpty()) cid = SessionStore.id(ctx);
        String cn = card != null ? card.optString("card_number", card.optString("uid", "")) : "";
        if (number != null) {
            String formatted = BrandShareCard.formatCardNo(cn);
            number.setText(formatted.isEmpty() ? "Issued at first visit" : formatted);
        }
        if (customerId != null) customerId.setText(cid.isEmpty() ? "—" : cid);

        // Without a card, a minimal object holding only the customer id is encoded, so the QR
        // still identifies the customer; with no id either, the QR tile is hidden.
        JSONObject src = card;
        if (src == null && !cid.isEmpty()) {
            src = new JSONObject();
            try { src.put("customer_id", cid); } catch (Exception ignored) {}
        }
        ImageView qrView = root.findViewById(R.id.loyalty_qr);
        String qrPayload = src != null ? QrBitmap.loyaltyPayload(src) : "";
        if (qrView != null && !qrPayload.isEmpty()) {
            // The QR is 128 dp in pixels; at a density of 2.0 that is 256 px.
            int dp = Math.round(128 * ctx.getResources().getDisplayMetrics().density);
            Bitmap qrBmp = QrBitmap.encode(qrPayload, dp);
            if (qrBmp == null) { hideQrTile(root); return; }
            qrView.setImageBitmap(qrBmp);
            // The context may not be an Activity, and starting an activity from a non-Activity
            // context needs FLAG_ACTIVITY_NEW_TASK.
            qrView.setOnClickListener(v -> ctx.startActivity(
                new android.content.Intent(ctx, LoyaltyQrActivity.class)
                    .putExtra("qr_payload", qrPayload)
                    .putExtra("label", "Scan at the studio desk")
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)));
        } else {
            hideQrTile(root);
        }
    }

    /**
     * The QR view's parent is hidden, so the whole tile disappears, not just the image.
     */
    private static void hideQrTile(View root) {
        View qr = root.findViewById(R.id.loyalty_qr);
        if (qr == null || !(qr.getParent() instanceof View)) return;
        ((View) qr.getParent()).setVisibility(View.GONE);
    }

    /**
     * The phone and its separator appear only when the phone is set; the Instagram handle and
     * website are always joined, and a non-empty address goes on a second line.
     */
    private static void bindStudioFoot(Context ctx, View root) {
        TextView phone = root.findViewById(R.id.loyalty_phone);
        if (phone == null) return;
        String tel = StudioInfo.displayPhone(ctx);
        String ig  = StudioInfo.instagramHandle(ctx);
        String web = StudioInfo.website(ctx);
        String addr = StudioInfo.address(ctx);
        String line = (tel.isEmpty() ? "" : tel) + (tel.isEmpty() ? "" : "  ·  ") + ig + "  ·  " + web
            + (addr.isEmpty() ? "" : "\n" + addr);
        phone.setText(line);
        phone.setVisibility(View.VISIBLE);
    }

    /**
     * With rewardEvery 5: 0 visits is New, 1–4 Regular, 5–9 Preferred, 10–14 Premium, and 15 or
     * more VIP.
     */
    private static String visitTier(int visits, int rewardEvery) {
        if (visits <= 0) return "New";
        if (visits < rewardEvery) return "Regular";
        if (visits < rewardEvery * 2) return "Preferred";
        if (visits < rewardEvery * 3) return "Premium";
        return "VIP";
    }

    /**
     * A stored avatar path is resolved through Api.url and shown cropped to a circle with the
     * default image as placeholder; no path shows the default image.
     */
    private static void bindAvatar(Context ctx, View root) {
        ImageView av = root.findViewById(R.id.loyalty_avatar);
        if (av == null) return;
        String url = SessionStore.avatar(ctx);
        if (!url.isEmpty()) {
            Glide.with(ctx).load(Api.url(url)).circleCrop()
                .placeholder(R.drawable.img_avatar).into(av);
        } else {
            Glide.with(ctx).load(R.drawable.img_avatar).circleCrop().into(av);
        }
    }

    /** Builds the stamp row; the last slot shows the reward. */
    private static void fillStamps(Context ctx, View rowView, int filled, int total, String reward) {
        // Any other view type, or null, leaves the row untouched.
        if (!(rowView instanceof LinearLayout)) return;
        LinearLayout row = (LinearLayout) rowView;
        row.removeAllViews();
        float d = ctx.getResources().getDisplayMetrics().density;
        // Slot count is clamped to 1–10 and the last slot is always the reward tile, so hearts
        // number slots−1; for total 5 and filled 3, hearts 0–2 are filled, heart 3 is faded and
        // slot 4 is the reward.
        int slots = Math.min(Math.max(total, 1), 10);
        int slotPx = Math.round(24 * d);
        int gap    = Math.round(6  * d);
        for (int i = 0; i < slots; i++) {
            boolean done   = i < filled;
            boolean reward2 = i == slots - 1;
            LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(slotPx, slotPx);
            // The first heart has no leading gap, so the row starts flush.
            lp.setMarginStart(i == 0 ? 0 : gap);
            if (reward2) {
                TextView prize = new TextView(ctx);
                prize.setText(shortReward(reward));
                prize.setTextColor(Color.WHITE);
                prize.setTextSize(8.5f);
                prize.setTypeface(null, android.graphics.Typeface.BOLD);
                prize.setGravity(Gravity.CENTER);
                prize.setLineSpacing(0, 0.85f);
                prize.setIncludeFontPadding(false);
                prize.setBackgroundResource(R.drawable.bg_stamp_slot);
                // The reward tile is 28 dp against 24 dp hearts, and it always gets the leading
                // gap, even when it is the only slot.
                LinearLayout.LayoutParams plp =
                    new LinearLayout.LayoutParams(Math.round(28 * d), Math.round(28 * d));
                plp.setMarginStart(gap);
                row.addView(prize, plp);
            } else {
                ImageView stamp = new ImageView(ctx);
                stamp.setImageResource(R.drawable.ic_heart);
                stamp.setColorFilter(Color.WHITE);
                int pad = Math.round(6 * d);
                stamp.setPadding(pad, pad, pad, pad);
                // Earned hearts get the stamp background; unearned ones stay at 45% opacity with
                // no background.
                if (done) stamp.setBackgroundResource(R.drawable.bg_stamp_slot);
                else      stamp.setAlpha(0.45f);
                row.addView(stamp, lp);
            }
        }
    }

    private static String shortReward(String reward) {
        String r = reward == null ? "" : reward.trim();
        // Null or blank labels show the gift emoji.
        if (r.isEmpty()) return "🎁";
        // A percentage such as "20 % off" becomes "20%" over "off"; without "off" it is just "20%".
        // Other labels of up to six characters show as-is; longer ones show a gift emoji.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+\\s*%)\\s*(off)?", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(r);
        // The first match anywhere counts and "off" is matched in any case but always written in
        // lowercase, so "Get 15 % OFF" gives "15%" over "off".
        if (m.find()) return (m.group(1).replace(" ", "") + (m.group(2) != null ? "\noff" : ""));
        if (r.length() <= 6) return r;
        return "🎁";
    }
}
