/*
 * Renders chat messages that use simple markup into a styled TextView, or returns null so the
 * caller keeps its plain rendering. build first asks hasMarkup whether any pattern applies, then
 * rebuilds the text line by line. Bullet and numbered lines get a normalised prefix, and
 * appendBold turns each **pair** into a bold span on every line. Linkify then makes web links
 * tappable.
 */
package tech.bellevo.nailsera.client.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tech.bellevo.nailsera.client.R;

/**
 * Light markup in incoming chat text: **bold**, bullet lines ("- ", "• "), numbered lines and
 * clickable links. Plain text gives null, and the caller shows it as usual.
 */
public final class ChatRichText {

    /**
     * The bullet and numbered patterns must match a whole line; the bold and link patterns are
     * searched for anywhere in the text.
     */
    private static final Pattern BULLET = Pattern.compile("^\\s*[-•]\\s+(.*)$");
    /**
     * Up to three digits followed by . or ) count as a list item, e.g. "2) Soak" becomes "2.
     * Soak"; a line starting with a four-digit number is not a list item.
     */
    private static final Pattern NUMBERED = Pattern.compile("^\\s*(\\d{1,3})[.)]\\s+(.*)$");
    /**
     * Reluctant, so "**a** and **b**" gives two bold runs rather than one run that spans the
     * middle.
     */
    private static final Pattern BOLD = Pattern.compile("\\*\\*(.+?)\\*\\*");
    private static final Pattern LINK = Pattern.compile("https?://\\S+|www\\.\\S+");

    private ChatRichText() {}

    public static View build(Context ctx, String body) {
        if (body == null || body.trim().isEmpty() || !hasMarkup(body)) return null;
        SpannableStringBuilder out = new SpannableStringBuilder();
        // Trimmed before splitting, so leading and trailing blank lines disappear; blank lines
        // inside the text stay as empty lines.
        String[] lines = body.trim().split("\\r?\\n");
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) out.append('\n');
            Matcher b = BULLET.matcher(lines[i]);
            Matcher n = NUMBERED.matcher(lines[i]);
            // A "- " or "• " line is redrawn with a bullet and two spaces, and the rest of the
            // line can still hold bold.
            if (b.matches()) {
                out.append("•  ");
                appendBold(out, b.group(1));
            } else if (n.matches()) {
                out.append(n.group(1)).append(".  ");
                appendBold(out, n.group(2));
            } else {
                appendBold(out, lines[i]);
            }
        }
        TextView tv = new TextView(ctx);
        tv.setTextSize(15);
        tv.setTextColor(ctx.getColor(R.color.text_primary));
        tv.setLineSpacing(0, 1.1f);
        tv.setText(out);
        // Linkify finds web URLs on its own; the LINK pattern only decides in hasMarkup whether
        // this view is built at all.
        Linkify.addLinks(tv, Linkify.WEB_URLS);
        tv.setLinkTextColor(ctx.getColor(R.color.brand_forest));
        // Without this movement method, taps on the link spans would not open them.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        return tv;
    }

    private static boolean hasMarkup(String body) {
        if (BOLD.matcher(body).find() || LINK.matcher(body).find()) return true;
        for (String line : body.split("\\r?\\n")) {
            if (BULLET.matcher(line).matches() || NUMBERED.matcher(line).matches()) return true;
        }
        return false;
    }

    /** Appends text with each **pair** turned into a bold span without the stars. */
    private static void appendBold(SpannableStringBuilder out, String text) {
        Matcher m = BOLD.matcher(text);
        int last = 0;
        while (m.find()) {
            // Copies the plain text before the match, then only the inner group, so the stars
            // never reach the output; e.g. "a **b** c" appends "a ", then bold "b", then " c".
            out.append(text, last, m.start());
            int start = out.length();
            out.append(m.group(1));
            out.setSpan(new StyleSpan(Typeface.BOLD), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            last = m.end();
        }
        out.append(text.substring(last));
    }
}
