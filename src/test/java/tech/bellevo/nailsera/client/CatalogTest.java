/*
 * Robolectric test of the home screen catalogue. Services and a promotional offer slide load from
 * the server, the slide opens a zoomed detail card that back closes, and booking from that card
 * carries the offer into the booking dialog. It also checks that cancelling an offer booking
 * leaves the cart's normal booking dialog unchanged. Finally, booking an offer with an empty cart
 * must store the offer id, with the offer's price as the total.
 */
package tech.bellevo.nailsera.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import java.time.Duration;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tech.bellevo.nailsera.client.data.RealtimeStore;
import tech.bellevo.nailsera.client.ui.CardZoom;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest extends AppTest {

    @Test
    public void servicesAndOffersSyncAndAnOfferOpensItsDetailThenBooking() throws Exception {
        signIn("Uma");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = main.findViewById(android.R.id.content);
        LinearLayout services = main.findViewById(R.id.home_services_row);
        await("services", () -> services.getChildCount() == 4);
        // Each service row joins its name, price and duration with spaced dots.
        assertEquals("Acrylic Extensions  ·  ₹1,499  ·  60 min", ((android.widget.TextView) services.getChildAt(1)).getText().toString());
        await("offer slide", () -> main.findViewById(R.id.offer_slide_title) != null);
        assertEquals("Bridal Glow Package", text(screen, R.id.offer_slide_title));
        assertEquals("20% OFF", text(screen, R.id.offer_slide_badge));
        assertEquals("₹3,999", text(screen, R.id.offer_slide_price));

        // Clicking the slide opens the zoomed detail card over the screen.
        main.findViewById(R.id.offer_slide_root).performClick();
        assertTrue(CardZoom.isOpen());
        assertEquals("Bridal Glow Package", text(screen, R.id.offer_detail_title));
        // Back closes the open card instead of finishing the activity. Idling the main looper for
        // a second lets posted work finish before the card state is checked.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(CardZoom.isOpen());
        assertFalse(main.isFinishing());

        main.findViewById(R.id.offer_slide_root).performClick();
        main.findViewById(R.id.offer_detail_book).performClick();
        // The dialog opened from the offer names the offer.
        assertNotNull(findText(latestDialog().getWindow().getDecorView(), "Bridal Glow Package"));
        // Cancelled, the offer does not stick to the cart's booking.
        press((AlertDialog) latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        main.findViewById(R.id.booking_continue).performClick();
        // The cart's own dialog shows its default title, which proves the cancelled offer was not
        // kept.
        assertNotNull(findText(latestDialog().getWindow().getDecorView(), "Request a booking"));
        press((AlertDialog) latestDialog(), DialogInterface.BUTTON_NEGATIVE);

        // Booked with an empty cart, the offer's price is the total.
        main.findViewById(R.id.offer_slide_root).performClick();
        main.findViewById(R.id.offer_detail_book).performClick();
        AlertDialog booking = (AlertDialog) latestDialog();
        pickFirstSlot(booking);
        press(booking, DialogInterface.BUTTON_POSITIVE);
        RealtimeStore store = RealtimeStore.get(app);
        await("booked", () -> !store.appointments().isEmpty());
        // With nothing in the cart, the stored appointment carries the offer's id, and the offer
        // price of 3999 becomes the total.
        assertEquals("21", store.appointments().get(0).optString("offer_id"));
        assertEquals("3999", store.appointments().get(0).optString("total"));
    }
}
