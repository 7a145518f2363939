package tech.bellevo.nailsera.client.data;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;

/** The saved light/dark choice. Without one the app follows the system setting. */
public final class ThemePrefs {

    private static final String PREF = "theme_prefs";
    private static final String KEY_DARK = "dark_mode";

    private ThemePrefs() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static boolean isDark(Context ctx) {
        return prefs(ctx).getBoolean(KEY_DARK, false);
    }

    /** Call before super.onCreate so the first inflation already uses the saved mode. */
    public static void apply(Activity activity) {
        if (!prefs(activity).contains(KEY_DARK)) return;
        applyMode(activity, isDark(activity));
    }

    /** Saves the choice and puts it in force; AppCompat screens recreate themselves. */
    public static void setDark(Context ctx, boolean dark) {
        prefs(ctx).edit().putBoolean(KEY_DARK, dark).apply();
        applyMode(ctx, dark);
    }

    private static void applyMode(Context ctx, boolean dark) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            UiModeManager ui = ctx.getSystemService(UiModeManager.class);
            if (ui != null) ui.setApplicationNightMode(dark ? UiModeManager.MODE_NIGHT_YES : UiModeManager.MODE_NIGHT_NO);
        }
        AppCompatDelegate.setDefaultNightMode(dark ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }
}
