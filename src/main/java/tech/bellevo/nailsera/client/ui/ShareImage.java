/*
 * Writes a Bitmap as a JPEG into a "share" folder under the app cache, turns that file into a
 * FileProvider content URI, and opens a chooser for an ACTION_SEND intent carrying the URI and any
 * non-blank text. saveAndShare runs the steps in order: clean the name, save the file, then build
 * and start the intent. Any failure shows a short toast and stops there.
 */
package tech.bellevo.nailsera.client.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

/** Saves a rendered Bitmap to the app cache and fires the Android share sheet. */
public final class ShareImage {

    private ShareImage() { }

    /**
     * Never throws to the caller, but with a null context every failure is silent, because toast
     * also needs the context.
     */
    public static void saveAndShare(Context ctx, Bitmap bitmap, String fileStem, String text) {
        if (ctx == null || bitmap == null || bitmap.isRecycled()) {
            toast(ctx, "Could not create image");
            return;
        }
        // Cleaning keeps only letters, digits, dot, underscore and hyphen, so "my card!" becomes
        // "my_card_". Reusing a stem overwrites the earlier file.
        String safeStem = sanitize(fileStem);
        Uri uri = saveToCache(ctx, bitmap, safeStem);
        if (uri == null) {
            toast(ctx, "Could not save image");
            return;
        }
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            if (text != null && !text.trim().isEmpty()) {
                share.putExtra(Intent.EXTRA_TEXT, text.trim());
                share.putExtra(Intent.EXTRA_SUBJECT, "NailsEra Studio");
            }
            // The ClipData together with the read-grant flag lets the receiving app open the
            // content URI.
            share.setClipData(ClipData.newUri(ctx.getContentResolver(), "NailsEra card", uri));
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Starting an activity from a non-Activity context needs a new task, so both the inner
            // intent and the chooser get the flag.
            if (!(ctx instanceof Activity)) share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent chooser = Intent.createChooser(share, "Share card");
            if (!(ctx instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(chooser);
        } catch (Exception e) {
            toast(ctx, "Could not open share");
        }
    }

    private static Uri saveToCache(Context ctx, Bitmap bitmap, String safeStem) {
        try {
            File dir = new File(ctx.getCacheDir(), "share");
            if (!dir.exists() && !dir.mkdirs()) return null;
            File file = new File(dir, safeStem + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out)) return null;
            }
            return FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".files", file);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String sanitize(String s) {
        if (s == null || s.trim().isEmpty()) return "nailsera_card";
        return s.trim().replaceAll("[^a-zA-Z0-9._-]+", "_");
    }

    private static void toast(Context ctx, String msg) {
        if (ctx == null) return;
        Toast.makeText(ctx.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
