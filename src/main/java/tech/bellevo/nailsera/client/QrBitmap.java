package tech.bellevo.nailsera.client;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONObject;

import tech.bellevo.nailsera.client.data.Api;

/** QR codes drawn black on white, and the loyalty card's QR payload. */
public final class QrBitmap {

    private QrBitmap() {}

    /** Null for an empty payload, a size of zero or less, or an encoder error. */
    public static Bitmap encode(String payload, int sizePx) {
        if (payload == null || payload.isEmpty() || sizePx <= 0) return null;
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix m = new QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, sizePx, sizePx, hints);
            int w = m.getWidth(), h = m.getHeight();
            int[] px = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) px[y * w + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
            }
            return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A ready qr_url or qr_text as given, else the card number (card_number, else uid), else the
     * customer id as a studio link; "" when the card has none of them.
     */
    public static String loyaltyPayload(JSONObject card) {
        if (card == null) return "";
        String qr = card.optString("qr_url", card.optString("qr_text", "")).trim();
        if (!qr.isEmpty()) return qr;
        String number = card.optString("card_number", card.optString("uid", "")).trim();
        if (!number.isEmpty()) return Api.url("index.php?qr=loyalty&card=" + Uri.encode(number));
        String cid = card.optString("customer_id", "").trim();
        if (!cid.isEmpty()) return Api.url("index.php?qr=loyalty&c=" + Uri.encode(cid));
        return "";
    }
}
