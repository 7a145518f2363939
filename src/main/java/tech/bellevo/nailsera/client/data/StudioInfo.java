/*
 * Each getter reads one key through read from the JSON payload that the splash screen cached. A
 * getter returns "" before any payload is cached or when its key is missing.
 */
package tech.bellevo.nailsera.client.data;

import android.content.Context;

import org.json.JSONObject;

import tech.bellevo.nailsera.client.SplashActivity;

/** Studio details from the splash's cached loading payload; "" when absent. */
public final class StudioInfo {

    private StudioInfo() {}

    public static String siteName(Context ctx) { return read(ctx, "site_name"); }

    public static String tagline(Context ctx) { return read(ctx, "tagline"); }

    public static String displayPhone(Context ctx) { return read(ctx, "phone"); }

    public static String instagramHandle(Context ctx) { return read(ctx, "instagram"); }

    public static String website(Context ctx) { return read(ctx, "website"); }

    public static String address(Context ctx) { return read(ctx, "address"); }

    public static String logoUrl(Context ctx) { return read(ctx, "site_logo_url"); }

    private static String read(Context ctx, String key) {
        // Values are trimmed, so a key holding only spaces also gives "".
        JSONObject d = SplashActivity.cachedLoading(ctx);
        return d == null ? "" : d.optString(key, "").trim();
    }
}
