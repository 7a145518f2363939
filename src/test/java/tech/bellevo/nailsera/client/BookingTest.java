/*
 * Robolectric end-to-end tests of booking from the main screen. A signed-in customer customises a
 * service in a sheet, requests a slot through the booking dialog, and then finds the result in the
 * bookings list, the stored appointments and the notification feed. The tests rely on inherited
 * AppTest helpers for signing in, waiting on asynchronous data, finding views by their text and
 * pressing dialog buttons. Further tests check the order in which the booking dialog refuses
 * requests, the zoomable reference photo view, and sharing a booking row as text.
 */
package tech.bellevo.nailsera.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tech.bellevo.nailsera.client.data.RealtimeStore;
import tech.bellevo.nailsera.client.ui.ZoomImageView;

@RunWith(RobolectricTestRunner.class)
public class BookingTest extends AppTest {

    @Test
    public void customisedServiceIsBookedInAFreeSlotAndShowsInBookingsAndFeed() throws Exception {
        signIn("Nina");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = main.findViewById(android.R.id.content);
        LinearLayout services = main.findViewById(R.id.home_services_row);
        // The services row loads asynchronously. Waiting for all four entries keeps the click on
        // child 1 from landing on an empty row.
        await("services", () -> services.getChildCount() == 4);

        // Acrylic extensions on both hands, French tips on all ten nails, plus the chrome add-on.
        services.getChildAt(1).performClick();
        // The click opens the customisation sheet, and its controls are found by their visible
        // text in the window's decor view.
        Dialog sheet = latestDialog();
        View root = sheet.getWindow().getDecorView();
        findText(root, "Apply to all nails").performClick();
        ((CheckBox) findText(root, "Chrome finish")).setChecked(true);
        findText(root, "Add to booking").performClick();
        // The cart line reflects both hands, ten designed nails and the add-on, in price and in
        // duration.
        assertEquals("Acrylic Extensions (Both hands · 10 nails)  ·  ₹3,788  ·  185 min", text(screen, R.id.cart_total));

        main.findViewById(R.id.booking_continue).performClick();
        AlertDialog booking = (AlertDialog) latestDialog();
        LinearLayout times = booking.findViewById(R.id.booking_time);
        await("free slots", () -> times.getChildCount() > 0);
        // Confirming before any slot is chosen is refused with a toast, so the test reopens the
        // dialog for the real attempt.
        press(booking, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Pick a time slot", lastToast());

        main.findViewById(R.id.booking_continue).performClick();
        booking = (AlertDialog) latestDialog();
        // pickFirstSlot returns the chosen time so that the bookings row can be checked against it
        // later.
        String time = pickFirstSlot(booking);
        ((EditText) booking.findViewById(R.id.booking_notes)).setText("Soft pink");
        press(booking, DialogInterface.BUTTON_POSITIVE);
        await("booking accepted", () -> String.valueOf(lastToast()).startsWith("Booking requested for"));
        // A successful request empties the cart.
        assertEquals("No services picked yet", text(screen, R.id.cart_total));

        LinearLayout bookings = main.findViewById(R.id.bookings_list);
        // Waits until a real row replaces the empty placeholder. The empty string matches any text
        // view, so the second check is what rules out the placeholder.
        await("booking listed", () -> findText(bookings, "") != null && findText(bookings, "No bookings") == null);
        // Picks the row by a substring of its date.
        TextView row = findText(bookings, "20");
        assertTrue(row.getText().toString().contains(time));
        assertTrue(row.getText().toString().contains("Acrylic Extensions (Both hands · 10 nails)  ·  pending"));
        // The stored appointment keeps the per-nail design summary: service name first, then the
        // design and its count.
        assertEquals("Acrylic Extensions: French tips ×10", RealtimeStore.get(app).appointments().get(0).optString("designs"));
        await("feed item", () -> findText(main.findViewById(R.id.notifications_list), "Booking requested") != null);
    }

    @Test
    public void bookingNeedsASignInAndAService() throws Exception {
        // With no sign-in the dialog still opens, but confirming is refused before anything else
        // is checked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.booking_continue).performClick();
        press((AlertDialog) latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Sign in to request a booking", lastToast());

        signIn("Ola");
        // After signing in, the same dialog shows the date field, and an empty cart becomes the
        // next reason to refuse.
        main.findViewById(R.id.booking_continue).performClick();
        AlertDialog booking = (AlertDialog) latestDialog();
        assertNotNull(booking.findViewById(R.id.field_date));
        press(booking, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Pick a service first", lastToast());
    }

    @Test
    public void referencePhotoZoomTakesAnImageSetFromLayoutAttributes() {
        // The drawable comes from the android:src attribute in the attribute set rather than from
        // a setter, and a new view starts unzoomed.
        ZoomImageView zoom = new ZoomImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.src, "@drawable/img_avatar").build());
        assertNotNull(zoom.getDrawable());
        assertFalse(zoom.isZoomed());
    }

    @Test
    public void aBookingRowSharesItsCard() throws Exception {
        signIn("Ines");
        // The booking is created before the activity starts, so the list has to load it on launch.
        requestBooking("2027-04-01", "16:00");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout list = main.findViewById(R.id.bookings_list);
        await("row", () -> findText(list, "2027-04") != null);
        findText(list, "Share").performClick();
        // A one-element array lets the await lambda store the started intent.
        Intent[] sheet = {null};
        await("share sheet", () -> (sheet[0] = shadowOf(app).getNextStartedActivity()) != null);
        // The started intent wraps the actual send intent in EXTRA_INTENT, as a chooser does.
        Intent send = sheet[0].getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text starts with a heading line, then the date and time on one line, and
        // includes the service and its pending status.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("My appointment\n2027-04-01  16:00"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Gel Polish\nStatus: pending"));
    }
}
