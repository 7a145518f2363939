/*
 * Persists the signed-in customer's profile in one private preferences file: save copies selected
 * fields into their own keys, sets an authenticated flag and keeps the whole JSON under "raw". The
 * getters read those keys and return defaults when a key is missing. referralCode and profile
 * parse "raw" again on each call. Passing null to save, or calling clear, signs the customer out.
 */
package tech.bellevo.nailsera.client.data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** Stores the signed-in customer's profile in shared preferences. */
public final class SessionStore {

    private static final String PREF = "customer_session";

    private SessionStore() {
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static void save(Context ctx, JSONObject c) {
        // A null profile is treated as signing out.
        if (c == null) {
            clear(ctx);
            return;
        }
        // optString stores an empty string for missing fields. Points come from loyalty_points,
        // then points, then 0. apply writes asynchronously, although reads right after still see
        // the new values.
        prefs(ctx).edit()
                .putString("id", c.optString("id"))
                .putString("name", c.optString("name"))
                .putString("email", c.optString("email"))
                .putString("phone", c.optString("phone"))
                .putString("username", c.optString("username"))
                .putString("avatar", c.optString("avatar"))
                .putInt("loyalty_points", c.optInt("loyalty_points", c.optInt("points", 0)))
                .putBoolean("authenticated", true)
                .putString("raw", c.toString())
                .apply();
    }

    public static void clear(Context ctx) {
        // Removes every key, including the authenticated flag and the raw profile.
        prefs(ctx).edit().clear().apply();
    }

    public static boolean isAuthenticated(Context ctx) {
        // A saved flag with an empty id still counts as signed out.
        return prefs(ctx).getBoolean("authenticated", false) && !id(ctx).isEmpty();
    }

    public static String id(Context ctx) {
        return prefs(ctx).getString("id", "");
    }

    public static String name(Context ctx) {
        // Falls back to "Guest" when no name has been saved.
        return prefs(ctx).getString("name", "Guest");
    }

    public static String email(Context ctx) {
        return prefs(ctx).getString("email", "");
    }

    public static String phone(Context ctx) {
        return prefs(ctx).getString("phone", "");
    }

    public static int points(Context ctx) {
        return prefs(ctx).getInt("loyalty_points", 0);
    }

    public static String username(Context ctx) {
        return prefs(ctx).getString("username", "");
    }

    public static String avatar(Context ctx) {
        String a = prefs(ctx).getString("avatar", "");
        // An empty stored avatar falls back to the avatar field of the raw profile, and finally to
        // an empty string.
        if (a != null && !a.isEmpty()) return a;
        try {
            JSONObject p = profile(ctx);
            return p != null ? p.optString("avatar", "") : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /** Customer referral / promo code from last profile save. */
    public static String referralCode(Context ctx) {
        try {
            String raw = prefs(ctx).getString("raw", "");
            if (raw.isEmpty()) return "";
            JSONObject p = new JSONObject(raw);
            // Tries referral_code, then ref_code. A missing or unparsable profile gives an empty
            // string.
            String code = p.optString("referral_code", "");
            if (code.isEmpty()) code = p.optString("ref_code", "");
            return code;
        } catch (Exception ignored) {
            return "";
        }
    }

    public static JSONObject profile(Context ctx) {
        try {
            String raw = prefs(ctx).getString("raw", "");
            // Returns null when nothing was saved or the stored JSON cannot be parsed.
            if (raw.isEmpty()) return null;
            return new JSONObject(raw);
        } catch (Exception ignored) {
            return null;
        }
    }
}
