/*
 * Drives MainActivity's sign-in dialog for the WhatsApp and SMS code flows and for Google. main
 * builds a fresh screen for each test; openSignIn clicks a sign-in method button and takes the
 * newest dialog; fill types the phone and name and one digit per code cell. The code flows must
 * request a code with auth_send_code before codeFor(phone) is read and the positive button
 * pressed. Google sign-in is driven by handing results back to MainActivity through its shadow.
 */
package tech.bellevo.nailsera.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tech.bellevo.nailsera.client.data.SessionStore;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTest {

    private MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static AlertDialog openSignIn(MainActivity main, int button) {
        main.findViewById(button).performClick();
        return (AlertDialog) latestDialog();
    }

    private static void fill(AlertDialog d, String phone, String code, String name) {
        ((EditText) d.findViewById(R.id.auth_phone)).setText(phone);
        ((EditText) d.findViewById(R.id.auth_name)).setText(name);
        // Six one-digit cells; the loop stops at the shorter of code and cells, so "" types
        // nothing and "12345" leaves the sixth cell as it was.
        int[] cells = {R.id.otp_d0, R.id.otp_d1, R.id.otp_d2, R.id.otp_d3, R.id.otp_d4, R.id.otp_d5};
        for (int i = 0; i < code.length() && i < cells.length; i++) {
            ((EditText) d.findViewById(cells[i])).setText(String.valueOf(code.charAt(i)));
        }
    }

    @Test
    public void whatsappCodeSignsInAndSignOutReturnsToGuest() {
        MainActivity main = main();
        AlertDialog d = openSignIn(main, R.id.auth_method_whatsapp);
        String phone = newPhone();
        fill(d, phone, "", "Asha");
        d.findViewById(R.id.auth_send_code).performClick();
        fill(d, phone, codeFor(phone), "Asha");
        press(d, DialogInterface.BUTTON_POSITIVE);
        await("signed in", () -> SessionStore.isAuthenticated(main));
        // The greeting uses the name typed in the dialog.
        assertEquals("Hi, Asha", text(main.findViewById(android.R.id.content), R.id.topbar_greeting));
        assertEquals(View.VISIBLE, main.findViewById(R.id.logout).getVisibility());
        assertEquals(phone, SessionStore.phone(main));

        main.findViewById(R.id.logout).performClick();
        assertFalse(SessionStore.isAuthenticated(main));
        // Signing out brings back the sign-in method buttons and clears the session.
        assertEquals(View.VISIBLE, main.findViewById(R.id.auth_method_whatsapp).getVisibility());
    }

    @Test
    public void smsSignInChecksPhoneThenCodeAndRejectsAWrongCode() {
        MainActivity main = main();
        AlertDialog d = openSignIn(main, R.id.auth_method_sms);
        fill(d, "98765", "123456", "");
        press(d, DialogInterface.BUTTON_POSITIVE);
        // Five digits fail the phone check, before the code is looked at.
        assertEquals("Enter a valid phone number", lastToast());

        d = openSignIn(main, R.id.auth_method_sms);
        String phone = newPhone();
        fill(d, phone, "12345", "");
        press(d, DialogInterface.BUTTON_POSITIVE);
        // A valid phone with five code digits fails the code-length check.
        assertEquals("Enter the 6-digit code", lastToast());

        d = openSignIn(main, R.id.auth_method_sms);
        fill(d, phone, "", "");
        d.findViewById(R.id.auth_send_code).performClick();
        // Whichever code was issued, this picks a six-digit code that differs from it.
        String wrong = codeFor(phone).equals("000000") ? "111111" : "000000";
        fill(d, phone, wrong, "");
        press(d, DialogInterface.BUTTON_POSITIVE);
        // The refusal comes back asynchronously, so the toast is awaited.
        await("refusal", () -> "Wrong or expired code".equals(lastToast()));
        assertFalse(SessionStore.isAuthenticated(main));
    }

    @Test
    public void googleSignInSendsTheIdTokenAndCancelIsReported() {
        cacheLoadingPayload();
        MainActivity main = main();
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_google).getVisibility());
        main.findViewById(R.id.btn_google).performClick();
        // The Google button starts a sign-in Intent for a result, which the test answers by hand
        // below.
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, signIn.getAction());

        // A cancelled result with no data is reported as cancelled and leaves the user signed out.
        shadowOf(main).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertEquals("Google sign-in cancelled", lastToast());

        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra("id_token", "mira@example.com"));
        await("signed in with Google", () -> SessionStore.isAuthenticated(main));
        assertEquals("mira@example.com", SessionStore.email(main));
        assertTrue(text(main.findViewById(android.R.id.content), R.id.topbar_greeting).contains("mira"));
    }
}
