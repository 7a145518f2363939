/*
 * Builds a bottom-sheet dialog where one service is configured on a draft BookingCart and then
 * copied into the live cart. show() builds the view from top to bottom: the title and meta line, a
 * scrolling options body, and a pinned add button whose label the refresh runnable rebuilds after
 * every change. The hand chips, the design gallery with its two hand diagrams, and the add-on
 * checkboxes all change the draft and its single item. Because the hand chips are built before the
 * nail-art block, they reach its repaint through a one-slot array. Pressing add copies hand mode,
 * side, nails, add-ons and finger picks into a new item of the real cart, dismisses the dialog,
 * then calls OnAdd.
 */
package tech.bellevo.nailsera.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;

import tech.bellevo.nailsera.client.ui.HandDiagramView;

// Bottom sheet that lets the user configure a service (hands, nail-art designs,
// add-ons) before adding it to the booking cart.
public final class ServiceCustomizer {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private ServiceCustomizer() {}

    /**
     * Receives the item created in the live cart, after the dialog has been dismissed.
     */
    public interface OnAdd {
        void added(BookingCart.Item item);
    }

    // Resolves the image URL for a design.
    public interface DesignImage {
        /**
         * A null or empty result leaves the design card showing only its tinted swatch, with no
         * image request.
         */
        String of(JSONObject design);
    }

    /**
     * Builds and shows the sheet for one service JSON. images may be null, in which case no photos
     * load. cart is read for its hand settings up front and written only when add passes its
     * check.
     */
    public static void show(Activity activity, BookingCart cart, JSONObject service,
                            DesignImage images, OnAdd onAdd) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Work on a draft: cancel must not mutate the booking.
        BookingCart draft = new BookingCart();
        // Seeded from the live cart so the chips open on the current hand mode and side.
        draft.hands = cart.hands;
        draft.handSide = cart.handSide;
        // Every control below mutates this draft item. It never enters the live cart itself; only
        // its fields are copied on add.
        final BookingCart.Item item = draft.add(service);

        final LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundResource(R.drawable.bg_sheet);
        // Converts dp to pixels, e.g. 20 dp at density 2.0 gives 40 px.
        final int pad = px(activity, 20);
        root.setPadding(pad, px(activity, 12), pad, pad);

        // Drag handle.
        View grip = new View(activity);
        grip.setBackgroundResource(R.drawable.bg_chip_soft);
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(px(activity, 40), px(activity, 4));
        gp.gravity = Gravity.CENTER_HORIZONTAL;
        gp.bottomMargin = px(activity, 14);
        root.addView(grip, gp);

        root.addView(text(activity, service.optString("name", "Service"), 18, R.color.text_primary, true));
        String meta = service.optString("category_name", "");
        int mins = service.optInt("duration_minutes", 0);
        // Example: category "Gel" with 45 minutes gives "Gel · 45 min". An empty category gives
        // "45 min", and zero minutes leaves the category text alone.
        if (mins > 0) meta = (meta.isEmpty() ? "" : meta + " · ") + mins + " min";
        TextView metaTv = text(activity, meta, 13, R.color.muted, false);
        metaTv.setPadding(0, px(activity, 2), 0, 0);
        root.addView(metaTv);

        // Scrollable middle (options stack), CTA pinned at the bottom.
        final ScrollView scroll = new ScrollView(activity);
        final LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(body);
        // Zero height with weight 1 lets the scroll take the space left over, so the add button
        // after it stays on screen.
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        final TextView addBtn = text(activity, "", 15, R.color.white, true);
        addBtn.setGravity(Gravity.CENTER);
        addBtn.setBackgroundResource(R.drawable.bg_btn_primary);
        // Recomputes the price from the draft item and rewrites the button. Every control calls
        // this after changing the item. When money() returns an empty string, the label drops the
        // total.
        final Runnable refresh = () -> {
            String total = BookingCart.money(draft.itemPrice(item));
            addBtn.setText(total.isEmpty() ? "Add to booking" : "Add to booking  ·  " + total);
        };

        final boolean ext = BookingCart.isExtension(service);
        final List<JSONObject> designs = BookingCart.fingerDesigns(service);
        final boolean fingersOn = !designs.isEmpty();
        // The hand-chip handler runs this slot, but it is only filled in the nail-art block, so it
        // stays null for services without designs.
        final Runnable[] repaintFingers = new Runnable[1];

        // ── Hands / hand side (extensions and nail art) ─────────────────────
        if (ext || fingersOn) {
            body.addView(section(activity, "Hands"));
            LinearLayout handsRow = row(activity);
            LinearLayout sideRow = row(activity);
            final TextView one = chip(activity, "One hand");
            final TextView both = chip(activity, "Both hands");
            final TextView left = chip(activity, "Left");
            final TextView right = chip(activity, "Right");
            handsRow.addView(one); handsRow.addView(both);
            sideRow.addView(left); sideRow.addView(right);
            body.addView(handsRow);
            body.addView(sideRow);
            final Runnable paint = () -> {
                // Any hands value other than "one" shows as both hands, and any side other than
                // "right" shows as left.
                boolean oneHand = "one".equals(draft.hands);
                setChip(activity, one, oneHand);
                setChip(activity, both, !oneHand);
                sideRow.setVisibility(oneHand ? View.VISIBLE : View.GONE);
                setChip(activity, left, !"right".equals(draft.handSide));
                setChip(activity, right, "right".equals(draft.handSide));
            };
            final Runnable changed = () -> {
                // In one-hand mode, drop the nails of the other hand.
                if ("one".equals(draft.hands)) {
                    // Finger keys start with "L" or "R". Switching to one hand on the right keeps
                    // the "R…" keys and drops every "L…" pick.
                    String keep = "right".equals(draft.handSide) ? "R" : "L";
                    item.fingers.keySet().removeIf(k -> !k.startsWith(keep));
                }
                paint.run();
                // Null when the service has no designs, so only the chips and price update then.
                if (repaintFingers[0] != null) repaintFingers[0].run();
                refresh.run();
            };
            one.setOnClickListener(v -> { draft.hands = "one"; changed.run(); });
            both.setOnClickListener(v -> { draft.hands = "both"; changed.run(); });
            left.setOnClickListener(v -> { draft.handSide = "left"; changed.run(); });
            right.setOnClickListener(v -> { draft.handSide = "right"; changed.run(); });
            // First paint so the chips match the seeded draft before any tap.
            paint.run();
            String handNote = service.optString("hand_price_note", "").trim();
            if (!handNote.isEmpty()) {
                TextView n = text(activity, handNote, 12, R.color.muted, false);
                n.setPadding(0, px(activity, 4), 0, 0);
                body.addView(n);
            }
        }

        // ── Nail art: design gallery + hand diagrams ────────────────────────
        if (fingersOn) {
            body.addView(section(activity, "Nail art · pick a design, then tap the nails"));
            // A one-slot array lets the click lambdas swap the selected design. It starts on the
            // first design, which matches the card highlighted after the gallery is built.
            final JSONObject[] current = {designs.get(0)};
            // Loaded design photos, reused by the hand diagrams.
            final Map<JSONObject, Bitmap> photos = new HashMap<>();
            // Six colours cycle by design index, so the seventh design reuses the first design's
            // tint.
            final int[] tints = {0xffc9a24a, 0xffb5838d, 0xff6d9886, 0xff7b8cde, 0xffd08c60, 0xff9c7cc4};

            HorizontalScrollView designScroll = new HorizontalScrollView(activity);
            designScroll.setHorizontalScrollBarEnabled(false);
            LinearLayout designRow = new LinearLayout(activity);
            designRow.setOrientation(LinearLayout.HORIZONTAL);
            designScroll.addView(designRow);
            body.addView(designScroll);
            final List<View> designCards = new ArrayList<>();

            LinearLayout handsRow = new LinearLayout(activity);
            handsRow.setOrientation(LinearLayout.HORIZONTAL);
            handsRow.setPadding(0, px(activity, 12), 0, 0);
            final HandDiagramView leftHand = new HandDiagramView(activity);
            leftHand.setLeftHand(true);
            final HandDiagramView rightHand = new HandDiagramView(activity);
            rightHand.setLeftHand(false);
            LinearLayout.LayoutParams hl = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            hl.setMarginEnd(px(activity, 8));
            handsRow.addView(leftHand, hl);
            handsRow.addView(rightHand, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            body.addView(handsRow);
            final TextView picked = text(activity, "", 12, R.color.muted, false);
            picked.setPadding(0, px(activity, 6), 0, 0);
            body.addView(picked);
            LinearLayout quick = row(activity);
            quick.setPadding(0, px(activity, 8), 0, 0);
            final TextView applyAll = chip(activity, "Apply to all nails");
            final TextView clearBtn = chip(activity, "Clear");
            quick.addView(applyAll);
            quick.addView(clearBtn);
            body.addView(quick);

            repaintFingers[0] = () -> {
                boolean oneHand = "one".equals(draft.hands);
                // In both-hands mode both diagrams show. In one-hand mode only the chosen side
                // shows, and any side value other than "right" counts as left.
                boolean showLeft = !(oneHand && "right".equals(draft.handSide));
                boolean showRight = !(oneHand && !"right".equals(draft.handSide));
                leftHand.setVisibility(showLeft ? View.VISIBLE : View.GONE);
                rightHand.setVisibility(showRight ? View.VISIBLE : View.GONE);
                Map<String, HandDiagramView.NailFill> fills = new HashMap<>();
                for (Map.Entry<String, JSONObject> e : item.fingers.entrySet()) {
                    // A design not found in the list gives -1, which the max clamps to the first
                    // tint instead of a negative index.
                    int idx = Math.max(0, designs.indexOf(e.getValue()));
                    // photos.get returns null until that design's image has loaded, so until then
                    // the fill carries only the tint.
                    fills.put(e.getKey(), new HandDiagramView.NailFill(
                            photos.get(e.getValue()), tints[idx % tints.length]));
                }
                leftHand.setFills(fills);
                rightHand.setFills(fills);
                int n = item.fingers.size();
                // Example: three picked nails give "3 nails · " followed by the cart's design
                // summary.
                picked.setText(n == 0 ? "Tap a nail to place the selected design"
                        : n + (n == 1 ? " nail" : " nails") + " · " + BookingCart.designSummary(item));
            };

            HandDiagramView.OnNailTap tap = key -> {
                // Tapping a nail stamps the selected design; tapping the same
                // design again clears it.
                JSONObject now = item.fingers.get(key);
                // == compares design objects by reference. Tapping a nail with a different design
                // selected replaces its design instead of clearing it.
                if (now == current[0]) item.fingers.remove(key);
                else item.fingers.put(key, current[0]);
                repaintFingers[0].run();
                refresh.run();
            };
            leftHand.setOnNailTap(tap);
            rightHand.setOnNailTap(tap);

            for (int i = 0; i < designs.size(); i++) {
                JSONObject design = designs.get(i);
                int tint = tints[i % tints.length];
                String url = images != null ? images.of(design) : "";
                // Once a photo arrives it is stored and the diagrams are repainted, so nails
                // stamped earlier pick up the image.
                View card = designCard(activity, design, tint, url, bmp -> {
                    photos.put(design, bmp);
                    repaintFingers[0].run();
                });
                card.setOnClickListener(v -> {
                    current[0] = design;
                    // Only the tapped card is drawn selected. Nails already stamped keep their
                    // previous design.
                    for (View c : designCards) paintDesignCard(activity, c, c == v);
                });
                designCards.add(card);
                designRow.addView(card);
            }
            // Highlights the first card to match the design that current starts with.
            for (View c : designCards) paintDesignCard(activity, c, c == designCards.get(0));
            applyAll.setOnClickListener(v -> {
                boolean oneHand = "one".equals(draft.hands);
                // Uses the same visibility rule as the repaint: in one-hand mode only the shown
                // hand's nails are filled, and in both-hands mode both lists are filled.
                if (!(oneHand && "right".equals(draft.handSide)))
                    for (String k : BookingCart.LEFT) item.fingers.put(k, current[0]);
                if (!(oneHand && !"right".equals(draft.handSide)))
                    for (String k : BookingCart.RIGHT) item.fingers.put(k, current[0]);
                repaintFingers[0].run();
                refresh.run();
            });
            clearBtn.setOnClickListener(v -> {
                // Clearing every pick also blocks the add button for nail-art services until a
                // nail is tapped again.
                item.fingers.clear();
                repaintFingers[0].run();
                refresh.run();
            });
            repaintFingers[0].run();
        }

        // ── Priced add-ons (per item) ────────────────────────────────────────
        List<JSONObject> plain = BookingCart.plainAddons(service);
        if (!plain.isEmpty()) {
            body.addView(section(activity, "Add-ons"));
            for (JSONObject ad : plain) {
                CheckBox cb = new CheckBox(activity);
                String price = BookingCart.money(BookingCart.parsePrice(
                        ad.optString("price", "")));
                cb.setText(ad.optString("name", "Add-on") + (price.isEmpty() ? "" : "   +" + price));
                cb.setTextSize(14);
                cb.setTextColor(activity.getColor(R.color.text_primary));
                cb.setButtonTintList(ColorStateList.valueOf(
                        activity.getColor(R.color.icon_accent)));
                cb.setPadding(px(activity, 4), px(activity, 10), 0, px(activity, 10));
                cb.setOnCheckedChangeListener((b, on) -> {
                    // Adds or removes this add-on JSON object on the draft item, then reprices.
                    if (on) item.addons.add(ad); else item.addons.remove(ad);
                    refresh.run();
                });
                body.addView(cb);
            }
        }

        // Sets the first label and price before any interaction.
        refresh.run();
        addBtn.setOnClickListener(v -> {
            // Refuses to add only when the service is nail art, offers designs, and no nail has
            // been picked.
            if (BookingCart.isNailArt(service) && item.fingers.isEmpty() && fingersOn) {
                Toast.makeText(activity, "Tap the nails you want this design on",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // Commit the draft into the live cart.
            cart.hands = draft.hands;
            cart.handSide = draft.handSide;
            // A fresh item in the live cart. The draft's add-ons and finger picks are copied into
            // its collections, and the same JSON objects are shared.
            BookingCart.Item real = cart.add(service);
            real.nails = item.nails;
            real.addons.addAll(item.addons);
            real.fingers.putAll(item.fingers);
            // The dialog is dismissed before the callback runs, so the callback sees the sheet
            // already closing.
            dialog.dismiss();
            onAdd.added(real);
        });
        LinearLayout.LayoutParams cta = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, px(activity, 52));
        cta.topMargin = px(activity, 16);
        root.addView(addBtn, cta);

        dialog.setContentView(root);
        Window w = dialog.getWindow();
        if (w != null) {
            // A transparent window lets the sheet's own rounded background show, instead of the
            // default window frame.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setGravity(Gravity.BOTTOM);
            w.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            w.setWindowAnimations(android.R.style.Animation_InputMethod);
        }
        // Cap the options area at 60% of the screen height.
        scroll.post(() -> {
            final int maxH = Math.round(activity.getResources()
                    .getDisplayMetrics().heightPixels * 0.60f);
            if (scroll.getHeight() > maxH) {
                scroll.getLayoutParams().height = maxH;
                scroll.requestLayout();
            }
        });
        dialog.show();
    }

    /**
     * Builds one gallery card. The tint is stored as the view tag for paintDesignCard. The photo
     * loads asynchronously through Glide into a 240×240 target, and onPhoto runs only when a
     * bitmap is delivered.
     */
    private static View designCard(Activity activity, JSONObject design, int tint,
                                   String imageUrl, Consumer<Bitmap> onPhoto) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        int p = px(activity, 6);
        card.setPadding(p, p, p, px(activity, 8));
        card.setTag(tint);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px(activity, 96),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMarginEnd(px(activity, 8));
        card.setLayoutParams(lp);

        ImageView img = new ImageView(activity);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable swatch = new GradientDrawable();
        swatch.setColor(tint);
        swatch.setCornerRadius(px(activity, 14));
        img.setBackground(swatch);
        // Clipping to the outline keeps the loaded photo inside the swatch's rounded corners.
        img.setClipToOutline(true);
        card.addView(img, new LinearLayout.LayoutParams(px(activity, 84), px(activity, 84)));
        if (imageUrl != null && !imageUrl.isEmpty()) {
            Glide.with(activity).asBitmap().load(imageUrl).centerCrop()
                    .into(new CustomTarget<Bitmap>(240, 240) {
                        @Override public void onResourceReady(Bitmap bmp,
                                Transition<? super Bitmap> t) {
                            img.setImageBitmap(bmp);
                            onPhoto.accept(bmp);
                        }
                        @Override public void onLoadCleared(Drawable ph) {}
                    });
        }
        TextView name = text(activity, design.optString("name", "Design"), 12, R.color.text_primary, true);
        name.setGravity(Gravity.CENTER);
        name.setMaxLines(2);
        name.setPadding(0, px(activity, 6), 0, 0);
        card.addView(name);
        String price = BookingCart.money(BookingCart.parsePrice(
                design.optString("price", "")));
        if (!price.isEmpty()) {
            // The design price is shown per nail, and left out entirely when money() yields an
            // empty string.
            TextView pr = text(activity, price + " / nail", 11, R.color.muted, false);
            pr.setGravity(Gravity.CENTER);
            card.addView(pr);
        }
        return card;
    }

    /**
     * A selected card gets a fill of its tint at alpha 0x33 and a 2.5 dp stroke in the tint. For
     * example, tint 0xffc9a24a gives fill 0x33c9a24a. An unselected card is transparent with a 1
     * dp stroke in the line colour.
     */
    private static void paintDesignCard(Activity activity, View card, boolean selected) {
        // The cast relies on designCard having stored an Integer tint as the tag. Any other view
        // passed here would fail.
        int tint = (int) card.getTag();
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(px(activity, 18));
        g.setColor(selected ? (0x33000000 | (tint & 0x00ffffff)) : Color.TRANSPARENT);
        g.setStroke(px(activity, selected ? 2.5f : 1), selected ? tint
                : activity.getColor(R.color.line));
        card.setBackground(g);
    }

    private static int px(Activity a, float dp) {
        return Math.round(dp * a.getResources().getDisplayMetrics().density);
    }

    private static TextView text(Activity a, String s, float sp, int colorRes, boolean bold) {
        TextView t = new TextView(a);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(a.getColor(colorRes));
        if (bold) t.setTypeface(null, android.graphics.Typeface.BOLD);
        return t;
    }

    private static TextView section(Activity a, String s) {
        // Uppercases with Locale.ROOT so the header's casing does not change with the device
        // language.
        TextView t = text(a, s.toUpperCase(Locale.ROOT), 11, R.color.muted, true);
        t.setLetterSpacing(0.08f);
        t.setPadding(0, px(a, 18), 0, px(a, 8));
        return t;
    }

    private static LinearLayout row(Activity a) {
        LinearLayout r = new LinearLayout(a);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setPadding(0, 0, 0, px(a, 8));
        return r;
    }

    private static TextView chip(Activity a, String s) {
        TextView c = text(a, s, 13, R.color.text_primary, true);
        c.setGravity(Gravity.CENTER);
        c.setMinWidth(px(a, 44));
        c.setPadding(px(a, 16), 0, px(a, 16), 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                -2, px(a, 38));
        lp.setMarginEnd(px(a, 8));
        c.setLayoutParams(lp);
        c.setBackgroundResource(R.drawable.bg_pill_action);
        return c;
    }

    /**
     * Swaps the chip between its active and idle look. White text on the active background,
     * primary text colour otherwise.
     */
    private static void setChip(Activity a, TextView c, boolean on) {
        c.setBackgroundResource(on ? R.drawable.bg_chip_active : R.drawable.bg_pill_action);
        c.setTextColor(on ? Color.WHITE : a.getColor(R.color.text_primary));
    }
}
