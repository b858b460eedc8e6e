/*
 * Before each test, starts a local service from the JSON resource, registers a new TestReceiver,
 * resets settings on the shared Notificare instance and launches it, then waits for onReady; after
 * each test the service stops. The helpers bridge Robolectric's paused main looper and the
 * library's background work: idle runs queued main-thread tasks, await polls a condition with
 * short sleeps, and settle waits a fixed time.
 */
package re.notifica.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.GeofencingClient;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import re.notifica.Notificare;
import re.notifica.model.NotificareRemoteMessage;
import re.notifica.server.ServiceStandIn;

/**
 * Shared setup: the service stand-in on loopback with src/test/resources/service-data.json, the
 * library launched against it with TestReceiver as the app's receiver, and the settings at their
 * defaults.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {
    /**
     * Notificare.shared() is one instance for all tests, so launch must reset every setting a test
     * changes.
     */
    protected final Notificare notificare = Notificare.shared();
    protected ServiceStandIn service;
    protected Application app;
    protected TestReceiver receiver;

    @Before
    public void launch() throws Exception {
        try (InputStream in = TestSupport.class.getResourceAsStream("/service-data.json")) {
            service = ServiceStandIn.start(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        app = RuntimeEnvironment.getApplication();
        receiver = new TestReceiver();
        app.registerReceiver(receiver, new IntentFilter());
        // Clears the geofences that GeofencingClient keeps across tests, which LocationTest
        // counts.
        GeofencingClient.reset();
        notificare.setApiBaseAddress(service.getBaseAddress());
        notificare.setIntentReceiver(TestReceiver.class);
        notificare.setUseActionCategories(true);
        notificare.setShowMoreActionsButton(false);
        // Null clears the accent colour and the default lights colour, both of which
        // NotificationTest sets.
        notificare.setNotificationAccentColor(null);
        notificare.setDefaultLightsColor(null);
        notificare.setPassbookRelevanceOngoing(false);
        notificare.launch(app);
        // Launch is asynchronous, so tests start only once the ready callback has been recorded.
        await(() -> receiver.calls.contains("onReady"));
    }

    @After
    public void stop() {
        service.stop();
    }

    protected void registerDevice() throws InterruptedException {
        // The user id and name reach onDeviceRegistered on the device, as ReceiverTest checks for
        // user-1.
        notificare.registerDevice("device-1", "user-1", "User");
        await(() -> receiver.calls.contains("onDeviceRegistered"));
    }

    /** Sends the intent to the app's receiver, as Android delivers the library's broadcasts. */
    protected void broadcast(Intent intent) {
        // setClass makes the intent explicit for TestReceiver, and idle then runs the main-thread
        // delivery before the call returns.
        app.sendBroadcast(intent.setClass(app, TestReceiver.class));
        idle();
    }

    protected static NotificareRemoteMessage message(String json) throws Exception {
        return new NotificareRemoteMessage(new JSONObject(json));
    }

    protected Notification posted(String tag) {
        // Reads the notification posted under this tag with id 0, so group summaries, which use id
        // 1, are not seen here.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(tag, 0);
    }

    /** A fix a minute after the last one, so that the location manager delivers it. */
    protected static Location fix(double latitude, double longitude) {
        // Moves the main looper's clock a minute forward before stamping the new location with the
        // current clocks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the library's requests complete. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 500 rounds of a 10 ms sleep plus an idle, so it waits at least about 5
        // seconds before failing.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Lets requests in flight complete, for checks that something did not happen. */
    protected static void settle() throws InterruptedException {
        // Always runs 30 rounds, about 300 ms of sleep, with no condition to end early.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            idle();
        }
    }
}
