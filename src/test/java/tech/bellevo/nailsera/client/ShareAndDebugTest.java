/*
 * Follows content shared into the app. ShareTargetActivity lists the uses it offers in a chooser
 * dialog, finishes on a pick and starts MainActivity or ChatActivity with that choice; each test
 * then feeds that Intent into the next screen. ShareIngress.parse is also called directly to check
 * which shared items count. The last test drives DebugLaunchActivity through its "share", "open"
 * and "activity" extras.
 */
package tech.bellevo.nailsera.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import tech.bellevo.nailsera.client.data.SessionStore;
import tech.bellevo.nailsera.client.data.ShareIngress;

@RunWith(RobolectricTestRunner.class)
public class ShareAndDebugTest extends AppTest {

    /** Shares into the app and picks one of the offered uses; returns MainActivity's intent. */
    private Intent shareAndPick(Intent send, int item, int offered) {
        ShareTargetActivity target = Robolectric.buildActivity(ShareTargetActivity.class, send).setup().get();
        // The chooser is the newest AlertDialog, created during setup; offered is the number of
        // rows its adapter lists.
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("the uses are listed", chooser.getListView().isShown());
        assertEquals(offered, chooser.getListView().getAdapter().getCount());
        shadowOf(chooser).clickOnItem(item);
        // Picking a use finishes the share target, so its started Intent is the only hand-off to
        // the next screen.
        assertTrue(target.isFinishing());
        return shadowOf(target).getNextStartedActivity();
    }

    @Test
    public void sharedPhotoBecomesABookingReferenceOrAProfilePhotoAfterSignIn() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, photo("ref.png"));
        // One photo offers three uses; row 1 is the booking reference, as the extra below
        // confirms.
        Intent toMain = shareAndPick(send, 1, 3);
        assertEquals("booking", toMain.getStringExtra(ShareIngress.EXTRA_ACTION));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        // The booking dialog shows one thumbnail per shared photo.
        LinearLayout thumbs = latestDialog().findViewById(R.id.booking_ref_thumbs);
        assertEquals(1, thumbs.getChildCount());
        // Two photos can be booking references but not one profile photo.
        Intent two = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<>(java.util.List.of(photo("a.png"), photo("b.png"))));
        // Two photos offer only two uses, because two images cannot be one profile photo; the
        // existing MainActivity takes the Intent through onNewIntent.
        main.onNewIntent(shareAndPick(two, 1, 2));
        assertEquals(2, ((LinearLayout) latestDialog().findViewById(R.id.booking_ref_thumbs)).getChildCount());

        // A profile photo needs a session: MainActivity asks for sign-in, then uploads it.
        toMain = shareAndPick(send, 2, 3);
        // The sign-in toast appears while still in the share flow, before MainActivity receives
        // the Intent.
        assertEquals("Sign in to continue", lastToast());
        main.onNewIntent(toMain);
        androidx.appcompat.app.AlertDialog signIn = (androidx.appcompat.app.AlertDialog) latestDialog();
        String phone = newPhone();
        ((EditText) signIn.findViewById(R.id.auth_phone)).setText(phone);
        // The code is requested before codeFor reads it, so a code exists for this phone.
        signIn.findViewById(R.id.auth_send_code).performClick();
        ((EditText) signIn.findViewById(R.id.auth_otp)).setText(codeFor(phone));
        press(signIn, DialogInterface.BUTTON_POSITIVE);
        // The upload is asynchronous; the stored avatar path starting "uploads/" marks that it
        // finished.
        await("photo uploaded", () -> SessionStore.avatar(app).startsWith("uploads/"));
    }

    @Test
    public void sharedTextGoesToTheChatAndNonImagesAreDropped() throws Exception {
        signIn("Eve");
        Intent multi = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Can you do this design?")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(java.util.List.of(Uri.parse("content://x/notes.txt"))));
        ShareIngress.Payload p = ShareIngress.parse(app, multi);
        // The text/plain stream is not an image, so the payload holds text only.
        assertFalse(p.hasImages());
        // With no images, chat is the single use offered.
        Intent chat = shareAndPick(multi, 0, 1);
        assertNotNull("the preview stays", findText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(),
                "Shared text\nCan you do this design?"));
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Can you do this design?", chat.getStringExtra("ne_share_text"));
        // A bare SEND with no text or stream parses as empty.
        assertTrue(ShareIngress.parse(app, new Intent(Intent.ACTION_SEND)).isEmpty());
    }

    @Test
    public void debugLauncherRunsShareSmokesOpensKeywordsAndNamedActivities() {
        // The "share" extra makes the launcher run a share right away, so the chooser appears from
        // the application context.
        Robolectric.buildActivity(DebugLaunchActivity.class, new Intent().putExtra("share", "referral")).setup();
        Intent[] sheet = {null};
        await("share sheet", () -> (sheet[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, sheet[0].getAction());

        DebugLaunchActivity open = Robolectric.buildActivity(DebugLaunchActivity.class, new Intent().putExtra("open", " Consent ")).setup().get();
        Intent toMain = shadowOf(open).getNextStartedActivity();
        // The "open" value is trimmed and lowercased: " Consent " becomes "consent".
        assertEquals("consent", toMain.getStringExtra("open"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        // MainActivity acts on "open" during setup and starts ConsentActivity.
        assertEquals(ConsentActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        DebugLaunchActivity named = Robolectric.buildActivity(DebugLaunchActivity.class,
                new Intent().putExtra("activity", "SpinActivity").putExtra("x", 1)).setup().get();
        Intent spin = shadowOf(named).getNextStartedActivity();
        assertEquals(SpinActivity.class.getName(), spin.getComponent().getClassName());
        // The routing "activity" extra is not passed on to the named screen.
        assertNull(spin.getStringExtra("activity"));
    }
}
