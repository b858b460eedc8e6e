/*
 * Runs the library end to end against a local HTTP service loaded from example-data.json. In
 * order, it launches the library, registers a device, pushes the service's messages as broadcasts,
 * answers one notification inline, grants location, then simulates two fixes and a geofence enter
 * and exit. It finishes by printing the posted notifications, the registered geofences and what
 * the service recorded. Notificare does its network work on worker threads and posts results to
 * the main looper. So every step that starts such work is followed by await, which polls while
 * idling that looper until the result lands. The order matters because the inbox and location
 * calls need the device id that only a successful registration sets.
 */
package re.notifica.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import re.notifica.Notificare;
import re.notifica.location.gms.LocationReceiver;
import re.notifica.model.NotificareRemoteMessage;
import re.notifica.server.ServiceStandIn;

/**
 * The host's part, under Robolectric: starts the service stand-in with the example data, runs the
 * library as an app would, and prints what was posted and what the service received.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // The path is relative to the working directory, so the run has to start from the project
        // root.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("example/example-data.json"))));
        ServiceStandIn service = ServiceStandIn.start(data);
        Application app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new ExampleReceiver(), new IntentFilter());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        // The app starts the library, pointed at the service.
        Notificare notificare = Notificare.shared();
        // setApiBaseAddress adds a missing trailing slash, so the relative paths Notificare
        // appends, such as "device", join onto the address correctly.
        notificare.setApiBaseAddress(service.getBaseAddress());
        notificare.setIntentReceiver(ExampleReceiver.class);
        notificare.launch(app);
        // launch returns before the application info arrives. The info is fetched on a worker
        // thread and stored in a main-looper callback, which only runs while await idles.
        await(() -> notificare.getApplicationInfo() != null);

        notificare.registerDevice("example-device", "user-1", "Example User");
        // Until this holds, every device-scoped call fails with "no registered device". The id
        // comes from the service's reply, not from the argument.
        await(() -> notificare.getDeviceId() != null);

        // The push service delivers the service's messages: two alerts and a passbook system message.
        for (int i = 0; i < data.getJSONArray("messages").length(); i++) {
            // put adds the current time to the message object inside data itself, before it is
            // wrapped into a remote message.
            push(app, data.getJSONArray("messages").getJSONObject(i).put("time", System.currentTimeMillis()));
        }
        // The user answers the question inline with its first action.
        Notification question = shadowOf(notifications).getNotification("n-question", 0);
        Intent reply = new Intent();
        Bundle typed = new Bundle();
        typed.putCharSequence("re.notifica.intent.extra.TextReply", "Yes, see you there");
        // addResultsToIntent copies only the bundle values whose keys match the action's remote
        // input result keys. So the key above must be the one that input was built with.
        RemoteInput.addResultsToIntent(question.actions[0].getRemoteInputs(), reply, typed);
        question.actions[0].actionIntent.send(app, 0, reply);
        // The run continues only once the inbox holds at least one item.
        await(() -> notificare.getInboxManager().getItems().size() > 0);

        // The user grants location, and the app enables location updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // getLocationManager is null when the plug-in class could not be loaded at launch; this
        // run relies on it being present.
        notificare.getLocationManager().enableLocationUpdates();
        idle();

        System.out.println("\nfix at the station:");
        shadowOf(locationManager).simulateLocation(fix(52.3790, 4.9001));
        // In the shown core, getRegion only returns regions stored by fetchNearestGeofences. This
        // wait therefore covers both the device update on the service and a region fetch that
        // stored "r-station".
        await(() -> service.devices.get("example-device").has("latitude") && notificare.getRegion("r-station") != null);
        System.out.println("  device on the service: " + service.devices.get("example-device"));

        geofence(app, Geofence.GEOFENCE_TRANSITION_ENTER, "r-station");
        geofence(app, Geofence.GEOFENCE_TRANSITION_EXIT, "r-station");
        System.out.println("\nfix far away:");
        shadowOf(locationManager).simulateLocation(fix(52.0907, 5.1214));
        // The station fix has latitude 52.3790 and this fix 52.0907. Only the second value is
        // below 52.2, so this holds once the far fix has reached the service.
        await(() -> service.devices.get("example-device").optDouble("latitude") < 52.2);
        System.out.println("  device on the service: " + service.devices.get("example-device"));
        // Waits until the service has recorded at least one event.
        await(() -> service.events.size() > 0);

        System.out.println("\nposted notifications:");
        for (android.service.notification.StatusBarNotification posted : notifications.getActiveNotifications()) {
            Notification n = posted.getNotification();
            StringBuilder actions = new StringBuilder();
            // The null check sits in the loop condition, so a notification without actions prints
            // with empty brackets "[]".
            for (int i = 0; n.actions != null && i < n.actions.length; i++) {
                actions.append(i > 0 ? ", " : "").append(n.actions[i].title);
            }
            System.out.println("  " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " [" + actions + "]");
        }
        System.out.println("geofences registered: " + GeofencingClient.getRegisteredGeofences().keySet());
        System.out.println("\nthe service received:");
        System.out.println("  triggers: " + service.triggers);
        System.out.println("  events: " + service.events);
        service.stop();
    }

    private static void push(Context context, JSONObject data) throws Exception {
        // The broadcast is explicit to ExampleReceiver, with the NotificationReceived action and
        // the message as a parcelable extra. Idling afterwards lets the receiver handle one
        // message before the next is sent.
        context.sendBroadcast(new Intent(context, ExampleReceiver.class)
                .setAction("re.notifica.intent.action.NotificationReceived")
                .putExtra("re.notifica.intent.extra.RemoteMessage", new NotificareRemoteMessage(data)));
        idle();
    }

    private static void geofence(Context context, int transition, String regionId) {
        // Carries the transition and a one-element id list under GeofencingEvent's extra keys,
        // addressed explicitly to LocationReceiver.
        context.sendBroadcast(new Intent(context, LocationReceiver.class)
                .setAction("re.notifica.intent.action.GeofenceTransition")
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new ArrayList<>(List.of(regionId))));
        idle();
    }

    private static Location fix(double latitude, double longitude) {
        // A minute passes between fixes, so that the location manager delivers each one.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        // Elapsed realtime is read after the clock was advanced above, so consecutive fixes carry
        // times one minute apart.
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static void idle() {
        // Runs everything queued on the main looper, including callbacks that Notificare.execute
        // posted from its worker threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls at most 500 times with 10 ms sleeps, idling the main looper each round, which is about
     * five seconds of sleeping. It then checks once more and throws an AssertionError with "timed
     * out" if the condition still fails.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
