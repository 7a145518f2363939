/*
 * Turns an image path or URL into a square, circle-clipped bitmap of a requested pixel size and
 * keeps results in a process-wide LRU cache keyed by the resolved URL. loadAsync and loadSync take
 * the same steps: resolve the address through Api.url, check the cache, and on a miss download,
 * crop and cache the image. Async jobs run one at a time on a single background thread. Failures
 * give a null bitmap rather than an exception.
 */
package tech.bellevo.nailsera.client.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.LruCache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Loads notification large icons as circle-cropped bitmaps. */
public final class NotifBitmaps {

    public interface Cb {
        void ready(Bitmap bitmap);
    }

    /**
     * LruCache counts each entry as size 1 by default, so this holds 8 bitmaps. It is locked on
     * itself because both the worker thread and caller threads read and write it.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<>(8);
    private static final int MAX = 8;
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private NotifBitmaps() {
    }

    /**
     * Cache hits and empty addresses call cb at once on the calling thread. Downloads call it
     * later on the worker thread, with null on failure. A null context or callback returns without
     * ever calling cb.
     */
    public static void loadAsync(Context ctx, String pathOrUrl, int sizePx, Cb cb) {
        if (ctx == null || cb == null) return;
        String url = Api.url(pathOrUrl == null ? "" : pathOrUrl.trim());
        if (url.isEmpty()) {
            cb.ready(null);
            return;
        }
        // Entries are keyed by URL only, so a later request for the same URL at another size gets
        // the bitmap cached at the first size. A recycled entry counts as a miss.
        synchronized (CACHE) {
            Bitmap hit = CACHE.get(url);
            if (hit != null && !hit.isRecycled()) {
                cb.ready(hit);
                return;
            }
        }
        Context app = ctx.getApplicationContext();
        IO.execute(() -> {
            Bitmap bmp = downloadCircle(url, sizePx);
            if (bmp != null) {
                synchronized (CACHE) {
                    CACHE.put(url, bmp);
                }
            }
            cb.ready(bmp);
        });
    }

    /** Blocking load; call off the main thread. */
    public static Bitmap loadSync(String pathOrUrl, int sizePx) {
        String url = Api.url(pathOrUrl == null ? "" : pathOrUrl.trim());
        if (url.isEmpty()) return null;
        synchronized (CACHE) {
            Bitmap hit = CACHE.get(url);
            if (hit != null && !hit.isRecycled()) return hit;
        }
        // The download runs on the calling thread, so this can block for up to the connect and
        // read timeouts.
        Bitmap bmp = downloadCircle(url, sizePx);
        if (bmp != null) {
            synchronized (CACHE) {
                CACHE.put(url, bmp);
            }
        }
        return bmp;
    }

    private static Bitmap downloadCircle(String url, int sizePx) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(8000);
            conn.setInstanceFollowRedirects(true);
            conn.connect();
            // A non-2xx status, an undecodable body or any exception gives null. A size of zero or
            // less becomes 128 pixels.
            if (conn.getResponseCode() < 200 || conn.getResponseCode() >= 300) return null;
            try (InputStream in = conn.getInputStream()) {
                Bitmap raw = BitmapFactory.decodeStream(in);
                if (raw == null) return null;
                int target = sizePx > 0 ? sizePx : 128;
                return circleCrop(raw, target);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static Bitmap circleCrop(Bitmap src, int size) {
        int w = src.getWidth();
        int h = src.getHeight();
        // Takes the centred square, so a 300x200 image gives side 200, x 50 and y 0.
        int side = Math.min(w, h);
        int x = (w - side) / 2;
        int y = (h - side) / 2;
        Bitmap squared = Bitmap.createBitmap(src, x, y, side, side);
        // createBitmap can return the same instance when nothing needs cropping, so the source is
        // recycled only when a separate copy exists. The scaled bitmap is handled the same way
        // below.
        if (squared != src) src.recycle();
        Bitmap scaled = Bitmap.createScaledBitmap(squared, size, size, true);
        if (scaled != squared) squared.recycle();

        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Path path = new Path();
        float r = size / 2f;
        path.addCircle(r, r, r, Path.Direction.CW);
        // Clipping to a circle of radius size/2 centred in the square leaves the corners
        // transparent in the ARGB_8888 output.
        canvas.clipPath(path);
        canvas.drawBitmap(scaled, 0, 0, paint);
        if (scaled != out) scaled.recycle();
        return out;
    }
}
