/*
 * Checks how the receiver turns remote messages and passes into posted Android notifications, read
 * back through Robolectric's notification manager. Message fields and settings on the shared
 * Notificare instance set the title, text, channel, group, colour, sound, lights and actions, with
 * fallbacks when a field is missing or unusable. Pass notifications appear only after their icon
 * loads on another thread, so those checks poll with await.
 */
package re.notifica.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

import re.notifica.R;
import re.notifica.model.NotificareNotification;
import re.notifica.passbook.Passbook;

public class NotificationTest extends TestSupport {

    /**
     * Builds a Passbook straight from a JSON string, with no round trip to the service.
     */
    private static Passbook pass(String json) throws Exception {
        return new Passbook(new JSONObject(json));
    }

    /**
     * Counts every recorded call with this name, because the receiver keeps only the last
     * arguments for each name.
     */
    private int count(String call) {
        return Collections.frequency(receiver.calls, call);
    }

    @Test
    public void postsWithMessageFields() throws Exception {
        notificare.setNotificationAccentColor(0xff112233);
        receiver.generateNotification(null, message("{\"id\":\"m\",\"notification\":\"n\",\"alertTitle\":\"T\",\"alert\":\"A\","
                + "\"alertSubtitle\":\"S\",\"channel\":\"c-1\",\"group\":\"g\",\"sound\":\"default\",\"lightsColor\":\"#ff0000\",\"lightsOn\":100}"));
        Notification n = posted("n");
        assertEquals("T", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("A", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("c-1", n.getChannelId());
        assertEquals("g", n.getGroup());
        assertEquals(0xff112233, n.color);
        assertEquals("S", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertEquals("A", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertNotEquals(0, n.defaults & Notification.DEFAULT_SOUND);
        assertEquals(0xffff0000, n.ledARGB);
        assertEquals(100, n.ledOnMS);
        // Only lightsOn comes from the message, yet the off time is asserted at 1500 ms here and
        // in the fallback test.
        assertEquals(1500, n.ledOffMS);
        // A group produces a separate summary notification, posted with the group name as tag and
        // id 1, while posted reads id 0.
        Notification summary = shadowOf(app.getSystemService(NotificationManager.class)).getNotification("g", 1);
        assertNotEquals(0, summary.flags & Notification.FLAG_GROUP_SUMMARY);
        assertEquals("g", summary.getGroup());
        assertEquals(app.getString(R.string.notificare_notification_group_summary), summary.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        receiver.generateNotification(null, message("{\"id\":\"m2\",\"notification\":\"n2\",\"alert\":\"B\",\"group\":\"g\"}"));
        // A second message in the same group must leave the summary object in place rather than
        // post a new one.
        assertSame(summary, shadowOf(app.getSystemService(NotificationManager.class)).getNotification("g", 1));

        // Passing a Bitmap switches to a picture layout: the image fills EXTRA_PICTURE and the
        // large icon, and no big text is set.
        receiver.generateNotification(null, message("{\"id\":\"m\",\"notification\":\"p\",\"alert\":\"A\"}"), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        n = posted("p");
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertNotNull(n.getLargeIcon());
        assertNull(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
    }

    @Test
    public void fallsBackToDefaults() throws Exception {
        notificare.setDefaultLightsColor("#00ff00");
        // The sound name nosuch matches no sound, so neither the default-sound flag nor a sound
        // URI may be set.
        receiver.generateNotification(null, message("{\"id\":\"m\",\"notification\":\"n\",\"alert\":\"A\",\"sound\":\"nosuch\"}"));
        Notification n = posted("n");
        assertEquals(notificare.getApplicationName(), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(notificare.getDefaultChannel(), n.getChannelId());
        assertNull(n.getGroup());
        assertEquals(Notification.COLOR_DEFAULT, n.color);
        assertNull(n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT));
        assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
        assertNull(n.sound);
        // With no lightsColor in the message, the default lights colour set above applies, and the
        // on time falls back to 500 ms.
        assertEquals(0xff00ff00, n.ledARGB);
        assertEquals(500, n.ledOnMS);
        assertEquals(1500, n.ledOffMS);

        // An unparsable lightsColor turns the lights off altogether, giving ledARGB 0 and no
        // FLAG_SHOW_LIGHTS, even though this test set a default colour of #00ff00.
        receiver.generateNotification(null, message("{\"id\":\"m\",\"notification\":\"b\",\"alert\":\"A\",\"lightsColor\":\"nocolour\"}"));
        n = posted("b");
        assertEquals(0, n.ledARGB);
        assertEquals(0, n.flags & Notification.FLAG_SHOW_LIGHTS);
    }

    @Test
    public void addsCategoryOrRichActions() throws Exception {
        notificare.setShowMoreActionsButton(true);
        receiver.generateNotification(null, message("{\"id\":\"m\",\"notification\":\"r\",\"category\":\"reply\"}"));
        Notification.Action[] actions = posted("r").actions;
        // Reply and Like come from the category, and the third action is the more-actions button
        // enabled above.
        assertEquals(3, actions.length);
        assertEquals("Reply", actions[0].title.toString());
        // Only the reply action carries a RemoteInput, keyed by the same extra name under which
        // the receiver later reports the typed text.
        assertEquals("re.notifica.intent.extra.TextReply", actions[0].getRemoteInputs()[0].getResultKey());
        assertEquals("Like", actions[1].title.toString());
        assertNull(actions[1].getRemoteInputs());
        assertEquals(app.getString(R.string.notificare_action_title_intent_more), actions[2].title.toString());

        notificare.setShowMoreActionsButton(false);
        receiver.generateNotification(null, message("{\"id\":\"m\",\"notification\":\"r2\",\"category\":\"reply\"}"));
        assertEquals(2, posted("r2").actions.length);
        // A category with no definition gives the notification no actions at all, leaving the
        // array null.
        receiver.generateNotification(null, message("{\"id\":\"m\",\"notification\":\"u\",\"category\":\"nosuch\"}"));
        assertNull(posted("u").actions);

        // With categories off, the notification's own actions are used and the message's reply
        // category is ignored.
        notificare.setUseActionCategories(false);
        String a = "{\"type\":\"re.notifica.action.Callback\",\"label\":\"X\"}";
        String alert = "{\"_id\":\"n\",\"type\":\"re.notifica.notification.Alert\",\"actions\":[" + a + "," + a + "," + a;
        receiver.generateNotification(new NotificareNotification(new JSONObject(alert + "]}")), message("{\"id\":\"m\",\"notification\":\"x3\",\"category\":\"reply\"}"));
        assertEquals(3, posted("x3").actions.length);
        assertEquals("X", posted("x3").actions[2].title.toString());
        // The same notification with a fourth action gets no actions at all, so three is the most
        // these checks see added.
        receiver.generateNotification(new NotificareNotification(new JSONObject(alert + "," + a + "]}")), message("{\"id\":\"m\",\"notification\":\"x4\"}"));
        assertNull(posted("x4").actions);
    }

    @Test
    public void postsPassbookNotificationsAfterIconLoad() throws Exception {
        File png = File.createTempFile("icon", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Passbook withIcon = pass("{\"serial\":\"a\",\"description\":\"Ticket\",\"icon\":\"" + png.toURI() + "\"}");
        Passbook plain = pass("{\"serial\":\"b\"}");
        // Update and relevance notifications for one pass are posted under this per-pass tag, so
        // one replaces the other.
        String tagA = notificare.getRelevanceNotificationTag(withIcon), tagB = notificare.getRelevanceNotificationTag(plain);

        receiver.generatePassbookUpdateNotification(1, withIcon, "Updated");
        // Nothing is posted synchronously; the notification appears only after the icon load
        // finishes on another thread.
        assertNull(posted(tagA));
        await(() -> posted(tagA) != null);
        Notification update = posted(tagA);
        assertEquals("Ticket", update.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Updated", update.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(update.getLargeIcon());

        // A pass without a description or an icon gets the application name as its title and no
        // large icon.
        receiver.generateRelevanceNotification(1, plain, "Near");
        await(() -> posted(tagB) != null);
        Notification relevance = posted(tagB);
        assertEquals(notificare.getApplicationName(), relevance.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull(relevance.getLargeIcon());
        assertEquals(0, relevance.flags & Notification.FLAG_ONGOING_EVENT);
        // The ongoing setting applies to relevance notifications posted afterwards, and the await
        // waits for the withIcon relevance notification to replace its update notification under
        // the same tag.
        notificare.setPassbookRelevanceOngoing(true);
        receiver.generateRelevanceNotification(1, withIcon, "Near");
        await(() -> (posted(tagA).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNotNull(posted(tagA).getLargeIcon());

        // Each delete intent carries its pass back to the receiver and reaches the callback for
        // its kind of notification.
        update.deleteIntent.send();
        idle();
        assertEquals("a", ((Passbook) receiver.args.get("onPassbookUpdateNotificationDeleted")[0]).getSerial());
        relevance.deleteIntent.send();
        idle();
        assertEquals("b", ((Passbook) receiver.args.get("onRelevanceNotificationDeleted")[0]).getSerial());

        receiver.cancelRelevanceNotification(plain);
        assertNull(posted(tagB));
        assertNotNull(posted(tagA));
    }

    @Test
    public void passbookUpdateNeedsPassAndText() throws Exception {
        Passbook p = pass("{\"serial\":\"p\"}");
        Intent update = new Intent("re.notifica.intent.action.PassbookUpdate");
        broadcast(new Intent(update).putExtra("re.notifica.intent.extra.Passbook", p));
        broadcast(new Intent(update).putExtra("re.notifica.intent.extra.UpdateText", "New"));
        assertEquals(0, count("onPassbookUpdated"));
        // This time the original intent receives both extras, and the callback gets the pass and
        // then the text.
        broadcast(update.putExtra("re.notifica.intent.extra.Passbook", p).putExtra("re.notifica.intent.extra.UpdateText", "New"));
        assertEquals(1, count("onPassbookUpdated"));
        assertEquals("p", ((Passbook) receiver.args.get("onPassbookUpdated")[0]).getSerial());
        assertEquals("New", receiver.args.get("onPassbookUpdated")[1]);
    }

    @Test
    public void passRelevanceFollowsTheDevice() throws Exception {
        registerDevice();
        // A system push of the Passbook type is consumed by the library and is not passed to
        // onNotificationReceived.
        broadcast(new Intent("re.notifica.intent.action.NotificationReceived").putExtra("re.notifica.intent.extra.RemoteMessage",
                message("{\"id\":\"s\",\"system\":true,\"systemType\":\"re.notifica.notification.system.Passbook\"}")));
        assertFalse(receiver.calls.contains("onNotificationReceived"));
        // Passes load asynchronously after the push, so relevance is checked again with a new
        // location until it starts.
        await(() -> {
            notificare.getPassbookManager().updateRelevantPasses(fix(52.0, 4.0));
            idle();
            return count("onPassbookRelevanceStarted") > 0;
        });
        Object[] started = receiver.args.get("onPassbookRelevanceStarted");
        assertEquals("p-1", ((Passbook) started[0]).getSerial());
        assertEquals("Near the gate", started[1]);

        notificare.getPassbookManager().updateRelevantPasses(fix(52.0, 4.0));
        settle();
        assertEquals(1, count("onPassbookRelevanceStarted"));
        assertEquals(0, count("onPassbookRelevanceEnded"));
        // Moving 0.01 degrees of latitude, about 1.1 km north, ends relevance for the pass.
        notificare.getPassbookManager().updateRelevantPasses(fix(52.01, 4.0));
        settle();
        assertEquals(1, count("onPassbookRelevanceEnded"));
        assertEquals("p-1", ((Passbook) receiver.args.get("onPassbookRelevanceEnded")[0]).getSerial());
    }
}
