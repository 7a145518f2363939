package tech.bellevo.nailsera.client.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

/**
 * A soft light beam that sweeps repeatedly across a card.
 *
 * Call CardShine.attach(card) once per card view (safe to call again —
 * it only attaches once); the sweep is restarted on every layout change.
 */
public final class CardShine {

  private static final int TAG = 0x7E511E01;

  private CardShine() {}

  public static void attach(View card) {
    // Only a ViewGroup can host the overlay; the keyed tag marks attached cards, so repeat calls
    // return early.
    if (!(card instanceof ViewGroup) || card.getTag(TAG) != null) return;
    ViewGroup host = (ViewGroup) card;
    Context ctx = host.getContext();
    float d = ctx.getResources().getDisplayMetrics().density;

    FrameLayout overlay = new FrameLayout(ctx);
    // Not clickable or focusable, so touches fall through to the card itself.
    overlay.setClickable(false);
    overlay.setFocusable(false);
    overlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

    // Clip the overlay to the card's own (rounded) outline so the beam
    // never bleeds past the corners.
    host.setClipToOutline(true);
    // An existing outline provider is kept; only cards without one get a 22dp rounded rect.
    if (host.getOutlineProvider() == null) {
      final float r = 22 * d;
      host.setOutlineProvider(new ViewOutlineProvider() {
        public void getOutline(View view, Outline outline) {
          outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), r);
        }
      });
    }

    View beam = new View(ctx);
    GradientDrawable gd = new GradientDrawable(
        GradientDrawable.Orientation.LEFT_RIGHT,
        new int[] { 0x00000000, 0x55FFFFFF, 0x00000000 });
    beam.setBackground(gd);
    int beamW = Math.round(72 * d);
    FrameLayout.LayoutParams blp =
        new FrameLayout.LayoutParams(beamW, ViewGroup.LayoutParams.MATCH_PARENT);
    overlay.addView(beam, blp);

    FrameLayout.LayoutParams olp = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    host.addView(overlay, olp);
    card.setTag(TAG, overlay);

    host.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, oR, ob) -> {
      int w = host.getWidth();
      // Before the first layout the width is 0 and there is no sweep range yet.
      if (w <= 0) return;
      ObjectAnimator anim =
          ObjectAnimator.ofFloat(beam, View.TRANSLATION_X, -beamW, w + beamW);
      anim.setDuration(2200);
      anim.setStartDelay(600);
      anim.setRepeatCount(ObjectAnimator.INFINITE);
      anim.setRepeatMode(ObjectAnimator.RESTART);
      anim.setInterpolator(new LinearInterpolator());
      // Cancel any previous animator left on this beam.
      Object old = beam.getTag();
      if (old instanceof ObjectAnimator) ((ObjectAnimator) old).cancel();
      // The beam's plain tag holds its animator, separate from the keyed TAG on the card.
      beam.setTag(anim);
      anim.start();
    });
  }
}
