/*
 * Builds an auto-advancing offer carousel inside a host view group. bind clears the host and
 * stacks a ViewPager2 of offer cards over a row of page dots. A main-thread Handler drives the
 * pager. Each page is filled by bindSlide through the nested Adapter, which reads optional JSON
 * fields and formats prices with money and end dates with endLabel. The dots, the handler and the
 * tick Runnable are shared through closures: the page-change callback resizes dots and restarts
 * the timer after a swipe, while attach and detach events start and stop it.
 */
package tech.bellevo.nailsera.client.ui;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import tech.bellevo.nailsera.client.R;
import tech.bellevo.nailsera.client.data.Api;

/**
 * Auto-sliding offers carousel built on ViewPager2 with page dots.
 * Slides are rounded cards; the rounded clip is applied here in code.
 */
public final class OfferCarousel {

    /** Resolve a (possibly relative) image path/URL to something Glide can load. */
    public interface ImageUrl { String of(JSONObject o); }
    /** Tap callbacks. */
    public interface Listener {
        /**
         * Called with the offer JSON and the card view that was clicked.
         */
        void onOpen(JSONObject o, View hero);
        /**
         * Called from the slide's book button with the same offer object the card shows.
         */
        void onBook(JSONObject o);
    }

    /**
     * Delay between automatic page turns in milliseconds, and also the wait after a drag settles
     * or the view reattaches before auto-sliding resumes.
     */
    private static final long INTERVAL_MS = 4500L;

    private OfferCarousel() {}

    /** Build the carousel into {@code host} (cleared first). */
    public static void bind(ViewGroup host, @Nullable List<JSONObject> offers,
                            ImageUrl imageUrl, Listener listener) {
        // A null host is a silent no-op.
        if (host == null) return;
        // removeAllViews runs before the empty check, so a null or empty list still clears any
        // previous carousel.
        host.removeAllViews();
        if (offers == null || offers.isEmpty()) return;

        Context ctx = host.getContext();
        // Pixels per dp; sizes below are written in dp and multiplied by this, so 6 dp on a
        // density of 3.0 gives 18 px.
        final float dp = ctx.getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        host.addView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ViewPager2 pager = new ViewPager2(ctx);
        // Keeps one page on each side built, so the neighbouring card is already bound when the
        // carousel slides.
        pager.setOffscreenPageLimit(1);
        // The list is copied, so later changes to the caller's list do not change the adapter's
        // item count or positions.
        Adapter adapter = new Adapter(new ArrayList<>(offers), imageUrl, listener);
        pager.setAdapter(adapter);
        // The pager needs a fixed height because its pages are MATCH_PARENT; the height comes from
        // a dimension resource.
        int h = ctx.getResources().getDimensionPixelSize(R.dimen.offer_slide_height);
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));

        // ── page dots ──
        final LinearLayout dots = new LinearLayout(ctx);
        dots.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dlp.topMargin = (int) (10 * dp);
        root.addView(dots, dlp);
        // count is taken once from the same list the adapter copied; both the tick and the dot
        // logic rely on it.
        final int count = offers.size();
        // A single offer gets no dots and the dot row is hidden; the tick also returns early for
        // fewer than two pages.
        if (count > 1) {
            for (int i = 0; i < count; i++) {
                View d = new View(ctx);
                d.setBackgroundResource(R.drawable.bg_pager_dot);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams((int) (6 * dp), (int) (6 * dp));
                // Every dot after the first gets a 6 dp leading gap, so the centered row has no
                // stray margin on its left.
                p.setMarginStart(i == 0 ? 0 : (int) (6 * dp));
                dots.addView(d, p);
            }
        } else {
            dots.setVisibility(View.GONE);
        }

        // ── auto-slide (ping-pong at the ends) + pause while dragging ──
        final Handler handler = new Handler(Looper.getMainLooper());
        // Single-element array so the anonymous Runnable can flip the direction: 1 steps forward,
        // -1 steps backward.
        final int[] dir = {1};
        final Runnable tick = new Runnable() {
            @Override public void run() {
                if (count < 2) return;
                int next = pager.getCurrentItem() + dir[0];
                // At either end the direction reverses and the step is recomputed from the current
                // page, giving ping-pong; with 3 pages the order is 0, 1, 2, 1, 0, 1.
                if (next >= count || next < 0) { dir[0] = -dir[0]; next = pager.getCurrentItem() + dir[0]; }
                pager.setCurrentItem(next, true);
                // Reschedules itself, so the loop runs until some removeCallbacks(tick) cancels
                // it.
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override public void onPageSelected(int pos) {
                // The selected dot widens to 18 dp and is fully opaque, and the others return to 6
                // dp at 35% alpha. With one offer there are no dot children, so this loop does
                // nothing.
                for (int i = 0; i < dots.getChildCount(); i++) {
                    View d = dots.getChildAt(i);
                    boolean on = i == pos;
                    ViewGroup.LayoutParams p = d.getLayoutParams();
                    p.width = (int) ((on ? 18 : 6) * dp);
                    d.setLayoutParams(p);
                    d.setAlpha(on ? 1f : 0.35f);
                }
            }
            @Override public void onPageScrollStateChanged(int state) {
                // Dragging cancels the pending tick so the timer cannot move the page while the
                // user is swiping.
                if (state == ViewPager2.SCROLL_STATE_DRAGGING) handler.removeCallbacks(tick);
                else if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    // When the pager settles, the pending tick is removed before a fresh one is
                    // posted, so only one tick stays queued. This also covers the settle that
                    // follows a timer-driven setCurrentItem, after the Runnable has already posted
                    // itself.
                    handler.removeCallbacks(tick);
                    handler.postDelayed(tick, INTERVAL_MS);
                }
            }
        });
        // Ties the timer to window attachment: attaching restarts it after a full interval, and
        // detaching removes the pending tick so nothing fires for an off-screen carousel.
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {
                handler.removeCallbacks(tick); handler.postDelayed(tick, INTERVAL_MS);
            }
            @Override public void onViewDetachedFromWindow(View v) { handler.removeCallbacks(tick); }
        });
        // If root is already attached when bind runs, no attach event will follow for this
        // listener, so the first tick is posted here.
        if (root.isAttachedToWindow()) handler.postDelayed(tick, INTERVAL_MS);
    }

    /** Fill one slide card layout. */
    public static void bindSlide(View card, JSONObject o, ImageUrl imageUrl, Listener listener) {
        Context ctx = card.getContext();
        float dp = ctx.getResources().getDisplayMetrics().density;

        // Rounded clip on the card itself.
        float r = 24 * dp;
        // The outline is computed from the view's current width and height each time it is
        // requested, so the 24 dp corners follow any resize.
        card.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), r);
            }
        });
        // Clipping to the outline also cuts child content, such as the image, to the rounded
        // corners.
        card.setClipToOutline(true);

        TextView eyebrow = card.findViewById(R.id.offer_slide_eyebrow);
        TextView title = card.findViewById(R.id.offer_slide_title);
        TextView sub = card.findViewById(R.id.offer_slide_sub);
        TextView until = card.findViewById(R.id.offer_slide_until);
        TextView badge = card.findViewById(R.id.offer_slide_badge);
        View priceBox = card.findViewById(R.id.offer_slide_price_box);
        TextView priceOld = card.findViewById(R.id.offer_slide_price_old);
        TextView price = card.findViewById(R.id.offer_slide_price);
        ImageView image = card.findViewById(R.id.offer_slide_image);

        // The title falls back to name, then to a fixed label.
        String name = o.optString("title", o.optString("name", "Special offer"));
        title.setText(name);

        String badgeTxt = o.optString("badge", "").trim();
        // The eyebrow shows the trimmed badge text, or the fixed label when the badge is blank.
        eyebrow.setText(badgeTxt.isEmpty() ? "Special offer" : badgeTxt);

        String services = o.optString("service_names", "").trim();
        String s = o.optString("subtitle", o.optString("description", "")).trim();
        // A non-empty service_names takes precedence over subtitle or description, and its commas
        // become middle dots, so "Gel, Art" becomes "Gel · Art".
        if (!services.isEmpty()) s = services.replace(",", " ·");
        sub.setText(s);
        sub.setVisibility(s.isEmpty() ? View.GONE : View.VISIBLE);

        // endLabel returns an empty string for a missing or unparseable date, which hides the
        // line.
        String end = endLabel(o.optString("end_date", ""));
        until.setText(end);
        until.setVisibility(end.isEmpty() ? View.GONE : View.VISIBLE);

        double pct = o.optDouble("discount_percent", 0);
        if (pct > 0) {
            // Whole percentages print without a decimal: 20.0 gives "20% OFF" and 12.5 gives
            // "12.5% OFF".
            badge.setText((pct == Math.floor(pct) ? String.valueOf((int) pct) : String.valueOf(pct))
                    + "% OFF");
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }

        // money turns missing, blank or "0" prices into empty strings, and the branches below test
        // for that.
        String total = money(o.optString("total_price", ""));
        String disc = money(o.optString("discounted_price", ""));
        // The discounted price takes the main slot. The old total shows struck through only when
        // it is present and different, so total 1500 with discounted 1200 shows ₹1,200 with ₹1,500
        // crossed out.
        if (!disc.isEmpty()) {
            price.setText(disc);
            // original price struck through via the paint flag
            priceOld.setText(total);
            // The strike flag is OR'ed onto the existing flags, so repeated binds of a recycled
            // card leave it set without affecting other flags.
            priceOld.setPaintFlags(priceOld.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            priceOld.setVisibility(total.isEmpty() || total.equals(disc) ? View.GONE : View.VISIBLE);
            priceBox.setVisibility(View.VISIBLE);
        } else if (!total.isEmpty()) {
            price.setText(total);
            priceOld.setVisibility(View.GONE);
            priceBox.setVisibility(View.VISIBLE);
        } else {
            priceBox.setVisibility(View.GONE);
        }

        // A null resolver is treated like an empty path and falls back to the bundled drawable.
        String path = imageUrl == null ? "" : imageUrl.of(o);
        if (!path.isEmpty()) {
            // fitCenter keeps the whole offer photo visible inside the fixed-height card.
            Glide.with(ctx).load(Api.url(path)).fitCenter()
                 .placeholder(R.drawable.img_default_offer).error(R.drawable.img_default_offer)
                 .into(image);
        } else {
            image.setImageResource(R.drawable.img_offer_nails);
        }

        // Listeners are reassigned on every bind, so a recycled card always reports the offer it
        // currently shows; with a null listener, taps do nothing.
        card.setOnClickListener(v -> { if (listener != null) listener.onOpen(o, v); });
        card.findViewById(R.id.offer_slide_book).setOnClickListener(v -> {
            if (listener != null) listener.onBook(o);
        });
    }

    /* ─────────── model helpers ─────────── */
    private static String money(String raw) {
        // Strips the rupee sign and thousands commas, rounds to a whole number, and regroups with
        // the en-IN locale, so "1,200.40" becomes 1200 and then "₹1,200".
        String s = raw == null ? "" : raw.trim().replace("₹", "").replace(",", "");
        // Only the exact text "0" counts as no price; "0.00" gets past this check and formats as
        // ₹0.
        if (s.isEmpty() || "0".equals(s)) return "";
        try {
            // Text that does not parse is returned trimmed but otherwise unchanged, so it still
            // displays.
            double v = Double.parseDouble(s);
            NumberFormat nf = NumberFormat.getIntegerInstance(new Locale("en", "IN"));
            return "₹" + nf.format(Math.round(v));
        } catch (NumberFormatException e) { return raw.trim(); }
    }

    private static String endLabel(String ymd) {
        // At least ten characters are required, the length of yyyy-MM-dd; longer values such as
        // timestamps are cut to their first ten.
        if (ymd == null || ymd.trim().length() < 10) return "";
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            Date d = in.parse(ymd.trim().substring(0, 10));
            if (d == null) return "";
            // Formats as the day number without zero padding plus the short English month name,
            // with no year. Any parse exception yields an empty string and hides the label.
            return "Ends " + new SimpleDateFormat("d MMM", Locale.ENGLISH).format(d);
        } catch (Exception e) { return ""; }
    }

    /* ─────────── adapter: one view type ─────────── */
    public static final class Adapter extends RecyclerView.Adapter<Adapter.Holder> {
        /**
         * The carousel's own copy of the offers; item count and positions come from it.
         */
        private final List<JSONObject> items;
        private final ImageUrl imageUrl;
        private final Listener listener;
        public Adapter(List<JSONObject> items, ImageUrl imageUrl, Listener listener) {
            this.items = items; this.imageUrl = imageUrl; this.listener = listener;
        }
        @NonNull @Override public Holder onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.component_offer_slide, parent, false);
            // Forces full-page size, which ViewPager2 requires of its pages, and replaces whatever
            // params the inflated root had.
            v.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return new Holder(v);
        }
        @Override public void onBindViewHolder(@NonNull Holder h, int pos) {
            JSONObject o = items.get(pos);
            // bindSlide sets the text or visibility of every field each time, so a recycled card
            // carries nothing over from a previous offer.
            OfferCarousel.bindSlide(h.itemView, o, imageUrl, listener);
        }
        @Override public int getItemCount() { return items.size(); }
        public static final class Holder extends RecyclerView.ViewHolder {
            public Holder(@NonNull View v) { super(v); }
        }
    }
}
