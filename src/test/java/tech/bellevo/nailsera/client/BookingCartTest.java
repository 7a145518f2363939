/*
 * Unit tests for the pricing and classification rules of BookingCart, run without any Android
 * views. Each test builds service JSON objects, adds them to a fresh cart, and reads back prices,
 * durations and summary strings. The cart's hands field is changed between assertions, so later
 * expectations in a test depend on its current value. Services and design objects are mutated in
 * place after being added, and the assertions show that the cart reads them when it prices rather
 * than keeping a copy.
 */
package tech.bellevo.nailsera.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class BookingCartTest {

    /**
     * Builds a minimal service in the Nails category. The price is a string so that the tests
     * exercise how parsePrice handles separators and symbols.
     */
    private static JSONObject service(String name, String price, int minutes) throws Exception {
        return new JSONObject().put("name", name).put("category_name", "Nails").put("price", price)
                .put("duration_minutes", minutes);
    }

    @Test
    public void servicesAreClassifiedByUnitThenByName() throws Exception {
        assertTrue(BookingCart.isExtension(service("Acrylic Extensions", "1499", 60)));
        // When pricing_unit is absent, the name alone decides: a gel polish entry whose name ends
        // in Extensions is still not an extension.
        assertFalse("gel polish is not an extension", BookingCart.isExtension(service("Gel Polish Extensions", "1", 1)));
        assertTrue(BookingCart.isNailArt(service("Nail Art", "120", 10)));
        assertFalse("removal is not art", BookingCart.isNailArt(service("Nail art removal", "1", 1)));
        // An explicit pricing_unit overrides the name. Nail makes an extension-named service count
        // as nail art, and service makes it count as neither.
        assertTrue("pricing_unit wins", BookingCart.isNailArt(service("Acrylic Extensions", "1", 1).put("pricing_unit", "Nail")));
        assertFalse(BookingCart.isExtension(service("Acrylic Extensions", "1", 1).put("pricing_unit", "service")));
        // parsePrice drops currency symbols, prefixes and thousands separators, and gives 0 for
        // text with no number. money gives an empty string for 0 and rounds to whole units, so
        // 1499.4 shows as 1,499.
        assertEquals(1499.5, BookingCart.parsePrice("₹1,499.50"), 0.001);
        assertEquals(1500, BookingCart.parsePrice("Rs.1,500"), 0.001);
        assertEquals(0, BookingCart.parsePrice("free"), 0.001);
        assertEquals("", BookingCart.money(0));
        assertEquals("₹1,499", BookingCart.money(1499.4));
    }

    @Test
    public void extensionsQuoteOneHandAndDoubleForBothUnlessPricedForBoth() throws Exception {
        BookingCart cart = new BookingCart();
        BookingCart.Item ext = cart.add(service("Acrylic Extensions", "1,499", 60));
        // Hands default to both, so the one-hand price of 1,499 doubles to 2998 and the 60 minutes
        // double to 120.
        assertEquals(2998, cart.itemPrice(ext), 0.001);
        assertEquals(120, cart.itemDuration(ext));
        // A both_hands_price replaces the doubling. Choosing one hand falls back to the plain
        // price and the plain duration.
        ext.service.put("both_hands_price", "2,499");
        assertEquals(2499, cart.itemPrice(ext), 0.001);
        cart.hands = "one";
        assertEquals(1499, cart.itemPrice(ext), 0.001);
        assertEquals(60, cart.itemDuration(ext));
        cart.hands = "both";
        // price_for_hands set to both marks the listed price as already covering both hands, so it
        // is not doubled. It also takes precedence over the both_hands_price still set on the
        // service, giving 1499.
        ext.service.put("price_for_hands", "both");
        assertEquals(1499, cart.itemPrice(ext), 0.001);
    }

    @Test
    public void nailArtIsPricedPerNailOrByThePickedDesigns() throws Exception {
        BookingCart cart = new BookingCart();
        BookingCart.Item art = cart.add(service("Nail Art", "120", 10));
        // With no designs picked, the per-nail price covers all ten nails: 120 × 10 = 1200. The
        // 10-minute duration also counts per nail, giving 100.
        assertEquals(1200, cart.itemPrice(art), 0.001);
        assertEquals("short durations count per nail", 100, cart.itemDuration(art));
        cart.hands = "one";
        // One hand means five nails: 120 × 5 = 600.
        assertEquals(600, cart.itemPrice(art), 0.001);
        JSONObject floral = new JSONObject().put("name", "Floral").put("price", "150").put("duration_minutes", 20);
        // Once designs are picked per finger, only those nails are charged, at the design price: 2
        // × 150 = 300, which replaces the per-nail quote.
        art.fingers.put("L1", floral);
        art.fingers.put("L2", floral);
        assertEquals(300, cart.itemPrice(art), 0.001);
        assertEquals("each design adds at most 15 min", 20 + 30, cart.itemDuration(art));
        // The services line counts the picked nails. fingerJson reports per_finger mode with the
        // same 300 total and groups identical designs by hand.
        assertEquals("Nail Art (2 nails)", cart.servicesLine());
        JSONObject json = new JSONObject(cart.fingerJson());
        assertEquals("per_finger", json.getString("mode"));
        assertEquals(300, json.getInt("total"));
        assertEquals("Left hand · Floral ×2", json.getString("summary"));
    }

    @Test
    public void cartTotalsAddOnsAndKeepsAThirtyMinuteFloor() throws Exception {
        BookingCart cart = new BookingCart();
        // An empty cart still reports the 30-minute minimum.
        assertEquals(30, cart.totalDuration());
        JSONObject gel = service("Gel Polish", "799", 15).put("addons", new JSONArray()
                .put(new JSONObject().put("name", "Cuticle care").put("price", "199").put("duration_minutes", 10)));
        BookingCart.Item item = cart.add(gel);
        // add does not attach add-ons, so the test copies them into the item from the service's
        // addons array through plainAddons.
        item.addons.addAll(BookingCart.plainAddons(gel));
        // 799 + 199 = 998. The 15 + 10 = 25 minutes are raised to the 30-minute floor.
        assertEquals(998, cart.total(), 0.001);
        assertEquals(30, cart.totalDuration());
        assertEquals("Add-ons: Gel Polish: Cuticle care", cart.addonDetails());
        assertEquals("no hands needed", "", cart.fingerJson());
        // contains matches a service by name regardless of letter case.
        assertTrue(cart.contains(new JSONObject().put("name", "gel polish")));
    }
}
