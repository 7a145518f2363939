package tech.bellevo.nailsera.client.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * A custom-drawn fortune wheel: colored slices labeled from the given names with a
 * fixed top pointer. {@link #spinTo(int, Done)} animates the wheel to land a chosen
 * slice under the pointer with an eased deceleration, then reports back.
 */
public class SpinWheelView extends View {

    /**
     * Receives the index passed to spinTo, not a value read back from the final angle.
     */
    public interface Done { void landed(int categoryIndex); }

    /** Slice palette — cycles if there are more labels than colors. */
    private static final int[] COLORS = {
            0xFF0F3D2E, 0xFFC9A24A, 0xFF1F6B52, 0xFFE8C77A, 0xFF2E5947, 0xFFF3E3BC
    };

    private final List<String> labels = new ArrayList<>();
    private final Paint slice = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointer = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    private float rotation;      // degrees; 0 = first slice starts at the top
    private boolean spinning;

    public SpinWheelView(Context context) { this(context, null); }

    public SpinWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setTextAlign(Paint.Align.CENTER);
        ring.setStyle(Paint.Style.STROKE);
        ring.setColor(0xFFC9A24A);
        pointer.setColor(Color.WHITE);
        pointer.setShadowLayer(6f, 0, 2f, 0x66000000);
        setLayerType(LAYER_TYPE_SOFTWARE, null);   // software layer so the pointer shadow draws
    }

    /** Populate the slices. Safe to call any time. */
    public void setLabels(List<String> names) {
        labels.clear();
        labels.addAll(names);
        invalidate();
    }

    public boolean isSpinning() { return spinning; }

    /** Animate so that {@code categoryIndex} lands under the top pointer, then call done. */
    public void spinTo(int categoryIndex, Done done) {
        // A call while spinning or with no labels is ignored, and done is never called for it.
        if (labels.isEmpty() || spinning) return;
        spinning = true;
        int n = labels.size();
        float sweep = 360f / n;
        // jitter inside the slice so it doesn't always stop on the dead center
        float jitter = (float) (Math.random() * 0.6 - 0.3) * sweep;
        // Slice i center sits (i+0.5)*sweep clockwise from the top; after rotating the
        // wheel by R degrees it is at R + (i+0.5)*sweep. Solve for R ≡ -(i+0.5)*sweep.
        float landed = -((categoryIndex + 0.5f) * sweep) - jitter;
        float current = rotation;
        // Always moves forward at least 6 turns, e.g. n=4, index 1, jitter 0, current 30: landed
        // -135 becomes 225, so the target is 0+2160+225=2385.
        float target = current - (current % 360f) + 360f * 6
                + ((landed % 360f) + 360f) % 360f;   // 6 full spins, then settle

        ValueAnimator animator = ValueAnimator.ofFloat(current, target);
        animator.setDuration(4200);
        animator.setInterpolator(new DecelerateInterpolator(2.2f));
        animator.addUpdateListener(a -> {
            rotation = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator anim) {
                spinning = false;
                // Reduces the angle to the same visual position so later spins start from a small
                // value.
                rotation = rotation % 360f;
                if (done != null) done.landed(categoryIndex);
            }
        });
        animator.start();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A height of 0 falls back to the width; the view is always square.
        int size = Math.min(MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec) == 0
                        ? MeasureSpec.getSize(widthMeasureSpec)
                        : MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    @Override
    public void onDraw(Canvas canvas) {
        float w = getWidth();
        float cx = w / 2f;
        float cy = w / 2f;
        // The 6% padding leaves room above the rim for the pointer.
        float pad = w * 0.06f;
        float radius = cx - pad;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        // With no labels, one unlabelled slice still fills the disc.
        int n = Math.max(1, labels.size());
        float sweep = 360f / n;

        canvas.save();
        canvas.rotate(rotation, cx, cy);
        for (int i = 0; i < n; i++) {
            int color = COLORS[i % COLORS.length];
            slice.setColor(color);
            float start = -90f + i * sweep;          // 0 = top; slices go clockwise
            canvas.drawArc(oval, start, sweep, true, slice);
            if (labels.isEmpty()) continue;
            // label along the slice's bisector, toward the rim
            canvas.save();
            // Turns the canvas so "up" runs along the slice bisector, so the text drawn above the
            // centre sits on that bisector.
            canvas.rotate(start + sweep / 2f + 90f, cx, cy);
            // This list must match the dark entries in COLORS, or labels get the wrong contrast.
            boolean darkSlice = color == 0xFF0F3D2E || color == 0xFF1F6B52 || color == 0xFF2E5947;
            text.setColor(darkSlice ? 0xFFFFFFFF : 0xFF2B2117);
            text.setTextSize(Math.max(w * 0.036f, 22f));
            String label = labels.get(i);
            // Labels wider than 0.62 of the radius are cut with an ellipsis so they stay inside
            // their slice.
            label = TextUtils.ellipsize(label, new TextPaint(text), radius * 0.62f,
                    TextUtils.TruncateAt.END).toString();
            canvas.drawText(label, cx, cy - radius * 0.62f, text);
            canvas.restore();
        }
        canvas.restore();

        // rim + hub
        ring.setStrokeWidth(w * 0.02f);
        canvas.drawCircle(cx, cy, radius, ring);
        slice.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius * 0.13f, slice);
        slice.setColor(0xFFC9A24A);
        canvas.drawCircle(cx, cy, radius * 0.08f, slice);

        // fixed pointer at the top
        Path p = new Path();
        // The pointer's tip reaches 7% of the width past the padding, overlapping the rim.
        p.moveTo(cx - w * 0.045f, pad * 0.2f);
        p.lineTo(cx + w * 0.045f, pad * 0.2f);
        p.lineTo(cx, pad + w * 0.07f);
        p.close();
        canvas.drawPath(p, pointer);
    }
}
