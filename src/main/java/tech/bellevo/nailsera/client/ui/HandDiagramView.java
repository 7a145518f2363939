/*
 * A custom View that paints a stylised hand with Canvas shapes and reports taps on its nails. Its
 * geometry comes from fraction tables scaled by the view's width and height, mirrored for a left
 * hand. onDraw both paints the hand and records each nail's rectangle in nails, and onTouchEvent
 * hit-tests those rectangles. Callers set the side, the fill for each nail key and a tap listener;
 * setLeftHand and setFills invalidate the view so it redraws.
 */
package tech.bellevo.nailsera.client.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import tech.bellevo.nailsera.client.BookingCart;

/**
 * One hand seen from the back, drawn in code, with five tappable nails. A filled nail shows its
 * design photo, else its tint; the others show an empty outline. Keys are BookingCart.LEFT
 * (L1..L5) or BookingCart.RIGHT (R1..R5), thumb first.
 */
public class HandDiagramView extends View {

    /** Fill of one nail: the design photo when loaded, else the tint. */
    public static final class NailFill {
        /**
         * May be null or recycled; onDraw then falls back to the tint.
         */
        final Bitmap photo;
        final int tint;

        public NailFill(Bitmap photo, int tint) {
            this.photo = photo;
            this.tint = tint;
        }
    }

    public interface OnNailTap { void tapped(String key); }

    /** Thumb..pinky for a right hand (thumb on the left): centre x, tip y, width (of the width). */
    private static final float[] FINGER_X = {0.15f, 0.34f, 0.51f, 0.68f, 0.84f};
    /**
     * Fingertip heights as fractions of the view height: the middle finger (0.04) reaches highest
     * and the thumb (0.42) lowest.
     */
    private static final float[] FINGER_TIP = {0.42f, 0.10f, 0.04f, 0.10f, 0.22f};
    private static final float[] FINGER_W = {0.15f, 0.14f, 0.14f, 0.13f, 0.11f};
    /**
     * Top of the palm as a fraction of the height; the fingers other than the thumb end 0.08 below
     * it, so they overlap the palm.
     */
    private static final float PALM_TOP = 0.52f;

    private final Paint skin = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint nail = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF[] nails = new RectF[5];
    /**
     * Entries are copied in by setFills rather than held by reference, so later changes to the
     * caller's map show only after another setFills call.
     */
    private final Map<String, NailFill> fills = new HashMap<>();
    private boolean leftHand;
    private OnNailTap onNailTap;

    public HandDiagramView(Context context) {
        super(context);
        skin.setColor(0xFFF1DDD0);
        outline.setStyle(Paint.Style.STROKE);
        outline.setColor(0xFF9C8577);
        for (int i = 0; i < nails.length; i++) nails[i] = new RectF();
    }

    public void setLeftHand(boolean left) {
        leftHand = left;
        invalidate();
    }

    public void setFills(Map<String, NailFill> next) {
        fills.clear();
        if (next != null) fills.putAll(next);
        invalidate();
    }

    public void setOnNailTap(OnNailTap tap) {
        onNailTap = tap;
    }

    private String key(int finger) {
        // Finger i takes the key at the same index in LEFT or RIGHT.
        return (leftHand ? BookingCart.LEFT : BookingCart.RIGHT)[finger];
    }

    /** A left hand seen from the back has its thumb on the right: the x fractions mirror. */
    private float x(float fraction) {
        // E.g. at width 400 the thumb's 0.15 lands at x 60 on a right hand and at x 340 on a left
        // hand.
        return (leftHand ? 1f - fraction : fraction) * getWidth();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // The height is always 10% more than the given width, e.g. 400 wide gives 440 tall; the
        // height spec is ignored.
        setMeasuredDimension(w, Math.round(w * 1.1f));
    }

    @Override
    public void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        if (w <= 0) return;
        // The stroke scales with the width but never drops below 2 px, e.g. 1.2% of 400 is 4.8 px.
        outline.setStrokeWidth(Math.max(2f, w * 0.012f));
        // Mirroring swaps the edges for a left hand, so min and max keep left below right. At
        // width 400 the palm spans 104..372 on a right hand and 28..296 on a left hand.
        float palmLeft = Math.min(x(0.26f), x(0.93f)), palmRight = Math.max(x(0.26f), x(0.93f));
        c.drawRoundRect(new RectF(palmLeft, h * PALM_TOP, palmRight, h * 0.98f), w * 0.14f, w * 0.14f, skin);
        for (int i = 0; i < 5; i++) {
            float cx = x(FINGER_X[i]), fw = FINGER_W[i] * w, top = FINGER_TIP[i] * h;
            // The thumb runs down to 78% of the height; the other fingers stop at 60%, inside the
            // palm.
            float bottom = i == 0 ? h * 0.78f : h * (PALM_TOP + 0.08f);
            c.drawRoundRect(new RectF(cx - fw / 2, top, cx + fw / 2, bottom), fw / 2, fw / 2, skin);
            RectF n = nails[i];
            // The nail is 72% of the finger width across and one finger width tall, starting 12%
            // of that width below the tip. At width 400 the index finger is 56 px wide, which
            // gives a nail about 40 by 56 px.
            n.set(cx - fw * 0.36f, top + fw * 0.12f, cx + fw * 0.36f, top + fw * 1.12f);
            NailFill f = fills.get(key(i));
            if (f != null && f.photo != null && !f.photo.isRecycled()) {
                BitmapShader shader = new BitmapShader(f.photo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                Matrix m = new Matrix();
                // The larger of the two scales makes the photo cover the whole oval, cropped from
                // its top-left corner. E.g. a 200×100 photo in a 40×56 nail scales by 0.56 to
                // 112×56.
                float s = Math.max(n.width() / f.photo.getWidth(), n.height() / f.photo.getHeight());
                m.setScale(s, s);
                m.postTranslate(n.left, n.top);
                shader.setLocalMatrix(m);
                nail.setShader(shader);
                c.drawOval(n, nail);
                // Removing the shader keeps one nail's photo from covering the tint of a later
                // nail, since the shader overrides the paint's colour.
                nail.setShader(null);
            } else if (f != null) {
                nail.setColor(f.tint);
                c.drawOval(n, nail);
            }
            // The outline is drawn on every nail, filled or not, so a nail without a fill shows
            // only the outline.
            c.drawOval(n, outline);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returning true for ACTION_DOWN is what lets the view receive the matching ACTION_UP.
        if (e.getAction() == MotionEvent.ACTION_DOWN) return true;
        if (e.getAction() != MotionEvent.ACTION_UP) return super.onTouchEvent(e);
        // Each nail's hit area grows by 4% of the width on every side, e.g. 16 px at width 400.
        float slop = getWidth() * 0.04f;
        for (int i = 0; i < nails.length; i++) {
            RectF hit = new RectF(nails[i]);
            hit.inset(-slop, -slop);
            if (hit.contains(e.getX(), e.getY())) {
                if (onNailTap != null) onNailTap.tapped(key(i));
                // performClick lets accessibility services see the tap as a click.
                performClick();
                return true;
            }
        }
        // An ACTION_UP outside every nail is still consumed, and no tap is reported.
        return true;
    }
}
