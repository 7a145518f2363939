/*
 * Draws a fixed 1080×681 shareable card onto a new bitmap. render decodes up to four photos with
 * decode and fills a rounded gradient background. It lays the photos into the left panel through
 * drawPhotos and drawCropped, and writes a header, labeled booking fields and a footer on the
 * right. drawLabeled returns the y below each block, so fields stack downward in call order.
 * Decoded photos are recycled after drawing, while the returned card bitmap goes to the caller,
 * and share passes it to ShareImage.
 */
package tech.bellevo.nailsera.client.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import tech.bellevo.nailsera.client.R;
import tech.bellevo.nailsera.client.data.StudioInfo;

/**
 * Shareable "my nail design" booking-reference card, composed programmatically
 * on a dark green gradient with gold and ivory text. Photos are center-cropped;
 * up to 4 in a 2×2 collage.
 */
public final class ReferenceCard {

    /**
     * Card size in pixels and the outer padding; every position in render derives from these.
     */
    private static final int W = 1080, PAD = 36;
    private static final int H = 681;
    private static final int GOLD = 0xFFE8C46A;
    private static final int IVORY = 0xFFF6EBDD;
    /**
     * The same ivory at alpha 0xB3, roughly 70% opacity, used for secondary text.
     */
    private static final int IVORY_SOFT = 0xB3F6EBDD;

    private ReferenceCard() {}

    /** Compose the card. Only the first four decodable photos are used. */
    @NonNull
    public static Bitmap render(Context ctx, @Nullable List<Uri> photos,
                                @Nullable String service, @Nullable String when,
                                @Nullable String notes) {
        List<Bitmap> imgs = new ArrayList<>();
        // Photos that fail to decode are skipped without counting, so the four used are the first
        // four that decode.
        if (photos != null) for (Uri u : photos) {
            Bitmap b = decode(ctx, u, 900);
            if (b != null) imgs.add(b);
            if (imgs.size() == 4) break;
        }

        Bitmap out = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);

        // Dark green gradient ground.
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setShader(new LinearGradient(0, 0, W, H,
                new int[]{0xFF0B3324, 0xFF155C3F, 0xFF0E3F2C},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        // Corners are rounded by PAD, so the area outside them stays transparent in the ARGB
        // bitmap.
        c.drawRoundRect(new RectF(0, 0, W, H), PAD, PAD, bg);

        // ── Left: photo collage inside a soft translucent inset ──
        int photoW = Math.round(W * 0.48f) - PAD;
        int photoH = H - 2 * PAD;
        int px = PAD, py = PAD;
        Paint inset = new Paint(Paint.ANTI_ALIAS_FLAG);
        inset.setColor(0x22FFFFFF);
        c.drawRoundRect(new RectF(px, py, px + photoW, py + photoH), 28, 28, inset);

        if (!imgs.isEmpty()) {
            // Photos sit 8 px inside the translucent inset on every side.
            drawPhotos(c, imgs, px + 8, py + 8, photoW - 16, photoH - 16);
        } else {
            Paint ph = text(28, IVORY_SOFT, false);
            ph.setTextAlign(Paint.Align.CENTER);
            c.drawText("Your design", px + photoW / 2f, py + photoH / 2f, ph);
        }

        // ── Right: brand + booking summary ──
        int tx = px + photoW + 28, tw = W - tx - PAD;
        float y = PAD + 8;

        Drawable mark = ctx.getDrawable(R.drawable.ic_brand_mark);
        if (mark != null) {
            mark.setBounds(tx, (int) y, tx + 56, (int) y + 56);
            mark.draw(c);
        }
        Paint brand = text(26, GOLD, true);
        brand.setLetterSpacing(0.06f);
        c.drawText("LUMEN SALON", tx + 68, y + 28, brand);
        c.drawText("My nail design", tx + 68, y + 54, text(20, IVORY_SOFT, false));

        // Skips past the two header lines before the labeled fields.
        y += 78;
        // Service is always drawn, with a fallback. Date and notes appear only when non-empty,
        // each 14 px below the previous block.
        y = drawLabeled(c, "SERVICE", TextUtils.isEmpty(service) ? "Nail appointment" : service, tx, y, tw);
        if (!TextUtils.isEmpty(when)) y = drawLabeled(c, "DATE & TIME", when, tx, y + 14, tw);
        if (!TextUtils.isEmpty(notes)) drawLabeled(c, "NOTES", notes, tx, y + 14, tw);

        // Footer — studio phone when available.
        float fy = H - PAD;
        try {
            Drawable logo = ctx.getDrawable(R.drawable.ic_brand_mark);
            if (logo != null) {
                // mutate keeps the gold tint from changing other users of the drawable's shared
                // state.
                logo = logo.mutate();
                logo.setTint(GOLD);
                logo.setBounds(tx, (int) fy - 28, tx + 32, (int) fy + 4);
                logo.draw(c);
            }
        } catch (Exception ignored) {}
        Paint foot = text(20, GOLD, true);
        String phone = StudioInfo.displayPhone(ctx);
        // The phone number, when present, is put before the fixed footer text; otherwise a fixed
        // word replaces it.
        c.drawText(phone.isEmpty() ? "Book  ·  lumen-salon.example" : phone + "  ·  lumen-salon.example",
                tx + 40, fy, foot);

        // Only the decoded photos are recycled, freeing their pixel memory; the output bitmap
        // stays valid for the caller.
        for (Bitmap b : imgs) b.recycle();
        return out;
    }

    /** Share the card image. */
    public static void share(Activity a, @NonNull Bitmap card) {
        ShareImage.saveAndShare(a, card, "lumen_design", "My nail design for Lumen Salon");
    }

    // ─────────── drawing helpers ───────────

    /** Label (soft caps) + wrapped value. Returns the y below the block. */
    private static float drawLabeled(Canvas c, String label, String value,
                                     float x, float y, int w) {
        // The label baseline is 20 px below y. The value starts at y + 28 and wraps within w to at
        // most three lines, ending in an ellipsis.
        c.drawText(label, x, y + 20, text(18, IVORY_SOFT, true));
        StaticLayout lay = layout(value, text(26, IVORY, true), w, 3);
        c.save();
        c.translate(x, y + 28);
        lay.draw(c);
        c.restore();
        return y + 28 + lay.getHeight();
    }

    /** 1 → single; 2 → side by side; 3 → 2-over-1; 4 → 2×2. */
    private static void drawPhotos(Canvas c, List<Bitmap> imgs,
                                   int x, int y, int w, int h) {
        if (imgs.size() == 1) {
            drawCropped(c, imgs.get(0), new RectF(x, y, x + w, y + h));
            return;
        }
        int gap = 12;
        int cols = 2;
        // Always two columns. Two images fill one row, three use two rows with the third taking
        // only the bottom-left cell, and four fill 2×2.
        int rows = imgs.size() <= 2 ? 1 : 2;
        // With the default panel, w = 466 and h = 593, so cells are (466 − 12) / 2 = 227 wide and
        // (593 − 12) / 2 = 290 high, the division truncating.
        int cw = (w - gap) / cols;
        int ch = (h - (rows > 1 ? gap : 0)) / rows;
        for (int i = 0; i < imgs.size(); i++) {
            int col = i % cols, row = i / cols;
            float cx = x + col * (cw + gap), cy = y + row * (ch + gap);
            drawCropped(c, imgs.get(i), new RectF(cx, cy, cx + cw, cy + ch));
        }
    }

    /** Center-crop (cover) a bitmap into dst with a soft corner radius. */
    private static void drawCropped(Canvas c, Bitmap img, RectF dst) {
        // The larger scale makes the image cover dst both ways, and the overflow is split evenly
        // and clipped by the rounded rect. A 900×600 image into 227×290 gives scales 0.252 and
        // 0.483; 0.483 yields 435×290 at an x offset of about −104.
        float s = Math.max(dst.width() / img.getWidth(), dst.height() / img.getHeight());
        Matrix m = new Matrix();
        m.setScale(s, s);
        m.postTranslate(dst.left + (dst.width() - img.getWidth() * s) / 2f,
                dst.top + (dst.height() - img.getHeight() * s) / 2f);
        // CLAMP only matters at the edges, because the rounded rect never reaches past the scaled
        // image.
        BitmapShader shader = new BitmapShader(img, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(m);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        p.setShader(shader);
        c.drawRoundRect(dst, 24, 24, p);
    }

    private static TextPaint text(float size, int color, boolean bold) {
        TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(size);
        p.setColor(color);
        if (bold) p.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        return p;
    }

    private static StaticLayout layout(String s, TextPaint p, int w, int maxLines) {
        // Lines use a 1.12 spacing multiplier and stop at maxLines, with the last one ellipsized
        // at the end.
        return StaticLayout.Builder.obtain(s, 0, s.length(), p, w)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(0f, 1.12f)
                .setMaxLines(maxLines)
                .setEllipsize(TextUtils.TruncateAt.END)
                .build();
    }

    /** Downsampled decode of a content/file Uri. */
    @Nullable
    public static Bitmap decode(Context ctx, Uri uri, int maxEdge) {
        // Any failure, including an unreadable Uri, returns null, which render treats as a skipped
        // photo.
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the dimensions, and the stream is reopened because it is
            // consumed.
            o.inJustDecodeBounds = true;
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, o);
            }
            // The sample doubles while the halved longest edge stays at least maxEdge. For 4000 px
            // and 900, 2000 and 1000 pass but 500 does not, giving a sample of 4 and about 1000
            // px.
            int sample = 1;
            while (Math.max(o.outWidth, o.outHeight) / (sample * 2) >= maxEdge) sample *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = sample;
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, o2);
            }
        } catch (Exception e) {
            return null;
        }
    }
}
