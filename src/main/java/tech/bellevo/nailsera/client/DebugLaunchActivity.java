/*
 * Headless entry point that checks three string extras in priority order (share, open, activity),
 * acts on the first one present and finishes in every case. A share value runs a fixture share
 * through the shared card renderers. An open value is forwarded as a keyword. An activity value is
 * resolved to a class by reflection, gated by the debug flag, and started with the other extras.
 */
package tech.bellevo.nailsera.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONObject;

import tech.bellevo.nailsera.client.data.SessionStore;
import tech.bellevo.nailsera.client.ui.BrandShareCard;
import tech.bellevo.nailsera.client.ui.ReferenceCard;
import tech.bellevo.nailsera.client.ui.ShareImage;

/**
 * Launcher shim for ADB-driven screenshots and smoke tests; shows no UI.
 *
 * `-e share <kind>` runs a share smoke (loyalty, reward, referral, design)
 * with fixture data through the real BrandShareCard / ShareImage paths.
 * `-e open <keyword>` hands a keyword to MainActivity.
 * `-e activity <Name>` starts the named activity with the remaining extras;
 * outside debug builds only the spin and refer overlays are allowed.
 */
public class DebugLaunchActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The kind is trimmed and lower-cased, so "Loyalty " also matches.
        String share = intent != null ? intent.getStringExtra("share") : null;
        if (share != null && !share.isEmpty()) {
            runShareSmoke(share.trim().toLowerCase());
            finish();
            return;
        }
        String open = intent != null ? intent.getStringExtra("open") : null;
        if (open != null && !open.isEmpty()) {
            // Hand a keyword to MainActivity (e.g. `-e open spin`).
            Intent i = new Intent(this, MainActivity.class);
            // With these flags an existing MainActivity is reused and receives the keyword rather
            // than a new copy being stacked on top.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("open", open.trim().toLowerCase());
            startActivity(i);
            finish();
            return;
        }
        String name = intent != null ? intent.getStringExtra("activity") : null;
        if (name == null || name.isEmpty()) {
            finish();
            return;
        }
        /* Spin/Refer overlays stay reachable via `-e activity …` in every
         * build; anything else is blocked outside debug builds. */
        String lower = name.toLowerCase(Locale.US);
        // This is a substring match on the lower-cased name, so both simple and fully qualified
        // names pass.
        boolean smokeOverlay = lower.contains("spinactivity") || lower.contains("referoverlay");
        if (!BuildConfig.DEBUG && !smokeOverlay) {
            finish();
            return;
        }
        try {
            // A bare name gets the package prefix: "SpinActivity" becomes
            // "tech.bellevo.nailsera.client.SpinActivity".
            if (!name.contains(".")) {
                name = "tech.bellevo.nailsera.client." + name;
            }
            Class<?> cls = Class.forName(name);
            Intent i = new Intent(this, cls);
            // The extras are copied without the activity key, so the target receives only the
            // remaining extras.
            if (intent.getExtras() != null) {
                android.os.Bundle extras = new android.os.Bundle(intent.getExtras());
                extras.remove("activity");
                i.putExtras(extras);
            }
            startActivity(i);
        } catch (Throwable t) {
            android.util.Log.e("DebugLaunch", "Cannot open " + name, t);
        }
        finish();
    }

    /**
     * Builds fixture data and uses the application context, so toasts and shares do not depend on
     * this short-lived activity.
     */
    private void runShareSmoke(String kind) {
        Context app = getApplicationContext();
        try {
            switch (kind) {
                case "loyalty": {
                    org.json.JSONObject card = new org.json.JSONObject();
                    card.put("customer_name", SessionStore.name(app));
                    card.put("customer_id", SessionStore.id(app));
                    card.put("stamps", 3);
                    card.put("stamps_required", 5);
                    card.put("cycle", 1);
                    card.put("offer_text", "ADB smoke loyalty card");
                    card.put("card_number", "TEST-001");
                    BrandShareCard.shareLoyalty(app, card, null);
                    break;
                }
                case "reward":
                    BrandShareCard.shareReward(app, "ADB smoke prize — 20% off", null);
                    break;
                case "referral":
                    BrandShareCard.shareReferral(app);
                    break;
                case "design": {
                    android.graphics.Bitmap bmp = ReferenceCard.render(
                            app, null, "Gel extensions", "Tue · 11:30", "Soft pink chrome");
                    ShareImage.saveAndShare(app, bmp, "brightpetal_design_smoke",
                            "My nail design for Brightpetal Salon");
                    // Frees the rendered bitmap once saveAndShare has returned.
                    bmp.recycle();
                    break;
                }
                default:
                    // An unrecognised kind only shows a toast; nothing is shared.
                    Toast.makeText(app, "Unknown share=" + kind, Toast.LENGTH_SHORT).show();
                    break;
            }
        } catch (Exception e) {
            android.util.Log.e("DebugLaunch", "share smoke failed", e);
            Toast.makeText(app, "Share failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
