package tech.bellevo.nailsera.client.ui;

import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Card zoom & dimmer: a tapped card grows out from its own screen position
 * to a large card-sized preview floating over a dimmed scrim. The rest of
 * the page is dimmed (and blurred on API 31+), and tapping the scrim — or
 * running the close action given to the factory — shrinks the card back
 * into the tapped spot.
 *
 * Usage (inside onBindViewHolder):
 *   itemView.setOnClickListener(v ->
 *       CardZoom.show(activity, v, (holder, close) -> buildCard(holder, close)));
 *
 * - The `CardFactory` receives the holder that will contain the card and a
 *   Runnable that collapses the zoom; it must build and return the
 *   "large" version of the card to display inside that holder.
 * - The source view is used to compute the grow-out and shrink-back
 *   position; when it is not shown, a plain scale from 0.85 is used.
 * - One zoom at a time: show() does nothing if the activity or source is
 *   null or a zoom is already open.
 */
public final class CardZoom {
  private CardZoom() {}

  public interface CardFactory {
    /** Build the zoomed card into `holder`; call `close.run()` to collapse. */
    View create(ViewGroup holder, Runnable close);
  }

  /**
   * Non-null while a zoom is open or still shrinking closed, which blocks a second show().
   */
  private static FrameLayout current;

  public static boolean isOpen() { return current != null; }

  public static void show(final Activity activity, final View source, final CardFactory factory) {
    if (activity == null || source == null || current != null) return;
    ViewGroup content = activity.findViewById(android.R.id.content);
    if (content == null) return;

    final float d = activity.getResources().getDisplayMetrics().density;

    // Blur the underlying content (API 31+). On older releases the dimmed
    // scrim alone carries the effect.
    final java.util.List<View> blurred = new java.util.ArrayList<>();
    // Children are captured before the overlay is added, so the overlay itself is never blurred.
    for (int i = 0; i < content.getChildCount(); i++) blurred.add(content.getChildAt(i));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      android.graphics.RenderEffect blur = android.graphics.RenderEffect.createBlurEffect(
          18 * d, 18 * d, android.graphics.Shader.TileMode.CLAMP);
      for (View v : blurred) v.setRenderEffect(blur);
    }

    FrameLayout overlay = new FrameLayout(activity);
    overlay.setClickable(true);

    // Dimmed scrim.
    View scrim = new View(activity);
    // Below API 31 there is no blur behind the scrim, so it is darker.
    scrim.setBackgroundColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? 0x66000000 : 0xB3000000);
    scrim.setAlpha(0f);
    overlay.addView(scrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // Card holder, centered; the factory fills it with the zoomed card.
    final FrameLayout holder = new FrameLayout(activity);
    holder.setClickable(true);
    int margin = Math.round(16 * d);
    FrameLayout.LayoutParams hlp =
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    hlp.leftMargin = margin; hlp.rightMargin = margin;
    overlay.addView(holder, hlp);

    content.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    current = overlay;
    // A recreated activity drops the overlay without the shrink end action, so it frees the slot here.
    overlay.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override public void onViewAttachedToWindow(View v) {}
      @Override public void onViewDetachedFromWindow(View v) { if (current == overlay) current = null; }
    });

    // Dismiss: shrink back into the tapped source, fade out, remove everything.
    final boolean[] closing = {false};
    // One-element arrays give the lambdas mutable state; the flag makes repeat taps during the
    // shrink return early.
    final Runnable[] closeRef = new Runnable[1];
    closeRef[0] = () -> {
      if (closing[0]) return;
      closing[0] = true;
      float[] from = fromTransform(source, holder);
      scrim.animate().alpha(0f).setDuration(220).start();
      holder.animate()
          .scaleX(from[0]).scaleY(from[0]).translationX(from[1]).translationY(from[2])
          .alpha(0.4f).setInterpolator(new android.view.animation.DecelerateInterpolator())
          .setDuration(240)
          .withEndAction(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
              for (View v : blurred) v.setRenderEffect(null);
            }
            content.removeView(overlay);
            // Only clears the slot if it still refers to this overlay.
            if (current == overlay) current = null;
          })
          .start();
    };

    View card = factory.create(holder, closeRef[0]);
    // The factory may already have attached the card; it is only added when it has no parent.
    if (card.getParent() == null) holder.addView(card);

    overlay.setOnClickListener(v -> closeRef[0].run());

    // Grow out from the tapped card's position once laid out.
    holder.setVisibility(View.INVISIBLE);
    // Posted so the holder has its laid-out size and position before the start transform is
    // computed; it stays invisible until then.
    holder.post(() -> {
      float[] from = fromTransform(source, holder);
      // A centre pivot matches the centre-to-centre offsets from fromTransform.
      holder.setPivotX(holder.getWidth() / 2f);
      holder.setPivotY(holder.getHeight() / 2f);
      holder.setScaleX(from[0]); holder.setScaleY(from[0]);
      holder.setTranslationX(from[1]); holder.setTranslationY(from[2]);
      holder.setVisibility(View.VISIBLE);
      scrim.animate().alpha(1f).setDuration(260).start();
      holder.animate()
          .scaleX(1f).scaleY(1f).translationX(0f).translationY(0f)
          .setInterpolator(new android.view.animation.OvershootInterpolator(0.9f))
          .setDuration(340)
          .start();
    });
  }

  /**
   * Goes through the overlay's click listener so the shrink animation runs; false when nothing is
   * open.
   */
  public static boolean dismiss(Activity activity) {
    if (current == null) return false;
    current.performClick();
    return true;
  }

  /** {scale, tx, ty} transform that would place the holder exactly over source. */
  private static float[] fromTransform(View source, View holder) {
    // A hidden or unmeasured source gives no usable position, so the card just scales from 0.85 in
    // place.
    if (!source.isShown() || source.getWidth() == 0) {
      return new float[] {0.85f, 0f, 0f};
    }
    int[] s = new int[2], p = new int[2];
    source.getLocationOnScreen(s);
    // Holder centre from the parent's screen position plus its laid-out position, ignoring translation.
    ((View) holder.getParent()).getLocationOnScreen(p);
    float holderCx = p[0] + holder.getLeft() + holder.getWidth() / 2f;
    float holderCy = p[1] + holder.getTop() + holder.getHeight() / 2f;
    float srcCx = s[0] + source.getWidth() / 2f;
    float srcCy = s[1] + source.getHeight() / 2f;
    // The width ratio scales both axes, e.g. a 300px source over a 1000px holder gives 0.3; max(1,
    // ...) avoids dividing by zero.
    float scale = source.getWidth() / (float) Math.max(1, holder.getWidth());
    // Offsets are the source centre minus the holder centre.
    return new float[] {scale, srcCx - holderCx, srcCy - holderCy};
  }
}
