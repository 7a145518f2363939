/*
 * Covers the spin wheel, the referral invite overlay and the consent screen. The spin test checks
 * the quota, then branches because the test does not fix the prize: a win offers a coupon code and
 * Book now, a blank hides sharing. It then hands a RESULT_BOOK back to MainActivity, checks the
 * booking and reward card and that signing out drops the prize. The invite test checks phone
 * validation before the referral card is offered, and the consent test checks that acceptance
 * needs the tick and persists.
 */
package tech.bellevo.nailsera.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tech.bellevo.nailsera.client.data.SessionStore;
import tech.bellevo.nailsera.client.ui.SpinWheelView;

@RunWith(RobolectricTestRunner.class)
public class SpinReferConsentTest extends AppTest {

    @Test
    public void spinUsesTheQuotaLandsOnThePrizeAndBookNowReturnsToBooking() throws Exception {
        signIn("Kim");
        SpinActivity spin = Robolectric.buildActivity(SpinActivity.class).setup().get();
        View screen = spin.getWindow().getDecorView();
        // The quota loads asynchronously; a new customer starts with 3 of 3.
        await("quota", () -> text(screen, R.id.spin_sub).equals("3 of 3 spins left — good luck!"));

        spin.findViewById(R.id.spin_go).performClick();
        SpinWheelView wheel = spin.findViewById(R.id.spin_wheel);
        // The draw may already have finished or still be spinning; either means the click took
        // effect.
        await("the draw", () -> wheel.isSpinning() || spin.findViewById(R.id.spin_result).getVisibility() == View.VISIBLE);
        // Advancing the main looper by five seconds lets the wheel animation end and the result
        // show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, spin.findViewById(R.id.spin_result).getVisibility());
        // One spin is used up: 3 of 3 becomes 2 of 3.
        assertEquals("2 of 3 spins left — good luck!", text(screen, R.id.spin_sub));
        String title = text(screen, R.id.spin_result_title);
        if (title.startsWith("You won")) {
            // Every prize that is not blank comes with a coupon code to copy and a Book now.
            spin.findViewById(R.id.spin_result_code).performClick();
            ClipboardManager cm = (ClipboardManager) spin.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals(text(screen, R.id.spin_result_code), cm.getPrimaryClip().getItemAt(0).getText().toString());
            spin.findViewById(R.id.spin_book).performClick();
            // Book now returns RESULT_BOOK with the prize in EXTRA_PRIZE, which must appear in the
            // result title.
            assertEquals(SpinActivity.RESULT_BOOK, shadowOf(spin).getResultCode());
            assertTrue(title.contains(shadowOf(spin).getResultIntent().getStringExtra(SpinActivity.EXTRA_PRIZE)));
        } else {
            assertEquals("So close! No prize this time.", title);
            // A blank draw hides the share button.
            assertEquals(View.GONE, spin.findViewById(R.id.spin_share).getVisibility());
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rewards_spin).performClick();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        // The spin result is handed back by hand with a fixed prize, so the rest of the test does
        // not depend on the draw.
        shadowOf(main).receiveResult(started, SpinActivity.RESULT_BOOK, new Intent().putExtra(SpinActivity.EXTRA_PRIZE, "10% off"));
        assertNotNull(findText(latestDialog().getWindow().getDecorView(), "Book with 10% off"));
        // The prize replaces the offer on the reward card.
        assertEquals("10% off", text(main.findViewById(R.id.rewards_reward_slot), R.id.pass_face_offer));
        // Signing out forgets the prize: the next customer neither sees nor books it.
        press((androidx.appcompat.app.AlertDialog) latestDialog(), android.content.DialogInterface.BUTTON_NEGATIVE);
        main.findViewById(R.id.logout).performClick();
        assertFalse(text(main.findViewById(R.id.rewards_reward_slot), R.id.pass_face_offer).equals("10% off"));
        main.findViewById(R.id.booking_continue).performClick();
        // Without the prize, Continue opens the plain booking request.
        assertNotNull(findText(latestDialog().getWindow().getDecorView(), "Request a booking"));
    }

    @Test
    public void referralInviteChecksTheFriendAndThenOffersTheCard() throws Exception {
        signIn("Ria");
        ReferOverlayActivity refer = Robolectric.buildActivity(ReferOverlayActivity.class).setup().get();
        View screen = refer.getWindow().getDecorView();
        // The overlay shows the session's referral code.
        assertEquals("Your code · " + SessionStore.referralCode(app), text(screen, R.id.refer_code));
        ((EditText) refer.findViewById(R.id.refer_invite_name)).setText("Tara");
        ((EditText) refer.findViewById(R.id.refer_invite_phone)).setText("98111");
        refer.findViewById(R.id.refer_send).performClick();
        // "98111" is too short to be a friend's phone.
        assertEquals("Valid friend phone is required", lastToast());

        ((EditText) refer.findViewById(R.id.refer_invite_phone)).setText("(981) 112-2334");
        refer.findViewById(R.id.refer_send).performClick();
        // Punctuation is accepted in the phone; the invite is sent asynchronously and confirmed by
        // toast.
        await("invite sent", () -> "Invite sent to Tara".equals(lastToast()));
        assertEquals(View.VISIBLE, refer.findViewById(R.id.refer_share).getVisibility());
        refer.findViewById(R.id.refer_share).performClick();
        Intent card = shadowOf(refer).getNextStartedActivity();
        // Share appears only after a sent invite and opens the referral pass card.
        assertEquals(PassCardActivity.KIND_REFERRAL, card.getStringExtra(PassCardActivity.EXTRA_KIND));
    }

    @Test
    public void consentIsRecordedOnlyOnceTicked() {
        ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        consent.findViewById(R.id.consent_accept).performClick();
        assertEquals("Please tick the consent box first", lastToast());
        // An unticked box refuses and the screen stays open.
        assertFalse(consent.isFinishing());
        ((CheckBox) consent.findViewById(R.id.consent_check)).setChecked(true);
        consent.findViewById(R.id.consent_accept).performClick();
        assertTrue(consent.isFinishing());
        ConsentActivity again = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        // A fresh ConsentActivity starts ticked, so acceptance outlives the instance that recorded
        // it.
        assertTrue(((CheckBox) again.findViewById(R.id.consent_check)).isChecked());
    }
}
