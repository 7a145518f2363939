/*
 * Robolectric tests of the customer chat screen and its two message renderers. The first test
 * drives the activity: a typed message gets an inline assistant reply, a gallery photo is uploaded
 * as a separate message, the customer's own message can be deleted from a long-press menu, and the
 * call button dials. The other two tests call the static renderers directly. ChatCardRenderer
 * turns marker-tagged appointment text into a card, and ChatRichText turns light markup into
 * styled text; each returns null for plain text.
 */
package tech.bellevo.nailsera.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import tech.bellevo.nailsera.client.ui.ChatCardRenderer;
import tech.bellevo.nailsera.client.ui.ChatRichText;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppTest {

    @Test
    public void textGetsAnInlineAssistantReplyPhotosUploadAndOwnMessagesDelete() throws Exception {
        signIn("Ivy");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        LinearLayout list = chat.findViewById(R.id.chat_messages);
        // Waits for the header title, which arrives asynchronously, before sending.
        await("studio header", () -> text(chat.getWindow().getDecorView(), R.id.chat_title).equals("Nails Era Studio"));

        ((EditText) chat.findViewById(R.id.chat_input)).setText("Hello, are you open Sunday?");
        chat.findViewById(R.id.chat_send).performClick();
        // The reply is matched by its opening words. The customer's message, an assistant label
        // and an action chip must appear alongside it.
        await("assistant reply", () -> findText(list, "Thanks for your message!") != null);
        assertNotNull(findText(list, "Hello, are you open Sunday?"));
        assertTrue(findText(list, "✦ AI assistant").getText().toString().contains("Studio assistant"));
        TextView rich = findText(list, "Thanks for your message!");
        // Markup in the reply is rendered, so its list items show as bullet lines.
        assertTrue(rich.getText().toString().contains("•  Book a free slot"));
        // Sending clears the input.
        assertEquals("", ((EditText) chat.findViewById(R.id.chat_input)).getText().toString());
        assertNotNull("action chip", findText(list, "Book"));

        // A photo picked from the gallery is uploaded as its own message.
        chat.findViewById(R.id.chat_attach).performClick();
        // The pick intent is taken from the started-for-result record and answered with a photo
        // URI from the helper, the way a gallery would answer.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo("nails.png")));
        await("attachment", () -> findText(list, "📷 Attachment") != null);

        // Long-press on the customer's own text offers deletion.
        View own = (View) findText(list, "Hello, are you open Sunday?").getParent();
        own.performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Item 0 of the popup is the delete entry. The deleted message is replaced by a
        // placeholder rather than removed from the list.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        await("deleted", () -> findText(list, "This message was deleted") != null);
        assertNull(findText(list, "Hello, are you open Sunday?"));

        chat.findViewById(R.id.chat_call).performClick();
        // The call button starts an intent whose data is a tel: URI.
        assertEquals(Uri.parse("tel:+919876543210"), shadowOf(chat).getNextStartedActivity().getData());
    }

    @Test
    public void structuredAppointmentBodiesBecomeCards() {
        String body = "🗓️ Appointment\n@@TIME@@ Monday, 13 July 2026 at 09:00 am to 11:00 am\n"
                + "Service: Gel, Art (red, gold)\nAdd-on: Chrome rub-on\nTechnician: -\n@@STATUS@@ Pending";
        // The markers flag the body as structured, and a body without them gives no card.
        assertTrue(ChatCardRenderer.isStructured(body));
        View card = ChatCardRenderer.build(app, body, false);
        assertNotNull(findText(card, "Appointment"));
        // The service line is split on top-level commas only, so the comma inside the parentheses
        // is kept, and each service is shown on its own line.
        assertNotNull(findText(card, "Gel\nArt (red, gold)"));
        // The Add-on: label is shown as Add-ons, and a field whose value is a lone dash produces
        // no row.
        assertNotNull(findText(card, "Add-ons"));
        assertNull(findText(card, "Add-on:"));
        assertNull("a lone dash gives no row", findText(card, "Stylist"));
        // shortWhen abbreviates the day and month, drops the year, and joins the start and end
        // times with a dash.
        assertEquals("Mon, 13 Jul · 09:00 am – 11:00 am", ChatCardRenderer.shortWhen("Monday, 13 July 2026 at 09:00 am to 11:00 am"));
        assertNull(ChatCardRenderer.build(app, "See you at 5", false));
    }

    @Test
    public void richTextRendersMarkupAndLeavesPlainTextAlone() {
        // Text with no markup returns null, so the caller can fall back to a plain view.
        assertNull(ChatRichText.build(app, "See you at five"));
        TextView t = (TextView) ChatRichText.build(app, "**Hours**\n1) Mon–Sat\n- Sun closed\nhttps://nailsera.example");
        // Bold markers are stripped, 1) becomes a numbered item, a leading dash becomes a bullet,
        // and the link text is kept unchanged.
        assertEquals("Hours\n1.  Mon–Sat\n•  Sun closed\nhttps://nailsera.example", t.getText().toString());
        Spanned s = (Spanned) t.getText();
        // The five characters of the heading carry exactly one bold span, and the URL is turned
        // into a link.
        StyleSpan[] bold = s.getSpans(0, 5, StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals(1, t.getUrls().length);
    }
}
