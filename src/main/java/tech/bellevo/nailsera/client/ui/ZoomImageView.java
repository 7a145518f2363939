/*
 * Shows a drawable fitted and centered in the view, and lets touch gestures zoom it between 1x and
 * 5x and pan it. The drawn matrix is the fit transform base followed by the user transform. Every
 * gesture edits user and then calls apply, which rebuilds the combined matrix and shifts user so
 * the image stays centered or edge to edge. Size or drawable changes rerun fitBase. Each touch
 * event is fed to both detectors, and the view may then claim the gesture from its parent.
 */
package tech.bellevo.nailsera.client.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits the image inside its bounds (Matrix scale type) and adds
 * pinch-to-zoom, pan, and double-tap zoom. Single taps are reported via
 * {@link #setOnSingleTap}.
 */
public class ZoomImageView extends ImageView {

    private static final float MAX_SCALE = 5f;

    /**
     * Because user is applied after base, its scale is relative to the fitted size: 1 means
     * fitted, so currentScale reads the zoom level directly.
     */
    private final Matrix base = new Matrix();   // fit-to-bounds transform
    private final Matrix user = new Matrix();   // user pinch/pan on top
    private final Matrix draw = new Matrix();
    private final RectF bounds = new RectF();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private Runnable onSingleTap;

    public ZoomImageView(Context context) { super(context); init(context); }
    public ZoomImageView(Context context, AttributeSet attrs) { super(context, attrs); init(context); }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override public boolean onScale(ScaleGestureDetector d) {
                        float current = currentScale();
                        // The pinch factor is limited through the resulting scale. For example, at
                        // 4x a factor of 1.5 would give 6, so next is 5 and the applied factor is
                        // 1.25.
                        float next = Math.max(1f, Math.min(MAX_SCALE, current * d.getScaleFactor()));
                        float factor = next / current;
                        user.postScale(factor, factor, d.getFocusX(), d.getFocusY());
                        apply();
                        return true;
                    }
                });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (currentScale() <= 1.01f) return false;   // no panning at 1x
                user.postTranslate(-dx, -dy);
                apply();
                return true;
            }
            @Override public boolean onDoubleTap(MotionEvent e) {
                float from = currentScale();
                // Double-tap toggles: above 1.2x it returns to the fitted size, otherwise it zooms
                // to 2.5x around the tap point.
                float to = from > 1.2f ? 1f : 2.5f;
                animateScale(from, to, e.getX(), e.getY());
                return true;
            }
            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                if (onSingleTap != null) onSingleTap.run();
                return true;
            }
        });
    }

    public void setOnSingleTap(Runnable r) { onSingleTap = r; }

    public boolean isZoomed() { return currentScale() > 1.01f; }

    @Override public void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        fitBase();
    }

    @Override public void setImageDrawable(Drawable d) {
        super.setImageDrawable(d);
        // A new image starts unzoomed, fitted to the view. ImageView's constructor sets an inflated
        // src before the fields exist.
        if (user != null) user.reset();
        fitBase();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While zoomed (or pinching) we own the touch so the parent doesn't intercept the pan.
        if (getParent() != null && (isZoomed() || event.getPointerCount() > 1)) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    private void fitBase() {
        Drawable d = getDrawable();
        // Nothing happens until the view has a size and the drawable reports a positive size;
        // onSizeChanged and setImageDrawable call this again later.
        if (d == null || getWidth() == 0 || getHeight() == 0) return;
        int dw = d.getIntrinsicWidth();
        int dh = d.getIntrinsicHeight();
        if (dw <= 0 || dh <= 0) return;
        // The smaller ratio is chosen so the whole image fits. A 2000x500 image in a 1000x500 view
        // gets scale 0.5, becomes 1000x250, and is shifted down 125 to center it.
        float scale = Math.min((float) getWidth() / dw, (float) getHeight() / dh);
        base.reset();
        base.postScale(scale, scale);
        base.postTranslate((getWidth() - dw * scale) / 2f, (getHeight() - dh * scale) / 2f);
        apply();
    }

    private float currentScale() {
        float[] v = new float[9];
        user.getValues(v);
        // Reading only the X scale works because every scale applied to user is uniform.
        return v[Matrix.MSCALE_X];
    }

    private void apply() {
        Drawable d = getDrawable();
        if (d == null) return;
        draw.set(base);
        draw.postConcat(user);
        bounds.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        draw.mapRect(bounds);
        float dx = 0, dy = 0;
        // An axis that fits is centered. An oversized axis is shifted only enough to close a gap
        // at either edge, so panning stops at the image border.
        if (bounds.width() <= getWidth()) dx = (getWidth() - bounds.width()) / 2f - bounds.left;
        else if (bounds.left > 0) dx = -bounds.left;
        else if (bounds.right < getWidth()) dx = getWidth() - bounds.right;
        if (bounds.height() <= getHeight()) dy = (getHeight() - bounds.height()) / 2f - bounds.top;
        else if (bounds.top > 0) dy = -bounds.top;
        else if (bounds.bottom < getHeight()) dy = getHeight() - bounds.bottom;
        if (dx != 0 || dy != 0) {
            // The correction is also written into user, so the next gesture starts from the
            // corrected position.
            user.postTranslate(dx, dy);
            draw.postTranslate(dx, dy);
        }
        setImageMatrix(draw);
    }

    private void animateScale(float from, float to, float fx, float fy) {
        ValueAnimator anim = ValueAnimator.ofFloat(from, to);
        anim.setDuration(220);
        final float[] last = {from};
        anim.addUpdateListener(a -> {
            float s = (float) a.getAnimatedValue();
            // Each frame applies only the ratio to the previous value. For example, frames 1, 1.6,
            // 2.5 apply 1.6 and then 1.5625, whose product is the 2.5 target.
            float f = s / last[0];
            last[0] = s;
            user.postScale(f, f, fx, fy);
            apply();
        });
        anim.start();
    }
}
