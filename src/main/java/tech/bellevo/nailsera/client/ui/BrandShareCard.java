/*
 * Builds 1200×756 pass images for a studio's loyalty, reward, referral and generic cards and hands
 * each one to a share step. Each public share method takes the application context, renders on a
 * new background thread, then posts the bitmap to the main looper, where ShareImage.saveAndShare
 * runs and the bitmap is recycled. The render methods read session, studio and JSON values, fill a
 * Pass with labels and fallbacks, and pass it to renderPass. renderPass paints the card top to
 * bottom using a running y offset. Small helpers supply paints, ellipsized text, wrapped layouts,
 * pills, ID columns, the stamp strip and the contact footer.
 */
package tech.bellevo.nailsera.client.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import tech.bellevo.nailsera.client.QrBitmap;
import tech.bellevo.nailsera.client.R;
import tech.bellevo.nailsera.client.data.Api;
import tech.bellevo.nailsera.client.data.NotifBitmaps;
import tech.bellevo.nailsera.client.data.SessionStore;
import tech.bellevo.nailsera.client.data.StudioInfo;

/**
 * Studio brand marketing cards — event-specific passes (loyalty / reward / referral).
 * 1200×756.
 */
public final class BrandShareCard {

    /**
     * Every offset below is an absolute pixel value in this canvas, so changing W or H means
     * rechecking the QR block, footer and strip positions.
     */
    private static final int W = 1200;
    private static final int H = 756;
    /**
     * Outer margin: the left text edge, the QR block's right edge and the footer bar all use it.
     */
    private static final int PAD = 36;
    private static final int GOLD = 0xFFE8C46A;
    private static final int GOLD_DARK = 0xFF1A1208;
    private static final int WHITE = 0xFFFFFFFF;
    /**
     * White at about 70 percent alpha (0xB3 of 0xFF) for secondary text; IVORY_MID is about 92
     * percent.
     */
    private static final int IVORY_SOFT = 0xB3FFFFFF;
    private static final int IVORY_MID = 0xEBFFFFFF;
    /**
     * Height of the contact band at the bottom; the stamp strip is kept above H - FOOTER_H - 10,
     * which is 628.
     */
    private static final int FOOTER_H = 118;

    private BrandShareCard() {}

    /**
     * Chooses the branch in renderPass: LOYALTY gets the three-part progress line and the stamp
     * strip, REWARD gets a gold tier pill and smaller ID values.
     */
    public enum Kind { LOYALTY, REWARD, REFERRAL }

    /**
     * Mutable bag of display strings that the render methods fill field by field; renderPass reads
     * it once, and several fields hide their element when empty. Fields are package-private and
     * the constructor private, so only this class builds one.
     */
    public static final class Pass {
        Kind kind = Kind.LOYALTY;
        String kindLabel;
        String site;
        String tagline;
        String member;
        String offer;
        String progressStamps;
        String progressCycle;
        String progressVisits;
        String tier;
        String typeLabel;
        String idLabel1, idValue1;
        String idLabel2, idValue2;
        String idLabel3, idValue3;
        /**
         * These two drive the stamp strip; required 0 keeps the strip off.
         */
        int stamps, required;
        String reward;
        String qrPayload;
        String avatarUrl;
        String logoUrl;

        private Pass() {}
    }

    /**
     * Returns at once; rendering and sharing happen on a named background thread, and the
     * application context keeps that thread from holding the caller's Activity.
     */
    public static void shareLoyalty(Context ctx, JSONObject card, JSONObject program) {
        if (ctx == null) return;
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            Bitmap bmp = renderLoyalty(app, card, program);
            postShare(app, bmp, "loyalty", captionLoyalty(app, card, program));
        }, "ne-share-loyalty").start();
    }

    public static void shareReward(Context ctx, String prize, JSONObject loyalty) {
        shareReward(ctx, prize, loyalty, null);
    }

    /**
     * A null or empty prize becomes "Spin reward", the same text renderReward checks for before it
     * swaps in a coupon title.
     */
    public static void shareReward(Context ctx, String prize, JSONObject loyalty, JSONObject coupon) {
        if (ctx == null) return;
        final Context app = ctx.getApplicationContext();
        final String p = prize != null && !prize.isEmpty() ? prize : "Spin reward";
        new Thread(() -> {
            Bitmap bmp = renderReward(app, p, loyalty, coupon);
            postShare(app, bmp, "reward", "SPIN & WIN\n" + SessionStore.name(app) + "\n" + p);
        }, "ne-share-reward").start();
    }

    public static void shareReferral(Context ctx) {
        if (ctx == null) return;
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            Bitmap bmp = renderReferral(app);
            String code = SessionStore.referralCode(app);
            // An empty code shows a dash in the caption, while the card's QR falls back to the
            // download link.
            postShare(app, bmp, "referral", "Refer a friend\nCode: " + (code.isEmpty() ? "—" : code));
        }, "ne-share-referral").start();
    }

    /**
     * Picks the reward QR text in this order: the coupon's ready QR text (qr_url, else qr_text), a
     * coupon link built from code or qr_token, a spin link from uid or win_uid, then a spin link
     * for the signed-in customer id. It returns an empty string only when none of these is
     * present, and renderPass then draws no QR block.
     */
    public static String rewardQrPayload(Context ctx, JSONObject coupon) {
        if (coupon != null) {
            String qr = coupon.optString("qr_url", coupon.optString("qr_text", "")).trim();
            if (!qr.isEmpty()) return qr;
            String code = coupon.optString("code", coupon.optString("qr_token", "")).trim();
            // Uri.encode escapes the code so characters such as & or spaces cannot break the query
            // string.
            if (!code.isEmpty()) return Api.url("index.php?qr=coupon&code=" + Uri.encode(code));
            String uid = coupon.optString("uid", coupon.optString("win_uid", "")).trim();
            if (!uid.isEmpty()) return Api.url("index.php?qr=spin&uid=" + Uri.encode(uid));
        }
        String cid = SessionStore.id(ctx);
        return !cid.isEmpty() ? Api.url("index.php?qr=spin&c=" + Uri.encode(cid)) : "";
    }

    /**
     * Same payload rule that renderReferral builds inline: with no referral code, the QR points to
     * the app download page instead of a referral link.
     */
    public static String referralQrPayload(Context ctx) {
        String code = SessionStore.referralCode(ctx);
        if (code.isEmpty()) return Api.url("download-app.php?app=client");
        return Api.url("index.php?ref=" + Uri.encode(code));
    }

    /**
     * The caption joins the title, the subtitle on a new line and the details after a blank line,
     * skipping empty parts; title "Gift", no subtitle and details "Valid today" give "Gift", a
     * blank line, then "Valid today".
     */
    public static void share(Context ctx, String title, String subtitle, String details, String qrPayload) {
        if (ctx == null) return;
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            Bitmap bmp = renderGeneric(app, title, subtitle, details, qrPayload);
            String cap = title + (TextUtils.isEmpty(subtitle) ? "" : "\n" + subtitle)
                    + (!TextUtils.isEmpty(details) ? "\n\n" + details : "");
            postShare(app, bmp, "card", cap);
        }, "ne-share").start();
    }

    /**
     * A null bitmap ends the flow silently. The bitmap is recycled in finally once saveAndShare
     * returns or throws, so saveAndShare must be done with the pixels before it returns.
     */
    private static void postShare(Context app, Bitmap bmp, String base, String caption) {
        if (bmp == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                ShareImage.saveAndShare(app, bmp, "nailsera_" + base, caption);
            } finally {
                bmp.recycle();
            }
        });
    }

    /**
     * The caption reads only the "stamps" key and uses the same required() count as the card; 3
     * stamps of 8 gives the site loyalty line, the name, then "3/8 stamps".
     */
    private static String captionLoyalty(Context ctx, JSONObject card, JSONObject program) {
        String name = pick(card, "customer_name", SessionStore.name(ctx));
        int stamps = card != null ? card.optInt("stamps", 0) : 0;
        int req = required(card, program);
        return StudioInfo.siteName(ctx) + " loyalty\n" + name + "\n" + stamps + "/" + req + " stamps";
    }

    /** Loyalty member digital card — same layout as share image. */
    public static Bitmap renderLoyalty(Context ctx, JSONObject card, JSONObject program) {
        // pick treats a blank card value as missing, so each line falls back to the studio or
        // session value.
        String site = pick(card, "site_name", StudioInfo.siteName(ctx));
        // The tagline comes from the card's tagline, then brand_sub, then the studio tagline.
        String tag = pick(card, "tagline", pick(card, "brand_sub", StudioInfo.tagline(ctx)));
        String name = pick(card, "customer_name", SessionStore.name(ctx));
        if (name.isEmpty()) name = "Member";
        String offer = pick(card, "offer_text", "");
        // Offer text comes from the card, then the program, then a fixed default, so the offer
        // area always has text.
        if (offer.isEmpty() && program != null) offer = program.optString("offer_text", "");
        if (offer.isEmpty()) offer = "Collect stamps for a reward visit.";
        String reward = pick(card, "reward_label", program != null ? program.optString("reward_label", "") : "");
        // "points" is read only when "stamps" is absent.
        int stamps = card != null ? card.optInt("stamps", card.optInt("points", 0)) : 0;
        int req = required(card, program);
        // Cycle is clamped to at least 1 so the visit total below never counts a negative cycle.
        int cycle = card != null ? Math.max(1, card.optInt("cycle", 1)) : 1;
        // Total visits are the finished cycles plus the current stamps: cycle 3, 5 required and 2
        // stamps give (3 - 1) * 5 + 2 = 12.
        int visits = Math.max(0, (cycle - 1) * req + stamps);
        // card_number is preferred over uid, and either is grouped by formatCardNo.
        String cn = formatCardNo(pick(card, "card_number", pick(card, "uid", "")));
        String cid = pick(card, "customer_id", SessionStore.id(ctx));
        // A missing card is passed as an empty object; if the loyalty payload is empty, the QR
        // falls back to a loyalty link keyed by customer id.
        String qr = QrBitmap.loyaltyPayload(card != null ? card : new JSONObject());
        if (qr.isEmpty()) qr = Api.url("index.php?qr=loyalty&c=" + Uri.encode(cid));
        String logo = pick(card, "logo_url", StudioInfo.logoUrl(ctx));

        Pass p = new Pass();
        p.kind = Kind.LOYALTY;
        p.kindLabel = "Loyalty card";
        p.site = site;
        p.tagline = tag;
        p.member = name;
        p.offer = offer;
        p.progressStamps = stamps + "/" + req + " stamps";
        p.progressCycle = "Cycle " + cycle;
        p.progressVisits = visits + (visits == 1 ? " visit" : " visits");
        // With 12 visits and 5 required, visitTier returns "Premium", since 12 is at least 10 but
        // below 15.
        p.tier = visitTier(visits, req);
        p.typeLabel = "";
        p.idLabel1 = "CARD NO.";
        p.idValue1 = cn.isEmpty() ? "—" : cn;
        p.idLabel2 = "CUSTOMER ID";
        p.idValue2 = cid.isEmpty() ? "—" : cid;
        p.idLabel3 = "";
        p.idValue3 = "";
        p.stamps = stamps;
        p.required = req;
        p.reward = reward.isEmpty() ? "Reward" : reward;
        p.qrPayload = qr;
        // The session avatar wins; the card's avatar_url, then customer_avatar, is used only when
        // the session has none.
        p.avatarUrl = SessionStore.avatar(ctx);
        if (p.avatarUrl.isEmpty()) p.avatarUrl = pick(card, "avatar_url", pick(card, "customer_avatar", ""));
        p.logoUrl = logo;
        return renderPass(ctx, p);
    }

    public static Bitmap renderReward(Context ctx, String prize, JSONObject loyalty) {
        return renderReward(ctx, prize, loyalty, null);
    }

    /**
     * Starts from neutral defaults and overrides each one from the coupon when present. The prize
     * becomes the coupon title or description only when the caller passed none or the placeholder
     * "Spin reward", and a last fallback keeps the prize from being empty.
     */
    public static Bitmap renderReward(Context ctx, String prize, JSONObject loyalty, JSONObject coupon) {
        String name = SessionStore.name(ctx);
        if (name.isEmpty()) name = "Member";
        String code = "";
        String issued = "Today";
        String expires = "No expiry";
        String type = "Spin";
        if (coupon != null) {
            code = coupon.optString("code", coupon.optString("qr_token", "")).trim();
            String title = coupon.optString("title", coupon.optString("description", "")).trim();
            if (!title.isEmpty() && (prize == null || prize.isEmpty() || "Spin reward".equals(prize))) {
                prize = title;
            }
            String created = coupon.optString("created_at", coupon.optString("issued_at", ""));
            // Keeps the first ten characters of a longer value; a shorter created value leaves
            // "Today", while a shorter non-empty expiry is shown whole.
            if (created.length() >= 10) issued = created.substring(0, 10);
            String exp = coupon.optString("expires_at", "");
            if (exp.length() >= 10) expires = exp.substring(0, 10);
            else if (!exp.isEmpty()) expires = exp;
            String t = coupon.optString("type", coupon.optString("source", "")).trim();
            if (!t.isEmpty()) type = t;
        }
        if (prize == null || prize.isEmpty()) prize = "Salon reward";

        Pass p = new Pass();
        p.kind = Kind.REWARD;
        p.kindLabel = "Your reward";
        p.site = StudioInfo.siteName(ctx);
        p.tagline = StudioInfo.tagline(ctx);
        p.member = name;
        p.offer = prize;
        // progressStamps repeats the prize because for non-loyalty kinds renderPass shows it as
        // one bold line under the offer.
        p.progressStamps = prize;
        // Not drawn for REWARD: renderPass reads the cycle and visits strings only for LOYALTY.
        p.progressCycle = "Show at studio";
        p.progressVisits = "";
        // The tier text "Reward card" also turns on the gold pill in renderPass.
        p.tier = "Reward card";
        p.typeLabel = type;
        p.idLabel1 = "CODE";
        // Without a coupon code, the customer id, or a dash, fills the CODE column.
        p.idValue1 = code.isEmpty() ? orDash(SessionStore.id(ctx)) : code;
        p.idLabel2 = "ISSUED";
        p.idValue2 = issued;
        // A non-empty idLabel3 switches the ID row to three columns.
        p.idLabel3 = "EXPIRES";
        p.idValue3 = expires;
        p.stamps = 0;
        p.required = 0;
        p.reward = prize;
        p.qrPayload = rewardQrPayload(ctx, coupon);
        p.avatarUrl = SessionStore.avatar(ctx);
        p.logoUrl = StudioInfo.logoUrl(ctx);
        return renderPass(ctx, p);
    }

    /**
     * Builds the referral pass from session values only; the two ID columns show the referral code
     * and the customer id, each replaced by a dash when empty.
     */
    public static Bitmap renderReferral(Context ctx) {
        String name = SessionStore.name(ctx);
        if (name.isEmpty()) name = "Member";
        String code = SessionStore.referralCode(ctx);

        Pass p = new Pass();
        p.kind = Kind.REFERRAL;
        p.kindLabel = "Referral card";
        p.site = StudioInfo.siteName(ctx);
        p.tagline = StudioInfo.tagline(ctx);
        p.member = name;
        p.offer = "Friends get a welcome discount with your code.";
        p.progressStamps = "Share your code";
        p.progressCycle = "";
        p.progressVisits = "";
        p.tier = "Invite";
        p.typeLabel = "";
        p.idLabel1 = "CODE";
        p.idValue1 = code.isEmpty() ? "—" : code;
        p.idLabel2 = "CUSTOMER ID";
        p.idValue2 = orDash(SessionStore.id(ctx));
        p.idLabel3 = "";
        p.idValue3 = "";
        p.stamps = 0;
        p.required = 0;
        p.reward = "Invite";
        p.qrPayload = code.isEmpty()
                ? Api.url("download-app.php?app=client")
                : Api.url("index.php?ref=" + Uri.encode(code));
        p.avatarUrl = SessionStore.avatar(ctx);
        p.logoUrl = StudioInfo.logoUrl(ctx);
        return renderPass(ctx, p);
    }

    /**
     * Used by share(). It reuses the LOYALTY kind but leaves every progress string empty and
     * required at 0, so the progress line takes its 36 px yet draws nothing, and no stamp strip
     * appears.
     */
    private static Bitmap renderGeneric(Context ctx, String title, String subtitle, String details, String qr) {
        Pass p = new Pass();
        p.kind = Kind.LOYALTY;
        p.kindLabel = "Studio card";
        p.site = StudioInfo.siteName(ctx);
        p.tagline = TextUtils.isEmpty(subtitle) ? StudioInfo.tagline(ctx) : subtitle;
        p.member = TextUtils.isEmpty(title) ? "NailsEra Studio" : title;
        // Line breaks are flattened because the offer area wraps to at most two lines.
        p.offer = details == null ? "" : details.replace('\n', ' ');
        p.progressStamps = "";
        p.progressCycle = "";
        p.progressVisits = "";
        p.tier = "Member";
        p.typeLabel = "";
        p.idLabel1 = "CARD NO.";
        p.idValue1 = "—";
        p.idLabel2 = "CUSTOMER ID";
        p.idValue2 = orDash(SessionStore.id(ctx));
        p.idLabel3 = "";
        p.idValue3 = "";
        p.stamps = 0;
        p.required = 0;
        p.reward = "";
        p.qrPayload = qr;
        p.avatarUrl = SessionStore.avatar(ctx);
        p.logoUrl = StudioInfo.logoUrl(ctx);
        return renderPass(ctx, p);
    }

    /**
     * Null and empty both show as a dash.
     */
    private static String orDash(String s) { return (s != null && !s.isEmpty()) ? s : "—"; }

    /**
     * Strips everything but letters and digits and uppercases the rest; an "LC" prefix then gets a
     * separator, and the rest is split into groups of four, so "lc-1234abcd56" becomes "LC · 1234
     * ABCD 56". Any other value, or one that is only "LC", is returned trimmed but otherwise as
     * given; null gives an empty string.
     */
    public static String formatCardNo(String raw) {
        if (raw == null) return "";
        String uid = raw.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.US);
        // Input with no letters or digits, such as "---", comes back trimmed as is.
        if (uid.isEmpty()) return raw.trim();
        if (uid.startsWith("LC") && uid.length() > 2) {
            String rest = uid.substring(2);
            StringBuilder sb = new StringBuilder("LC · ");
            for (int i = 0; i < rest.length(); i += 4) {
                if (i > 0) sb.append(' ');
                sb.append(rest, i, Math.min(i + 4, rest.length()));
            }
            return sb.toString();
        }
        return raw.trim();
    }

    private static Bitmap renderPass(Context ctx, Pass p) {
        // Paints from top to bottom while y tracks the next free row. Elements beside the QR block
        // are limited to textRight (788); once y passes qrBottom (380), they may use the full
        // width up to cardRight (1164).
        Bitmap out = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);

        // Base brand background — deep green, subtle diagonal gradient
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setShader(new LinearGradient(0, 0, W, H,
                new int[]{0xFF0B3324, 0xFF155C3F, 0xFF0E3F2C, 0xFF0B3324},
                new float[]{0f, 0.38f, 0.72f, 1f}, Shader.TileMode.CLAMP));
        // The background is a rounded rect, so the corners outside the 48 px radius stay
        // transparent in the fresh ARGB_8888 bitmap.
        c.drawRoundRect(new RectF(0, 0, W, H), 48, 48, bg);

        // Outer border
        Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeWidth(2.5f);
        edge.setColor(0x59FFFFFF);
        c.drawRoundRect(new RectF(10, 10, W - 10, H - 10), 42, 42, edge);

        // Background glow accents
        Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
        glow.setColor(0x28FFFFFF); // soft glow top-left
        c.drawCircle(W * 0.15f, H * 0.05f, 420, glow);
        glow.setColor(0x1AFFFFFF); // soft glow bottom-right
        c.drawCircle(W * 0.92f, H * 0.95f, 336, glow);

        int qrSize = 320;
        int qrPad = 16;
        int avatarSize = 88;
        // The white backing square is 320 plus 16 on each side, 352 in all, so textRight = 1164 -
        // 352 - 24 = 788.
        float qrBlock = qrSize + qrPad * 2;
        float cardRight = W - PAD;
        float textRight = cardRight - qrBlock - 24;

        float y = PAD;

        // ═══ HEADER (logo left | QR card right) ═══
        int logoSize = 88;
        // loadUrlOrNull returns null for an empty URL, and drawStudioLogo then draws the bundled
        // brand drawable instead.
        Bitmap logoBmp = loadUrlOrNull(p.logoUrl, logoSize);
        drawStudioLogo(ctx, c, PAD, y, logoSize, logoBmp);
        float studioX = PAD + logoSize + 16;
        TextPaint siteP = text(34, WHITE, true);
        siteP.setLetterSpacing(0.06f);
        // A null site shows a default name; the text is ellipsized to fit between the logo and the
        // QR block.
        String siteLabel = (p.site == null ? "Nails Era" : p.site).toUpperCase(Locale.ROOT);
        c.drawText(truncate(siteLabel, siteP, (int) (textRight - studioX)), studioX, y + 36, siteP);
        TextPaint tagP = text(22, IVORY_SOFT, false);
        c.drawText(truncate(p.tagline, tagP, (int) (textRight - studioX)), studioX, y + 66, tagP);

        // An empty payload skips the QR and its white box; qrBottom then becomes 0, so no row
        // below is narrowed.
        Bitmap qr = (p.qrPayload != null && !p.qrPayload.isEmpty()) ? QrBitmap.encode(p.qrPayload, qrSize) : null;
        if (qr != null) {
            // qx = 1200 - 36 - 320 - 16 = 828, so the white box spans 812 to 1164 and its right
            // edge lines up with cardRight.
            float qx = W - PAD - qrSize - qrPad;
            float qy = PAD;
            Paint white = new Paint(Paint.ANTI_ALIAS_FLAG);
            white.setColor(WHITE);
            c.drawRoundRect(new RectF(qx - qrPad, qy - qrPad, qx + qrSize + qrPad, qy + qrSize + qrPad), 24, 24, white);
            c.drawBitmap(qr, qx, qy, null);
        }

        // The header takes the logo height plus a 16 px gap, moving y from 36 to 140.
        y += logoSize + 16;

        // ═══ MEMBER ROW (avatar + EMV chip + tier) ═══
        Bitmap avatar = loadAvatar(ctx, p.avatarUrl, avatarSize);
        if (avatar != null) drawCircleBitmap(c, avatar, PAD, y, avatarSize);
        else drawCirclePlaceholder(c, PAD, y, avatarSize);

        // Centers the 36 px tall chip and pills on the 88 px avatar: the offset is (88 - 36) / 2 =
        // 26.
        float toolsY = y + (avatarSize - 36) / 2f;
        float toolsX = PAD + avatarSize + 16;
        drawEmvChip(c, toolsX, toolsY);
        float tierX = toolsX + 48;
        // drawTierPill returns its right edge, so the optional type pill starts 10 px after it.
        tierX = drawTierPill(c, tierX, toolsY, p.tier != null ? p.tier : "Regular",
                p.kind == Kind.REWARD || "Reward card".equalsIgnoreCase(p.tier));
        if (!TextUtils.isEmpty(p.typeLabel)) {
            tierX += 10;
            drawTierPill(c, tierX, toolsY, p.typeLabel, false);
        }

        y += avatarSize + 18;
        // qrBottom = 36 + 320 + 16 + 8 = 380; rows that start above it stay narrower so they do
        // not run into the QR box.
        float qrBottom = qr != null ? PAD + qrSize + qrPad + 8 : 0;

        // Kind label (uppercase slab)
        TextPaint kick = text(20, IVORY_SOFT, true);
        kick.setLetterSpacing(0.12f);
        c.drawText((p.kindLabel != null ? p.kindLabel : "Loyalty card").toUpperCase(Locale.ROOT),
                PAD, y + 20, kick);
        y += 36;

        // Member name
        TextPaint memberP = text(40, WHITE, true);
        // The name starts at y 282, above qrBottom, so with a QR it is cut at textRight - PAD =
        // 752 px.
        c.drawText(truncate(p.member, memberP, (int) (y < qrBottom ? textRight - PAD : cardRight - PAD)),
                PAD, y + 34, memberP);
        y += 46;

        // Offer / description (wrap to 2 lines)
        TextPaint offerP = text(26, IVORY_MID, false);
        int offerW = (int) (y < qrBottom ? textRight - PAD : cardRight - PAD);
        // The layout width has a 200 px floor and at most two lines ending in an ellipsis; y then
        // moves by the real layout height, so a one-line offer moves the later rows up.
        StaticLayout offerL = layout(p.offer, offerP, Math.max(offerW, 200), 2);
        // save and restore keep the translate from shifting anything drawn afterwards.
        c.save();
        c.translate(PAD, y);
        offerL.draw(c);
        c.restore();
        y += offerL.getHeight() + 8;

        // Progress / stats line
        if (p.kind == Kind.LOYALTY) {
            TextPaint metaP = text(22, IVORY_SOFT, false);
            float mx = PAD;
            if (!TextUtils.isEmpty(p.progressStamps)) {
                c.drawText(p.progressStamps, mx, y + 20, metaP);
                mx += metaP.measureText(p.progressStamps) + 24;
            }
            if (!TextUtils.isEmpty(p.progressCycle)) {
                c.drawText(p.progressCycle, mx, y + 20, metaP);
                mx += metaP.measureText(p.progressCycle) + 24;
            }
            if (!TextUtils.isEmpty(p.progressVisits)) {
                c.drawText(p.progressVisits, mx, y + 20, metaP);
            }
            y += 36;
        } else if (!TextUtils.isEmpty(p.progressStamps)) {
            TextPaint metaP = text(22, IVORY_SOFT, true);
            c.drawText(truncate(p.progressStamps, metaP, offerW), PAD, y + 20, metaP);
            y += 36;
        }

        // ═══ ID ROW (two or three label/value columns) ═══
        y = Math.max(y, qrBottom);
        TextPaint labP = text(20, IVORY_SOFT, true);
        labP.setLetterSpacing(0.1f);
        // Reward values use 32 px instead of 42 so that three columns fit; the monospace face
        // gives codes even spacing.
        TextPaint valP = text(p.kind == Kind.REWARD ? 32 : 42, WHITE, true);
        valP.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));

        boolean triple = !TextUtils.isEmpty(p.idLabel3);
        float contentW = cardRight - PAD - PAD;
        // The content width is 1164 - 72 = 1092, giving columns of 546 px, or 364 px with a third
        // label; each value is ellipsized 12 px short of its column.
        float colW = contentW / (triple ? 3f : 2f);
        drawIdCol(c, PAD, y, colW - 12, labP, valP, p.idLabel1, p.idValue1);
        drawIdCol(c, PAD + colW, y, colW - 12, labP, valP, p.idLabel2, p.idValue2);
        if (triple) {
            drawIdCol(c, PAD + colW * 2, y, colW - 12, labP, valP, p.idLabel3, p.idValue3);
        }
        y += 78;

        // ═══ STAMP STRIP (loyalty only, lower band) ═══
        if (p.kind == Kind.LOYALTY && p.required > 0) {
            float stripH = 56;
            float stripBottom = H - FOOTER_H - 10;
            if (y + stripH > stripBottom) y = Math.max(PAD, stripBottom - stripH);
            drawStampStrip(c, PAD, y, W - PAD * 2, stripH, p.stamps, p.required, p.reward);
        }

        // The footer is drawn last, at fixed coordinates, over whatever lies beneath.
        drawContactFooter(ctx, c);
        return out;
    }

    /**
     * An empty label draws nothing and returns x unchanged. The width is the text width plus 14 px
     * of padding on each side; gold pills get a gradient fill and dark text, the others a
     * translucent white fill.
     */
    private static float drawTierPill(Canvas c, float x, float y, String label, boolean gold) {
        TextPaint tierP = text(20, gold ? GOLD_DARK : WHITE, true);
        tierP.setLetterSpacing(0.08f);
        String tierLabel = (label != null ? label : "").toUpperCase(Locale.ROOT);
        if (tierLabel.isEmpty()) return x;
        float tw = tierP.measureText(tierLabel) + 28;
        Paint tierBg = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (gold) {
            tierBg.setShader(new LinearGradient(x, y, x + tw, y + 36,
                    new int[]{0xFFF6E27A, 0xFFD4AF37, 0xFFB8860B}, new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        } else tierBg.setColor(0x2EFFFFFF);
        c.drawRoundRect(new RectF(x, y + 2, x + tw, y + 36), 18, 18, tierBg);
        Paint tierStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        tierStroke.setStyle(Paint.Style.STROKE);
        tierStroke.setStrokeWidth(2);
        tierStroke.setColor(0x47FFFFFF);
        c.drawRoundRect(new RectF(x, y + 2, x + tw, y + 36), 18, 18, tierStroke);
        c.drawText(tierLabel, x + 14, y + 26, tierP);
        return x + tw;
    }

    /**
     * A missing label skips the whole column, value included, and a null value shows a dash. The
     * label baseline is 18 px and the value baseline 62 px below y, which fits the 78 px the
     * caller reserves.
     */
    private static void drawIdCol(Canvas c, float x, float y, float maxW, TextPaint labP, TextPaint valP,
                                  String label, String value) {
        if (TextUtils.isEmpty(label)) return;
        c.drawText(label, x, y + 18, labP);
        c.drawText(truncate(value != null ? value : "—", valP, (int) maxW), x, y + 62, valP);
    }

    /**
     * Fills a dark band from H - FOOTER_H (638) to 740 and lays out phone, social handle and
     * website from left to right. Each item follows a 28 px tinted icon and is measured so the
     * next item starts 20 px after it. Only the address line, drawn below when non-empty, is
     * ellipsized to the band width.
     */
    private static void drawContactFooter(Context ctx, Canvas c) {
        float top = H - FOOTER_H;
        Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
        bar.setColor(0x33000000);
        c.drawRoundRect(new RectF(PAD - 2, top, W - PAD + 2, H - 16), 22, 22, bar);

        String phone = StudioInfo.displayPhone(ctx);
        String ig = StudioInfo.instagramHandle(ctx);
        String web = StudioInfo.website(ctx);
        String address = StudioInfo.address(ctx);

        float rowY = top + 16;
        int icon = 28;
        float x = PAD + 14;
        TextPaint tp = text(22, GOLD, true);

        drawTintedIcon(ctx, c, R.drawable.ic_phone, x, rowY, icon, GOLD);
        x += icon + 6;
        // An empty phone shows a call prompt instead.
        String phoneLabel = phone.isEmpty() ? "Call studio" : phone;
        c.drawText(phoneLabel, x, rowY + 22, tp);
        x += tp.measureText(phoneLabel) + 20;

        drawTintedIcon(ctx, c, R.drawable.ic_instagram, x, rowY, icon, GOLD);
        x += icon + 6;
        c.drawText(ig, x, rowY + 22, tp);
        x += tp.measureText(ig) + 20;

        drawTintedIcon(ctx, c, R.drawable.ic_home, x, rowY, icon, GOLD);
        x += icon + 6;
        c.drawText(web, x, rowY + 22, tp);

        if (!TextUtils.isEmpty(address)) {
            TextPaint addrP = text(20, IVORY_MID, false);
            c.drawText(truncate(address, addrP, W - PAD * 2 - 28), PAD + 14, rowY + 56, addrP);
        }
    }

    /**
     * mutate gives this drawable its own state, so setTint does not change other users of the same
     * resource; any failure just leaves the icon out.
     */
    private static void drawTintedIcon(Context ctx, Canvas c, int resId, float x, float y, int size, int color) {
        try {
            Drawable d = ctx.getDrawable(resId);
            if (d == null) return;
            d = d.mutate();
            d.setTint(color);
            d.setBounds((int) x, (int) y, (int) x + size, (int) y + size);
            d.draw(c);
        } catch (Exception ignored) {}
    }

    /**
     * Draws up to ten stamp slots plus a larger reward circle, centered together as one group in
     * the strip.
     */
    private static void drawStampStrip(Canvas c, float x, float y, float w, float h,
                                       int filled, int required, String reward) {
        Paint strip = new Paint(Paint.ANTI_ALIAS_FLAG);
        strip.setColor(0x1AFFFFFF);
        c.drawRoundRect(new RectF(x, y, x + w, y + h), 18, 18, strip);
        Paint stripEdge = new Paint(Paint.ANTI_ALIAS_FLAG);
        stripEdge.setStyle(Paint.Style.STROKE);
        stripEdge.setStrokeWidth(2);
        stripEdge.setColor(0x24FFFFFF);
        c.drawRoundRect(new RectF(x, y, x + w, y + h), 18, 18, stripEdge);

        // required is clamped to the range 1 to 10, so a card needing more than ten stamps still
        // shows ten slots.
        int count = Math.min(Math.max(required, 1), 10);
        float gap = 12;
        // Slot size is capped at 42. For the 1128 px strip with 5 slots, (1128 - 12 * 7) / 5.6 ≈
        // 186, so 42 is used, and the reward circle is 15 percent larger at 48.3.
        float size = Math.min(42, (w - gap * (count + 2)) / (count + 0.6f));
        float rewardSize = size * 1.15f;
        float total = count * size + rewardSize + gap * count;
        // With 5 slots, total = 5 * 42 + 48.3 + 5 * 12 = 318.3, so startX = 36 + (1128 - 318.3) /
        // 2 ≈ 440.9.
        float startX = x + (w - total) / 2f;
        float cy = y + (h - size) / 2f;

        for (int i = 0; i < count; i++) {
            float cx = startX + i * (size + gap);
            // Slots whose index is below filled are drawn filled with a bright heart; the rest are
            // drawn as outlines.
            boolean on = i < filled;
            Paint slot = new Paint(Paint.ANTI_ALIAS_FLAG);
            slot.setColor(on ? 0x2EFFFFFF : 0);
            slot.setStyle(on ? Paint.Style.FILL : Paint.Style.STROKE);
            slot.setStrokeWidth(2);
            if (!on) slot.setColor(0x47FFFFFF);
            c.drawCircle(cx + size / 2f, cy + size / 2f, size / 2f - 1, slot);
            Paint heart = new Paint(Paint.ANTI_ALIAS_FLAG);
            heart.setColor(on ? WHITE : 0x73FFFFFF);
            heart.setTextAlign(Paint.Align.CENTER);
            heart.setTextSize(on ? 22 : 20);
            // The +8 lowers the baseline so the glyph sits near the circle's center.
            c.drawText("♡", cx + size / 2f, cy + size / 2f + 8, heart);
        }

        // Reward slot
        float rx = startX + count * (size + gap);
        float ry = y + (h - rewardSize) / 2f;
        Paint rBg = new Paint(Paint.ANTI_ALIAS_FLAG);
        rBg.setColor(0x29FFFFFF);
        c.drawCircle(rx + rewardSize / 2f, ry + rewardSize / 2f, rewardSize / 2f, rBg);
        TextPaint rp = text(14, WHITE, true);
        rp.setTextAlign(Paint.Align.CENTER);
        String rl = shortReward(reward).replace('\n', ' ');
        c.drawText(rl, rx + rewardSize / 2f, ry + rewardSize / 2f + 5, rp);
    }

    /**
     * "Get 15 % off" becomes "15% off", "15% cashback" just "15%". Otherwise text of up to ten
     * characters is shown whole; longer or blank text becomes a gift emoji, since the reward circle
     * is only about 48 px wide.
     */
    private static String shortReward(String reward) {
        String r = reward == null ? "" : reward.trim();
        if (r.isEmpty()) return "🎁";
        // Matches digits, then a percent sign with optional spaces, then an optional "off"; the
        // first match wins, so "Save 10% and 5% off" gives "10%".
        Matcher m = Pattern.compile("(\\d+\\s*%)\\s*(off)?", Pattern.CASE_INSENSITIVE).matcher(r);
        if (m.find()) return m.group(1).replace(" ", "") + (m.group(2) != null ? " off" : "");
        return r.length() <= 10 ? r : "🎁";
    }

    /**
     * A gold gradient rectangle 40 by 32 with three dark lines; it starts 4 px below y so it lines
     * up with the pills, which span y + 2 to y + 36.
     */
    private static void drawEmvChip(Canvas c, float x, float y) {
        Paint chip = new Paint(Paint.ANTI_ALIAS_FLAG);
        chip.setShader(new LinearGradient(x, y, x + 40, y + 32,
                new int[]{0xFFF6E27A, 0xFFD4AF37, 0xFFF0D878, 0xFFB8860B},
                new float[]{0f, 0.45f, 0.7f, 1f}, Shader.TileMode.CLAMP));
        c.drawRoundRect(new RectF(x, y + 4, x + 40, y + 36), 6, 6, chip);
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setColor(0x44000000);
        line.setStrokeWidth(1.5f);
        c.drawLine(x + 8, y + 14, x + 32, y + 14, line);
        c.drawLine(x + 8, y + 20, x + 32, y + 20, line);
        c.drawLine(x + 8, y + 26, x + 32, y + 26, line);
    }

    /**
     * Always draws a white rounded tile. A fetched logo is scaled to fit inside a 4 px inset;
     * otherwise ic_brand, then ic_brand_mark, is drawn with an 8 px inset, and a failure to load
     * either leaves just the tile.
     */
    private static void drawStudioLogo(Context ctx, Canvas c, float x, float y, int size, Bitmap logo) {
        Paint white = new Paint(Paint.ANTI_ALIAS_FLAG);
        white.setColor(WHITE);
        c.drawRoundRect(new RectF(x, y, x + size, y + size), 14, 14, white);
        if (logo != null) {
            Bitmap scaled = Bitmap.createScaledBitmap(logo, size - 8, size - 8, true);
            c.drawBitmap(scaled, x + 4, y + 4, null);
            // createScaledBitmap can return the input itself when no scaling is needed, so only a
            // new copy is recycled and the caller's logo is left alone.
            if (scaled != logo) scaled.recycle();
            return;
        }
        try {
            Drawable d = ctx.getDrawable(R.drawable.ic_brand);
            if (d == null) d = ctx.getDrawable(R.drawable.ic_brand_mark);
            if (d == null) return;
            d = d.mutate();
            d.setBounds((int) x + 8, (int) y + 8, (int) x + size - 8, (int) y + size - 8);
            d.draw(c);
        } catch (Exception ignored) {}
    }

    private static Bitmap loadUrlOrNull(String url, int size) {
        if (url == null || url.isEmpty()) return null;
        return NotifBitmaps.loadSync(url, size);
    }

    /**
     * Falls back to the bundled img_avatar; if decoding that throws, null makes the caller draw a
     * plain placeholder circle.
     */
    private static Bitmap loadAvatar(Context ctx, String url, int size) {
        Bitmap bmp = NotifBitmaps.loadSync(url, size);
        if (bmp != null) return bmp;
        try {
            return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.img_avatar);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Masks the avatar to a circle on a separate bitmap: the circle is drawn first, then SRC_IN
     * keeps the scaled image only where the circle has pixels. Doing this offscreen keeps the mask
     * from touching the card, which then gets the masked image and a white ring on top. Both
     * temporary bitmaps are recycled before returning.
     */
    private static void drawCircleBitmap(Canvas c, Bitmap bmp, float x, float y, int size) {
        Bitmap scaled = Bitmap.createScaledBitmap(bmp, size, size, true);
        Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas cc = new Canvas(circle);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        cc.drawCircle(size / 2f, size / 2f, size / 2f, p);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        cc.drawBitmap(scaled, 0, 0, p);
        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(5);
        ring.setColor(0xE0FFFFFF);
        c.drawBitmap(circle, x, y, null);
        c.drawCircle(x + size / 2f, y + size / 2f, size / 2f - 2, ring);
        if (scaled != bmp) scaled.recycle();
        circle.recycle();
    }

    private static void drawCirclePlaceholder(Canvas c, float x, float y, int size) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0x2EFFFFFF);
        c.drawCircle(x + size / 2f, y + size / 2f, size / 2f, p);
        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(5);
        ring.setColor(0xE0FFFFFF);
        c.drawCircle(x + size / 2f, y + size / 2f, size / 2f - 2, ring);
    }

    /**
     * Stamps needed per cycle come from the card's stamps_required, else the program's
     * visits_required, then its stamps_required, then 5. Any result of zero or below becomes 5, so
     * a program with visits_required 0 gives 5.
     */
    private static int required(JSONObject card, JSONObject program) {
        int req = card != null ? card.optInt("stamps_required", 0) : 0;
        if (req <= 0 && program != null) req = program.optInt("visits_required", program.optInt("stamps_required", 5));
        return req > 0 ? req : 5;
    }

    /**
     * Tiers step at whole multiples of required: with 5 required, 0 visits is New, 1 to 4 Regular,
     * 5 to 9 Preferred, 10 to 14 Premium, and 15 and up VIP.
     */
    private static String visitTier(int visits, int required) {
        if (visits <= 0) return "New";
        if (visits < required) return "Regular";
        if (visits < required * 2) return "Preferred";
        if (visits < required * 3) return "Premium";
        return "VIP";
    }

    /**
     * Returns the trimmed value of key, or the fallback when the object is null or the value is
     * blank; a null fallback becomes an empty string, so callers can call isEmpty on the result.
     */
    private static String pick(JSONObject o, String key, String fallback) {
        if (o == null) return fallback != null ? fallback : "";
        String v = o.optString(key, "").trim();
        return v.isEmpty() ? (fallback != null ? fallback : "") : v;
    }

    /**
     * Ellipsizes to a pixel width measured with the given paint, not to a character count; null
     * gives an empty string.
     */
    private static String truncate(String s, TextPaint p, int maxW) {
        if (s == null) return "";
        return TextUtils.ellipsize(s, p, maxW, TextUtils.TruncateAt.END).toString();
    }

    /**
     * Each call returns a new paint, so callers can change its letter spacing or typeface without
     * affecting other text.
     */
    private static TextPaint text(float size, int color, boolean bold) {
        TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(size);
        p.setColor(color);
        p.setTypeface(bold ? Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
                : Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        return p;
    }

    private static StaticLayout layout(String s, TextPaint p, int width, int maxLines) {
        if (s == null) s = "";
        return StaticLayout.Builder.obtain(s, 0, s.length(), p, Math.max(width, 40))
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setMaxLines(maxLines)
                .setEllipsize(TextUtils.TruncateAt.END)
                .setLineSpacing(0f, 1.12f)
                .build();
    }
}
