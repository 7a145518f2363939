/*
 * Fills the shared pass-face layout inside a caller's container, as either a reward card or a
 * referral card. loadReward and loadReferral each clear the slot and inflate a fresh card. They
 * fill studio details through bindStudio and text fields through set, attach the QR tile through
 * wireQr, wire the share and tap-to-preview handlers, and only then add the card. Values come from
 * SessionStore, StudioInfo and the optional coupon JSON, with fixed fallback text for anything
 * empty. Calling either load again replaces the earlier card.
 */
package tech.bellevo.nailsera.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.Locale;

import org.json.JSONObject;

import tech.bellevo.nailsera.client.data.Api;
import tech.bellevo.nailsera.client.data.SessionStore;
import tech.bellevo.nailsera.client.data.StudioInfo;
import tech.bellevo.nailsera.client.ui.BrandShareCard;
import tech.bellevo.nailsera.client.ui.CardShine;
import tech.bellevo.nailsera.client.ui.CardZoom;

/** Binds {@code component_pass_face.xml} — shared wallet-pass layout. */
public final class PassCardBinder {

    private PassCardBinder() {}

    /**
     * A null slot makes this a no-op; prize, loyalty and coupon may all be null.
     */
    public static void loadReward(Context ctx, ViewGroup slot, String prize,
                                  JSONObject loyalty, JSONObject coupon) {
        if (slot == null) return;
        // Clearing first keeps repeated loads from stacking cards in the slot.
        slot.removeAllViews();

        // Inflated without attaching, so layout params come from the slot but the card is added
        // only after binding finishes.
        View card = LayoutInflater.from(ctx).inflate(R.layout.component_pass_face, slot, false);
        card.setBackgroundResource(R.drawable.bg_pass_reward);
        bindStudio(ctx, card);

        String name = SessionStore.name(ctx);
        if (name.isEmpty()) name = "Member";

        String code = "";
        String expires = "No expiry";
        String type = "Spin";
        String offer = prize == null ? "" : prize.trim();
        if (coupon != null) {
            // The code comes from "code", then "qr_token"; if both are empty, the member id from
            // dashId is shown instead.
            code = coupon.optString("code", coupon.optString("qr_token", "")).trim();
            String title = coupon.optString("title", coupon.optString("description", "")).trim();
            // The coupon title replaces the offer only when the offer is empty or one of the
            // generic placeholders, compared ignoring case. For example, prize "spin reward" with
            // title "10% off" shows "10% off", while prize "Gel set" keeps "Gel set".
            if (!title.isEmpty() && (offer.isEmpty()
                    || "Salon reward".equalsIgnoreCase(offer)
                    || "Spin reward".equalsIgnoreCase(offer))) {
                offer = title;
            }
            String exp = coupon.optString("expires_at", "");
            // Keeps the first ten characters, such as the date part of a date-time string; shorter
            // non-empty values are shown whole, and a missing value keeps "No expiry".
            if (exp.length() >= 10) expires = exp.substring(0, 10);
            else if (!exp.isEmpty()) expires = exp;
            // The type comes from "type", then "source", defaulting to "Spin".
            String t = coupon.optString("type", coupon.optString("source", "")).trim();
            if (!t.isEmpty()) type = t;
        }
        // Still empty after the coupon: the prompt depends on whether the user is signed in.
        if (offer.isEmpty()) {
            offer = SessionStore.isAuthenticated(ctx)
                    ? "Win a prize on Spin & Win"
                    : "Sign in to see your reward card";
        }

        set(card, R.id.pass_face_kind, "REWARD CARD");
        set(card, R.id.pass_face_member, name);
        set(card, R.id.pass_face_offer, offer);
        set(card, R.id.pass_face_meta, type + "  ·  Show at studio");
        set(card, R.id.pass_face_tier, "REWARD");
        set(card, R.id.pass_face_id1_label, "CODE");
        set(card, R.id.pass_face_id1, code.isEmpty() ? dashId(ctx) : code);
        set(card, R.id.pass_face_id2_label, "EXPIRES");
        set(card, R.id.pass_face_id2, expires);

        TextView share = card.findViewById(R.id.pass_face_share);
        if (share != null) share.setText("Share reward card");

        // The payload may be empty, in which case wireQr hides the QR tile.
        String qr = BrandShareCard.rewardQrPayload(ctx, coupon);
        wireQr(ctx, card, qr, "Reward QR — show to staff at Scan desk");

        // The share action uses the resolved offer text, not the raw prize argument.
        final String prizeFinal = offer;
        final JSONObject loyaltyFinal = loyalty;
        final JSONObject couponFinal = coupon;

        if (share != null) {
            share.setOnClickListener(v -> {
                // Sign-in is checked when the button is tapped, not when the card is bound.
                if (!SessionStore.isAuthenticated(ctx)) {
                    Toast.makeText(ctx, "Sign in to share your reward card",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                BrandShareCard.shareReward(ctx, prizeFinal, loyaltyFinal, couponFinal);
            });
        }

        card.setOnClickListener(v -> previewSameCard(ctx, card));
        // The QR tile, QR image and share button are made clickable so that their taps are
        // consumed there and do not fall through to the card's preview listener.
        absorbClicks(card, R.id.pass_face_qr_tile, R.id.pass_face_qr, R.id.pass_face_share);
        CardShine.attach(card);
        slot.addView(card);
    }

    /**
     * Same structure as loadReward, but the code comes from the session's referral code (an em
     * dash when empty), and the offer text depends on sign-in.
     */
    public static void loadReferral(Context ctx, ViewGroup slot) {
        if (slot == null) return;
        slot.removeAllViews();

        View card = LayoutInflater.from(ctx).inflate(R.layout.component_pass_face, slot, false);
        card.setBackgroundResource(R.drawable.bg_pass_referral);
        bindStudio(ctx, card);

        String name = SessionStore.name(ctx);
        if (name.isEmpty()) name = "Member";
        String code = SessionStore.referralCode(ctx);
        boolean authed = SessionStore.isAuthenticated(ctx);

        set(card, R.id.pass_face_kind, "REFERRAL CARD");
        set(card, R.id.pass_face_member, name);
        set(card, R.id.pass_face_offer, authed
                ? "Friends get a welcome discount with your code."
                : "Sign in to see your referral card");
        set(card, R.id.pass_face_meta, "Share your invite");
        set(card, R.id.pass_face_tier, "INVITE");
        set(card, R.id.pass_face_id1_label, "CODE");
        set(card, R.id.pass_face_id1, code.isEmpty() ? "—" : code);
        set(card, R.id.pass_face_id2_label, "EXPIRES");
        set(card, R.id.pass_face_id2, "No expiry");

        TextView share = card.findViewById(R.id.pass_face_share);
        if (share != null) share.setText("Share referral card");

        String qr = BrandShareCard.referralQrPayload(ctx);
        wireQr(ctx, card, qr, "Referral QR — staff or friends can scan");

        if (share != null) {
            share.setOnClickListener(v -> {
                if (!SessionStore.isAuthenticated(ctx)) {
                    Toast.makeText(ctx, "Sign in to share your referral card",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                BrandShareCard.shareReferral(ctx);
            });
        }

        card.setOnClickListener(v -> previewSameCard(ctx, card));
        absorbClicks(card, R.id.pass_face_qr_tile, R.id.pass_face_qr, R.id.pass_face_share);
        CardShine.attach(card);
        slot.addView(card);
    }

    /** Makes these children consume their own taps so they don't open the card preview. */
    private static void absorbClicks(View root, int... ids) {
        for (int id : ids) {
            View v = root.findViewById(id);
            // Ids not present in the layout are skipped.
            if (v != null) {
                v.setClickable(true);
                v.setFocusable(true);
            }
        }
    }

    /** Tap-to-preview zooms a snapshot of this exact card view. */
    private static void previewSameCard(Context ctx, View source) {
        // CardZoom needs an Activity, so other contexts such as an application context do nothing.
        if (!(ctx instanceof Activity) || source == null) return;
        Activity act = (Activity) ctx;
        CardZoom.show(act, source, (parent, close) -> {
            FrameLayout host = new FrameLayout(act);
            ImageView iv = new ImageView(act);
            iv.setAdjustViewBounds(true);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Clamped to at least 1 because Bitmap.createBitmap rejects zero sizes, which a card
            // not yet laid out would report.
            int w = Math.max(1, source.getWidth());
            int h = Math.max(1, source.getHeight());
            // The snapshot is drawn when CardZoom invokes this builder, so it copies the card as
            // it looks at that moment.
            Bitmap snap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(snap);
            source.draw(c);
            iv.setImageBitmap(snap);
            host.addView(iv, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return host;
        });
    }

    private static void wireQr(Context ctx, View card, String payload, String label) {
        ImageView qrView = card.findViewById(R.id.pass_face_qr);
        View tile = card.findViewById(R.id.pass_face_qr_tile);
        // With no image view or an empty payload, the whole tile is hidden rather than left blank.
        if (qrView == null || payload == null || payload.isEmpty()) {
            if (tile != null) tile.setVisibility(View.GONE);
            return;
        }
        // 128 dp converted to pixels; for example, density 2.0 gives 256 px and density 2.625
        // gives 336 px.
        int px = Math.round(128 * ctx.getResources().getDisplayMetrics().density);
        Bitmap qrBmp = QrBitmap.encode(payload, px);
        // If encoding yields no bitmap, the tile is hidden as well.
        if (qrBmp == null) {
            if (tile != null) tile.setVisibility(View.GONE);
            return;
        }
        qrView.setImageBitmap(qrBmp);
        View.OnClickListener open = v -> {
            Intent i = new Intent(ctx, LoyaltyQrActivity.class)
                    .putExtra("qr_payload", payload)
                    .putExtra("label", label);
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (!(ctx instanceof Activity)) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            ctx.startActivity(i);
        };
        qrView.setOnClickListener(open);
        // The tile and the image share one listener, so a tap anywhere on the tile opens the full
        // QR.
        if (tile != null) tile.setOnClickListener(open);
    }

    /**
     * Site name is upper-cased with Locale.ROOT, so the device locale cannot change the letters
     * (for example, the Turkish dotted i).
     */
    private static void bindStudio(Context ctx, View card) {
        set(card, R.id.pass_face_studio,
                (StudioInfo.siteName(ctx).isEmpty() ? "Nails Era" : StudioInfo.siteName(ctx))
                        .toUpperCase(Locale.ROOT));
        String tag = StudioInfo.tagline(ctx);
        set(card, R.id.pass_face_tag, tag.isEmpty()
                ? "Where every nail tells a story" : tag);

        TextView phone = card.findViewById(R.id.pass_face_phone);
        if (phone != null) {
            String tel = StudioInfo.displayPhone(ctx);
            String ig = StudioInfo.instagramHandle(ctx);
            String web = StudioInfo.website(ctx);
            String addr = StudioInfo.address(ctx);
            // The phone and its separator appear only when a phone is set, while the Instagram
            // handle and website are always joined by a separator. The address goes on a second
            // line when present; for example, tel "555", ig "@x", web "w" and no address give "555
            // ·  @x  ·  w".
            phone.setText((tel.isEmpty() ? "" : tel) + (tel.isEmpty() ? "" : "  ·  ")
                    + ig + "  ·  " + web + (addr.isEmpty() ? "" : "\n" + addr));
        }

        ImageView av = card.findViewById(R.id.pass_face_avatar);
        if (av != null) {
            String url = SessionStore.avatar(ctx);
            // A stored avatar path is resolved through Api.url, with the bundled image as
            // placeholder; otherwise the bundled image is loaded. Both are circle-cropped.
            if (!url.isEmpty()) {
                Glide.with(ctx).load(Api.url(url)).circleCrop()
                        .placeholder(R.drawable.img_avatar).into(av);
            } else {
                Glide.with(ctx).load(R.drawable.img_avatar).circleCrop().into(av);
            }
        }
        ImageView logo = card.findViewById(R.id.pass_face_logo);
        if (logo != null) {
            String logoUrl = StudioInfo.logoUrl(ctx);
            // The logo is loaded only when a URL is set; otherwise the layout's own image stays.
            if (!logoUrl.isEmpty()) {
                Glide.with(ctx).load(Api.url(logoUrl))
                        .placeholder(R.drawable.ic_brand).into(logo);
            }
        }
    }

    /**
     * Returns the member id, or an em dash when there is none.
     */
    private static String dashId(Context ctx) {
        String id = SessionStore.id(ctx);
        return id.isEmpty() ? "—" : id;
    }

    /**
     * Missing views are skipped, and null text is shown as empty.
     */
    private static void set(View root, int id, String text) {
        TextView tv = root.findViewById(id);
        if (tv != null) tv.setText(text == null ? "" : text);
    }
}
