package tech.bellevo.nailsera.client.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tech.bellevo.nailsera.client.R;

/**
 * Renders structured appointment-update messages as an inline "card"
 * attached to a chat bubble, so the user isn't reading raw text.
 *
 * Structured bodies are newline-separated lines with markers, e.g.
 *   🗓️ Appointment
 *   @@TIME@@ Monday, 13 July 2026 at 09:00 am to 11:00 am
 *   Add-on: Chrome rub-on
 *   @@STATUS@@ Pending
 *
 * Special lines never render inline as text:
 *   @@TIME@@   human WHEN:   "Mon, 13 Jul · 09:00 am – 11:00 am"
 *   @@STATUS@@ status badge:  "Pending"
 *   @@CALL@@   tappable action: "Call studio" → dials the number
 * The first other line is the title; "Label: value" lines render as
 * labeled rows (Service, Add-ons, ...); other lines render as plain text.
 * Returns null when the body isn't structured, so the caller falls back
 * to a normal bubble.
 */
public final class ChatCardRenderer {
  private ChatCardRenderer() {}

  /** "Monday, 13 July 2026 from 09:00 am to 11:00 am" */
  private static final Pattern FRIENDLY_WHEN = Pattern.compile(
      "^([A-Za-z]+),?\\s+(\\d{1,2})\\s+([A-Za-z]+)\\s+(\\d{4})\\s+(?:from|at)\\s+(.+?)(?:\\s+to\\s+(.+))?$");

  public static boolean isStructured(String body) {
    // Any one marker anywhere in the body is enough; null is never structured.
    return body != null && (body.contains("@@TIME@@") || body.contains("@@STATUS@@") || body.contains("@@CALL@@"));
  }

  /** Build the card view, or null if the body isn't a structured message. */
  public static View build(Context ctx, String body, boolean mine) {
    if (!isStructured(body)) return null;

    String title = "", when = "", status = "", phone = "";
    java.util.List<String[]> facts = new java.util.ArrayList<>();
    java.util.List<String> extra = new java.util.ArrayList<>();

    // Splits on both \n and \r\n; blank lines are skipped and a repeated marker overwrites, so the
    // last one wins.
    for (String raw : body.split("\\r?\\n")) {
      String line = raw.trim();
      if (line.isEmpty()) continue;
      if (line.startsWith("@@TIME@@")) {
        // 8 is the length of "@@TIME@@"; 10 below is "@@STATUS@@".
        when = shortWhen(line.substring(8).trim());
      } else if (line.startsWith("@@STATUS@@")) {
        status = line.substring(10).trim();
      } else if (line.startsWith("@@CALL@@")) {
        phone = line.substring(8).trim();
      } else if (line.startsWith("@@")) {
        // unknown marker — drop
      } else if (title.isEmpty()) {
        // The first non-marker line always becomes the title, even if it looks like "Label:
        // value".
        title = stripLeadingEmoji(line);
      } else {
        // FACT needs a label of 2 to 25 letters, spaces, slashes or hyphens starting with a letter, then a
        // colon; anything else becomes free text.
        Matcher m = FACT.matcher(line);
        if (m.matches()) {
          String label = shortLabel(m.group(1).trim());
          String value = m.group(2).trim();
          // Comma-separated "Service: ..." list → stacked lines.
          if (label.equals("Service") && value.contains(",")) {
            // Splits on commas outside parentheses, e.g. "Gel, Art (red, gold)" becomes "Gel" and
            // "Art (red, gold)" on separate lines.
            value = value.replaceAll("\\s*,\\s*(?![^()]*\\))", "\n");
            label = "Services";
          }
          // A lone "-" placeholder produces no row.
          if (!value.isEmpty() && !value.equals("-")) facts.add(new String[] { label, value });
        } else {
          extra.add(line);
        }
      }
    }

    float d = ctx.getResources().getDisplayMetrics().density;
    int textMain = mine ? 0xFFFFFFFF : ctx.getColor(R.color.text_primary);
    // Own bubbles use fixed light colors; others use theme resources.
    int textSoft = mine ? 0xCCF6EBDD : ctx.getColor(R.color.muted);

    LinearLayout card = new LinearLayout(ctx);
    card.setOrientation(LinearLayout.VERTICAL);

    // Header: title + status badge.
    LinearLayout head = new LinearLayout(ctx);
    head.setOrientation(LinearLayout.HORIZONTAL);
    head.setGravity(Gravity.CENTER_VERTICAL);
    TextView t = new TextView(ctx);
    t.setText(title.isEmpty() ? "Update" : title);
    t.setTextColor(textMain);
    t.setTextSize(14);
    t.setTypeface(null, android.graphics.Typeface.BOLD);
    head.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    if (!status.isEmpty()) {
      TextView badge = new TextView(ctx);
      badge.setText(shortStatus(status));
      badge.setTextSize(10.5f);
      badge.setTypeface(null, android.graphics.Typeface.BOLD);
      badge.setIncludeFontPadding(false);
      int[] c = statusColors(status);
      badge.setTextColor(c[1]);
      android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
      bg.setColor(c[0]);
      // A radius far larger than the badge always yields a pill shape.
      bg.setCornerRadius(999 * d);
      badge.setBackground(bg);
      badge.setPadding((int) (8 * d), (int) (4 * d), (int) (8 * d), (int) (4 * d));
      LinearLayout.LayoutParams blp =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      blp.setMarginStart((int) (8 * d));
      head.addView(badge, blp);
    }
    card.addView(head);

    // WHEN row with calendar icon.
    if (!when.isEmpty()) {
      LinearLayout row = new LinearLayout(ctx);
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setPadding(0, (int) (8 * d), 0, 0);
      ImageView clock = new ImageView(ctx);
      clock.setImageResource(R.drawable.ic_calendar);
      clock.setColorFilter(ctx.getColor(mine ? R.color.brand_gold_light : R.color.gold));
      row.addView(clock, new LinearLayout.LayoutParams((int) (15 * d), (int) (15 * d)));
      TextView w = new TextView(ctx);
      w.setText(when);
      w.setTextColor(textMain);
      w.setTextSize(13);
      w.setPadding((int) (6 * d), 0, 0, 0);
      row.addView(w);
      card.addView(row);
    }

    // Thin divider before labeled details.
    if (!facts.isEmpty() || !extra.isEmpty()) {
      View line = new View(ctx);
      line.setBackgroundColor(mine ? 0x33FFFFFF : ctx.getColor(R.color.line));
      LinearLayout.LayoutParams llp =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, (int) d));
      llp.topMargin = (int) (10 * d);
      llp.bottomMargin = (int) (6 * d);
      card.addView(line, llp);
    }

    // Labeled detail rows.
    for (String[] f : facts) {
      LinearLayout row = new LinearLayout(ctx);
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setPadding(0, (int) (3 * d), 0, (int) (3 * d));
      TextView l = new TextView(ctx);
      l.setText(f[0]);
      l.setTextColor(textSoft);
      l.setTextSize(11.5f);
      // A fixed 64dp label column keeps values aligned across rows.
      row.addView(l, new LinearLayout.LayoutParams((int) (64 * d), ViewGroup.LayoutParams.WRAP_CONTENT));
      TextView v = new TextView(ctx);
      v.setText(f[1]);
      v.setTextColor(textMain);
      v.setTextSize(12.5f);
      v.setLineSpacing(0, 1.1f);
      row.addView(v, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
      card.addView(row);
    }

    // Any free-text lines.
    for (String e : extra) {
      TextView x = new TextView(ctx);
      x.setText(e);
      x.setTextColor(textSoft);
      x.setTextSize(12.5f);
      x.setLineSpacing(0, 1.15f);
      x.setPadding(0, (int) (3 * d), 0, (int) (3 * d));
      card.addView(x);
    }

    // Tappable call action.
    if (!phone.isEmpty()) {
      TextView call = new TextView(ctx);
      call.setText("Call studio");
      call.setTextSize(12.5f);
      call.setTypeface(null, android.graphics.Typeface.BOLD);
      call.setGravity(Gravity.CENTER);
      call.setTextColor(ctx.getColor(R.color.brand_forest));
      call.setBackgroundResource(R.drawable.bg_badge_gold);
      // Keeps only digits and '+', e.g. "(01) 234-567" becomes "01234567".
      final String tel = phone.replaceAll("[^0-9+]", "");
      call.setOnClickListener(v -> {
        try {
          ctx.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel)));
        } catch (Exception ignored) {}
      });
      LinearLayout.LayoutParams clp =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (34 * d));
      clp.topMargin = (int) (10 * d);
      call.setPadding((int) (16 * d), 0, (int) (16 * d), 0);
      card.addView(call, clp);
    }
    return card;
  }

  /** "Monday, 13 July 2026 from 09:00 am to 11:00 am" → "Mon, 13 Jul · 09:00 am – 11:00 am" */
  public static String shortWhen(String s) {
    Matcher m = FRIENDLY_WHEN.matcher(s.trim());
    // Input not in the long form comes back unchanged.
    if (!m.matches()) return s; // not in the long form; keep as is
    String day = abbrev(m.group(1)), month = abbrev(m.group(3));
    String start = m.group(5).trim();
    String end = m.group(6) == null ? "" : m.group(6).trim();
    // The year is dropped, e.g. "Monday, 13 July 2026 at 09:00 am" gives "Mon, 13 Jul · 09:00 am".
    return day + ", " + m.group(2) + " " + month + " · " + start
        + (end.isEmpty() ? "" : " – " + end);
  }

  private static String abbrev(String word) {
    // Words of 3 or fewer chars pass through with their case intact, so "MAY" stays "MAY" but
    // "JUNE" becomes "Jun".
    if (word == null || word.length() <= 3) return word;
    return word.substring(0, 1).toUpperCase(java.util.Locale.ROOT)
        + word.substring(1, 3).toLowerCase(java.util.Locale.ROOT);
  }

  /** Drop a leading emoji (and spaces) so the title reads clean. */
  private static String stripLeadingEmoji(String s) {
    int i = 0;
    while (i < s.length()) {
      int cp = s.codePointAt(i);
      // Skips leading non-letter, non-digit code points, counting surrogate pairs once, so "🗓️
      // Appointment" becomes "Appointment".
      if (Character.isLetterOrDigit(cp)) break;
      i += Character.charCount(cp);
    }
    return s.substring(i).trim();
  }

  /** Full label → card-friendly short label. */
  private static String shortLabel(String label) {
    String l = label.toLowerCase(java.util.Locale.ROOT);
    // Checked top to bottom and the first match wins; any label starting with "by" also maps to
    // "By".
    if (l.startsWith("service")) return "Service";
    if (l.startsWith("offer")) return "Offer";
    if (l.startsWith("visit address") || l.equals("address")) return "Address";
    if (l.startsWith("location")) return "Visit";
    if (l.equals("with") || l.contains("technician") || l.contains("stylist")) return "Stylist";
    if (l.startsWith("finger design")) return "Hands";
    if (l.startsWith("add-on") || l.startsWith("addon")) return "Add-ons";
    if (l.startsWith("estimated") || l.equals("total")) return "Total";
    if (l.startsWith("booked by") || l.startsWith("by")) return "By";
    // Labels that match no rule are kept as written.
    return TextUtils.isEmpty(label) ? "" : label;
  }

  private static String shortStatus(String s) {
    String l = s.toLowerCase(java.util.Locale.ROOT);
    if (l.startsWith("pending")) return "Pending";
    // Other statuses longer than 16 chars are cut to 16 plus an ellipsis.
    return s.length() > 16 ? s.substring(0, 16) + "…" : s;
  }

  private static int[] statusColors(String s) {
    String l = s.toLowerCase(java.util.Locale.ROOT);
    // Checked before amber, so "pending cancel" is red; "not " with its space catches "Not
    // confirmed", and unmatched statuses are green.
    if (l.contains("cancel") || l.contains("not ") || l.contains("declin") || l.contains("reject"))
      return new int[] { 0xFFF8E4E2, 0xFFB3261E }; // red
    if (l.contains("pending") || l.contains("open") || l.contains("wait"))
      return new int[] { 0xFFFFF0D2, 0xFF8A5A00 }; // amber
    return new int[] { 0xFFDCEFE2, 0xFF0F5132 }; // green
  }

  /** Labeled detail line inside a structured body. */
  private static final Pattern FACT = Pattern.compile("^([A-Za-z][A-Za-z /-]{1,24}):\\s*(.+)$");
}
