/*
 * Robolectric tests of the profile editor and the settings switches on the main screen. The first
 * test opens the profile dialog several times: fields are prefilled from the session, input is
 * validated on save, and a valid save updates SessionStore and the top-bar greeting. The second
 * test turns notification types off one at a time. It checks which system notifications are still
 * posted and that the feed empties locally, then toggles dark mode and resets it.
 */
package tech.bellevo.nailsera.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tech.bellevo.nailsera.client.data.RealtimeStore;
import tech.bellevo.nailsera.client.data.SessionStore;
import tech.bellevo.nailsera.client.data.ThemePrefs;

@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest extends AppTest {

    @Test
    public void profileEditIsCheckedAndSaved() throws Exception {
        // signIn returns the phone number it used, which the dialog must show.
        String phone = signIn("Gia");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.profile_details).performClick();
        AlertDialog d = (AlertDialog) latestDialog();
        assertEquals("Gia", ((EditText) d.findViewById(R.id.profile_edit_name)).getText().toString());
        assertEquals(phone, ((EditText) d.findViewById(R.id.profile_edit_phone)).getText().toString());
        ((EditText) d.findViewById(R.id.profile_edit_email)).setText("gia@");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Enter a valid email", lastToast());

        // The dialog is reopened for the valid attempt.
        main.findViewById(R.id.profile_details).performClick();
        d = (AlertDialog) latestDialog();
        ((EditText) d.findViewById(R.id.profile_edit_name)).setText("Gia Rao");
        ((EditText) d.findViewById(R.id.profile_edit_email)).setText("gia@example.com");
        ((EditText) d.findViewById(R.id.field_date)).setText("1995-04-12");
        ((EditText) d.findViewById(R.id.profile_edit_illness)).setText("Acrylic allergy");
        press(d, DialogInterface.BUTTON_POSITIVE);
        // Saving is asynchronous. Afterwards the email and the illness text, stored as
        // health_notes, are in SessionStore, and the greeting uses the new name.
        await("saved", () -> "Profile saved".equals(lastToast()));
        assertEquals("gia@example.com", SessionStore.email(app));
        assertEquals("Acrylic allergy", SessionStore.profile(app).getString("health_notes"));
        assertEquals("Hi, Gia Rao", text(main.findViewById(android.R.id.content), R.id.topbar_greeting));

        main.findViewById(R.id.profile_details).performClick();
        d = (AlertDialog) latestDialog();
        ((EditText) d.findViewById(R.id.profile_edit_name)).setText(" ");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Name is required", lastToast());
    }

    @Test
    public void notificationTypesAndDarkModeAreSaved() throws Exception {
        signIn("Hana");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout feed = main.findViewById(R.id.notifications_list);
        await("welcome item", () -> findText(feed, "Welcome") != null);
        // Offers and rewards off alone: a reward alert posts nothing while a booking alert still does.
        ((CompoundButton) main.findViewById(R.id.settings_notif_offers)).setChecked(false);
        assertFalse(app.getSharedPreferences("notif_prefs", 0).getBoolean("notif_offers", true));
        // A reward item and a booking item are both created, and then a single refresh posts
        // whatever the prefs allow.
        inviteFriend();
        requestBooking("2027-05-03", "10:00");
        RealtimeStore.get(app).refreshNotifications();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await("booking notification", () -> shadowOf(nm).getNotification(9102) != null);
        // The reward alert is suppressed, while the booking alert is still posted under 9102.
        assertNull("no reward notification", shadowOf(nm).getNotification(9103));
        ((CompoundButton) main.findViewById(R.id.settings_notif_bookings)).setChecked(false);
        ((CompoundButton) main.findViewById(R.id.settings_notif_chat)).setChecked(false);
        // With every type off the feed empties without asking the server.
        assertEquals(null, findText(feed, "Welcome"));
        // This is checked straight after the switches change, with no waiting.
        assertEquals("No notifications", findText(feed, "No").getText().toString());

        ((CompoundButton) main.findViewById(R.id.settings_dark_mode)).setChecked(true);
        // The switch stores the preference and applies night mode across the app.
        assertTrue(ThemePrefs.isDark(app));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The default night mode is static state shared by the whole process, so it is reset here
        // to keep later tests from starting in dark mode.
        ThemePrefs.setDark(app, false);
    }
}
