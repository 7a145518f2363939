/*
 * Shows a full-screen reward or referral pass card, picked by the "kind" extra that openReward or
 * openReferral puts on the launching Intent, along with optional prize text and loyalty and coupon
 * JSON carried as strings. onCreate reads those extras back, sets the title, hint and click
 * handlers, then calls renderPreview. renderPreview builds the card bitmap and QR payload on a
 * background thread and hands both to the main thread. Until that finishes, qrPayload is empty and
 * showQr reports that no QR is available. onDestroy recycles the preview bitmap held in
 * previewBmp.
 */
package tech.bellevo.nailsera.client;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import tech.bellevo.nailsera.client.data.SessionStore;
import tech.bellevo.nailsera.client.ui.BrandShareCard;

/**
 * Full-screen pass card preview (reward or referral). Tapping the preview shows the QR.
 */
public class PassCardActivity extends AppCompatActivity {

    public static final String EXTRA_KIND = "kind";
    public static final String EXTRA_PRIZE = "prize";
    public static final String EXTRA_LOYALTY_JSON = "loyalty_json";
    public static final String EXTRA_COUPON_JSON = "coupon_json";
    public static final String KIND_REWARD = "reward";
    public static final String KIND_REFERRAL = "referral";

    /**
     * Reward is the default kind; onCreate also falls back to it when the extra is missing.
     */
    private String kind = KIND_REWARD;
    private String prize = "";
    private JSONObject loyalty;
    private JSONObject coupon;
    /**
     * Owned by this activity: it is recycled before being replaced and again in onDestroy.
     */
    private Bitmap previewBmp;
    /**
     * Stays empty until renderPreview's main-thread callback sets it; showQr treats empty as not
     * ready.
     */
    private String qrPayload = "";

    /**
     * Null arguments are simply left off the Intent; JSON objects travel as their toString() text
     * and are parsed again by parseJson in onCreate.
     */
    public static void openReward(Context ctx, String prize, JSONObject loyalty, JSONObject coupon) {
        Intent i = new Intent(ctx, PassCardActivity.class);
        i.putExtra(EXTRA_KIND, KIND_REWARD);
        if (prize != null) i.putExtra(EXTRA_PRIZE, prize);
        if (loyalty != null) i.putExtra(EXTRA_LOYALTY_JSON, loyalty.toString());
        if (coupon != null) i.putExtra(EXTRA_COUPON_JSON, coupon.toString());
        ctx.startActivity(i);
    }

    public static void openReferral(Context ctx) {
        Intent i = new Intent(ctx, PassCardActivity.class);
        i.putExtra(EXTRA_KIND, KIND_REFERRAL);
        ctx.startActivity(i);
    }

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_pass_card);

        // Missing extras become the reward kind and an empty prize; missing or malformed JSON
        // becomes null.
        kind = getIntent().getStringExtra(EXTRA_KIND);
        if (kind == null) kind = KIND_REWARD;
        prize = getIntent().getStringExtra(EXTRA_PRIZE);
        if (prize == null) prize = "";
        coupon = parseJson(getIntent().getStringExtra(EXTRA_COUPON_JSON));
        loyalty = parseJson(getIntent().getStringExtra(EXTRA_LOYALTY_JSON));

        // Matched ignoring case, so any kind other than "referral", including unknown values, is
        // shown as a reward card.
        boolean referral = KIND_REFERRAL.equalsIgnoreCase(kind);
        ((TextView) findViewById(R.id.pass_title)).setText(
                referral ? "Referral card" : "Reward card");
        ((TextView) findViewById(R.id.pass_hint)).setText(
                referral
                        ? "Share your invite QR, or show it so staff can scan your referral code."
                        : "Show this QR at the studio — staff redeem it at Scan desk.");

        findViewById(R.id.pass_back).setOnClickListener(v -> finish());
        findViewById(R.id.pass_close).setOnClickListener(v -> finish());
        findViewById(R.id.pass_show_qr).setOnClickListener(v -> showQr());
        findViewById(R.id.pass_share).setOnClickListener(v -> share());
        findViewById(R.id.pass_preview).setOnClickListener(v -> showQr());

        // Only warns; the referral preview is still rendered below.
        if (!SessionStore.isAuthenticated(this) && referral) {
            Toast.makeText(this, "Sign in to see your referral card", Toast.LENGTH_SHORT).show();
        }

        renderPreview();
    }

    /**
     * Returns null for null, empty or unparsable text, so callers only need a null check.
     */
    private static JSONObject parseJson(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        try { return new JSONObject(raw); } catch (Exception ignored) { return null; }
    }

    private void renderPreview() {
        ProgressBar loading = findViewById(R.id.pass_loading);
        ImageView preview = findViewById(R.id.pass_preview);
        loading.setVisibility(View.VISIBLE);

        // The kind and the application context are captured before the thread starts, so the
        // background work holds no reference to the activity itself.
        final boolean referral = KIND_REFERRAL.equalsIgnoreCase(kind);
        final Context app = getApplicationContext();
        new Thread(() -> {
            Bitmap bmp;
            String qr;
            if (referral) {
                bmp = BrandShareCard.renderReferral(app);
                qr = BrandShareCard.referralQrPayload(app);
            } else {
                String p = prize;
                // Offer text falls back from prize to the coupon's "title", then its
                // "description", then "Salon reward". For example, an empty prize and coupon
                // {"description":"Free polish"} give "Free polish". A present but empty title is
                // returned as "" and is caught by the next line.
                if ((p == null || p.isEmpty()) && coupon != null) {
                    p = coupon.optString("title", coupon.optString("description", "Salon reward"));
                }
                if (p == null || p.isEmpty()) p = "Salon reward";
                bmp = BrandShareCard.renderReward(app, p, loyalty, coupon);
                qr = BrandShareCard.rewardQrPayload(app, coupon);
            }
            final Bitmap out = bmp;
            final String qrOut = qr;
            // Views and fields are only touched on the main looper, after rendering finishes.
            new Handler(Looper.getMainLooper()).post(() -> {
                loading.setVisibility(View.GONE);
                // If the activity is closing, the new bitmap is recycled and the UI is left alone.
                if (isFinishing()) {
                    if (out != null) out.recycle();
                    return;
                }
                if (previewBmp != null && !previewBmp.isRecycled()) previewBmp.recycle();
                previewBmp = out;
                // A null payload is stored as "", which showQr treats as "no QR yet"; the payload
                // is kept even when the bitmap failed.
                qrPayload = qrOut == null ? "" : qrOut;
                if (out != null) {
                    preview.setImageBitmap(out);
                } else {
                    Toast.makeText(this, "Could not render card", Toast.LENGTH_SHORT).show();
                }
            });
        }, "ne-pass-preview").start();
    }

    /**
     * Sends the payload and label under the "qr_payload" and "label" keys, the same keys
     * PassCardBinder.wireQr uses for LoyaltyQrActivity.
     */
    private void showQr() {
        if (qrPayload == null || qrPayload.isEmpty()) {
            Toast.makeText(this, "No QR available yet", Toast.LENGTH_SHORT).show();
            return;
        }
        boolean referral = KIND_REFERRAL.equalsIgnoreCase(kind);
        startActivity(new Intent(this, LoyaltyQrActivity.class)
                .putExtra("qr_payload", qrPayload)
                .putExtra("label", referral
                        ? "Referral QR — staff or friends can scan"
                        : "Reward QR — show to staff at Scan desk"));
    }

    private void share() {
        // Only referral sharing is blocked when signed out; reward sharing proceeds.
        if (!SessionStore.isAuthenticated(this) && KIND_REFERRAL.equalsIgnoreCase(kind)) {
            Toast.makeText(this, "Sign in to share your referral card", Toast.LENGTH_SHORT).show();
            return;
        }
        if (KIND_REFERRAL.equalsIgnoreCase(kind)) {
            BrandShareCard.shareReferral(this);
        } else {
            // Unlike the preview, this falls back only to the coupon's "title" (default "Salon
            // reward"), so an empty prize with no coupon is passed on as "".
            String p = prize;
            if ((p == null || p.isEmpty()) && coupon != null) {
                p = coupon.optString("title", "Salon reward");
            }
            BrandShareCard.shareReward(this, p, loyalty, coupon);
        }
    }

    @Override public void onDestroy() {
        if (previewBmp != null && !previewBmp.isRecycled()) {
            previewBmp.recycle();
            previewBmp = null;
        }
        super.onDestroy();
    }
}
