/*
 * Checks rules that need no screen: how ClientAlerts picks an alert's kind, whether it needs
 * action and how its message text is cleaned, and how SplashActivity turns loading_duration into
 * milliseconds. Alerts are plain JSONObjects built by item with kind, title and message keys.
 * durationMs is private and static, so it is reached through reflection and invoked with a null
 * receiver.
 */
package tech.bellevo.nailsera.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tech.bellevo.nailsera.client.data.ClientAlerts;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static JSONObject item(String kind, String title, String message) throws Exception {
        return new JSONObject().put("kind", kind).put("title", title).put("message", message);
    }

    @Test
    public void alertKindsPickChatThenOfferThenBooking() throws Exception {
        // A title starting "Chat:" outranks the stated kind "offer".
        assertEquals("chat", ClientAlerts.kindOf(item("offer", "Chat: Ana", "")));
        assertEquals("offer", ClientAlerts.kindOf(item("promo_request", "", "")));
        assertEquals("booking", ClientAlerts.kindOf(item("appointment_update", "", "")));
        // Without "kind", a "type" key is read, and "Visit" counts as booking.
        assertEquals("booking", ClientAlerts.kindOf(new JSONObject().put("type", "Visit")));
        assertEquals("general", ClientAlerts.kindOf(item("", "Welcome", "")));
        // Action is detected from title or message wording, not only from the kind: a "reward"
        // with no such wording needs none.
        assertTrue(ClientAlerts.needsAction(item("booking", "Payment due", "")));
        assertTrue(ClientAlerts.needsAction(item("", "", "Please reply to hold your slot")));
        assertFalse(ClientAlerts.needsAction(item("reward", "Referral sent", "We invited Zoe")));
    }

    @Test
    public void alertTextDropsMarkersAndJoinsArrays() throws Exception {
        // [[...]] and @@...@@ markers are removed and the rest is trimmed.
        assertEquals("Pick a time", ClientAlerts.cleanMsg(item("", "", " [[pick:10:00]] Pick a time @@TIME@@ ")));
        // A message that is a JSON array is joined with ", ", skipping null and empty items.
        assertEquals("Gel, Art", ClientAlerts.cleanMsg(item("", "", "[\"Gel\", null, \"\", \"Art\"]")));
        // Text that only looks like an array but fails to parse is kept unchanged.
        assertEquals("[not json", ClientAlerts.cleanMsg(item("", "", "[not json")));
    }

    @Test
    public void splashDurationReadsSecondsOrMillisecondsWithinBounds() throws Exception {
        Method m = SplashActivity.class.getDeclaredMethod("durationMs", JSONObject.class);
        m.setAccessible(true);
        // "2.5" is read as seconds (2500 ms); "0.2" is 200 ms, raised to a 600 ms floor; "12000"
        // is read as milliseconds and capped at 8000; unparseable text falls back to 2000.
        assertEquals(2500L, m.invoke(null, new JSONObject().put("loading_duration", "2.5")));
        assertEquals(600L, m.invoke(null, new JSONObject().put("loading_duration", "0.2")));
        assertEquals(8000L, m.invoke(null, new JSONObject().put("loading_duration", "12000")));
        assertEquals(2000L, m.invoke(null, new JSONObject().put("loading_duration", "soon")));
    }
}
