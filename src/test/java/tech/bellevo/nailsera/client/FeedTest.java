/*
 * Robolectric tests of the in-app notification feed and of the system notifications built from it.
 * The first test works in the main screen's feed: an unread item is bold and counted in the nav
 * badge, clicking it also marks it read on the server, a dismissed item stays hidden across
 * refreshes, and clear all empties the list. The second test uses RealtimeStore refreshes to post
 * system notifications, which are split by notification id into a bookings stack and another
 * stack. It then fires their action broadcasts: reply sends the typed text to the chat, view
 * booking opens the bookings section, and mark read updates the server.
 */
package tech.bellevo.nailsera.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.RemoteInput;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tech.bellevo.nailsera.client.data.Api;
import tech.bellevo.nailsera.client.data.ClientAlerts;
import tech.bellevo.nailsera.client.data.RealtimeStore;
import tech.bellevo.nailsera.client.data.SessionStore;

@RunWith(RobolectricTestRunner.class)
public class FeedTest extends AppTest {

    @Test
    public void feedMarksReadDismissesAndClears() throws Exception {
        signIn("Lea");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = main.findViewById(android.R.id.content);
        LinearLayout feed = main.findViewById(R.id.notifications_list);
        // Signing in produces one welcome item, which starts unread.
        await("welcome item", () -> findText(feed, "Welcome to Nails Era Studio") != null);
        assertEquals("1", text(screen, R.id.nav_alerts_badge));
        TextView welcome = findText(feed, "Welcome to Nails Era Studio");
        // Unread items are drawn in bold.
        assertEquals(Typeface.BOLD, welcome.getTypeface().getStyle());

        welcome.performClick();
        await("read", () -> main.findViewById(R.id.nav_alerts_badge).getVisibility() == View.GONE);
        // Dropping the local list and fetching again proves the read state came back from the
        // server rather than from memory.
        RealtimeStore.get(main).clearNotificationsLocal();
        RealtimeStore.get(main).refreshNotifications();
        await("read on the server too", () -> {
            TextView row = findText(feed, "Welcome");
            // A row with no typeface, or with a non-bold one, counts as read.
            return row != null && (row.getTypeface() == null || !row.getTypeface().isBold());
        });

        requestBooking("2027-03-01", "10:00");
        RealtimeStore.get(main).refreshNotifications();
        await("booking item", () -> findText(feed, "Booking requested") != null);
        // The dismiss button sits in the row's parent layout, beside the title.
        findText((View) findText(feed, "Booking requested").getParent(), "✕").performClick();
        assertNull(findText(feed, "Booking requested"));
        RealtimeStore.get(main).refreshNotifications();
        // Waiting for the welcome item shows that the refresh has finished, and the dismissed
        // booking item must still be absent.
        await("refresh", () -> findText(feed, "Welcome") != null);
        assertNull("a dismissed item stays gone", findText(feed, "Booking requested"));

        main.findViewById(R.id.notif_clear_all).performClick();
        // Clear all leaves the empty placeholder as the only content.
        assertEquals("No notifications", ((TextView) feed.getChildAt(0)).getText().toString());
    }

    @Test
    public void newBookingItemIsNotifiedInTheBookingsStackAndItsActionsWork() throws Exception {
        signIn("Mae");
        RealtimeStore store = RealtimeStore.get(app);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        store.refreshNotifications();
        // The first fetch after sign-in only records the existing feed and posts no system
        // notification.
        await("first feed seen silently", () -> store.notifications().size() == 1);
        assertEquals(0, shadowOf(nm).size());

        requestBooking("2027-03-01", "11:00");
        store.refreshNotifications();
        // 9102 is the id of the bookings stack; the other stack uses 9103.
        await("booking notification", () -> shadowOf(nm).getNotification(9102) != null);
        Notification n = shadowOf(nm).getNotification(9102);
        assertEquals("Booking requested", n.extras.getString(Notification.EXTRA_TITLE));
        // "we will confirm soon" asks for action: Open replaces Mark read.
        assertEquals("View booking", n.actions[0].title.toString());
        assertEquals("Reply", n.actions[1].title.toString());

        // Reply with the notification's own RemoteInput: the text reaches the studio chat.
        Intent reply = shadowOf(n.actions[1].actionIntent).getSavedIntent();
        Bundle typed = new Bundle();
        typed.putCharSequence(ClientAlerts.KEY_REPLY, "Can I come earlier?");
        RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder(ClientAlerts.KEY_REPLY).build()}, reply, typed);
        app.sendBroadcast(reply);
        // Handling the reply cancels the bookings notification.
        await("reply cleared the stack", () -> shadowOf(nm).getNotification(9102) == null);
        JSONObject[] chat = {null};
        // The chat is read straight from the API with the current session id, to confirm the reply
        // arrived as the first message.
        Api.get(app).get("api/chat.php?session_id=" + SessionStore.id(app), r -> chat[0] = r);
        await("chat", () -> chat[0] != null);
        assertEquals("Can I come earlier?", chat[0].getJSONObject("data").getJSONArray("messages").getJSONObject(0).getString("body"));

        // View booking opens the bookings section of the main screen.
        requestBooking("2027-03-01", "12:00");
        store.refreshNotifications();
        await("second booking notification", () -> shadowOf(nm).getNotification(9102) != null);
        // Fires the View booking action. Idling the looper lets the receiver run before the
        // checks.
        app.sendBroadcast(shadowOf(shadowOf(nm).getNotification(9102).actions[0].actionIntent).getSavedIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(9102));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The opened main activity is asked to show bookings and is given a positive notification
        // id.
        assertTrue(open.getBooleanExtra("open_bookings", false));
        assertTrue(open.getIntExtra("notif_id", 0) > 0);

        // An item that asks nothing lands in the other stack with Mark read.
        inviteFriend();
        store.refreshNotifications();
        await("referral notification", () -> shadowOf(nm).getNotification(9103) != null);
        Notification other = shadowOf(nm).getNotification(9103);
        assertEquals("Mark read", other.actions[0].title.toString());
        app.sendBroadcast(shadowOf(other.actions[0].actionIntent).getSavedIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(9103));
        // Each check fetches again and idles the looper so the callback lands, until the first
        // item reports is_read as 1.
        await("read on the server", () -> {
            store.refreshNotifications();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            return store.notifications().get(0).optInt("is_read") == 1;
        });
    }
}
