/*
 * Drives TestReceiver with the library's broadcast intents and with the notifications it posts,
 * then reads back the recorded callbacks. Pushes arrive as NotificationReceived broadcasts, and
 * openings go through a posted notification's first action with a typed reply. Other broadcasts
 * cover lifecycle, registration, beacons, URLs and custom actions. Work the library does over the
 * network is waited for with await, and settle comes before any check that nothing was called.
 */
package re.notifica.app;

import static org.junit.Assert.*;

import android.app.Notification;
import android.app.RemoteInput;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareBeacon;
import re.notifica.model.NotificareDevice;
import re.notifica.model.NotificareInboxItem;
import re.notifica.model.NotificareNotification;
import re.notifica.model.NotificareRemoteMessage;
import re.notifica.model.NotificareSystemNotification;

public class ReceiverTest extends TestSupport {
    /**
     * Prefixes for the library's intent actions and extra names, joined with a suffix at each use.
     */
    private static final String A = "re.notifica.intent.action.", X = "re.notifica.intent.extra.";

    /**
     * Returns one argument of the last recorded call with that name; clearing calls leaves args in
     * place, so callers first wait for or clear calls.
     */
    private Object arg(String call, int i) {
        return receiver.args.get(call)[i];
    }

    private int count(String call) {
        return Collections.frequency(receiver.calls, call);
    }

    private void push(String json) throws Exception {
        broadcast(new Intent(A + "NotificationReceived").putExtra(X + "RemoteMessage", message(json)));
    }

    private static String system(String type) {
        return "{\"id\":\"s\",\"system\":true,\"systemType\":\"" + type + "\"}";
    }

    /**
     * Imitates a user typing a reply: the text is added as a RemoteInput result to a fill-in
     * intent, which is merged into the first action's PendingIntent when it is sent.
     */
    private void open(Notification posted, String reply) throws Exception {
        Intent fill = new Intent();
        Bundle typed = new Bundle();
        typed.putCharSequence(X + "TextReply", reply);
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder(X + "TextReply").build()}, fill, typed);
        posted.actions[0].actionIntent.send(app, 0, fill);
        idle();
    }

    // A push: plain messages reach onNotificationReceived, system ones are dispatched by type.
    @Test
    public void pushArrives() throws Exception {
        push("{\"id\":\"m-1\",\"alert\":\"Hello\"}");
        assertEquals("m-1", ((NotificareRemoteMessage) arg("onNotificationReceived", 0)).getId());

        registerDevice();
        // An Inbox system push makes the library reload the inbox from the service, which supplies
        // item i-1.
        push(system("re.notifica.notification.system.Inbox"));
        await(() -> !notificare.getInboxManager().getItems().isEmpty());
        assertEquals("i-1", notificare.getInboxManager().getItems().get(0).getItemId());

        push(system("re.notifica.notification.system.Application"));
        await(() -> receiver.calls.contains("onApplicationInfoLoaded"));
        // A system push without a type is handled like the Application type, so application info
        // loads a second time.
        push("{\"id\":\"s\",\"system\":true}");
        await(() -> count("onApplicationInfoLoaded") == 2);

        // A type outside the library's own prefix goes to onSystemNotificationReceived.
        push(system("com.app.custom"));
        assertEquals("com.app.custom", ((NotificareSystemNotification) arg("onSystemNotificationReceived", 0)).getType());

        receiver.calls.clear();
        // An unknown type under the library's own prefix reaches no callback at all.
        push(system("re.notifica.notification.system.Other"));
        settle();
        assertEquals(List.of(), receiver.calls);
    }

    // Opening: complete notifications go straight through, partial or missing ones are fetched first.
    @Test
    public void openingAMessage() throws Exception {
        // With categories off, the posted action is the notification's own Yes action.
        notificare.setUseActionCategories(false);
        NotificareNotification full = new NotificareNotification(new JSONObject("{\"_id\":\"n-2\",\"type\":\"re.notifica.notification.Alert\",\"title\":\"Full\","
                + "\"actions\":[{\"type\":\"re.notifica.action.Callback\",\"label\":\"Yes\"}]}"));
        receiver.generateNotification(full, message("{\"id\":\"m-2\",\"notification\":\"n-2\",\"inboxItemId\":\"i-2\",\"category\":\"reply\"}"));
        open(posted("n-2"), "typed");
        assertEquals("Full", ((NotificareNotification) arg("onRemoteMessageOpened", 0)).getTitle());
        assertEquals("i-2", arg("onRemoteMessageOpened", 1));
        assertEquals("Yes", ((NotificareAction) arg("onRemoteMessageOpened", 2)).getLabel());

        // With categories on, the same message gets the Reply action, and the typed text arrives
        // as the fourth argument.
        notificare.setUseActionCategories(true);
        receiver.generateNotification(full, message("{\"id\":\"m-2\",\"notification\":\"n-2\",\"category\":\"reply\"}"));
        open(posted("n-2"), "typed");
        assertEquals("Reply", ((NotificareAction) arg("onRemoteMessageOpened", 2)).getLabel());
        assertEquals("typed", String.valueOf(arg("onRemoteMessageOpened", 3)));
        assertEquals(2, count("onRemoteMessageOpened"));
        // Opening complete notifications leaves the inbox untouched, even when the message has an
        // inbox item id.
        assertTrue(notificare.getInboxManager().getItems().isEmpty());

        receiver.calls.clear();
        // With no notification given, opening fetches it first, and the fetched notification
        // (title Fetched, id n-1) fills both the callback and a new inbox item, i-9.
        receiver.generateNotification(null, message("{\"id\":\"m-partial\",\"notification\":\"n-p\",\"category\":\"reply\",\"inboxItemId\":\"i-9\"}"));
        open(posted("n-p"), "later");
        await(() -> receiver.calls.contains("onRemoteMessageOpened"));
        assertEquals("Fetched", ((NotificareNotification) arg("onRemoteMessageOpened", 0)).getTitle());
        assertEquals("later", String.valueOf(arg("onRemoteMessageOpened", 3)));
        NotificareInboxItem item = notificare.getInboxManager().getItems().get(0);
        assertEquals("i-9", item.getItemId());
        assertEquals("n-1", item.getNotification().getNotificationId());

        receiver.calls.clear();
        // A notification marked partial is fetched again before the callback, so the callback gets
        // the fetched title.
        NotificareNotification partial = new NotificareNotification(new JSONObject("{\"_id\":\"n-1\",\"title\":\"Partial\",\"partial\":true}"));
        broadcast(new Intent(A + "RemoteMessageOpened").putExtra(X + "RemoteMessage", message("{\"id\":\"m-partial\"}")).putExtra(X + "Notification", partial));
        await(() -> receiver.calls.contains("onRemoteMessageOpened"));
        assertEquals("Fetched", ((NotificareNotification) arg("onRemoteMessageOpened", 0)).getTitle());

        receiver.calls.clear();
        int items = notificare.getInboxManager().getItems().size();
        // With no notification extra and message m-unknown, nothing is called and the inbox keeps
        // its size.
        broadcast(new Intent(A + "RemoteMessageOpened").putExtra(X + "RemoteMessage", message("{\"id\":\"m-unknown\"}")));
        settle();
        assertEquals(List.of(), receiver.calls);
        assertEquals(items, notificare.getInboxManager().getItems().size());
    }

    // Deleting a posted notification reaches onNotificationDeleted with its message.
    @Test
    public void deletingANotification() throws Exception {
        receiver.generateNotification(null, message("{\"id\":\"m-3\",\"notification\":\"n-3\",\"alert\":\"Bye\"}"));
        posted("n-3").deleteIntent.send();
        idle();
        assertEquals("m-3", ((NotificareRemoteMessage) arg("onNotificationDeleted", 0)).getId());

        receiver.calls.clear();
        // A delete broadcast without a message is dropped.
        broadcast(new Intent(A + "NotificationDeleted"));
        assertEquals(List.of(), receiver.calls);
    }

    // Lifecycle, registration, beacon, URL and custom-action broadcasts.
    @Test
    public void lifecycleAndOtherBroadcasts() throws Exception {
        broadcast(new Intent(A + "Ready"));
        broadcast(new Intent(A + "ApplicationInfoLoaded"));
        // There are two onReady calls: one from the launch in setup and one from this broadcast.
        assertEquals(2, count("onReady"));
        assertEquals(1, count("onApplicationInfoLoaded"));

        registerDevice();
        assertEquals("user-1", ((NotificareDevice) arg("onDeviceRegistered", 0)).getUserId());
        // An empty device id fails registration with the reason Missing deviceID.
        notificare.registerDevice("", "u", "n");
        await(() -> receiver.calls.contains("onRegistrationError"));
        assertEquals("Missing deviceID", arg("onRegistrationError", 0));

        NotificareBeacon beacon = new NotificareBeacon(new JSONObject("{\"_id\":\"b-1\",\"major\":1,\"minor\":2}"));
        // Sends transition codes 0, 1 and 2; exactly two of them reach an enter or exit callback,
        // and the third reaches none.
        for (int t = 0; t < 3; t++) {
            broadcast(new Intent(A + "BeaconTransition").putExtra(X + "BeaconTransition", t).putExtra(X + "Beacon", beacon));
        }
        assertEquals("b-1", ((NotificareBeacon) arg("onBeaconRegionEnter", 0)).getBeaconId());
        assertEquals("b-1", ((NotificareBeacon) arg("onBeaconRegionExit", 0)).getBeaconId());
        assertEquals(2, count("onBeaconRegionEnter") + count("onBeaconRegionExit"));

        broadcast(new Intent(A + "BeaconRanging").putParcelableArrayListExtra(X + "Beacons", new ArrayList<>(List.of(beacon))));
        assertEquals("b-1", ((List<NotificareBeacon>) arg("onRangingBeacons", 0)).get(0).getBeaconId());

        Uri url = Uri.parse("https://example.org/x");
        // The intent's data becomes the URL, and its extras are handed on as the Bundle.
        broadcast(new Intent(A + "UrlClicked", url).putExtra("k", "v"));
        assertEquals(url, arg("onUrlClicked", 0));
        assertEquals("v", ((Bundle) arg("onUrlClicked", 1)).getString("k"));
        broadcast(new Intent(A + "CustomAction", Uri.parse("app://do")));
        assertEquals(Uri.parse("app://do"), arg("onActionReceived", 0));

        // After a launch against this address, Ready and ApplicationInfoLoaded broadcasts no
        // longer reach the receiver.
        notificare.setApiBaseAddress("http://127.0.0.1:9/");
        notificare.launch(app);
        settle();
        receiver.calls.clear();
        broadcast(new Intent(A + "Ready"));
        broadcast(new Intent(A + "ApplicationInfoLoaded"));
        assertEquals(List.of(), receiver.calls);
    }
}
