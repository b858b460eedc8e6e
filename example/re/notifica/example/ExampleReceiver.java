/*
 * Prints what the library reports to the app: readiness, the registered device's id, a pass that
 * has become relevant, and an opened message with any action and typed reply. Two callbacks also
 * post notifications through the base receiver's generate methods: one for a received remote
 * message and one for a relevant pass.
 */
package re.notifica.example;

import re.notifica.Notificare;
import re.notifica.app.BaseIntentReceiver;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareDevice;
import re.notifica.model.NotificareNotification;
import re.notifica.model.NotificareRemoteMessage;
import re.notifica.passbook.Passbook;

/**
 * What an app writes: its receiver of the library's broadcasts.
 */
public class ExampleReceiver extends BaseIntentReceiver {

    @Override
    public void onReady() {
        System.out.println("ready: application info loaded");
    }

    @Override
    public void onDeviceRegistered(NotificareDevice device) {
        System.out.println("device registered: " + device.getDeviceId());
    }

    @Override
    public void onNotificationReceived(NotificareRemoteMessage remoteMessage) {
        generateNotification(null, remoteMessage);
    }

    @Override
    public void onPassbookRelevanceStarted(Passbook passbook, String relevanceText) {
        System.out.println("pass relevant: " + passbook.getDescription());
        // getSmallIcon falls back to the app's own icon when no icon was set, so this never passes
        // 0 after launch.
        generateRelevanceNotification(Notificare.shared().getSmallIcon(), passbook, relevanceText);
    }

    @Override
    public void onRemoteMessageOpened(NotificareNotification notification, String inboxItemId, NotificareAction action, CharSequence textInput) {
        // action and textInput are null when the message was opened without an action or without a
        // typed reply, and each suffix is added only when present. For example, the output is
        // `opened: T - M, action Yes, reply "ok"`, or just `opened: T - M`.
        System.out.println("opened: " + notification.getTitle() + " - " + notification.getMessage()
                + (action != null ? ", action " + action.getLabel() : "")
                + (textInput != null ? ", reply \"" + textInput + "\"" : ""));
    }
}
