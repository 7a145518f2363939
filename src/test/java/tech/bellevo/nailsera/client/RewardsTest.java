/*
 * Exercises the rewards area of the main screen: the loyalty card slot, the reward and referral
 * pass cards, and the rules that build a loyalty QR payload. The UI tests sign in through AppTest
 * helpers, build MainActivity with Robolectric and click its views. They then take the Intent the
 * app started from the shadow application or activity and build the next screen
 * (LoyaltyQrActivity, PassCardActivity) from it. Sharing is checked through awaitShareSheet. The
 * last test calls QrBitmap's static helpers directly and builds no screen.
 */
package tech.bellevo.nailsera.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tech.bellevo.nailsera.client.data.Api;
import tech.bellevo.nailsera.client.data.SessionStore;
import tech.bellevo.nailsera.client.ui.CardZoom;

@RunWith(RobolectricTestRunner.class)
public class RewardsTest extends AppTest {

    /** The share sheet that ShareImage opens from the application context. */
    private Intent awaitShareSheet() {
        // A one-element array lets the lambda hand back the Intent it found, since a lambda may
        // only capture effectively final locals.
        Intent[] seen = {null};
        // Each poll takes the next started Intent off the application's queue, so any Intent
        // started earlier from the application context would be consumed here instead of the
        // chooser.
        await("share sheet", () -> (seen[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, seen[0].getAction());
        // The chooser wraps the real SEND intent as EXTRA_INTENT; the image stream and the text
        // are read from that inner intent, not from the chooser.
        Intent send = seen[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        return send;
    }

    @Test
    public void loyaltyCardShowsStampsAndQrOpensFullScreenAndShares() throws Exception {
        cacheLoadingPayload();
        signIn("Uma");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View slot = main.findViewById(R.id.rewards_loyalty_slot);
        // Expected card number is "LC" plus the session id right-aligned in eight places and
        // padded with zeros: id 42 gives "LC00000042". %8s pads with spaces, which replace turns
        // into zeros; an id longer than eight characters is kept whole.
        String number = "LC" + String.format("%8s", SessionStore.id(app)).replace(' ', '0');
        // The slot is filled asynchronously; text containing "LC · " marks that the card has been
        // bound, and only then are the fields read.
        await("loyalty card", () -> findText(slot, "LC · ") != null);
        assertEquals("Uma", text(slot, R.id.loyalty_customer));
        assertEquals("Every 5th visit gets 20% off", text(slot, R.id.loyalty_offer));
        assertEquals("NEW", text(slot, R.id.loyalty_tier));
        assertEquals("NAILS ERA STUDIO", text(slot, R.id.loyalty_studio));

        ImageView qr = slot.findViewById(R.id.loyalty_qr);
        assertTrue(qr.getDrawable() instanceof BitmapDrawable);
        qr.performClick();
        Intent full = shadowOf(app).getNextStartedActivity();
        // The full-screen QR must encode the same loyalty URL, built from the card number derived
        // above.
        assertEquals(Api.url("index.php?qr=loyalty&card=" + number), full.getStringExtra("qr_payload"));
        // LoyaltyQrActivity is built from the exact Intent MainActivity started, so it is checked
        // against what it really receives.
        LoyaltyQrActivity qrScreen = Robolectric.buildActivity(LoyaltyQrActivity.class, full).setup().get();
        assertEquals("Scan at the studio desk", text(qrScreen.getWindow().getDecorView(), R.id.qr_label));
        assertNotNull(((ImageView) qrScreen.findViewById(R.id.qr_image)).getDrawable());

        slot.findViewById(R.id.loyalty_share).performClick();
        // A customer with no stamps yet shares "0/5 stamps" under the name.
        assertTrue(awaitShareSheet().getStringExtra(Intent.EXTRA_TEXT).contains("Uma\n0/5 stamps"));

        // After sign-out, the next customer's slot never shows Uma's card while theirs loads.
        main.findViewById(R.id.logout).performClick();
        signIn("Wes");
        // Loading straight into the old slot right after Wes signs in, then asserting with no
        // wait, checks what the slot shows before Wes's card arrives.
        LoyaltyCardBinder.loadInto(main, (ViewGroup) slot);
        assertNull(findText(slot, "Uma"));
    }

    @Test
    public void rewardAndReferralCardsZoomShowQrAndShare() throws Exception {
        signIn("Vera");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        View reward = main.findViewById(R.id.rewards_reward_slot);
        View referral = main.findViewById(R.id.rewards_referral_slot);
        // No await here: the reward and referral faces are already filled when setup returns.
        assertEquals("Win a prize on Spin & Win", text(reward, R.id.pass_face_offer));
        assertEquals(SessionStore.referralCode(app), text(referral, R.id.pass_face_id1));

        reward.findViewById(R.id.pass_face_root).performClick();
        // CardZoom.isOpen is static, so it reports the overlay independent of any one activity
        // instance.
        assertTrue(CardZoom.isOpen());

        PassCardActivity.openReferral(main);
        // openReferral starts PassCardActivity from main, so the Intent is taken from main's
        // shadow, not from the application.
        PassCardActivity pass = Robolectric.buildActivity(PassCardActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Referral card", text(pass.getWindow().getDecorView(), R.id.pass_title));
        ImageView preview = pass.findViewById(R.id.pass_preview);
        // The card preview is rendered asynchronously; Show QR is pressed only once it is on
        // screen.
        await("rendered card", () -> preview.getDrawable() != null);
        pass.findViewById(R.id.pass_show_qr).performClick();
        Intent qr = shadowOf(pass).getNextStartedActivity();
        // A referral QR encodes the ref link with the session's referral code.
        assertEquals(Api.url("index.php?ref=" + SessionStore.referralCode(app)), qr.getStringExtra("qr_payload"));
        pass.findViewById(R.id.pass_share).performClick();
        assertTrue(awaitShareSheet().getStringExtra(Intent.EXTRA_TEXT).contains("Code: " + SessionStore.referralCode(app)));

        // Recreated (turned) while the zoom is open, the new screen zooms again.
        screen.recreate();
        // After recreate the static zoom flag reads closed, so the new screen starts without an
        // overlay.
        assertFalse(CardZoom.isOpen());
        screen.get().findViewById(R.id.rewards_reward_slot).findViewById(R.id.pass_face_root).performClick();
        // A count of 2 in the content frame means the zoom overlay was added beside the screen's
        // own layout on the recreated activity.
        assertEquals(2, ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void qrPayloadPrefersReadyTextThenCardNumberThenCustomer() throws Exception {
        // A ready qr_url is used as it is, ahead of card_number and customer_id.
        assertEquals("https://x.example/q", QrBitmap.loyaltyPayload(new JSONObject()
                .put("qr_url", "https://x.example/q").put("card_number", "LC1").put("customer_id", "7")));
        // Without card_number, uid serves as the card and is URL-encoded: "U 99" becomes "U%2099".
        assertEquals(Api.url("index.php?qr=loyalty&card=U%2099"), QrBitmap.loyaltyPayload(new JSONObject().put("uid", "U 99")));
        // A customer_id alone gives the short "c" parameter instead of "card".
        assertEquals(Api.url("index.php?qr=loyalty&c=7"), QrBitmap.loyaltyPayload(new JSONObject().put("customer_id", "7")));
        // With none of these keys the payload is empty, and encode then returns null for empty
        // text, as it does for a size of 0.
        assertEquals("", QrBitmap.loyaltyPayload(new JSONObject()));
        assertNull(QrBitmap.encode("", 100));
        assertNull(QrBitmap.encode("abc", 0));
        assertEquals(120, QrBitmap.encode("abc", 120).getWidth());
    }
}
