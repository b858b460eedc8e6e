/*
 * Each override of BaseIntentReceiver funnels into record, so tests read what the library
 * delivered from two public fields: the call order from calls and the arguments from args.
 */
package re.notifica.app;

import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareBeacon;
import re.notifica.model.NotificareDevice;
import re.notifica.model.NotificareNotification;
import re.notifica.model.NotificareRemoteMessage;
import re.notifica.model.NotificareSystemNotification;
import re.notifica.passbook.Passbook;

/**
 * The app's receiver in tests: records each callback's name, in order, and its last arguments.
 */
public class TestReceiver extends BaseIntentReceiver {
    /**
     * Grows for the receiver's lifetime unless a test clears it, and repeated callbacks show up as
     * duplicate names.
     */
    public final List<String> calls = new ArrayList<>();
    /**
     * Holds one entry per callback name, so a repeated call overwrites the earlier arguments, and
     * clearing calls leaves these entries in place.
     */
    public final Map<String, Object[]> args = new HashMap<>();

    /**
     * Takes varargs, so callbacks without parameters store an empty array, and values sit in the
     * callback's parameter order for indexed reads.
     */
    private void record(String name, Object... values) {
        calls.add(name);
        args.put(name, values);
    }

    @Override public void onActionReceived(Uri uri) { record("onActionReceived", uri); }
    @Override public void onApplicationInfoLoaded() { record("onApplicationInfoLoaded"); }
    @Override public void onBeaconRegionEnter(NotificareBeacon beacon) { record("onBeaconRegionEnter", beacon); }
    @Override public void onBeaconRegionExit(NotificareBeacon beacon) { record("onBeaconRegionExit", beacon); }
    @Override public void onDeviceRegistered(NotificareDevice device) { record("onDeviceRegistered", device); }
    @Override public void onNotificationDeleted(NotificareRemoteMessage message) { record("onNotificationDeleted", message); }
    @Override public void onNotificationReceived(NotificareRemoteMessage message) { record("onNotificationReceived", message); }
    @Override public void onPassbookRelevanceEnded(Passbook passbook) { record("onPassbookRelevanceEnded", passbook); }
    /**
     * Stores the pass first and the relevance text second.
     */
    @Override public void onPassbookRelevanceStarted(Passbook passbook, String text) { record("onPassbookRelevanceStarted", passbook, text); }
    @Override public void onPassbookUpdateNotificationDeleted(Passbook passbook) { record("onPassbookUpdateNotificationDeleted", passbook); }
    @Override public void onPassbookUpdated(Passbook passbook, String text) { record("onPassbookUpdated", passbook, text); }
    @Override public void onRangingBeacons(List<NotificareBeacon> beacons) { record("onRangingBeacons", beacons); }
    @Override public void onReady() { record("onReady"); }
    @Override public void onRegistrationError(String reason) { record("onRegistrationError", reason); }
    @Override public void onRelevanceNotificationDeleted(Passbook passbook) { record("onRelevanceNotificationDeleted", passbook); }
    /**
     * Stores the notification, inbox item id, action and typed text in that order.
     */
    @Override public void onRemoteMessageOpened(NotificareNotification notification, String inboxItemId, NotificareAction action, CharSequence text) { record("onRemoteMessageOpened", notification, inboxItemId, action, text); }
    @Override public void onSystemNotificationReceived(NotificareSystemNotification notification) { record("onSystemNotificationReceived", notification); }
    /**
     * Stores the extras Bundle as received, so tests read its keys directly.
     */
    @Override public void onUrlClicked(Uri url, Bundle extras) { record("onUrlClicked", url, extras); }
}
