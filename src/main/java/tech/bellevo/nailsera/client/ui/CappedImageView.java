package tech.bellevo.nailsera.client.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView that scales to full width but will never grow taller than
 * its maxHeight attribute (220dp when none is set). Taller images are
 * center-cropped, shorter ones fit-centered.
 */
public class CappedImageView extends ImageView {

  /**
   * Constructors only forward to ImageView; all sizing happens in onMeasure.
   */
  public CappedImageView(Context context) {
    super(context);
  }

  public CappedImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CappedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int cap = getMaxHeight();
    // A zero or unbounded maxHeight falls back to 220dp, e.g. 660px at density 3.
    if (cap <= 0 || cap == Integer.MAX_VALUE) cap = Math.round(220 * getResources().getDisplayMetrics().density);

    int height;
    Drawable d = getDrawable();
    if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && width > 0) {
      // Height follows the drawable's aspect ratio at full width, e.g. 1080px wide with a 400x300
      // image gives 810.
      int natural = Math.round(width * ((float) d.getIntrinsicHeight() / d.getIntrinsicWidth()));
      height = Math.min(natural, cap);
      // Crop when capped so the box stays filled; fit when not, so nothing is cut.
      ScaleType want = (natural > cap) ? ScaleType.CENTER_CROP : ScaleType.FIT_CENTER;
      if (getScaleType() != want) setScaleType(want);
    } else {
      height = Math.round(cap * 0.7f); // fallback height when there is no usable drawable
    }
    setMeasuredDimension(width, height);
  }
}
